/*
 * Hosts the editable lists of the DVR's videos and photos behind two tabs, each a text label with
 * an underline view. Clicking a tab highlights it, resets the other, and swaps the page in
 * R.id.dvr_edit_layout. Each page is created on its first click and kept in fragmentMap under the
 * tab's view id. After that it is only shown or hidden, so a list keeps its state while the other
 * tab is open. lastFragment names the page left visible by the last switch, which the next switch
 * hides, and initEvents ends by clicking the video tab so the screen opens on that page.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files_edit;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.base.BaseFragment;

import java.util.HashMap;

import org.videolan.libvlc.VLCApplication;

public class DvrFilesEdit extends BaseActivity {
    private TextView dvr_edit_video;
    private TextView dvr_edit_photo;
    private View dvr_edit_video_line;
    private View dvr_edit_photo_line;

    /**
     * Maps a tab's view id (an autoboxed Integer) to the page it opened; a missing key means that
     * page has not been added yet.
     */
    private HashMap<Object, Object> fragmentMap;
    private FragmentManager v4FragmentManager;
    /**
     * Page shown by the last switch; null only before the first click, when there is nothing to
     * hide.
     */
    private BaseFragment lastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initEvents() adds the video page anew, so on a recreate (e.g. a rotation) the fragment
        // manager must not restore the old pages under it.
        super.onCreate(null);
    }

    @Override
    protected int setViewId() {
        return R.layout.dvr_edit;
    }

    @Override
    protected void findView() {
        dvr_edit_video = (TextView) findViewById(R.id.dvr_edit_video);
        dvr_edit_photo = (TextView) findViewById(R.id.dvr_edit_photo);
        dvr_edit_video_line = findViewById(R.id.dvr_edit_video_line);
        dvr_edit_photo_line = findViewById(R.id.dvr_edit_photo_line);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        v4FragmentManager = getSupportFragmentManager();
        // The first tab click in initEvents uses this manager and map, so both must exist by then.
        fragmentMap = new HashMap<Object, Object>();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // The clicked tab takes switch_color for its text and underline; the other tab is reset to
        // black text and a button_color line after the commit.
        dvr_edit_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dvr_edit_video.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_edit_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                // First visit: the new page is added and the previous one hidden in one
                // transaction. Example: with the video page shown, a photo click adds the photo
                // page, hides the video page and makes the photo page lastFragment.
                if (!fragmentMap.containsKey(view.getId())) {
                    BaseFragment v4Fragment = null;
                    // Choosing by id lets the same block serve either tab; here view is the video
                    // label, so the first case is the one taken.
                    switch (view.getId()) {
                        case R.id.dvr_edit_video:
                            v4Fragment = new DvrEditVideoList();
                            break;

                        case R.id.dvr_edit_photo:
                            v4Fragment = new DvrEditPhotoList();
                            break;
                    }
                    fragmentTransaction.add(R.id.dvr_edit_layout, v4Fragment);
                    fragmentMap.put(view.getId(), v4Fragment);

                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    lastFragment = v4Fragment;

                } else {
                    // Return visit: the page already exists, so it is only shown again. If the
                    // same tab is clicked twice, the hide and show hit one page and, run in that
                    // order, leave it visible.
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    BaseFragment v4Fragment = (BaseFragment) fragmentMap.get(view.getId());
                    lastFragment = v4Fragment;
                    fragmentTransaction.show(v4Fragment);
                }
                // None of the add, hide or show steps above takes effect until this commit
                // schedules the transaction.
                fragmentTransaction.commit();

                dvr_edit_photo.setTextColor(getResources().getColor(R.color.black));
                dvr_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Same steps as the video listener with the two tabs' roles swapped.
        dvr_edit_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dvr_edit_photo.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_edit_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));
                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                if (!fragmentMap.containsKey(view.getId())) {
                    BaseFragment v4Fragment = null;
                    switch (view.getId()) {
                        case R.id.dvr_edit_video:
                            v4Fragment = new DvrEditVideoList();
                            break;

                        case R.id.dvr_edit_photo:
                            v4Fragment = new DvrEditPhotoList();
                            break;
                    }
                    fragmentTransaction.add(R.id.dvr_edit_layout, v4Fragment);
                    fragmentMap.put(view.getId(), v4Fragment);

                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    lastFragment = v4Fragment;

                } else {
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    BaseFragment v4Fragment = (BaseFragment) fragmentMap.get(view.getId());
                    lastFragment = v4Fragment;
                    fragmentTransaction.show(v4Fragment);
                }
                fragmentTransaction.commit();

                dvr_edit_video.setTextColor(getResources().getColor(R.color.black));
                dvr_edit_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Must run after both listeners are set, so that the video tab starts selected and its
        // page is added at once; before setOnClickListener this click would do nothing.
        dvr_edit_video.performClick();
    }

    /**
     * Has the View-taking signature a layout onClick handler needs; it only closes this screen.
     */
    public void closeDvrEdit(View view) {
        this.finish();
    }
}
