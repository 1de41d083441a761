// Stand-in for XSocket's XUdp (library not served here): a UDP socket bound to a local port that
// hands every datagram it receives to its listeners, on its own receiving thread.
package com.blanke.xsocket.udp.client;

import com.blanke.xsocket.udp.client.bean.UdpMsg;
import com.blanke.xsocket.udp.client.listener.UdpClientListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XUdp {
    private static final int MAX_DATAGRAM = 65507;

    private final List<UdpClientListener> listeners = new CopyOnWriteArrayList<UdpClientListener>();
    private UdpClientConfig config = new UdpClientConfig.Builder().create();
    // Set by startUdpServer and cleared by closeSocket; a receiving thread whose run is no longer
    // the current one closes its socket. Both guarded by this.
    private Object run;
    private DatagramSocket socket;

    /**
     * A new, unstarted client.
     */
    public static XUdp getUdpClient() {
        return new XUdp();
    }

    public void config(UdpClientConfig config) {
        this.config = config;
    }

    public void addUdpClientListener(UdpClientListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeUdpClientListener(UdpClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * Binds the socket to the configured local port and receives on a background thread. Calls
     * onStarted once bound, onReceive for each datagram and onError if binding or receiving
     * fails. Does nothing while already started.
     */
    public void startUdpServer() {
        final Object current = new Object();
        synchronized (this) {
            if (run != null) {
                return;
            }
            run = current;
        }
        final int port = config.localPort;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(current, port);
            }
        }, "XUdp " + port).start();
    }

    private void receive(Object current, int port) {
        DatagramSocket bound;
        try {
            bound = new DatagramSocket((SocketAddress) null);
            bound.setReuseAddress(true);
            bound.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            synchronized (this) {
                if (run == current) {
                    run = null;
                }
            }
            for (UdpClientListener listener : listeners) {
                listener.onError(this, "cannot bind UDP port " + port, e);
            }
            return;
        }
        synchronized (this) {
            if (run != current) {
                bound.close();
                return;
            }
            socket = bound;
        }
        for (UdpClientListener listener : listeners) {
            listener.onStarted(this);
        }
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!bound.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                bound.receive(packet);
            } catch (IOException e) {
                // closeSocket closes the socket to end this loop; that is not an error.
                if (!bound.isClosed()) {
                    synchronized (this) {
                        if (run == current) {
                            run = null;
                            socket = null;
                        }
                    }
                    for (UdpClientListener listener : listeners) {
                        listener.onError(this, "UDP receive failed", e);
                    }
                    bound.close();
                }
                break;
            }
            UdpMsg msg = new UdpMsg(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                    packet.getOffset() + packet.getLength()));
            for (UdpClientListener listener : listeners) {
                listener.onReceive(this, msg);
            }
        }
    }

    /**
     * Closes the socket, which ends the receiving thread, and calls onStoped.
     */
    public void closeSocket() {
        DatagramSocket current;
        synchronized (this) {
            current = socket;
            socket = null;
            run = null;
        }
        if (current != null) {
            current.close();
        }
        for (UdpClientListener listener : listeners) {
            listener.onStoped(this);
        }
    }
}
