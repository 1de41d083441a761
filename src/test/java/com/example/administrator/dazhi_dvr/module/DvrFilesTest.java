/*
 * Drives the file manager and its edit, locked-video and photo screens against a DVR serving a
 * temporary card tree. It checks list contents and order, row sizes, thumbnails, player addresses,
 * and downloads into the phone's DVRvideo and DVRphoto folders. It also checks cancels, and
 * deletes that remove files from the card tree. Rows are read by adapter position through row, so
 * only rows on screen can be checked. Long runs are awaited with host.waitFor and host.settle, and
 * the After method closes each test's Host.
 */
package com.example.administrator.dazhi_dvr.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.Fixture;
import com.example.administrator.dazhi_dvr.HomeActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.LockVideoEdit;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.LockVideoList;
import com.example.administrator.dazhi_dvr.module.dvr_files_edit.DvrFilesEdit;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.load_files.ui.PlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.videolan.libvlc.Util;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import dvr.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DvrFilesTest {
    /**
     * The base of every address the player is given, which is the same host the home tests send
     * commands to.
     */
    static final String DVR = "http://192.168.1.254";
    /**
     * Its time, 09:00:00, is earlier than Fixture.LOCKED's 10:00:00, so it sorts second in the
     * locked list.
     */
    static final String LOCKED_OLD = "2026_1201_090000_006.MOV";
    /**
     * Its time, 09:00:00, is earlier than both Fixture videos, so it sorts after them in the edit
     * list.
     */
    static final String BIG = "2026_1201_090000_007.MOV";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void bottomMenuSwitchesBetweenDvrAndPhoneFilesAndCloseCloses() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        Activity files = host.top();
        assertTrue(files instanceof FilesManager);
        // on is the selected tab's label color and off the other tab's, as read by label.
        int on = files.getResources().getColor(R.color.switch_color);
        int off = files.getResources().getColor(R.color.black);
        assertEquals(on, label("dvr_files"));
        assertEquals(off, label("load_files"));
        // The DVR list shows first, with the phone list hidden.
        assertTrue(host.view("video_list").isShown());
        host.step("load_files");
        assertEquals(off, label("dvr_files"));
        assertEquals(on, label("load_files"));
        assertTrue(host.view("load_video").isShown());
        assertFalse(host.view("video_list").isShown());
        host.step("dvr_files");
        assertEquals(on, label("dvr_files"));
        assertTrue(host.view("video_list").isShown());
        assertFalse(host.view("load_video").isShown());
        // closeFilesManager returns to home.
        host.step("closeFilesManager");
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void videoTabListsUnlockedVideosNewestFirstAndPlaysOne() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        // Opening the file manager asks the DVR for its list with cmd 3015.
        assertTrue(host.dvr.requests().contains("/?custom=1&cmd=3015"));
        // There are three rows: row 0 opens the locked videos, followed by VIDEO_NEW and
        // VIDEO_OLD, newest first. The locked video is not among them.
        assertEquals(3, list("video_list").getCount());
        assertEquals(Fixture.VIDEO_NEW, text(row("video_list", 1), R.id.video_name));
        assertEquals("2.0MB", text(row("video_list", 1), R.id.video_size));
        assertEquals(Fixture.VIDEO_OLD, text(row("video_list", 2), R.id.video_name));
        assertEquals("3.0MB", text(row("video_list", 2), R.id.video_size));
        ImageView thumbnail = (ImageView) row("video_list", 1).findViewById(R.id.video_img);
        // The thumbnail is loaded asynchronously and must end as the photo_error resource, so the
        // test waits for it.
        host.waitFor("placeholder", 10000, () -> resId(thumbnail.getDrawable()) == R.drawable.photo_error);

        // Tapping a video asks whether to watch it online, and the first button opens the player
        // on the DVR's address for that file.
        host.step("video_list:1");
        assertTrue(host.dialogText().contains(host.top().getString(R.string.lookVideoOnLine)));
        host.step("dialog:1");
        assertTrue(host.top() instanceof PlayerActivity);
        assertEquals(DVR + "/CARDV/MOVIE/" + Fixture.VIDEO_NEW, Util.getLibVlcInstance().getMrl());
        assertTrue(Util.getLibVlcInstance().isPlaying());
    }

    @Test
    public void aCardWithOneVideoListsIt() throws Exception {
        // The card holds one video, written after Host is made but before launch.
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        Fixture.file(tmp.getRoot(), "CARDV/MOVIE/" + Fixture.VIDEO_OLD, 1024 * 1024);
        host.launch();
        host.step("inFileManager");
        // Two rows: the locked-videos row and the one video.
        assertEquals(2, list("video_list").getCount());
        assertEquals(Fixture.VIDEO_OLD, text(row("video_list", 1), R.id.video_name));
    }

    @Test
    public void withoutDvrWifiPhoneFilesOpenAndEditIsRefusedAndUnreachableDvrFailsTheList() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), null, false);
        Activity home = host.launch();
        host.step("inFileManager");
        assertTrue(host.top() instanceof FilesManager);
        assertTrue(host.view("load_video").isShown());
        // Without DVR Wi-Fi, the edit button only toasts and the file manager stays on top.
        host.step("dvrEdit");
        assertTrue(host.top() instanceof FilesManager);
        assertEquals(home.getString(R.string.isDvrWifi), host.lastToast());

        // Joins the DVR network by giving the Wi-Fi manager a connection whose SSID is quoted, as
        // Android reports it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"CarDV_1234\"");
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The DVR is stopped, so the list request made on the DVR tab fails.
        host.dvr.stop();
        host.step("dvr_files");
        host.waitFor("getDataFail", 10000, () -> home.getString(R.string.getDataFail).equals(host.lastToast()));
        // After the failure, only the locked-videos row is left.
        assertEquals(1, list("video_list").getCount());
    }

    @Test
    public void headerOpensLockedVideosAndARowPlaysFromRO() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        Fixture.file(tmp.getRoot(), "CARDV/MOVIE/RO/" + LOCKED_OLD, 1024);
        host.launch();
        host.step("inFileManager");
        host.step("video_list:0");
        assertTrue(host.top() instanceof LockVideoList);
        // Both locked videos, newest first: Fixture.LOCKED at 10:00, then LOCKED_OLD at 09:00.
        assertEquals(2, list("lock_video_list").getCount());
        assertEquals(Fixture.LOCKED, text(row("lock_video_list", 0), R.id.lock_video_name));
        assertEquals(LOCKED_OLD, text(row("lock_video_list", 1), R.id.lock_video_name));
        host.step("lock_video_list:1");
        assertTrue(host.dialogText().contains(host.top().getString(R.string.lookVideoOnLine)));
        host.step("dialog:1");
        assertTrue(host.top() instanceof PlayerActivity);
        // Locked videos play from the RO folder.
        assertEquals(DVR + "/CARDV/MOVIE/RO/" + LOCKED_OLD, Util.getLibVlcInstance().getMrl());
    }

    @Test
    public void lockVideoEditSelectsDownloadsSkipsExistingAndCancels() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        // LOCKED_OLD is 1.5 GB here, so its download is still running when the test cancels it.
        big(tmp.getRoot(), "CARDV/MOVIE/RO/" + LOCKED_OLD);
        host.launch();
        host.step("inFileManager");
        host.step("video_list:0");
        host.step("lockVideoEdit");
        Activity edit = host.top();
        assertTrue(edit instanceof LockVideoEdit);
        File phone = new File(BitmapUtils.getSDPath() + "/DVRvideo");

        // A download with nothing selected only toasts.
        host.step("lock_edit_video_download");
        assertEquals(edit.getString(R.string.pleaseSelectedFiles), host.lastToast());
        // The button with id lock_video_selectnone marks both rows, and lock_video_selectall
        // clears both.
        host.step("lock_video_selectnone");
        assertTrue(selected("lock_video_edit", 0, R.id.lock_video_select) && selected("lock_video_edit", 1, R.id.lock_video_select));
        host.step("lock_video_selectall");
        assertFalse(selected("lock_video_edit", 0, R.id.lock_video_select) || selected("lock_video_edit", 1, R.id.lock_video_select));

        tapInRow("lock_video_edit", 0, R.id.lock_video_select_layout);
        assertTrue(selected("lock_video_edit", 0, R.id.lock_video_select));
        host.step("lock_edit_video_download");
        host.waitFor("download", 20000, () -> edit.getString(R.string.downloadSuccessfully).equals(host.lastToast()));
        // The 1 MiB locked video is copied whole into DVRvideo, fetched from its RO path.
        assertEquals(1024 * 1024, new File(phone, Fixture.LOCKED).length());
        assertTrue(host.dvr.requests().contains("/CARDV/MOVIE/RO/" + Fixture.LOCKED));

        // Downloading the same file again is refused with fileExists.
        tapInRow("lock_video_edit", 0, R.id.lock_video_select_layout);
        host.step("lock_edit_video_download");
        assertEquals(edit.getString(R.string.fileExists), host.lastToast());

        // cancel the one row
        tapInRow("lock_video_edit", 1, R.id.lock_video_select_layout);
        // Row 1 is the 1.5 GB LOCKED_OLD, clicked directly on the view. The test then waits for
        // its progress to show before cancelling.
        host.view("lock_edit_video_download").performClick();
        waitForProgress("lock_video_edit", 1, R.id.lock_edit_video_progress);
        tapInRow("lock_video_edit", 1, R.id.lock_edit_video_cancel_download);
        host.settle();
        // After a cancel, the row's progress is hidden and the download button shows again.
        assertFalse(row("lock_video_edit", 1).findViewById(R.id.lock_edit_video_progress).isShown());
        assertTrue(host.view("lock_edit_video_download").isShown());

        // cancel all
        tapInRow("lock_video_edit", 1, R.id.lock_video_select_layout);
        host.view("lock_edit_video_download").performClick();
        waitForProgress("lock_video_edit", 1, R.id.lock_edit_video_progress);
        host.view("lock_edit_video_canceldowload").performClick();
        assertTrue(host.dialogText().contains(edit.getString(R.string.cancelAllButton)));
        // Confirms cancelling every download with the dialog's first button.
        host.dialogButton(1);
        host.settle();
        assertFalse(row("lock_video_edit", 1).findViewById(R.id.lock_edit_video_progress).isShown());
        assertTrue(host.view("lock_edit_video_download").isShown());
        // Cancelling all also clears the row's selection.
        assertFalse(selected("lock_video_edit", 1, R.id.lock_video_select));
    }

    @Test
    public void photoTabListsPhotosNewestFirstAndTheViewerMovesThroughThem() throws Exception {
        // names no other test loads, so the image loader's caches (one per process) hold none of them
        String older = "2026_1202_080000_011.JPG", newer = "2026_1202_090000_012.JPG";
        Fixture.photo(new File(tmp.getRoot(), "CARDV/PHOTO/" + older), Color.RED);
        Fixture.photo(new File(tmp.getRoot(), "CARDV/PHOTO/" + newer), Color.BLUE);
        // Host is made on a root holding only the two photos with unused names.
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        host.step("dvr_photo");
        // Two rows, newest first, with no header row on this tab.
        assertEquals(2, list("photo_list").getCount());
        assertEquals(newer, text(row("photo_list", 0), R.id.photo_name));
        assertEquals(older, text(row("photo_list", 1), R.id.photo_name));
        ImageView thumbnail = (ImageView) row("photo_list", 0).findViewById(R.id.photo_img);
        // the photo itself: a bitmap not made from a resource (the placeholders are)
        host.waitFor("thumbnail", 10000, () -> thumbnail.getDrawable() instanceof BitmapDrawable && resId(thumbnail.getDrawable()) == -1);

        // Tapping the older photo opens the viewer and fetches that file from the DVR.
        host.step("photo_list:1");
        Activity play = host.top();
        assertTrue(play instanceof Phone_PhotoPlay);
        assertEquals(older, text(play.getWindow().getDecorView(), R.id.photo_title));
        assertTrue(host.dvr.requests().contains("/CARDV/PHOTO/" + older));
        host.waitFor("photo", 10000, () -> ((ImageView) host.view("look_image")).getDrawable() != null);
        // The older photo is the last one, so next only toasts. Previous moves to the newer photo;
        // previous again toasts firstPiece and leaves the title unchanged.
        host.step("nextSheet");
        assertEquals(play.getString(R.string.lastPiece), host.lastToast());
        host.step("previousSheet");
        assertEquals(newer, text(play.getWindow().getDecorView(), R.id.photo_title));
        assertTrue(host.dvr.requests().contains("/CARDV/PHOTO/" + newer));
        host.step("previousSheet");
        assertEquals(play.getString(R.string.firstPiece), host.lastToast());
        assertEquals(newer, text(play.getWindow().getDecorView(), R.id.photo_title));
    }

    @Test
    public void onDrW1ThePhotoTabAsks3030AndTheViewerLoadsFromSD() throws Exception {
        // DR-W1 names its photos differently and keeps them under SD/Photo.
        String older = "FILE261201-102000F.JPG", newer = "FILE261201-104000F.JPG";
        Fixture.photo(new File(tmp.getRoot(), "SD/Photo/" + older), Color.RED);
        Fixture.photo(new File(tmp.getRoot(), "SD/Photo/" + newer), Color.BLUE);
        host = new Host(tmp.getRoot(), "DR-W1_x", false);
        host.launch();
        host.step("inFileManager");
        host.step("dvr_photo");
        // On DR-W1, the photo tab asks for its list with cmd 3030.
        assertTrue(host.dvr.requests().contains("/?custom=1&cmd=3030"));
        assertEquals(newer, text(row("photo_list", 0), R.id.photo_name));
        assertEquals(older, text(row("photo_list", 1), R.id.photo_name));
        host.step("photo_list:0");
        assertTrue(host.top() instanceof Phone_PhotoPlay);
        // The viewer fetches the photo from the SD/Photo path.
        assertTrue(host.dvr.requests().contains("/SD/Photo/" + newer));
    }

    @Test
    public void dvrEditVideosSelectDownloadRefuseWhileDownloadingCancelAndDelete() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        big(tmp.getRoot(), "CARDV/MOVIE/" + BIG);
        host.launch();
        host.step("inFileManager");
        host.step("dvrEdit");
        Activity edit = host.top();
        assertTrue(edit instanceof DvrFilesEdit);
        File phone = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        String list = "dvr_edit_video_list";
        // Newest first with no header: VIDEO_NEW at 10:30, VIDEO_OLD at 10:15, then BIG at 09:00.
        assertEquals(Fixture.VIDEO_NEW, text(row(list, 0), R.id.dvr_edit_video_name));
        assertEquals(BIG, text(row(list, 2), R.id.dvr_edit_video_name));

        // As on the locked screen, selectnone marks every row and selectall clears them.
        host.step("dvr_edit_video_selectnone");
        assertTrue(selected(list, 0, R.id.dvr_edit_video_select) && selected(list, 2, R.id.dvr_edit_video_select));
        host.step("dvr_edit_video_selectall");
        assertFalse(selected(list, 0, R.id.dvr_edit_video_select) || selected(list, 2, R.id.dvr_edit_video_select));
        host.step("dvr_edit_video_delete");
        assertEquals(edit.getString(R.string.pleaseSelectedFiles), host.lastToast());

        tapInRow(list, 0, R.id.dvr_edit_video_select_layout);
        tapInRow(list, 2, R.id.dvr_edit_video_select_layout);
        // Rows 0 and 2 download together. The 2 MiB VIDEO_NEW finishes while the 1.5 GB BIG is
        // still running.
        host.view("dvr_edit_video_download").performClick();
        host.waitFor("download", 20000, () -> edit.getString(R.string.downloadSuccessfully).equals(host.lastToast()));
        assertEquals(2 * 1024 * 1024, new File(phone, Fixture.VIDEO_NEW).length());
        waitForProgress(list, 2, R.id.dvr_edit_video_progress);
        // While a download runs, tapping another row does not select it, and delete is refused
        // with pleaseCancelDownload.
        tapInRow(list, 1, R.id.dvr_edit_video_select_layout);
        assertFalse(selected(list, 1, R.id.dvr_edit_video_select));
        host.view("dvr_edit_video_delete").performClick();
        assertEquals(edit.getString(R.string.pleaseCancelDownload), host.lastToast());
        tapInRow(list, 2, R.id.dvr_edit_video_cancel_download);
        host.settle();
        assertFalse(row(list, 2).findViewById(R.id.dvr_edit_video_progress).isShown());
        assertTrue(host.view("dvr_edit_video_download").isShown());

        // The number of list requests so far, so the refresh after the delete can be counted.
        int lists = count("/?custom=1&cmd=3015");
        tapInRow(list, 1, R.id.dvr_edit_video_select_layout);
        tapInRow(list, 2, R.id.dvr_edit_video_select_layout);
        host.step("dvr_edit_video_delete");
        assertTrue(host.dialogText().contains(edit.getString(R.string.isDeleteSelecte)));
        host.step("dialog:1");
        host.waitFor("deleted", 10000, () -> edit.getString(R.string.deleteSuccess).equals(host.lastToast()));
        // Each deleted file is requested with ?del=1 on its path.
        assertTrue(host.dvr.requests().contains("/CARDV/MOVIE/" + Fixture.VIDEO_OLD + "?del=1"));
        assertTrue(host.dvr.requests().contains("/CARDV/MOVIE/" + BIG + "?del=1"));
        // One more list request follows the delete.
        assertEquals(lists + 1, count("/?custom=1&cmd=3015"));
        // The deleted files are gone from the card tree, and VIDEO_NEW is kept.
        assertFalse(new File(tmp.getRoot(), "CARDV/MOVIE/" + Fixture.VIDEO_OLD).exists());
        assertFalse(new File(tmp.getRoot(), "CARDV/MOVIE/" + BIG).exists());
        assertTrue(new File(tmp.getRoot(), "CARDV/MOVIE/" + Fixture.VIDEO_NEW).exists());
        assertEquals(1, list(list).getCount());
        assertEquals(Fixture.VIDEO_NEW, text(row(list, 0), R.id.dvr_edit_video_name));
    }

    @Test
    public void dvrEditPhotosSelectDownloadSkipExistingAndDelete() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        host.step("dvrEdit");
        host.step("dvr_edit_photo");
        Activity edit = host.top();
        File phone = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        String list = "dvr_edit_photo_list";
        assertEquals(Fixture.PHOTO_NEW, text(row(list, 0), R.id.dvr_edit_photo_name));
        assertEquals(Fixture.PHOTO_OLD, text(row(list, 1), R.id.dvr_edit_photo_name));

        host.step("dvr_edit_photo_selectnone");
        assertTrue(selected(list, 0, R.id.dvr_edit_photo_select) && selected(list, 1, R.id.dvr_edit_photo_select));
        host.step("dvr_edit_photo_selectall");
        assertFalse(selected(list, 0, R.id.dvr_edit_photo_select) || selected(list, 1, R.id.dvr_edit_photo_select));
        // Row 0 ends selected; row 1 is tapped twice, so it ends unselected.
        tapInRow(list, 0, R.id.dvr_edit_photo_select_layout);
        tapInRow(list, 1, R.id.dvr_edit_photo_select_layout);
        tapInRow(list, 1, R.id.dvr_edit_photo_select_layout);
        // a photo left partial by an earlier download is fetched again
        Fixture.file(phone.getParentFile(), "DVRphoto/" + Fixture.PHOTO_NEW, 100);
        host.step("dvr_edit_photo_download");
        host.waitFor("download", 20000, () -> edit.getString(R.string.downloadSuccessfully).equals(host.lastToast()));
        // The file is replaced with the card's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "CARDV/PHOTO/" + Fixture.PHOTO_NEW).toPath()),
                Files.readAllBytes(new File(phone, Fixture.PHOTO_NEW).toPath()));
        // The unselected older photo is not downloaded.
        assertFalse(new File(phone, Fixture.PHOTO_OLD).exists());
        // Once whole, PHOTO_NEW is refused with fileExists.
        tapInRow(list, 0, R.id.dvr_edit_photo_select_layout);
        host.step("dvr_edit_photo_download");
        assertEquals(edit.getString(R.string.fileExists), host.lastToast());

        // Only row 1, PHOTO_OLD, is deleted, leaving one row.
        tapInRow(list, 1, R.id.dvr_edit_photo_select_layout);
        host.step("dvr_edit_photo_delete");
        assertTrue(host.dialogText().contains(edit.getString(R.string.isDeleteSelecte)));
        host.step("dialog:1");
        host.waitFor("deleted", 10000, () -> edit.getString(R.string.deleteSuccess).equals(host.lastToast()));
        assertTrue(host.dvr.requests().contains("/CARDV/PHOTO/" + Fixture.PHOTO_OLD + "?del=1"));
        assertFalse(new File(tmp.getRoot(), "CARDV/PHOTO/" + Fixture.PHOTO_OLD).exists());
        assertEquals(1, list(list).getCount());
        assertEquals(Fixture.PHOTO_NEW, text(row(list, 0), R.id.dvr_edit_photo_name));
    }

    @Test
    public void selectAllOnListsLongerThanTheScreenDownloadsEveryRowAndEndsTheRun() throws Exception {
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        for (int i = 10; i < 18; i++) {
            // Eight files in each folder. For i = 10, the names are 2026_1201_080010_110.MOV in
            // RO, 2026_1201_090010_210.MOV in MOVIE, and 2026_1201_100010_310.JPG in PHOTO.
            Fixture.file(tmp.getRoot(), "CARDV/MOVIE/RO/2026_1201_0800" + i + "_1" + i + ".MOV", 1024);
            Fixture.file(tmp.getRoot(), "CARDV/MOVIE/2026_1201_0900" + i + "_2" + i + ".MOV", 1024);
            Fixture.file(tmp.getRoot(), "CARDV/PHOTO/2026_1201_1000" + i + "_3" + i + ".JPG", 1024);
        }
        // The phone root, under which the DVRvideo and DVRphoto folders are counted.
        File phone = new File(BitmapUtils.getSDPath());
        host.launch();
        host.step("inFileManager");
        host.step("video_list:0");
        host.step("lockVideoEdit");
        downloadAll("lock_video_edit", "lock_video_selectnone", "lock_edit_video_download");
        assertEquals(8, new File(phone, "DVRvideo").list().length);
        // Two backs leave the locked edit screen and the locked list, returning to the file
        // manager.
        host.step("back");
        host.step("back");
        host.step("dvrEdit");
        downloadAll("dvr_edit_video_list", "dvr_edit_video_selectnone", "dvr_edit_video_download");
        // The eight regular videos join the eight locked ones in DVRvideo, 16 in all.
        assertEquals(16, new File(phone, "DVRvideo").list().length);
        host.step("dvr_edit_photo");
        downloadAll("dvr_edit_photo_list", "dvr_edit_photo_selectnone", "dvr_edit_photo_download");
        assertEquals(8, new File(phone, "DVRphoto").list().length);
    }

    @Test
    public void aDownloadingRowShownAgainInAnotherViewShowsItsProgressAndCancels() throws Exception {
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        big(tmp.getRoot(), "CARDV/MOVIE/" + BIG);
        for (int i = 10; i < 16; i++) {
            Fixture.file(tmp.getRoot(), "CARDV/MOVIE/2026_1201_0800" + i + "_2" + i + ".MOV", 1024);
        }
        host.launch();
        host.step("inFileManager");
        host.step("dvrEdit");
        String list = "dvr_edit_video_list";
        // BIG at 09:00:00 is later than the six 08:00:1x files, so it is row 0, the only row
        // downloading.
        tapInRow(list, 0, R.id.dvr_edit_video_select_layout);
        host.step("dvr_edit_video_download");
        waitForProgress(list, 0, R.id.dvr_edit_video_progress);
        // the row scrolls off, its view goes to another row, and the row comes back in a new view
        View first = row(list, 0);
        // Scrolling one pixel past row 0's height pushes it off screen; setSelection(0) then
        // brings it back.
        list(list).scrollListBy(first.getHeight() + 1);
        host.settle();
        list(list).setSelection(0);
        host.settle();
        // The row comes back in a different view, which must still show the running download's
        // progress.
        assertTrue(first != row(list, 0));
        waitForProgress(list, 0, R.id.dvr_edit_video_progress);
        tapInRow(list, 0, R.id.dvr_edit_video_cancel_download);
        host.settle();
        assertFalse(row(list, 0).findViewById(R.id.dvr_edit_video_progress).isShown());
        assertTrue(host.view("dvr_edit_video_download").isShown());
    }

    @Test
    public void scrollingWhileTheListIsAskedForAgainAfterADeleteDoesNotCrash() throws Exception {
        host = new Host(tmp.getRoot(), "CarDV_1234", false);
        for (int i = 10; i < 18; i++) {
            Fixture.file(tmp.getRoot(), "CARDV/MOVIE/2026_1201_0800" + i + "_2" + i + ".MOV", 1024);
        }
        host.launch();
        host.step("inFileManager");
        host.step("dvrEdit");
        String list = "dvr_edit_video_list";
        tapInRow(list, 0, R.id.dvr_edit_video_select_layout);
        int height = row(list, 0).getHeight();
        host.step("dvr_edit_video_delete");
        int lists = count("/?custom=1&cmd=3015");
        // Holds the next list request for 5 seconds, so the scroll below happens while the refresh
        // after the delete is pending.
        host.dvr.delay("/?custom=1&cmd=3015", 5000);
        // Confirms the delete with the dialog's first button.
        host.dialogButton(1);
        host.waitFor("the list asked for", 5000, () -> count("/?custom=1&cmd=3015") > lists);
        list(list).scrollListBy(2 * height);
        host.settle();
        // Seven of the eight videos remain.
        assertEquals(7, list(list).getCount());
    }

    @Test
    public void photosTheDvrFailedToListAreAskedForAgain() throws Exception {
        // The app starts with no Wi-Fi and opens the phone files tab.
        host = new Host(Fixture.card(tmp.getRoot()), null, false);
        host.launch();
        host.step("inFileManager");
        // The DVR network is joined but the DVR is stopped, so the DVR video and photo tabs both
        // fail to load.
        Host.joinWifi("CarDV_1234");
        host.dvr.stop();
        host.step("dvr_files");
        host.step("dvr_photo");
        // With the DVR back, switching the edit screen to photos sends one more 3015 request and
        // shows both photos.
        host.dvr.start();
        host.step("dvrEdit");
        int lists = count("/?custom=1&cmd=3015");
        host.step("dvr_edit_photo");
        assertEquals(lists + 1, count("/?custom=1&cmd=3015"));
        assertEquals(2, list("dvr_edit_photo_list").getCount());
    }

    @Test
    public void leavingTheVideoListWhileItsRequestFailsDoesNotCrash() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        // The list request is held 10 seconds. The test then leaves and stops the DVR, so the
        // request fails after the file manager is gone.
        host.dvr.delay("/?custom=1&cmd=3015", 10000);
        // Clicked directly, then awaited, because the list request is still held.
        host.view("inFileManager").performClick();
        host.waitFor("files", 10000, () -> host.top() instanceof FilesManager);
        host.step("back");
        host.dvr.stop();
        host.settle();
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void turningTheEditScreenShowsOneList() throws Exception {
        host = new Host(Fixture.card(tmp.getRoot()), "CarDV_1234", false);
        host.launch();
        host.step("inFileManager");
        host.step("dvrEdit");
        host.step("dvr_edit_photo");
        // Recreates the edit screen after its photo tab was chosen.
        host.recreate();
        // the video list anew, and no restored list under it
        ViewGroup tabs = (ViewGroup) host.view("dvr_edit_layout");
        // The tab layout holds one child, and it is visible.
        assertEquals(1, tabs.getChildCount());
        assertEquals(View.VISIBLE, tabs.getChildAt(0).getVisibility());
    }

    // ---- helpers ----

    /** On a list longer than the screen: selects every row, downloads and waits for the run to end. */
    void downloadAll(String id, String selectAll, String download) {
        // Fewer child views than adapter items: some rows are off screen, so selection must reach
        // rows that have no view.
        assertTrue(list(id).getChildCount() < list(id).getCount());
        host.step(selectAll);
        host.step(download);
        // The run is over when the download button shows again, within 20 seconds.
        host.waitFor("the run's end", 20000, () -> host.view(download).isShown());
    }

    int label(String menu) {
        // The label's color is that of the menu's first child, a TextView.
        return ((TextView) ((ViewGroup) host.view(menu)).getChildAt(0)).getCurrentTextColor();
    }

    int count(String request) {
        // Counts exact matches of the whole request path in the DVR's request log.
        return java.util.Collections.frequency(host.dvr.requests(), request);
    }

    ListView list(String id) {
        return (ListView) host.view(id);
    }

    /** The row shown on screen for the adapter position. */
    View row(String id, int position) {
        ListView list = list(id);
        // Adapter position minus the first visible position gives the child index. A row off
        // screen has no child, and getChildAt returns null for it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int resId(Drawable drawable) {
        // Null gives 0. Otherwise this is the resource the drawable was made from; the photo test
        // reads -1 as not made from a resource.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    boolean selected(String id, int position, int selectIcon) {
        // A row counts as selected while its select icon is visible.
        return row(id, position).findViewById(selectIcon).getVisibility() == View.VISIBLE;
    }

    void tapInRow(String id, int position, int view) {
        row(id, position).findViewById(view).performClick();
    }

    void waitForProgress(String id, int position, int progress) {
        host.waitFor("progress", 20000, () -> {
            TextView text = (TextView) row(id, position).findViewById(progress);
            // Matches 1% to 99% only, so the download has started and not finished. For example,
            // 7% and 42% match, while 0% and 100% do not.
            return text.isShown() && text.getText().toString().matches("[1-9][0-9]?%");
        });
    }

    /** A video of 1.5 GB (sparse), so a cancel lands while it downloads. */
    static void big(File root, String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Extends the file to 1,500,000,000 bytes without writing data to it.
            out.setLength(1500L * 1000 * 1000);
        }
    }
}
