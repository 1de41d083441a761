/*
 * Drives the home screen under Robolectric through a Host built from a card tree, an optional
 * Wi-Fi name and a flag. Each test then checks what the app sent the DVR, what it stored in
 * preferences, and which views, toasts, dialogs and activities follow. Each test puts its own Host
 * into the host field, and the After method closes it. Before an action, a test takes the size of
 * the DVR's request log. It passes that count to sent so that only the commands the action caused
 * are compared, as a short space-separated string.
 */
package com.example.administrator.dazhi_dvr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.recording.ui.RecVideoPlayer;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dvr.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * A fresh folder for each test, holding the card tree given to Host as its first argument.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startWithoutDvrWifiAsksToConnectThroughThePicker() throws Exception {
        // No Wi-Fi name: the home screen must ask to connect and must send nothing to the DVR.
        host = new Host(Fixture.card(tmp.getRoot()), null, false);
        Activity home = host.launch();
        assertTrue(home instanceof HomeActivity);
        assertTrue(host.dialogText(), host.dialogText().contains(home.getString(R.string.noDvrWifi)));
        assertEquals(0, host.dvr.requests().size());

        // The first dialog button closes the dialog and hands the system Wi-Fi picker out as an
        // external intent, with both extras set to true.
        host.step("dialog:1");
        assertNull(host.dialog());
        Intent picker = host.external.get(0);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
        assertTrue(picker.getBooleanExtra("extra_prefs_show_button_bar", false));
        assertTrue(picker.getBooleanExtra("wifi_enable_next_on_connect", false));
        // Leaving, joining a CarDV network and coming back must confirm the connection and send
        // the same three commands that a connected launch sends.
        host.step("background");
        host.step("wifi:CarDV_1234");
        host.step("front");
        assertTrue(ShadowToast.showedToast(home.getString(R.string.wifiSuccess)));
        assertEquals("3014 3005 3006", sent(0));
    }

    @Test
    public void withoutDvrWifiOnlyPhoneFilesOpen() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), null, false);
        Activity home = host.launch();
        // The second launch comes before the dialog is answered. Its second button then dismisses
        // it without starting any external screen.
        home = host.launch();
        host.step("dialog:2");
        assertNull(host.dialog());
        assertEquals(0, host.external.size());
        // Each DVR feature is refused with the isDvrWifi toast and leaves home on top; only the
        // file manager opens.
        for (String tap : new String[]{"daza_voice_close", "inSetting", "inPhoto", "inVideo"}) {
            // Clears Robolectric's record of shown toasts before each tap, so the check cannot
            // pass on a toast from an earlier tap.
            ShadowToast.reset();
            host.step(tap);
            assertEquals(tap, home.getString(R.string.isDvrWifi), host.lastToast());
            assertTrue(host.top() == home);
        }
        host.step("inFileManager");
        assertTrue(host.top() instanceof FilesManager);
        assertEquals(0, host.dvr.requests().size());
    }

    @Test
    public void connectedStartReadsDvrSettingsAndSetsItsClock() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        // Puts the DVR into a known state before launch, so the preferences and clock checked
        // below show what the app read and wrote.
        dvrSet("cmd=2002&par=1", "cmd=2003&par=0", "cmd=2007&par=0", "cmd=2011&par=3",
                "cmd=3005&str=2001-01-01", "cmd=3006&str=00:00:00");
        // Taken after the setup commands, so sent(n) holds only what the launch sent.
        int n = host.dvr.requests().size();
        Activity home = host.launch();
        waitForToast(home, R.string.synchronizationTimeSuccess);
        assertEquals("3014 3005 3006", sent(n));
        // These are the values the app stored after reading the DVR state set above.
        assertEquals("720", PreferenceUtil.getString("picture", null));
        assertEquals("0", PreferenceUtil.getString("subsection", null));
        assertEquals("off", PreferenceUtil.getString("hdrStatus", null));
        assertEquals("off", PreferenceUtil.getString("audio", null));
        assertEquals("gao", PreferenceUtil.getString("gravity", null));
        assertEquals(View.VISIBLE, host.view("daza_voice_close").getVisibility());
        assertEquals(View.GONE, host.view("daza_voice_open").getVisibility());
        // The DVR's clock must be within 60 seconds of the test machine's, in either direction.
        LocalDateTime clock = LocalDateTime.parse(host.dvr.clock(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertTrue(host.dvr.clock(), Math.abs(Duration.between(clock, LocalDateTime.now()).getSeconds()) < 60);

        // One back press only shows a toast; home stays on top and is not finishing.
        host.step("back");
        assertEquals(home.getString(R.string.zaiantuichu), host.lastToast());
        assertTrue(host.top() == home && !home.isFinishing());

        // With the DVR stopped, a fresh launch must end in the sync-failed toast.
        host.dvr.stop();
        home = host.launch();
        waitForToast(home, R.string.synchronizationTimeFail);
    }

    @Test
    public void drW1ReadsAudioAndTurnsUdpPushesIntoBroadcasts() throws Exception {
        // A DR-W1 network name makes the launch send 3031 where a CarDV name gets 3014, and the
        // audio reads as on.
        host = new Host(Fixture.card(tmp.getRoot()), "DR-W1_77", false);
        Activity home = host.launch();
        waitForToast(home, R.string.synchronizationTimeSuccess);
        assertEquals("3031 3005 3006", sent(0));
        assertEquals("on", PreferenceUtil.getString("audio", null));
        assertEquals(View.VISIBLE, host.view("daza_voice_open").getVisibility());

        final View close = host.view("daza_voice_close");
        // UDP pushes arrive asynchronously, so each change is awaited for up to ten seconds. Each
        // push also rewrites the audio preference.
        host.dvr.sendUdp("MuteOn");
        host.waitFor("MuteOn", 10000, () -> close.getVisibility() == View.VISIBLE);
        assertEquals("off", PreferenceUtil.getString("audio", null));
        host.dvr.sendUdp("MuteOff");
        host.waitFor("MuteOff", 10000, () -> close.getVisibility() == View.GONE);
        assertEquals("on", PreferenceUtil.getString("audio", null));

        // Lock pushes reach the player screen too: its lockRec view follows LockOn and LockOff.
        host.step("inVideo");
        assertTrue(host.top() instanceof RecVideoPlayer);
        final View lock = host.view("lockRec");
        host.dvr.sendUdp("LockOn");
        host.waitFor("LockOn", 10000, () -> lock.getVisibility() == View.VISIBLE);
        host.dvr.sendUdp("LockOff");
        host.waitFor("LockOff", 10000, () -> lock.getVisibility() == View.GONE);

        host.step("back");
        int n = host.dvr.requests().size();
        // On DR-W1, opening photos after the video screen starts with 3024 but sends neither
        // 2001=0 nor 3001=0, unlike the CarDV case below.
        host.step("inPhoto");
        assertEquals("photo", host.top().getIntent().getStringExtra("recOrPhoto"));
        assertTrue(sent(n), sent(n).startsWith("3024") && !sent(n).contains("2001=0") && !sent(n).contains("3001=0"));
    }

    @Test
    public void voiceButtonSwitchesDvrAudio() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        Activity home = host.launch();
        // Each tap flips the DVR's 2007 state, the audio preference, which of the two buttons
        // shows, and the toast.
        host.step("daza_voice_open");
        assertEquals(0, host.dvr.state(2007));
        assertEquals("off", PreferenceUtil.getString("audio", null));
        assertEquals(View.VISIBLE, host.view("daza_voice_close").getVisibility());
        assertEquals(View.GONE, host.view("daza_voice_open").getVisibility());
        assertEquals(home.getString(R.string.vioceCloseSuccess), host.lastToast());
        host.step("daza_voice_close");
        assertEquals(1, host.dvr.state(2007));
        assertEquals("on", PreferenceUtil.getString("audio", null));
        assertEquals(View.VISIBLE, host.view("daza_voice_open").getVisibility());
        assertEquals(home.getString(R.string.vioceOpenSuccess), host.lastToast());

        // With the DVR stopped, the switch fails. Audio stays on and the open button stays
        // visible.
        host.dvr.stop();
        host.step("daza_voice_open");
        waitForToast(home, R.string.vioceCloseFail);
        assertEquals("on", PreferenceUtil.getString("audio", null));
        assertEquals(View.VISIBLE, host.view("daza_voice_open").getVisibility());
    }

    @Test
    public void settingsStopRecordingAndHomeOffersToRestartIt() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        Activity home = host.launch();
        int n = host.dvr.requests().size();
        host.step("inSetting");
        assertTrue(host.top() instanceof RecSetting);
        // Opening settings first sends 3024, then 2001=0.
        assertTrue(sent(n), sent(n).startsWith("3024 2001=0"));

        host.step("back");
        // Coming back to home offers to start recording again.
        assertTrue(host.dialogText(), host.dialogText().contains(home.getString(R.string.isRecTip)));
        // a start the DVR leaves unanswered has failed, and the offer comes again on the next return
        host.dvr.drop(2001);
        host.step("dialog:1");
        assertEquals(home.getString(R.string.startRecFail), host.lastToast());
        assertFalse(host.dvr.recording());
        host.dvr.drop();
        host.step("background");
        host.step("front");
        assertTrue(host.dialogText(), host.dialogText().contains(home.getString(R.string.isRecTip)));
        // Counting from here, accepting the offer sends 3001=1 then 2001=1, and the DVR ends up
        // recording.
        n = host.dvr.requests().size();
        host.step("dialog:1");
        assertEquals("3001=1 2001=1", sent(n));
        assertTrue(host.dvr.recording());
        assertEquals(home.getString(R.string.startRecSuccess), host.lastToast());
    }

    @Test
    public void photoAndVideoOpenThePlayer() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        int n = host.dvr.requests().size();
        host.step("inPhoto");
        assertTrue(host.top() instanceof RecVideoPlayer);
        assertEquals("photo", host.top().getIntent().getStringExtra("recOrPhoto"));
        // On a CarDV network, opening photos begins with 3024 2001=0 3001=0.
        assertTrue(sent(n), sent(n).startsWith("3024 2001=0 3001=0"));

        host.step("back");
        // The dialog shown on return is answered with its second button before the video screen is
        // opened.
        host.step("dialog:2");
        n = host.dvr.requests().size();
        host.step("inVideo");
        assertTrue(host.top() instanceof RecVideoPlayer);
        assertEquals("video", host.top().getIntent().getStringExtra("recOrPhoto"));
        // Opening video sends 3024 but no 2001=0.
        assertTrue(sent(n), sent(n).startsWith("3024") && !sent(n).contains("2001=0"));
    }

    @Test
    public void withoutSdCardNoScreenOpens() throws Exception {
        // No card tree. Every feature, the file manager included, must send exactly 3024 and stop
        // with the noSDCard toast.
        host = new Host(null, "CarDV_1234", false);
        Activity home = host.launch();
        for (String tap : new String[]{"inSetting", "inFileManager", "inPhoto", "inVideo"}) {
            ShadowToast.reset();
            int n = host.dvr.requests().size();
            host.step(tap);
            assertEquals(tap, "3024", sent(n));
            assertEquals(tap, home.getString(R.string.noSDCard), host.lastToast());
            assertTrue(host.top() == home);
        }
    }

    @Test
    public void inBackgroundRecordingRestartsAndHomeOpensOnReturn() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        assertTrue(host.top() instanceof FilesManager);
        // a restart the DVR leaves unanswered has failed: the app comes back to the screen it left
        Activity files = host.top();
        // Final so the wait condition below can read it.
        final int n = host.dvr.requests().size();
        host.dvr.drop(2001);
        host.step("background");
        // Up to 20 seconds for the background start request to reach the DVR, even though the DVR
        // leaves it unanswered.
        host.waitFor("background start", 20000, () -> sent(n).contains("2001"));
        host.settle();
        host.dvr.drop();
        host.step("front");
        assertTrue(host.top() == files);
        assertFalse(host.dvr.recording());
        // Once the failed restart is over, a second trip to the background restarts recording with
        // 3001=1 2001=1.
        backgroundAndBack("3001=1 2001=1");

        host.step("inPhoto");
        assertTrue(host.top() instanceof RecVideoPlayer);
        backgroundAndBack("3001=1 2001=1");
    }

    @Test
    public void drW1InBackgroundOnlyStartsRecording() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "DR-W1_77", false);
        Activity home = host.launch();
        waitForToast(home, R.string.synchronizationTimeSuccess);
        host.step("inSetting");
        assertTrue(host.top() instanceof RecSetting);
        backgroundAndBack("2001=1");
    }

    /** The app leaves for the background until it has restarted recording, then comes back to a new home screen. */
    private void backgroundAndBack(String expected) {
        // The activity on top before leaving, to prove that the return makes a new home screen.
        Activity left = host.top();
        int n = host.dvr.requests().size();
        host.step("background");
        // The backstage_rec preference reaching 1 marks the background restart as done; the test
        // waits up to 20 seconds for it.
        host.waitFor("background recording", 20000, () -> PreferenceUtil.getInt("backstage_rec", 0) == 1);
        assertEquals(expected, sent(n));
        assertTrue(host.dvr.recording());
        host.step("front");
        // The app returns to a HomeActivity that is not the activity it left, even when it left a
        // home screen.
        assertTrue(host.top() instanceof HomeActivity && host.top() != left);
    }

    private void waitForToast(Activity activity, int text) {
        final String expected = activity.getString(text);
        // Waits up to 15 seconds until the last toast's text equals the resource's text.
        host.waitFor(expected, 15000, () -> expected.equals(host.lastToast()));
    }

    /** Sets up the DVR's state before the app starts (commands sent straight to the stand-in). */
    private static void dvrSet(String... commands) throws IOException {
        for (String command : commands) {
            new URL("http://192.168.1.254/?custom=1&" + command).openStream().close();
        }
    }

    /** The commands the DVR received since request n, as "cmd" or "cmd=par", space-separated. */
    private String sent(int n) {
        List<String> requests = host.dvr.requests();
        StringBuilder sent = new StringBuilder();
        for (String request : requests.subList(n, requests.size())) {
            // Only paths of the form /?custom=1&cmd=N with an optional numeric par count. For
            // example, /?custom=1&cmd=2001&par=0 gives 2001=0, and /?custom=1&cmd=3005&str=...
            // gives 3005. File downloads and deletes do not match.
            Matcher m = Pattern.compile("^/\\?custom=1&cmd=(\\d+)(&par=(\\d+))?").matcher(request);
            if (m.find()) {
                sent.append(m.group(1)).append(m.group(3) == null ? "" : "=" + m.group(3)).append(' ');
            }
        }
        // Trimming drops the trailing space. No matching request gives the empty string.
        return sent.toString().trim();
    }
}
