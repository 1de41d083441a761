/*
 * The start command's launcher (the host's part, under Robolectric): starts the DVR stand-in on the folder given,
 * connects the phone to the Wi-Fi named, starts the app's launcher activity, performs the taps named and prints
 * after each what the phone shows; writes a PNG of the last screen. Run it as the README shows:
 * mvn -q test -Dtest=Launcher -Ddvr.folder=DIR -Ddvr.wifi=NAME -Ddvr.taps=tap,tap,... [-Ddvr.rtsp=true] [-Ddvr.png=FILE]
 */
package dvr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("dvr.folder", "");
        Host host = new Host(folder.isEmpty() ? null : new File(folder), System.getProperty("dvr.wifi", ""),
                Boolean.getBoolean("dvr.rtsp"));
        try {
            host.launch();
            print(host, "start");
            for (String tap : System.getProperty("dvr.taps", "").split(",")) {
                if (!tap.trim().isEmpty()) {
                    host.step(tap.trim());
                    print(host, tap.trim());
                }
            }
            File png = new File(System.getProperty("dvr.png", "target/screen.png")).getAbsoluteFile();
            host.screenshot(png);
            System.out.println("screen: " + png);
        } finally {
            host.close();
        }
    }

    private static void print(Host host, String tap) {
        System.out.println("== " + tap);
        System.out.println("activity: " + host.top().getClass().getSimpleName());
        System.out.println("texts: " + host.screenTexts());
        System.out.println("toast: " + host.lastToast());
        System.out.println("dialog: " + host.dialogText());
        for (android.content.Intent intent : host.external) {
            System.out.println("outside the app: " + intent.getAction());
        }
        host.external.clear();
    }
}
