/*
 * Stand-in for the Wi-Fi dashcam (the DVR) at 192.168.1.254, a device that is not rebuilt here.
 * It is reached only through the JVM's SOCKS setting (-DsocksProxyHost=127.0.0.1
 * -DsocksProxyPort=19080): it listens on 127.0.0.1 as a minimal SOCKS5 server (no authentication,
 * CONNECT only) and serves each accepted connection in-process by the port asked for:
 * 80 (HTTP commands and the SD card files), 8192 (MJPEG live view) and 3333 (status pushes).
 * It never opens a connection itself. Its SD card is a folder on disk (null = no card).
 */
package dvr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class DvrStandIn {
    static final String DVR_HOST = "192.168.1.254";
    static final String BOUNDARY = "arflebarfle";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static final String FIRMWARE = "DVR-STANDIN-1.0";
    /** The card's folders, in listing order. */
    static final String[] FOLDERS = {"CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/PHOTO", "SD/Video", "SD/Photo"};
    static final String[] PHOTO_FOLDERS = {"CARDV/PHOTO", "SD/Photo"};
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE_STR = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    static final DateTimeFormatter TIME_STR = DateTimeFormatter.ofPattern("HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("uuuu/MM/dd HH:mm:ss");
    static final DateTimeFormatter PHOTO_NAME = DateTimeFormatter.ofPattern("uuuu_MMdd_HHmmss");
    static final long FRAME_MILLIS = 250;

    private final File folder;
    private boolean rtsp;

    private ServerSocket server;
    private final Set<Socket> open = new HashSet<Socket>();
    private final List<OutputStream> statusClients = new CopyOnWriteArrayList<OutputStream>();
    private final List<String> requests = new ArrayList<String>();
    private final long born = System.currentTimeMillis();
    private byte[] generatedFrame;

    // DVR state (guarded by this)
    private final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
    private boolean recording;
    private long recordStart;
    private long clockOffset;
    private int photoNumber;
    private final Set<Integer> refused = new HashSet<Integer>();
    private final Set<String> dropped = new HashSet<String>();
    private String delayed;
    private long delayMillis;

    public DvrStandIn(File folder) {
        this.folder = folder;
        settings.put(3001, 1);
        resetSettings();
    }

    /** Makes 2019 answer an RTSP live link instead of the MJPEG one. */
    public DvrStandIn rtsp() {
        rtsp = true;
        return this;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("socksProxyPort", 19080)));
        server = s;
        daemon(() -> acceptLoop(s));
    }

    public void stop() {
        List<Socket> toClose;
        synchronized (this) {
            if (server != null) {
                closeQuietly(server);
                server = null;
            }
            toClose = new ArrayList<Socket>(open);
            open.clear();
        }
        for (Socket socket : toClose) {
            closeQuietly(socket);
        }
    }

    /** Writes one four-line status block to every open 3333 connection. */
    public void pushStatus(int n) {
        byte[] block = (XML_HEAD + "<Function>\n<Status>" + n + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : statusClients) {
            try {
                synchronized (out) {
                    out.write(block);
                    out.flush();
                }
            } catch (IOException e) {
                statusClients.remove(out);
            }
        }
    }

    /** Sends one datagram to 127.0.0.1:49152 (the app's push listener). */
    public void sendUdp(String text) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 49152));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- observation points ----

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The 3333 connections open now. */
    public int statusConnections() {
        return statusClients.size();
    }

    public synchronized boolean recording() {
        return recording;
    }

    /** The kept value for 3001, 2007, 2002, 2003, 2011, 8004, 3028 or 2004. */
    public synchronized int state(int cmd) {
        Integer v = settings.get(cmd);
        if (v == null) {
            throw new IllegalArgumentException("no state kept for cmd " + cmd);
        }
        return v;
    }

    /** Makes these commands answer Status -1 from now on, as a DVR that cannot carry them out; none: all answer again. */
    public synchronized void refuse(Integer... cmds) {
        refused.clear();
        refused.addAll(Arrays.asList(cmds));
    }

    /** Makes these commands go unanswered from now on (the connection closes at once); none: all answer again. */
    public synchronized void drop(Integer... cmds) {
        dropped.clear();
        for (Integer cmd : cmds) {
            dropped.add(String.valueOf(cmd));
        }
    }

    /** Makes the port-80 request for this target (path and query) wait this long before its answer, as a slow DVR. */
    public synchronized void delay(String target, long millis) {
        delayed = target;
        delayMillis = millis;
    }

    /** The DVR's clock as yyyy-MM-dd HH:mm:ss. */
    public synchronized String clock() {
        return dvrNow().format(CLOCK);
    }

    // ---- SOCKS5 ----

    private void acceptLoop(ServerSocket s) {
        while (true) {
            final Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (server != s) {
                    closeQuietly(socket);
                    return;
                }
                open.add(socket);
            }
            daemon(() -> {
                try {
                    serve(socket);
                } catch (IOException e) {
                    // client went away
                } finally {
                    closeQuietly(socket);
                    synchronized (this) {
                        open.remove(socket);
                    }
                }
            });
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        // method negotiation
        if (readByte(in) != 5) {
            return;
        }
        byte[] methods = readFully(in, readByte(in));
        boolean noAuth = false;
        for (byte m : methods) {
            noAuth |= m == 0;
        }
        out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
        out.flush();
        if (!noAuth) {
            return;
        }
        // request
        byte[] head = readFully(in, 4);
        if (head[0] != 5) {
            return;
        }
        String host;
        int atyp = head[3];
        if (atyp == 1) {
            host = InetAddress.getByAddress(readFully(in, 4)).getHostAddress();
        } else if (atyp == 4) {
            host = InetAddress.getByAddress(readFully(in, 16)).getHostAddress();
        } else if (atyp == 3) {
            host = new String(readFully(in, readByte(in)), StandardCharsets.US_ASCII);
        } else {
            socksReply(out, 8);
            return;
        }
        byte[] p = readFully(in, 2);
        int port = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
        // 7 command not supported, 4 host unreachable, 5 connection refused
        int reply = head[1] != 1 ? 7 : !DVR_HOST.equals(host) ? 4 : port == 80 || port == 8192 || port == 3333 ? 0 : 5;
        socksReply(out, reply);
        if (reply != 0) {
            return;
        } else if (port == 80) {
            serveHttp(in, out);
        } else if (port == 8192) {
            serveLiveView(in, out);
        } else {
            serveStatus(in, out);
        }
    }

    private static void socksReply(OutputStream out, int rep) throws IOException {
        out.write(new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    // ---- port 3333 ----

    private void serveStatus(InputStream in, OutputStream out) throws IOException {
        statusClients.add(out);
        try {
            byte[] buf = new byte[256];
            while (in.read(buf) >= 0) {
                // the app never writes; wait for it to go
            }
        } finally {
            statusClients.remove(out);
        }
    }

    // ---- port 8192 ----

    private void serveLiveView(InputStream in, OutputStream out) throws IOException {
        readRequest(in);
        out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY
                + "\r\nConnection: close\r\n\r\n"));
        while (true) {
            byte[] frame = currentFrame();
            out.write(ascii("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n"));
            out.write(frame);
            out.write(ascii("\r\n"));
            out.flush();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The frame the live view shows now: the card's photos in turn, one every 250 ms. */
    private byte[] currentFrame() {
        List<File> photos = photos();
        if (!photos.isEmpty()) {
            int index = (int) (((System.currentTimeMillis() - born) / FRAME_MILLIS) % photos.size());
            try {
                return Files.readAllBytes(photos.get(index).toPath());
            } catch (IOException e) {
                // deleted meanwhile: fall through
            }
        }
        return generatedFrame();
    }

    private synchronized byte[] generatedFrame() {
        if (generatedFrame == null) {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x20, 0x40, 0x60));
            g.fillRect(0, 0, 320, 180);
            g.setColor(Color.ORANGE);
            g.fillRect(40, 60, 240, 60);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", bytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            generatedFrame = bytes.toByteArray();
        }
        return generatedFrame;
    }

    // ---- port 80 ----

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String target = readRequest(in);
        if (target == null) {
            return;
        }
        long delay;
        synchronized (this) {
            requests.add(target);
            delay = target.equals(delayed) ? delayMillis : 0;
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        synchronized (this) {
            if (dropped.contains(query.get("cmd"))) {
                return;
            }
        }
        if (path.isEmpty() || path.equals("/")) {
            if ("1".equals(query.get("custom")) && query.containsKey("cmd")) {
                respond(out, 200, "text/xml; charset=UTF-8", command(query).getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(out);
            }
            return;
        }
        serveFile(out, path, query);
    }

    private void serveFile(OutputStream out, String path, Map<String, String> query) throws IOException {
        if (path.contains("..")) {
            respond(out, 403, "text/plain", ascii("Forbidden"));
            return;
        }
        String rel = path.substring(1);
        int slash = rel.lastIndexOf('/');
        File file = null;
        if (folder != null && slash > 0 && Arrays.asList(FOLDERS).contains(rel.substring(0, slash))) {
            file = new File(folder, rel);
        }
        if (file == null || !file.isFile()) {
            notFound(out);
            return;
        }
        String type = contentType(file.getName());
        if ("1".equals(query.get("del"))) {
            boolean deleted = file.delete();
            respond(out, 200, "text/xml; charset=UTF-8", (XML_HEAD + "<Function>\n<Status>" + (deleted ? 0 : -1)
                    + "</Status>\n</Function>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("4001".equals(query.get("cmd")) && !type.equals("image/jpeg")) {
            notFound(out);
            return;
        }
        out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
                + "\r\nConnection: close\r\n\r\n"));
        Files.copy(file.toPath(), out);
        out.flush();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".mov")) {
            return "video/quicktime";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static void notFound(OutputStream out) throws IOException {
        respond(out, 404, "text/plain", ascii("Not Found"));
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 403 ? "Forbidden" : code == 404 ? "Not Found" : "Bad Request";
        out.write(ascii("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n"));
        out.write(body);
        out.flush();
    }

    /** Reads the request line and headers; returns the request target (null if none). */
    private static String readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return null;
        }
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] parts = requestLine.split(" ");
        return parts.length >= 2 ? parts[1] : null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns "+" into a space. Escaping it first keeps a literal plus in paths
            // and query values.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- commands ----

    private synchronized String command(Map<String, String> query) {
        int cmd;
        try {
            cmd = Integer.parseInt(query.get("cmd"));
        } catch (NumberFormatException e) {
            return function(query.get("cmd"), -256, "");
        }
        if (refused.contains(cmd)) {
            return function(cmd, -1, "");
        }
        String par = query.get("par");
        String str = query.get("str");
        switch (cmd) {
            case 3001:
            case 2007:
            case 2002:
            case 8004:
                return set(cmd, par, 1);
            case 2003:
            case 2011:
            case 3028:
                return set(cmd, par, 3);
            case 2001: {
                Integer v = parseRange(par, 1);
                if (v == null) {
                    return function(cmd, -1, "");
                }
                if (v == 1 && !recording) {
                    recordStart = System.currentTimeMillis();
                }
                recording = v == 1;
                return function(cmd, 0, "");
            }
            case 2016: {
                long seconds = recording ? (System.currentTimeMillis() - recordStart) / 1000 : 0;
                return function(cmd, 0, "<Value>" + seconds + "</Value>\n");
            }
            case 3005:
            case 3006:
                try {
                    LocalDateTime now = dvrNow();
                    LocalDateTime set = cmd == 3005
                            ? LocalDateTime.of(LocalDate.parse(str, DATE_STR), now.toLocalTime())
                            : LocalDateTime.of(now.toLocalDate(), LocalTime.parse(str, TIME_STR));
                    clockOffset += Duration.between(now, set).toMillis();
                    return function(cmd, 0, "");
                } catch (RuntimeException e) {
                    return function(cmd, -1, "");
                }
            case 3031:
                return function(cmd, 0, "<Value>" + settings.get(2007) + "</Value>\n");
            case 3024:
                return function(cmd, 0, "<Value>" + (hasCard() ? 1 : 0) + "</Value>\n");
            case 3012:
                return function(cmd, 0, "<String>" + FIRMWARE + "</String>\n");
            case 3011:
                resetSettings();
                return function(cmd, 0, "");
            case 3010:
                if (!hasCard()) {
                    return function(cmd, -1, "");
                }
                File[] children = folder.listFiles();
                for (File child : children == null ? new File[0] : children) {
                    deleteTree(child);
                }
                return function(cmd, 0, "");
            case 1001:
                return function(cmd, takePhoto() ? 0 : -1, "");
            case 2019:
                return XML_HEAD + "<LIST>\n<MovieLiveViewLink>"
                        + (rtsp ? "rtsp://" + DVR_HOST + "/xxxx.mov" : "http://" + DVR_HOST + ":8192")
                        + "</MovieLiveViewLink>\n</LIST>";
            case 3014: {
                StringBuilder sb = new StringBuilder(XML_HEAD + "<Function>\n");
                for (int c : new int[]{2002, 2003, 2004, 2007, 2011, 8004}) {
                    sb.append("<Cmd>").append(c).append("</Cmd>\n<Status>").append(settings.get(c)).append("</Status>\n");
                }
                return sb.append("</Function>").toString();
            }
            case 3015:
                return listing(FOLDERS);
            case 3030:
                return listing(PHOTO_FOLDERS);
            default:
                return function(cmd, -256, "");
        }
    }

    private String set(int cmd, String par, int max) {
        Integer v = parseRange(par, max);
        if (v == null) {
            return function(cmd, -1, "");
        }
        settings.put(cmd, v);
        return function(cmd, 0, "");
    }

    private static Integer parseRange(String par, int max) {
        try {
            int v = Integer.parseInt(par);
            return v >= 0 && v <= max ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String function(Object cmd, int status, String extra) {
        return XML_HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>";
    }

    private void resetSettings() {
        settings.put(2007, 1);
        settings.put(2002, 0);
        settings.put(2003, 1);
        settings.put(2004, 0);
        settings.put(2011, 2);
        settings.put(8004, 1);
        settings.put(3028, 0);
    }

    private LocalDateTime dvrNow() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffset));
    }

    private boolean hasCard() {
        return folder != null && folder.isDirectory();
    }

    private boolean takePhoto() {
        if (!hasCard()) {
            return false;
        }
        File dir = new File(folder, "CARDV/PHOTO");
        dir.mkdirs();
        String stamp = dvrNow().format(PHOTO_NAME);
        File file;
        do {
            photoNumber++;
            file = new File(dir, String.format("%s_%03d.JPG", stamp, photoNumber));
        } while (file.exists());
        try {
            Files.write(file.toPath(), currentFrame());
            file.setLastModified(dvrNow().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The JPEG photos of the card, by folder then name. */
    private List<File> photos() {
        List<File> photos = files(PHOTO_FOLDERS);
        photos.removeIf(f -> !contentType(f.getName()).equals("image/jpeg"));
        return photos;
    }

    private List<File> files(String[] folders) {
        List<File> files = new ArrayList<File>();
        if (folder == null) {
            return files;
        }
        for (String name : folders) {
            File[] list = new File(folder, name).listFiles();
            if (list == null) {
                continue;
            }
            Arrays.sort(list);
            for (File f : list) {
                if (f.isFile()) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private String listing(String[] folders) {
        StringBuilder sb = new StringBuilder(XML_HEAD + "<LIST>\n");
        String base = folder == null ? "" : folder.getAbsolutePath();
        for (File f : files(folders)) {
            String rel = f.getParentFile().getAbsolutePath().substring(base.length() + 1).replace(File.separatorChar, '\\');
            boolean locked = rel.endsWith("\\RO");
            LocalDateTime mod = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
            long timecode = ((long) (mod.getYear() - 1980) << 25) | (mod.getMonthValue() << 21) | (mod.getDayOfMonth() << 16)
                    | (mod.getHour() << 11) | (mod.getMinute() << 5) | (mod.getSecond() / 2);
            sb.append("<ALLFile><File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>A:\\").append(rel)
                    .append('\\').append(f.getName()).append("</FPATH>\n<SIZE>").append(f.length())
                    .append("</SIZE>\n<TIMECODE>").append(timecode).append("</TIMECODE>\n<TIME>")
                    .append(mod.format(LIST_TIME)).append("</TIME>\n<ATTR>").append(locked ? 1 : 32)
                    .append("</ATTR></File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>").toString();
    }

    // ---- helpers ----

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static int readByte(InputStream in) throws IOException {
        return readFully(in, 1)[0] & 0xFF;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = in.readNBytes(n);
        if (buf.length < n) {
            throw new IOException("closed");
        }
        return buf;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "dvr-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
