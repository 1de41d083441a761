/*
 * Stand-in for the Android system's part in running the app (the host is not rebuilt): under Robolectric it
 * connects the phone to a Wi-Fi network, starts the manifest's launcher activity, starts the activities the app
 * asks for and closes those it finishes, as Android's activity stack would, and performs taps. It also reads the
 * screen back (activity, texts, last toast, open dialog) for the start command and the tests.
 */
package dvr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.widget.NormalDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final DvrStandIn dvr;
    /** Intents for activities outside the app (Wi-Fi picker, share chooser), in the order started. */
    public final List<Intent> external = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private boolean background;

    /** Starts the DVR stand-in on the folder (null: no SD card) and joins the phone to the Wi-Fi (null: none). */
    public Host(File folder, String ssid, boolean rtsp) throws IOException {
        dvr = new DvrStandIn(folder);
        if (rtsp) {
            dvr.rtsp();
        }
        dvr.start();
        joinWifi(ssid);
    }

    /** Joins the phone to the Wi-Fi network named (null or empty: to none), as the system's Wi-Fi picker would. */
    public static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null && !ssid.isEmpty()) {
            shadowOf(info).setSSID("\"" + ssid + "\"");
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity and waits for the DVR's replies. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Performs one tap: a view id name, `list:row`, `list:row:view_id`, `long:list:row`, `dialog:1`/`dialog:2`,
     * `back`, `background`, `background:seconds`, `front`; or an event from outside the app: `push:N` (the DVR's
     * status block N), `udp:TEXT` (the DR-W1's datagram), `wifi:NAME` (the phone joins that network; empty: none).
     */
    public void step(String step) {
        Activity top = top();
        if (step.equals("back")) {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("background")) {
            toBackground();
        } else if (step.startsWith("background:")) {
            // The user stays away for the seconds given.
            toBackground();
            final long back = System.currentTimeMillis() + 1000L * Integer.parseInt(step.substring(11));
            waitFor(step, back - System.currentTimeMillis() + 1000, () -> System.currentTimeMillis() >= back);
        } else if (step.equals("front")) {
            toFront();
        } else if (step.startsWith("dialog:")) {
            dialogButton(Integer.parseInt(step.substring(7)));
        } else if (step.startsWith("push:")) {
            dvr.pushStatus(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("udp:")) {
            dvr.sendUdp(step.substring(4));
        } else if (step.startsWith("wifi:")) {
            joinWifi(step.substring(5));
        } else if (step.contains(":")) {
            boolean longPress = step.startsWith("long:");
            String[] parts = (longPress ? step.substring(5) : step).split(":");
            ListView list = (ListView) view(parts[0]);
            int row = Integer.parseInt(parts[1]);
            if (parts.length == 3) {
                // A view inside a row, on the row as the list shows it.
                View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
                if (rowView == null) {
                    throw new IllegalArgumentException("row " + row + " of " + parts[0] + " is not shown");
                }
                find(rowView, parts[2], "row " + row + " of " + parts[0]).performClick();
            } else if (longPress) {
                View rowView = list.getAdapter().getView(row, null, list);
                list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, list.getItemIdAtPosition(row));
            } else {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
            }
        } else {
            view(step).performClick();
        }
        settle();
    }

    /** The view with this id name on the screen shown. */
    public View view(String idName) {
        return find(top().getWindow().getDecorView(), idName, top().getClass().getSimpleName());
    }

    private static View find(View root, String idName, String where) {
        View view = root.findViewById(app().getResources().getIdentifier(idName, "id", app().getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + where);
        }
        return view;
    }

    /** Presses the first (1) or second (2) button of the open confirm dialog. */
    public void dialogButton(int which) {
        NormalDialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog open");
        }
        List<Button> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), Button.class, buttons);
        buttons.get(which - 1).performClick();
    }

    /** The confirm dialog open now, or null. */
    public NormalDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof NormalDialog && shown.get(i).isShowing() && owner(shown.get(i)) == top()) {
                return (NormalDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialogs open now on the screen shown. */
    public String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog) == top()) {
                text.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return text.toString().trim();
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the visible text views of the screen shown, one line. */
    public String screenTexts() {
        return texts(top().getWindow().getDecorView()).trim();
    }

    private static String texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            if (view.isShown() && view.getText().length() > 0) {
                text.append(view.getText()).append(" | ");
            }
        }
        return text.toString();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, into);
            }
        }
    }

    /**
     * Runs the main thread and the activity stack until the DVR has had no request for a while and the screen shown
     * has no spinner up (15 s at most).
     */
    public void settle() {
        long end = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        int seen = dvr.requests().size();
        while (System.currentTimeMillis() < end) {
            boolean changed = runOnce();
            int now = dvr.requests().size();
            if (changed || now != seen || spinning()) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 800) {
                return;
            }
        }
    }

    /** A progress dialog (any but a confirm dialog) is up on the screen shown. */
    private boolean spinning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof NormalDialog) && owner(dialog) == top()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main thread and the activity stack until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runOnce();
        }
    }

    /** One pass: 20 ms of the main thread's time, then the activities started and finished meanwhile. */
    private boolean runOnce() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            start(next);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            // No result ever reaches the activity below: it never gets onActivityResult, while
            // Android calls it after an activity started with startActivityForResult finishes.
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop && !background) {
                    controller.pause().stop();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
                controller.destroy();
                changed = true;
            }
        }
        // The screen turns as the activity shown asks (setRequestedOrientation), as the system would; the locale the
        // app set on its resources stays.
        if (!stack.isEmpty() && !background) {
            int asked = top().getRequestedOrientation();
            Configuration now = app().getResources().getConfiguration();
            // Only the two fixed orientations turn the screen; Android would also turn it for the
            // sensor and user landscape or portrait requests.
            String turn = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && now.orientation != Configuration.ORIENTATION_LANDSCAPE ? "land"
                    : asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && now.orientation != Configuration.ORIENTATION_PORTRAIT ? "port" : null;
            if (turn != null) {
                Locale locale = now.getLocales().get(0);
                RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()) + "-" + turn);
                stack.get(stack.size() - 1).configurationChange();
                changed = true;
            }
        }
        return changed;
    }

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        // Implicit intents are only recorded here and never resolved, even where the app's own
        // manifest matches them; Android would start the matching activity.
        if (type == null) {
            external.add(intent);
            return;
        }
        if (!stack.isEmpty() && !background) {
            stack.get(stack.size() - 1).pause();
        }
        // Every start adds a new instance on top, and intent flags and launch modes are ignored;
        // Android may instead reuse or clear activities.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty() && !background) {
            stack.get(stack.size() - 1).stop();
        }
        background = false;
        stack.add(controller);
    }

    /** The system recreates the screen shown, as on a turn of the screen that the activity does not handle itself. */
    public void recreate() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /** The user leaves the app (home key): the screen shown pauses and stops. */
    public void toBackground() {
        stack.get(stack.size() - 1).pause().stop();
        background = true;
    }

    /** The user comes back to the app: the screen shown restarts. */
    public void toFront() {
        if (background) {
            background = false;
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Writes a PNG of the screen shown. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Closes every screen and stops the DVR stand-in. The app's process ends here: the screen shown pauses but does
     * not stop, so the app does not take this for going to the background (its 10-s background timer would outlive
     * the process and reach the next DVR stand-in).
     */
    public void close() {
        // Every activity gets onDestroy here, whereas Android calls no onDestroy when it ends the
        // app's process.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (i == stack.size() - 1 && !background) {
                controller.pause();
            }
            controller.destroy();
        }
        stack.clear();
        dvr.stop();
    }
}
