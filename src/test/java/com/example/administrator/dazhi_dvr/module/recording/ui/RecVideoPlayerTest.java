package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.media.SoundPool;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.Fixture;
import com.example.administrator.dazhi_dvr.HomeActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import dvr.DvrStandIn;
import dvr.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecVideoPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private DvrStandIn dvr;
    /**
     * Kept so tests can rename the card away to simulate a missing card, and count the files in
     * CARDV/PHOTO.
     */
    private File card;

    @After
    public void close() {
        host.close();
    }

    /** Starts the app on the Fixture card with this Wi-Fi and opens the player through the home button. */
    private RecVideoPlayer open(String wifi, boolean rtsp, String button) throws Exception {
        card = Fixture.card(tmp.newFolder("card"));
        host = new Host(card, wifi, rtsp);
        dvr = host.dvr;
        host.launch();
        host.step(button);
        return (RecVideoPlayer) host.top();
    }

    private boolean shown(String id) {
        return host.view(id).isShown();
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private int counterSeconds() {
        // The counter converted to seconds: "01" minutes and "05" seconds give 65.
        return Integer.parseInt(text("rec_minute")) * 60 + Integer.parseInt(text("rec_second"));
    }

    private String toast(int id) {
        return host.top().getString(id);
    }

    /** Taps and waits until the condition holds. */
    private void tap(String id, String what, BooleanSupplier until) {
        host.step(id);
        host.waitFor(what, 20000, until);
    }

    /** Whether the player's sound pool played the raw sound (the pool is a field of the screen). */
    private static boolean played(RecVideoPlayer player, int raw) throws Exception {
        // The sound pool is read from the private field "sp", and its Robolectric shadow reports
        // whether a raw resource id was played; renaming the field breaks this helper.
        Field sp = RecVideoPlayer.class.getDeclaredField("sp");
        sp.setAccessible(true);
        return shadowOf((SoundPool) sp.get(player)).wasResourcePlayed(raw);
    }

    /** The frames per second the MJPEG view counts while it reads the stream ("" before the first second). */
    private static String fps(MjpegView view) throws Exception {
        // The view's thread is null until streaming starts, and fpsText is a private field of
        // MjpegViewThread read by reflection.
        if (view.thread == null) {
            return "";
        }
        Field fps = MjpegView.MjpegViewThread.class.getDeclaredField("fpsText");
        fps.setAccessible(true);
        return (String) fps.get(view.thread);
    }

    /** Sends the record counter's tick (message 2 or 3) to the screen's handler, as its Timer does. */
    private static void tick(RecVideoPlayer player, int what, int times) {
        for (int i = 0; i < times; i++) {
            // dispatchMessage runs the handler synchronously on the test thread, so each call
            // advances the counter once, right away.
            player.timerHandler.dispatchMessage(Message.obtain(player.timerHandler, what));
        }
    }

    /** The threads reading the DVR's status pushes now (the screen's reader runs in connectUdpSocket). */
    private static Set<Thread> statusReaders() {
        // A thread counts while any frame of its stack is in connectUdpSocket. Callers compare
        // snapshots taken before and after opening the screen.
        Set<Thread> readers = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("connectUdpSocket")) {
                    readers.add(thread.getKey());
                }
            }
        }
        return readers;
    }

    private static void assertInOrder(List<String> requests, String... parts) {
        // Each part must match a later request than the previous part, but other requests may come
        // between. A part listed twice, such as cmd=3024, needs two separate requests.
        int at = 0;
        for (String part : parts) {
            while (at < requests.size() && !requests.get(at).contains(part)) {
                at++;
            }
            assertTrue(part + " in order in " + requests, at < requests.size());
            at++;
        }
    }

    private List<String> since(int from) {
        // Callers note dvr.requests().size() before an action, so only requests sent after it are
        // checked.
        List<String> all = dvr.requests();
        return all.subList(from, all.size());
    }

    @Test
    public void videoScreenRecordsCountsFromTheDvrAndPlaysItsMjpegStream() throws Exception {
        open("CarDV_1234", false, "inVideo");
        long recordingSince = System.currentTimeMillis();
        assertInOrder(dvr.requests(), "cmd=3024", "cmd=3024", "cmd=2001&par=1", "cmd=2016");
        assertInOrder(dvr.requests(), "cmd=2019");
        assertTrue(dvr.recording());
        assertTrue(shown("video_start"));
        assertFalse(shown("video_stop"));
        assertFalse(shown("switch_camera"));
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        // The date shows as yyyy-MM-dd and the time must change within 10 s, so the clock is
        // updating.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text("load_data"));
        String time = text("load_time");
        host.waitFor("phone clock ticking", 10000, () -> !text("load_time").equals(time));
        MjpegView live = (MjpegView) host.view("http_player");
        assertTrue(live.isShown());
        // The wait succeeds once fps text such as "12 fps" appears, with no leading zero, and the
        // view reports streaming. Reflection's checked exception is wrapped because
        // BooleanSupplier cannot throw.
        host.waitFor("MJPEG frames", 20000, () -> {
            try {
                return fps(live).matches("[1-9][0-9]* fps") && live.isStreaming();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // back in video mode closes the screen; the DVR records on and, opened again, the counter goes on from its seconds
        host.step("back");
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(dvr.recording());
        // recordingSince was taken right after opening, so after 5 s the reopened counter must
        // show at least 5 seconds; for example, 5.3 s elapsed gives 00:05 or more.
        host.waitFor("5 s of recording", 10000, () -> System.currentTimeMillis() - recordingSince > 5000);
        host.step("inVideo");
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        assertTrue(counterSeconds() + " s", counterSeconds() >= 5);
    }

    @Test
    public void rtspLiveViewPlaysThroughLibVlcAndHidesTheSpinner() throws Exception {
        open("CarDV_1234", true, "inVideo");
        LibVLC vlc = Util.getLibVlcInstance();
        assertTrue(shown("show_rtsp"));
        assertFalse(shown("http_player"));
        // With RTSP on, the MJPEG view is hidden and libVLC must be playing this exact RTSP MRL
        // with the spinner gone.
        assertEquals("rtsp://192.168.1.254/XXXX.mov", vlc.getMrl());
        assertTrue(vlc.isPlaying());
        assertFalse(shown("video_loading_progress"));
    }

    @Test
    public void recordButtonStopsAndStartsWithItsSoundsAndCounterFromZero() throws Exception {
        RecVideoPlayer player = open("CarDV_1234", false, "inVideo");
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        // Forty ticks push the counter well past 10 s, so the later check of under 10 proves it
        // restarted from zero rather than continuing.
        tick(player, 3, 40);
        int from = dvr.requests().size();
        // While recording, video_start is the visible control and tapping it stops recording;
        // video_stop is then shown and starts recording again.
        tap("video_start", "idle controls", () -> shown("video_stop"));
        assertInOrder(since(from), "cmd=3024", "cmd=2001&par=0");
        assertFalse(dvr.recording());
        assertTrue(played(player, R.raw.end_record));
        assertFalse(shown("video_start"));
        assertFalse(shown("rec_time"));
        assertFalse(played(player, R.raw.begin_record));
        tap("video_stop", "recording controls", () -> shown("video_start"));
        assertTrue(dvr.recording());
        assertTrue(played(player, R.raw.begin_record));
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        assertTrue(text("rec_minute") + ":" + text("rec_second"), counterSeconds() < 10);
    }

    @Test
    public void recordButtonFailuresToastAndLeaveTheButtonToTryAgain() throws Exception {
        open("CarDV_1234", false, "inVideo");
        dvr.refuse(2001);
        tap("video_start", "stop failure", () -> toast(R.string.stopRecFail).equals(host.lastToast()));
        assertTrue(shown("video_start") && host.view("video_start").isEnabled());
        assertTrue(dvr.recording());
        dvr.refuse();
        tap("video_start", "idle controls", () -> shown("video_stop"));
        // each failure leaves the record button to try again
        dvr.refuse(2001);
        tap("video_stop", "start failure", () -> toast(R.string.startRecFail).equals(host.lastToast()));
        assertTrue(shown("video_stop") && host.view("video_stop").isEnabled());
        dvr.refuse();
        // Renaming the card folder away must make a start fail with noSDCard. It is renamed back
        // before the next case.
        assertTrue(card.renameTo(new File(tmp.getRoot(), "out")));
        tap("video_stop", "no card", () -> toast(R.string.noSDCard).equals(host.lastToast()));
        assertTrue(shown("video_stop") && host.view("video_stop").isEnabled());
        assertFalse(dvr.recording());
        // a start the DVR leaves unanswered has failed too
        assertTrue(new File(tmp.getRoot(), "out").renameTo(card));
        // drop(2001) leaves the start unanswered, and the screen must treat that as a failure and
        // toast startRecFail.
        dvr.drop(2001);
        tap("video_stop", "start unanswered", () -> toast(R.string.startRecFail).equals(host.lastToast()));
        assertTrue(shown("video_stop") && host.view("video_stop").isEnabled());
        assertFalse(dvr.recording());
    }

    @Test
    public void photoButtonSwitchesToPhotoModeTakesAPhotoAndReturnsToVideo() throws Exception {
        RecVideoPlayer player = open("CarDV_1234", false, "inVideo");
        int from = dvr.requests().size();
        // In video mode, the first photo tap stops recording and switches the DVR so state 3001 is
        // 0. The second tap takes the picture and plays the shutter sound, leaving three files in
        // CARDV/PHOTO. The screen then switches back so state 3001 is 1 and recording resumes.
        tap("take_photo", "photo mode", () -> dvr.state(3001) == 0 && shown("video_stop"));
        assertInOrder(since(from), "cmd=3024", "cmd=2001&par=0", "cmd=3001&par=0");
        assertFalse(dvr.recording());
        assertTrue(shown("video_stop"));
        assertFalse(shown("rec_time"));
        File photos = new File(card, "CARDV/PHOTO");
        tap("take_photo", "photo taken", () -> toast(R.string.takePhotoSuccess).equals(host.lastToast()));
        assertTrue(played(player, R.raw.xiangjishengyin));
        assertEquals(3, photos.list().length);
        assertTrue(shown("take_photo"));
        host.waitFor("back to video mode", 20000, () -> dvr.state(3001) == 1 && dvr.recording() && shown("video_start"));
    }

    @Test
    public void photoScreenHidesRecordingAndBackSwitchesTheDvrToVideo() throws Exception {
        // Entered through inPhoto with this Wi-Fi name, the DVR is in state 3001 0 and the
        // recording and voice controls are hidden.
        open("DAZA DVR", false, "inPhoto");
        assertEquals(0, dvr.state(3001));
        assertFalse(shown("video_start"));
        assertFalse(shown("video_stop"));
        assertFalse(shown("open_voice"));
        assertFalse(shown("close_voice"));
        assertFalse(shown("switch_camera"));
        tap("take_photo", "photo taken", () -> toast(R.string.takePhotoSuccess).equals(host.lastToast()));
        assertEquals(3, new File(card, "CARDV/PHOTO").list().length);
        dvr.stop();
        host.step("back");
        assertEquals(toast(R.string.backToHomeFail), host.lastToast());
        assertTrue(host.top() instanceof RecVideoPlayer);
        dvr.start();
        host.step("backToHome");
        assertTrue(host.top() instanceof HomeActivity);
        assertEquals(1, dvr.state(3001));
    }

    @Test
    public void voiceButtonAsksToStopRecordingFirstThenSwitchesTheDvrAudio() throws Exception {
        open("CarDV_1234", false, "inVideo");
        assertTrue(shown("open_voice"));
        int from = dvr.requests().size();
        // While recording, the voice button only toasts stopRecTip and sends no cmd=2007. When
        // idle, each tap flips state 2007 and stores "off" or "on" under the "audio" preference.
        host.step("open_voice");
        assertEquals(toast(R.string.stopRecTip), host.lastToast());
        assertFalse(since(from).toString().contains("cmd=2007"));
        tap("video_start", "idle controls", () -> shown("video_stop"));
        tap("open_voice", "audio off", () -> shown("close_voice"));
        assertFalse(shown("open_voice"));
        assertEquals(0, dvr.state(2007));
        assertEquals("off", PreferenceUtil.getString("audio", ""));
        tap("close_voice", "audio on", () -> shown("open_voice"));
        assertEquals(1, dvr.state(2007));
        assertEquals("on", PreferenceUtil.getString("audio", ""));
    }

    @Test
    public void fullScreenTurnsToLandscapeWithTheLiveViewOnlyAndBack() throws Exception {
        RecVideoPlayer player = open("CarDV_1234", false, "inVideo");
        MjpegView live = (MjpegView) host.view("http_player");
        // The stream thread must exist before full screen, since the live view's size is checked
        // there.
        host.waitFor("MJPEG stream", 20000, () -> live.thread != null);
        tap("fullScreen", "landscape", () -> shown("exit_fullScreen"));
        DisplayMetrics screen = player.getResources().getDisplayMetrics();
        assertTrue(screen.widthPixels > screen.heightPixels);
        assertFalse(shown("head"));
        assertFalse(shown("foot"));
        assertFalse(shown("tag_view"));
        assertFalse(shown("fullScreen"));
        ViewGroup.LayoutParams size = live.getLayoutParams();
        assertEquals(screen.widthPixels, size.width);
        assertEquals(screen.heightPixels, size.height);
        tap("exit_fullScreen", "portrait", () -> shown("fullScreen"));
        assertTrue(shown("head"));
        assertTrue(shown("foot"));
        assertFalse(shown("exit_fullScreen"));
        screen = player.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, live.getLayoutParams().width);
        // In portrait the height is heightPixels / 2.5 truncated to an int, for example 800 / 2.5
        // = 320.
        assertEquals((int) (screen.heightPixels / 2.5), live.getLayoutParams().height);
    }

    @Test
    public void settingsAndFilesAskWhileRecordingThenStopItAndOpenAtOnceWhenIdle() throws Exception {
        open("CarDV_1234", false, "inVideo");
        // While recording, settings and files each ask first. dialog:2 cancels and leaves
        // recording on, while dialog:1 stops recording and opens the file manager.
        host.step("enterSetting");
        assertTrue(host.dialogText().contains(toast(R.string.settingTip)));
        host.step("dialog:2");
        assertNull(host.dialog());
        assertTrue(dvr.recording());
        host.step("enterFilesManager");
        assertTrue(host.dialogText().contains(toast(R.string.filesManager)));
        host.step("dialog:1");
        assertTrue(host.top() instanceof FilesManager);
        assertFalse(dvr.recording());
        // back on the player recording starts again
        int from = dvr.requests().size();
        host.step("back");
        host.waitFor("recording again", 20000, () -> dvr.recording() && shown("video_start"));
        // Back from the file manager must send these commands in order before recording resumes;
        // when idle, settings opens at once with no cmd=2001.
        assertInOrder(since(from), "cmd=3001&par=1", "cmd=3024", "cmd=2001&par=1");
        tap("video_start", "idle controls", () -> shown("video_stop"));
        from = dvr.requests().size();
        host.step("enterSetting");
        assertTrue(host.top() instanceof RecSetting);
        assertFalse(since(from).toString().contains("cmd=2001"));
    }

    @Test
    public void dvrStatusPushesShowLockAndRecordingState() throws Exception {
        open("CarDV_1234", false, "inVideo");
        // The push is resent on each poll, so one sent before the reader connects is retried until
        // status 14 shows the lock icon.
        host.waitFor("lock icon", 20000, () -> {
            dvr.pushStatus(14);
            return shown("lockRec");
        });
        for (int n : new int[]{10, 9, 6, 1, 2}) {
            // Only statuses 9 and 1 must show the recording control (video_start); 10, 6 and 2
            // must show video_stop.
            boolean recording = n == 9 || n == 1;
            dvr.pushStatus(n);
            host.waitFor("status " + n, 10000, () -> shown("video_start") == recording && shown("video_stop") != recording);
        }
    }

    @Test
    public void dvrStatusIsReadOverOneConnectionWhoseReaderEndsWithIt() throws Exception {
        // The snapshot is taken before open so readers left by earlier tests are excluded.
        Set<Thread> earlier = statusReaders();
        open("CarDV_1234", false, "inVideo");
        for (int i = 0; i < 2; i++) {
            host.step("background");
            host.step("front");
        }
        host.waitFor("one status connection", 10000, () -> dvr.statusConnections() == 1);
        assertFalse(earlier.containsAll(statusReaders()));
        dvr.stop();
        host.waitFor("status reader ended", 10000, () -> earlier.containsAll(statusReaders()));
    }

    @Test
    public void dvrBroadcastsShowLockAndSwitchVoice() throws Exception {
        // With this Wi-Fi name the broadcasts arrive as UDP strings. Each one is resent on every
        // poll until the view changes, and mute states are saved under "audio".
        open("DR-W1_x", false, "inVideo");
        assertFalse(shown("switch_camera"));
        assertFalse(shown("lockRec"));
        host.waitFor("lock on", 10000, () -> {
            dvr.sendUdp("LockOn");
            return shown("lockRec");
        });
        host.waitFor("lock off", 10000, () -> {
            dvr.sendUdp("LockOff");
            return !shown("lockRec");
        });
        host.waitFor("mute on", 10000, () -> {
            dvr.sendUdp("MuteOn");
            return shown("close_voice") && !shown("open_voice");
        });
        assertEquals("off", PreferenceUtil.getString("audio", ""));
        host.waitFor("mute off", 10000, () -> {
            dvr.sendUdp("MuteOff");
            return shown("open_voice") && !shown("close_voice");
        });
        assertEquals("on", PreferenceUtil.getString("audio", ""));
    }

    @Test
    public void recordCountersShowSecond59AndWrapAt60() throws Exception {
        RecVideoPlayer player = open("CarDV_1234", false, "inVideo");
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        // segment of 3 min (counter within a 1-min segment): message 3
        tick(player, 3, 59 - Integer.parseInt(text("rec_second")));
        assertEquals("59", text("rec_second"));
        tick(player, 3, 1);
        assertEquals("01:00", text("rec_minute") + ":" + text("rec_second"));
        // no segments: message 2
        PreferenceUtil.commitString("subsection", "0");
        // Recording is stopped and started again so the new "subsection" value of "0" applies
        // before message 2 is used.
        tap("video_start", "idle controls", () -> shown("video_stop"));
        tap("video_stop", "recording controls", () -> shown("video_start"));
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        tick(player, 2, 59 - Integer.parseInt(text("rec_second")));
        assertEquals("59", text("rec_second"));
        tick(player, 2, 1);
        assertEquals("01:00", text("rec_minute") + ":" + text("rec_second"));
        // started again, the count-up counter's minutes start from 00 too
        tap("video_start", "idle controls", () -> shown("video_stop"));
        tap("video_stop", "recording controls", () -> shown("video_start"));
        host.waitFor("record counter", 10000, () -> shown("rec_time"));
        assertEquals("00", text("rec_minute"));
    }
}
