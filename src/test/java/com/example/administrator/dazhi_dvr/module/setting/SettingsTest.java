/*
 * Drives the app's settings screens under Robolectric against the DVR reached through Host, and
 * checks three things together: the HTTP commands the DVR receives, the values kept through
 * PreferenceUtil, and the labels, ticks and toasts the screens show. Each test builds a Host on a
 * temporary SD card folder and a Wi-Fi name, walks the UI by view id with step, and waits with
 * waitFor for DVR answers that arrive asynchronously before it asserts. Failures are made by
 * having the DVR refuse given commands or by stopping it. Each failure test then checks that
 * preferences and ticks keep their last good values.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.Fixture;
import com.example.administrator.dazhi_dvr.HomeActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.recording.ui.RecVideoPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import dvr.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each test gets a fresh folder, from which Fixture.card makes the card folder the DVR serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by each test, either through openSettings or directly, and closed by close after the
     * test; the language test replaces it midway.
     */
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /** Home screen → settings on a DVR of the given Wi-Fi; returns the settings screen. */
    private Activity openSettings(File card, String wifi) throws Exception {
        host = new Host(card, wifi, false);
        host.launch();
        // inSetting is the home screen's settings entry; the assertion below makes a wrong screen
        // fail here rather than at a later view lookup.
        host.step("inSetting");
        assertTrue(host.top() instanceof RecSetting);
        return host.top();
    }

    private String text(String id) {
        // Reads the current text of a view on whatever screen is on top; a view that is not a
        // TextView fails with ClassCastException.
        return ((TextView) host.view(id)).getText().toString();
    }

    private String lastRequest() {
        // The newest request target (path plus query) the DVR recorded; with none recorded, get
        // throws IndexOutOfBoundsException.
        return host.dvr.requests().get(host.dvr.requests().size() - 1);
    }

    private boolean shown(String id) {
        // True only for VISIBLE, so INVISIBLE and GONE both count as hidden; the option screens
        // mark the chosen value by showing its tick this way.
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    private void waitToast(Activity screen, int id) {
        // The expected text comes from the screen's own resources, so it matches in whatever
        // language the screen uses; the wait compares it with the latest toast until it appears or
        // the 20000 limit passes.
        final String expected = screen.getString(id);
        host.waitFor(expected, 20000, () -> expected.equals(host.lastToast()));
    }

    private void waitPref(final String key, final String value) {
        // Polls the stored preference until it equals value; a missing key reads null and never
        // matches. This shows that an asynchronous DVR answer has been handled before the UI is
        // checked.
        host.waitFor(key + "=" + value, 20000, () -> value.equals(PreferenceUtil.getString(key, null)));
    }

    private static String in(Locale locale, int id) {
        // Copies the app's configuration and swaps only the locale, so the string comes from that
        // locale's resources while the app's own configuration is left as it is. Example:
        // in(Locale.GERMAN, R.string.setting) gives the label the home screen should show after
        // switching to German.
        Configuration config = new Configuration(Host.app().getResources().getConfiguration());
        config.setLocale(locale);
        return Host.app().createConfigurationContext(config).getString(id);
    }

    @Test
    public void settingsShowVersionsLabelsAndSwitches() throws Exception {
        // left by an earlier run; the DVR's settings (3014) reach the other preferences at start
        PreferenceUtil.commitString("voiceTip", "on");
        PreferenceUtil.commitString("automatic", "off");
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "CarDV_1234");
        // The version arrives asynchronously from command 3012, so the test waits for the label
        // before comparing anything.
        host.waitFor("version", 20000, () -> text("dvr_version_number").length() > 0);
        assertTrue(host.dvr.requests().contains("/?custom=1&cmd=3012"));
        assertEquals("DVR-STANDIN-1.0", text("dvr_version_number"));
        assertEquals("Ver " + settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName,
                text("app_version_number"));
        // These labels follow the DVR's starting values: 2002=0 shows 1920*1080p, 2003=1 shows
        // three minutes, 2011=2 shows the middle sensitivity, and 2007=1 stores audio as on.
        assertEquals("1920*1080p", text("picture_show"));
        assertEquals(settings.getString(R.string.threeMinutes), text("subsection_show"));
        assertEquals(settings.getString(R.string.zhonglinmin), text("gravity_induction_show"));
        assertEquals("on", PreferenceUtil.getString("audio", null));
        // the switches show the preferences: a tap turns each the other way
        host.step("voiceTip_setting");
        assertEquals("/?custom=1&cmd=8004&par=0", lastRequest());
        // automatic was off and becomes on; the switches test shows that this switch sends no
        // request.
        host.step("automatic_switchover");
        assertEquals("on", PreferenceUtil.getString("automatic", null));
    }

    @Test
    public void settingsOpenFromThePlayerAndTellWhenTheVersionCannotBeRead() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        // Here the settings screen is opened from the video player rather than from the home
        // screen.
        host.step("inPhoto");
        assertTrue(host.top() instanceof RecVideoPlayer);
        // A refused 3012 answers Status -1, which must give the nobanben toast and leave both
        // version labels empty, the app version included.
        host.dvr.refuse(3012);
        host.step("enterSetting");
        Activity settings = host.top();
        assertTrue(settings instanceof RecSetting);
        waitToast(settings, R.string.nobanben);
        assertEquals("", text("dvr_version_number"));
        assertEquals("", text("app_version_number"));
        host.step("back");
        // With the DVR stopped, the next visit cannot connect at all, which gives a toast of its
        // own, lianjieshibai.
        host.dvr.stop();
        host.step("enterSetting");
        waitToast(host.top(), R.string.lianjieshibai);
        assertEquals("", text("dvr_version_number"));
    }

    @Test
    public void switchesSendTheirCommandsStoreAndGoBackOnFailure() throws Exception {
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "CarDV_1234");
        // Audio starts on from the DVR's 2007=1, so this tap turns it off: the DVR then keeps 0
        // for 2007 and the preference becomes off.
        host.step("voice_setting");
        waitToast(settings, R.string.vioceCloseSuccess);
        assertEquals(0, host.dvr.state(2007));
        assertEquals("off", PreferenceUtil.getString("audio", null));
        // voiceTip has no stored value in this test, so the tap turns it on with 8004 par=1.
        host.step("voiceTip_setting");
        waitToast(settings, R.string.voiceTipOpenSuccess);
        assertEquals("/?custom=1&cmd=8004&par=1", lastRequest());
        assertEquals("on", PreferenceUtil.getString("voiceTip", null));
        // Counting the requests first proves that the shrinkTime switch sends exactly one request,
        // and that it is the same 8004 par=1 command as voiceTip.
        int sent = host.dvr.requests().size();
        host.step("shrinkTime_setting");
        waitToast(settings, R.string.shrinkTimeOpenSuccess);
        assertEquals(sent + 1, host.dvr.requests().size());
        assertEquals("/?custom=1&cmd=8004&par=1", lastRequest());
        assertEquals("on", PreferenceUtil.getString("shrinkTime", null));
        // automatic changes only the preference, so the request count stays at sent.
        sent = host.dvr.requests().size();
        host.step("automatic_switchover");
        assertEquals("off", PreferenceUtil.getString("automatic", null));
        assertEquals(sent, host.dvr.requests().size());

        // refuse replaces any earlier set, so from here both 2007 and 8004 answer Status -1. Each
        // switch must then report failure for the direction it tried and keep its old preference.
        host.dvr.refuse(2007, 8004);
        host.step("voice_setting");
        waitToast(settings, R.string.vioceOpenFail);
        assertEquals("off", PreferenceUtil.getString("audio", null));
        host.step("voiceTip_setting");
        waitToast(settings, R.string.voiceTipCloseFail);
        assertEquals("on", PreferenceUtil.getString("voiceTip", null));
        // With the DVR stopped the request cannot connect, and the switch gives the same
        // close-failure toast as it does for a refusal.
        host.dvr.stop();
        host.step("shrinkTime_setting");
        waitToast(settings, R.string.shrinkTimeCloseFail);
        assertEquals("on", PreferenceUtil.getString("shrinkTime", null));
    }

    @Test
    public void factoryResetReadsTheSettingsBackFromTheDvr() throws Exception {
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "CarDV_1234");
        host.step("automatic_switchover");
        host.step("voice_setting");
        // subsection and gravity are changed only in the preferences, not on the DVR. The labels
        // below come from the preferences, while the DVR still keeps 2003=1 and 2011=2.
        PreferenceUtil.commitString("subsection", "10");
        PreferenceUtil.commitString("gravity", "gao");
        // The picture is changed through its own screen, so the DVR also keeps 2002=1 here.
        host.step("setPicture");
        host.step("set_720p");
        waitPref("picture", "720");
        host.step("back");
        assertEquals("1280*720p", text("picture_show"));
        assertEquals(settings.getString(R.string.tenMinutes), text("subsection_show"));
        assertEquals(settings.getString(R.string.gaolinmin), text("gravity_induction_show"));

        // A reset against a stopped DVR must fail first; after start, the same dialog is confirmed
        // again.
        host.dvr.stop();
        host.step("restoreFactorySettings");
        host.step("dialog:1");
        waitToast(settings, R.string.factoryResetFail);
        host.dvr.start();
        host.step("restoreFactorySettings");
        assertTrue(host.dialogText().contains(settings.getString(R.string.factoryReset)));
        host.step("dialog:1");
        waitToast(settings, R.string.factoryResetSuccess);
        // The reset is command 3011, after which 3014 reads the settings again as the last
        // request. Its answer restores every label and preference below, including audio and
        // automatic, which were switched off above: 2002=0 gives 1080, 2003=1 gives 3, and 2011=2
        // gives mid.
        assertTrue(host.dvr.requests().contains("/?custom=1&cmd=3011"));
        assertEquals("/?custom=1&cmd=3014", lastRequest());
        assertEquals("1920*1080p", text("picture_show"));
        assertEquals("1080", PreferenceUtil.getString("picture", null));
        assertEquals(settings.getString(R.string.threeMinutes), text("subsection_show"));
        assertEquals("3", PreferenceUtil.getString("subsection", null));
        assertEquals(settings.getString(R.string.zhonglinmin), text("gravity_induction_show"));
        assertEquals("mid", PreferenceUtil.getString("gravity", null));
        assertEquals("on", PreferenceUtil.getString("audio", null));
        assertEquals("on", PreferenceUtil.getString("automatic", null));
    }

    @Test
    public void factoryResetOnDrW1ClearsThePreferences() throws Exception {
        // With the Wi-Fi named DR-W1_x, the reset reads nothing back: no 3014 is sent, audio and
        // picture are cleared, and the labels fall back to 1080p, fiveMinutes and middleGravity
        // rather than the threeMinutes and zhonglinmin used for CarDV_1234.
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "DR-W1_x");
        host.step("restoreFactorySettings");
        host.step("dialog:1");
        waitToast(settings, R.string.factoryResetSuccess);
        assertFalse(host.dvr.requests().contains("/?custom=1&cmd=3014"));
        assertNull(PreferenceUtil.getString("audio", null));
        assertNull(PreferenceUtil.getString("picture", null));
        assertEquals("1920*1080p", text("picture_show"));
        assertEquals(settings.getString(R.string.fiveMinutes), text("subsection_show"));
        assertEquals(settings.getString(R.string.middleGravity), text("gravity_induction_show"));
    }

    @Test
    public void formatSdEmptiesTheCardAndFailsWithoutOne() throws Exception {
        File card = Fixture.card(tmp.getRoot());
        Activity settings = openSettings(card, "CarDV_1234");
        host.step("formatSD");
        // Formatting asks for confirmation first; the dialog:1 step answers it, and only then is
        // 3010 with par=1 sent.
        assertTrue(host.dialogText().contains(settings.getString(R.string.formatSDCard)));
        host.step("dialog:1");
        waitToast(settings, R.string.formatSDCardSuccess);
        assertTrue(host.dvr.requests().contains("/?custom=1&cmd=3010&par=1"));
        // Formatting removes the card's contents but keeps the card folder itself, so list() gives
        // an empty array rather than null.
        assertEquals(0, card.list().length);

        // Deleting the now empty folder leaves the DVR with no card. The app must then report
        // failure without sending the format command, and the subList from sent checks this among
        // the new requests only.
        assertTrue(card.delete());
        int sent = host.dvr.requests().size();
        host.step("formatSD");
        host.step("dialog:1");
        waitToast(settings, R.string.formatSDCardFail);
        assertFalse(host.dvr.requests().subList(sent, host.dvr.requests().size()).contains("/?custom=1&cmd=3010&par=1"));

        host.dvr.stop();
        // Clears the toasts Robolectric has recorded, so the identical failure toast from the
        // card-less attempt cannot satisfy the wait below.
        ShadowToast.reset();
        host.step("formatSD");
        host.step("dialog:1");
        waitToast(settings, R.string.formatSDCardFail);
    }

    /** Taps each option of a setting screen opened from its settings row, then one the DVR refuses. */
    private void options(String row, String[] options, String[] ticks, int cmd, String key, String[] values,
            String label, int lastLabel) throws Exception {
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "CarDV_1234");
        // row opens the option screen. Its options are tapped in order, and option i must send cmd
        // with par=i, store values[i] and tick only ticks[i].
        host.step(row);
        Activity screen = host.top();
        for (int i = 0; i < options.length; i++) {
            host.step(options[i]);
            waitPref(key, values[i]);
            // The option name is the assertion message, so a failure shows which tap went wrong.
            assertEquals(options[i], screen.getString(R.string.settingSuccess), host.lastToast());
            assertEquals(options[i], i, host.dvr.state(cmd));
            for (int j = 0; j < ticks.length; j++) {
                assertEquals(options[i] + " " + ticks[j], i == j, shown(ticks[j]));
            }
        }
        // With cmd refused, tapping the first option must fail and leave the last option's value
        // and tick. The row's label on the settings screen must then show lastLabel.
        host.dvr.refuse(cmd);
        host.step(options[0]);
        waitToast(screen, R.string.settingFail);
        int last = options.length - 1;
        assertEquals(values[last], PreferenceUtil.getString(key, null));
        assertTrue(shown(ticks[last]));
        assertFalse(shown(ticks[0]));
        host.step("back");
        assertEquals(settings.getString(lastLabel), text(label));
    }

    @Test
    public void videoSegmentationSetsTheSegmentLength() throws Exception {
        // Example: fiveSegmentation is index 2, so it sends 2003 with par=2 and stores 5; the last
        // option, tenSegmentation, leaves 10 and the tenMinutes label in place after the refusal.
        options("setSubsection", new String[]{"closeSegmentation", "threeSegmentation", "fiveSegmentation", "tenSegmentation"},
                new String[]{"gou_close", "gou_three", "gou_five", "gou_ten"}, 2003, "subsection",
                new String[]{"0", "3", "5", "10"}, "subsection_show", R.string.tenMinutes);
    }

    @Test
    public void gravityInductionSetsTheSensitivity() throws Exception {
        // closeGravity through gaoGravity send 2011 with par 0 to 3 and store close, low, mid and
        // gao; a refusal then leaves gao and the gaolinmin label.
        options("gravitySetting", new String[]{"closeGravity", "lowGravity", "midGravity", "gaoGravity"},
                new String[]{"gou_close_gravity", "gou_low_gravity", "gou_mid_gravity", "gou_gao_gravity"}, 2011, "gravity",
                new String[]{"close", "low", "mid", "gao"}, "gravity_induction_show", R.string.gaolinmin);
    }

    @Test
    public void pictureSettingSetsTheResolution() throws Exception {
        Activity settings = openSettings(Fixture.card(tmp.getRoot()), "CarDV_1234");
        host.step("setPicture");
        Activity screen = host.top();
        assertTrue(screen instanceof PictureSetting);
        // 1080 is ticked at first because the DVR starts with 2002=0.
        assertTrue(shown("gou_1080"));
        host.step("set_720p");
        waitPref("picture", "720");
        assertEquals(screen.getString(R.string.settingSuccess), host.lastToast());
        // 720p is par=1 for command 2002, and 1080p is par=0.
        assertEquals(1, host.dvr.state(2002));
        assertTrue(shown("gou_720"));
        assertFalse(shown("gou_1080"));
        host.step("set_1080p");
        waitPref("picture", "1080");
        assertEquals(0, host.dvr.state(2002));
        assertTrue(shown("gou_1080"));
        assertFalse(shown("gou_720"));
        // With the DVR stopped, choosing 720p fails, and the stored 1080 and its tick stay, as
        // does the 1920*1080p label after going back.
        host.dvr.stop();
        host.step("set_720p");
        waitToast(screen, R.string.settingFail);
        assertEquals("1080", PreferenceUtil.getString("picture", null));
        assertTrue(shown("gou_1080"));
        host.step("back");
        assertEquals("1920*1080p", text("picture_show"));
    }

    @Test
    public void languageReopensHomeInThatLanguageAndIsKeptOnANewStart() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        Activity home = host.launch();
        host.step("inSetting");
        Activity settings = host.top();
        host.step("setLanguage");
        assertTrue(shown("gou_chinese"));
        // Choosing German finishes both the old home and the settings screen and opens a new
        // HomeActivity, whose label must already be the German string.
        host.step("setGerman");
        assertTrue(host.top() instanceof HomeActivity);
        assertNotSame(home, host.top());
        assertTrue(home.isFinishing() && settings.isFinishing());
        assertEquals("german", PreferenceUtil.getString("language", null));
        assertEquals(in(Locale.GERMAN, R.string.setting), text("inSetting"));

        // a new start of the app: a new process on the system's locale, then VLCApplication.onCreate
        host.close();
        // The system locale is set to US before onCreate runs again, so a German label after
        // launch can only come from the stored language preference.
        Resources resources = Host.app().getResources();
        Configuration system = new Configuration(resources.getConfiguration());
        system.setLocale(Locale.US);
        resources.updateConfiguration(system, resources.getDisplayMetrics());
        Host.app().onCreate();
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        host.launch();
        assertEquals(in(Locale.GERMAN, R.string.setting), text("inSetting"));

        host.step("inSetting");
        host.step("setLanguage");
        assertTrue(shown("gou_german"));
        // English and then Chinese each store the language and reopen home in it; inSetting must
        // be tapped again each time because home was replaced.
        host.step("setEnglish");
        assertEquals("english", PreferenceUtil.getString("language", null));
        assertEquals(in(Locale.ENGLISH, R.string.setting), text("inSetting"));
        host.step("inSetting");
        host.step("setLanguage");
        host.step("setChinese");
        assertEquals("chinese", PreferenceUtil.getString("language", null));
        assertEquals(in(Locale.SIMPLIFIED_CHINESE, R.string.setting), text("inSetting"));
    }
}
