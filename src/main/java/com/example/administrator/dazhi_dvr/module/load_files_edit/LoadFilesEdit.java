package com.example.administrator.dazhi_dvr.module.load_files_edit;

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

/**
 * Screen for editing the phone's downloaded files: two tabs, videos and photos, each backed by one
 * fragment created on first use and then kept, hidden and shown in R.id.load_edit_layout.
 * Twin of DvrFilesEdit.
 */
public class LoadFilesEdit extends BaseActivity {
    private TextView load_edit_video;
    private TextView load_edit_photo;
    private View load_edit_video_line;
    private View load_edit_photo_line;

    /**
     * Keyed by the tab view's id; at most one fragment per tab.
     */
    private HashMap<Integer, BaseFragment> fragmentMap;
    private FragmentManager v4FragmentManager;
    /**
     * The fragment currently shown; null before the first tab click.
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
        return R.layout.load_edit;
    }

    @Override
    protected void findView() {
        load_edit_video = (TextView) findViewById(R.id.load_edit_video);
        load_edit_photo = (TextView) findViewById(R.id.load_edit_photo);
        load_edit_video_line = findViewById(R.id.load_edit_video_line);
        load_edit_photo_line = findViewById(R.id.load_edit_photo_line);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        v4FragmentManager = getSupportFragmentManager();
        // This map is fresh on each creation; with super.onCreate(null) there are no restored
        // pages to look up.
        fragmentMap = new HashMap<Integer, BaseFragment>();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // One listener for both tabs: highlight the tapped tab, reset the other, show its page.
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any view other than the video tab counts as the photo tab.
                boolean isVideo = view.getId() == R.id.load_edit_video;
                setTabColor(load_edit_video, load_edit_video_line, isVideo);
                setTabColor(load_edit_photo, load_edit_photo_line, !isVideo);

                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();
                // Hiding and showing in one transaction leaves exactly one page visible after the
                // commit.
                if (lastFragment != null) {
                    fragmentTransaction.hide(lastFragment);
                }
                BaseFragment v4Fragment = fragmentMap.get(view.getId());
                if (v4Fragment == null) {
                    // 第一次进入该页：创建并加入
                    if (isVideo) {
                        v4Fragment = new LoadEditVideoList();
                    } else {
                        v4Fragment = new LoadEditPhotoList();
                    }
                    fragmentTransaction.add(R.id.load_edit_layout, v4Fragment);
                    fragmentMap.put(view.getId(), v4Fragment);
                } else {
                    // Tapping the tab already shown hides and re-shows the same page, so it stays
                    // visible.
                    fragmentTransaction.show(v4Fragment);
                }
                // The commit applies asynchronously, but lastFragment already names the page it
                // will show.
                lastFragment = v4Fragment;
                // commit() throws IllegalStateException if called after the activity's state has
                // been saved.
                fragmentTransaction.commit();
            }
        };
        load_edit_video.setOnClickListener(tabListener);
        load_edit_photo.setOnClickListener(tabListener);

        // Opens the video tab by default.
        load_edit_video.performClick();
    }

    private void setTabColor(TextView tab, View line, boolean selected) {
        if (selected) {
            tab.setTextColor(getResources().getColor(R.color.switch_color));
            line.setBackgroundColor(getResources().getColor(R.color.switch_color));
        } else {
            tab.setTextColor(getResources().getColor(R.color.black));
            line.setBackgroundColor(getResources().getColor(R.color.button_color));
        }
    }

    /**
     * This is the android:onClick handler signature.
     */
    public void closeLoadEdit(View view) {
        this.finish();
    }
}
