/*
 * These Robolectric tests cover the phone-side copies of DVR files, kept in the DVRvideo and
 * DVRphoto folders under BitmapUtils.getSDPath(). Each test seeds those folders with Fixture and
 * calls openFilesManager to launch the app through a Host. It then steps through named views and
 * checks list rows, players, toasts, dialogs and the files left on disk. The Host is created per
 * test and closed in the @After method. row and toggle find rows by file name, and assertShared
 * inspects the last external intent the Host recorded.
 */
package com.example.administrator.dazhi_dvr.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.administrator.dazhi_dvr.Fixture;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.example.administrator.dazhi_dvr.module.load_files.ui.PlayerActivity;
import com.example.administrator.dazhi_dvr.module.load_files_edit.LoadFilesEdit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;

import java.awt.Color;
import java.io.File;

import dvr.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The phone's own copies (DVRvideo, DVRphoto): list, play, view, share, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {
    /**
     * A video name besides the Fixture's own, used to check listing, playback and row selection by
     * name.
     */
    private static final String MP4 = "2026_1201_105000_006.MP4";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    /**
     * These are fixed paths, not per-test temporary folders, so the tests create and read files
     * there directly and compare the app's lists with the disk.
     */
    private final File videos = new File(BitmapUtils.getSDPath(), "DVRvideo");
    private final File photos = new File(BitmapUtils.getSDPath(), "DVRphoto");

    @After
    public void close() {
        // host is still null when a test fails before openFilesManager creates it, so this check
        // keeps teardown from throwing a NullPointerException.
        if (host != null) {
            host.close();
        }
    }

    /** Starts without the DVR's Wi-Fi, declines to connect and opens the file manager on the phone's files. */
    private Activity openFilesManager() throws Exception {
        host = new Host(Fixture.card(tmp.newFolder("card")), null, false);
        host.launch();
        host.step("dialog:2");
        host.step("inFileManager");
        assertTrue(host.top() instanceof FilesManager);
        return host.top();
    }

    /** The row of the list showing this file name (the folder's order is the file system's). */
    private int row(String list, String name) {
        ListView view = (ListView) host.view(list);
        // Items are compared with equals, so the adapter must hold plain file-name strings; a
        // missing name fails with an AssertionError naming the list instead of returning -1.
        for (int i = 0; i < view.getCount(); i++) {
            if (name.equals(view.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + list);
    }

    private void assertShared(File file, String type) {
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videosListPlayAndShare() throws Exception {
        // Three files are seeded but two rows are expected, so the video list must leave out
        // notes.txt. Sizes show with two decimals: 2*1024*1024 bytes gives "2.00MB" and 1048576
        // bytes gives "1.00MB".
        Fixture.file(videos, Fixture.VIDEO_NEW, 2 * 1024 * 1024);
        Fixture.file(videos, MP4, 1024 * 1024);
        Fixture.file(videos, "notes.txt", 10);
        openFilesManager();
        assertEquals(2, ((ListView) host.view("phone_video_list")).getCount());
        String screen = host.screenTexts();
        assertTrue(screen, screen.contains(Fixture.VIDEO_NEW + " | 2.00MB") && screen.contains(MP4 + " | 1.00MB"));

        host.step("phone_video_list:" + row("phone_video_list", MP4));
        assertTrue(host.top() instanceof PlayerActivity);
        LibVLC vlc = Util.getLibVlcInstance();
        assertEquals("file://" + new File(videos, MP4).getPath(), vlc.getMrl());
        assertTrue(vlc.isPlaying());
        host.step("closePlayer");
        assertTrue(host.top() instanceof FilesManager);
        assertFalse(vlc.isPlaying());

        // A long press on a row shares the file instead of playing it.
        host.step("long:phone_video_list:" + row("phone_video_list", Fixture.VIDEO_NEW));
        assertShared(new File(videos, Fixture.VIDEO_NEW), "video/*");
    }

    @Test
    public void photosViewPagesAndShare() throws Exception {
        Fixture.photo(new File(photos, Fixture.PHOTO_OLD), Color.RED);
        Fixture.photo(new File(photos, Fixture.PHOTO_NEW), Color.BLUE);
        // The video folder is absent before launch and a directory afterwards, so opening the file
        // manager must create DVRvideo.
        assertFalse(videos.exists());
        Activity manager = openFilesManager();
        assertTrue(videos.isDirectory());
        host.step("load_photo");
        ListView list = (ListView) host.view("phone_photo_list");
        assertEquals(2, list.getCount());
        // first and second are read from the list, not taken from fixture names, because the rows
        // follow the file system's order.
        String first = (String) list.getItemAtPosition(0);
        String second = (String) list.getItemAtPosition(1);

        host.step("phone_photo_list:0");
        Activity play = host.top();
        assertTrue(play instanceof Phone_PhotoPlay);
        final ImageView image = (ImageView) host.view("look_image");
        // The photo is loaded asynchronously, so the wait polls for up to 20 s until the view
        // holds a BitmapDrawable whose bitmap is 64 pixels wide.
        host.waitFor("the photo file shown", 20000, () -> {
            Drawable shown = image.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 64;
        });
        assertTrue(host.screenTexts().contains(first));
        // At the first photo, previous only toasts firstPiece. At the last photo, next toasts
        // lastPiece and the second photo stays shown.
        host.step("previousSheet");
        assertEquals(play.getString(R.string.firstPiece), host.lastToast());
        host.step("nextSheet");
        assertTrue(host.screenTexts().contains(second));
        host.step("nextSheet");
        assertEquals(play.getString(R.string.lastPiece), host.lastToast());
        assertTrue(host.screenTexts().contains(second));
        host.step("closePhone_PhotoPlay");
        // Closing the viewer must return to the same manager instance, not a new one.
        assertEquals(manager, host.top());

        host.step("long:phone_photo_list:" + row("phone_photo_list", Fixture.PHOTO_OLD));
        assertShared(new File(photos, Fixture.PHOTO_OLD), "image/*");
    }

    /** How often the screen shown shows this text. */
    private int shown(String text) {
        // With limit -1, split keeps trailing empty strings, so a match at the end still counts:
        // "a|b|a" split on "a" gives three pieces, and the count is 2. text is read as a regular
        // expression, so a '.' in a file name matches any character.
        return host.screenTexts().split(text, -1).length - 1;
    }

    @Test
    public void recreatedScreensShowEachListOnce() throws Exception {
        Fixture.file(videos, MP4, 1024);
        Fixture.photo(new File(photos, Fixture.PHOTO_OLD), Color.RED);
        openFilesManager();
        host.step("load_photo");
        // Recreated after the photo tab was chosen, the manager must show the video list once and
        // no photo row. Choosing photos again must swap the lists without duplicating rows.
        host.recreate();
        assertTrue(host.top() instanceof FilesManager);
        assertEquals(1, shown(MP4));
        assertEquals(0, shown(Fixture.PHOTO_OLD));
        host.step("load_photo");
        assertEquals(0, shown(MP4));
        assertEquals(1, shown(Fixture.PHOTO_OLD));

        host.step("loadEdit");
        host.recreate();
        assertTrue(host.top() instanceof LoadFilesEdit);
        assertEquals(1, shown(MP4));
    }

    /** Taps the select box of the list's row showing this file. */
    private void toggle(String list, String name) {
        ListView view = (ListView) host.view(list);
        // getChildAt takes an index among the views on screen, so the adapter position is offset
        // by the first visible one; the row must be visible. The select box id is derived from the
        // list id, for example load_edit_video_list becomes load_edit_video_select_layout.
        View row = view.getChildAt(row(list, name) - view.getFirstVisiblePosition());
        row.findViewById(Host.app().getResources().getIdentifier(list.replace("_list", "_select_layout"), "id",
                Host.app().getPackageName())).performClick();
    }

    @Test
    public void editVideosDeletesTheSelectedOnes() throws Exception {
        Fixture.file(videos, Fixture.VIDEO_OLD, 1024);
        Fixture.file(videos, Fixture.VIDEO_NEW, 1024);
        Fixture.file(videos, MP4, 1024);
        openFilesManager();
        host.step("loadEdit");
        Activity edit = host.top();
        assertTrue(edit instanceof LoadFilesEdit);

        // Deleting with nothing selected only toasts pleaseSelectedFiles and opens no dialog.
        host.step("load_edit_video_delete");
        assertEquals(edit.getString(R.string.pleaseSelectedFiles), host.lastToast());
        assertNull(host.dialog());

        // As the asserts here and in the photo test show, selectnone leaves every row selected and
        // selectall then clears them. The toggles therefore select MP4, select VIDEO_OLD and
        // unselect MP4, so VIDEO_OLD is the only file deleted.
        host.step("load_edit_video_selectnone");
        host.step("load_edit_video_selectall");
        toggle("load_edit_video_list", MP4);
        toggle("load_edit_video_list", Fixture.VIDEO_OLD);
        toggle("load_edit_video_list", MP4);
        host.step("load_edit_video_delete");
        assertTrue(host.dialogText().contains(edit.getString(R.string.isDeleteSelecte)));
        // The first dialog button confirms the delete.
        host.step("dialog:1");
        assertEquals(edit.getString(R.string.deleteSuccess), host.lastToast());
        assertFalse(new File(videos, Fixture.VIDEO_OLD).exists());
        assertTrue(new File(videos, Fixture.VIDEO_NEW).exists() && new File(videos, MP4).exists());
        assertEquals(2, ((ListView) host.view("load_edit_video_list")).getCount());
        assertFalse(host.screenTexts().contains(Fixture.VIDEO_OLD));

        // Both the edit list and the manager's list must drop to two rows once the file is gone.
        host.step("closeLoadEdit");
        assertTrue(host.top() instanceof FilesManager);
        assertEquals(2, ((ListView) host.view("phone_video_list")).getCount());
    }

    @Test
    public void editListsOfFoldersThatCannotBeListedAreEmpty() throws Exception {
        // Plain files named DVRvideo and DVRphoto stand where folders are expected. File.list()
        // returns null for a non-directory, and both edit lists must still open with zero rows.
        Fixture.file(videos.getParentFile(), "DVRvideo", 10);
        Fixture.file(photos.getParentFile(), "DVRphoto", 10);
        openFilesManager();
        host.step("loadEdit");
        assertTrue(host.top() instanceof LoadFilesEdit);
        assertEquals(0, ((ListView) host.view("load_edit_video_list")).getCount());
        host.step("load_edit_photo");
        assertEquals(0, ((ListView) host.view("load_edit_photo_list")).getCount());
    }

    @Test
    public void editPhotosDeletesAllSelected() throws Exception {
        Fixture.photo(new File(photos, Fixture.PHOTO_OLD), Color.RED);
        Fixture.photo(new File(photos, Fixture.PHOTO_NEW), Color.BLUE);
        openFilesManager();
        host.step("loadEdit");
        Activity edit = host.top();
        host.step("load_edit_photo");
        assertEquals(2, ((ListView) host.view("load_edit_photo_list")).getCount());

        // selectnone alone selects both photos, so the delete that follows must empty the folder
        // and the list.
        host.step("load_edit_photo_selectnone");
        host.step("load_edit_photo_delete");
        assertTrue(host.dialogText().contains(edit.getString(R.string.isDeleteSelecte)));
        host.step("dialog:1");
        assertEquals(edit.getString(R.string.deleteSuccess), host.lastToast());
        assertEquals(0, photos.list().length);
        assertEquals(0, ((ListView) host.view("load_edit_photo_list")).getCount());
    }
}
