/*
 * Inner page of the file manager that lists the videos and photos stored on the DVR, switched by
 * two tabs with underline views. Each tab click first checks VLCApplication.getWifiSsid(). When
 * that returns 0, only a toast is shown; otherwise the matching list page is added to
 * R.id.dvr_layout on its first visit and merely shown or hidden afterwards. fragmentMap keeps each
 * created page under its tab's view id, and lastFragment holds the one left visible by the last
 * switch. Pages are committed through the host activity's support fragment manager, and onResume
 * reapplies English to the shared resources when that language is saved.
 */
package com.example.administrator.dazhi_dvr.module.files_manager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.PhotoList;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.VideoList;

import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.VLCApplication;

public class DvrFiles extends BaseFragment {
    private TextView dvr_video;
    private TextView dvr_photo;
    private View dvr_video_line;
    private View dvr_photo_line;

    /**
     * Tab view id to its list page; each page is created at most once per instance of this
     * fragment.
     */
    private HashMap<Object, Object> fragmentMap;
    private FragmentManager v4FragmentManager;
    /**
     * Page left visible by the last switch; null until one has been added, so the first add hides
     * nothing.
     */
    private BaseFragment lastFragment;
    /**
     * Taken from resources once in init and changed in place by onResume, together with dm and
     * resources below.
     */
    private Configuration config;
    private DisplayMetrics dm;
    private Resources resources;

    @Override
    protected int setViewId() {
        return R.layout.sd_card;
    }

    @Override
    protected void findView(View v) {
        dvr_video = (TextView) v.findViewById(R.id.dvr_video);
        dvr_photo = (TextView) v.findViewById(R.id.dvr_photo);
        dvr_video_line = v.findViewById(R.id.dvr_video_line);
        dvr_photo_line = v.findViewById(R.id.dvr_photo_line);
    }

    @Override
    protected void init() {
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // This is the activity's manager, not a child one, so these list pages sit in the same
        // FragmentManager as the pages FilesManager adds.
        v4FragmentManager = getActivity().getSupportFragmentManager();
        fragmentMap = new HashMap<Object, Object>();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        dvr_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The highlight is applied before the Wi-Fi check, so without the DVR's network
                // the tab colours still change while the page below stays as it was.
                dvr_video.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                // Files on the DVR are only reachable over its Wi-Fi
                if (VLCApplication.getWifiSsid() == 0) {
                    Toast.makeText(getContext(), R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
                } else {
                    FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                    // First visit adds the page and hides the previous one. Example: video page
                    // shown, photo tapped: PhotoList is added, VideoList hidden, lastFragment
                    // becomes PhotoList.
                    if (!fragmentMap.containsKey(view.getId())) {
                        BaseFragment v4Fragment = null;
                        switch (view.getId()) {
                            case R.id.dvr_video:
                                v4Fragment = new VideoList();
                                break;

                            case R.id.dvr_photo:
                                v4Fragment = new PhotoList();
                                break;
                        }
                        fragmentTransaction.add(R.id.dvr_layout, v4Fragment);
                        fragmentMap.put(view.getId(), v4Fragment);

                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        lastFragment = v4Fragment;

                    } else {
                        // Return visit only re-shows the cached page; tapping the visible tab
                        // again queues a hide then a show on the same page, which leaves it
                        // visible.
                        if (lastFragment != null) {
                            fragmentTransaction.hide(lastFragment);
                        }
                        BaseFragment v4Fragment = (BaseFragment) fragmentMap.get(view.getId());
                        lastFragment = v4Fragment;
                        fragmentTransaction.show(v4Fragment);
                    }
                    // The add, hide and show steps take effect only once this commit is scheduled.
                    fragmentTransaction.commit();
                }

                // The other tab is reset to black text and a button_color line whether or not the
                // page was switched.
                dvr_photo.setTextColor(getResources().getColor(R.color.black));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Same steps as the video listener, including the Wi-Fi check, with the tabs' roles
        // swapped.
        dvr_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dvr_photo.setTextColor(getResources().getColor(R.color.switch_color));
                dvr_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                if (VLCApplication.getWifiSsid() == 0) {
                    Toast.makeText(getContext(), R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
                } else {
                    FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                    if (!fragmentMap.containsKey(view.getId())) {
                        BaseFragment v4Fragment = null;
                        switch (view.getId()) {
                            case R.id.dvr_video:
                                v4Fragment = new VideoList();
                                break;

                            case R.id.dvr_photo:
                                v4Fragment = new PhotoList();
                                break;
                        }
                        fragmentTransaction.add(R.id.dvr_layout, v4Fragment);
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
                }

                dvr_video.setTextColor(getResources().getColor(R.color.black));
                dvr_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Runs after both listeners are set, so the video tab starts selected. This first click
        // goes through the Wi-Fi check too, so without the DVR's network the page opens with a
        // toast and no list added.
        dvr_video.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces English when the saved language is "english", as LanguageSettings stores it; any
        // other value, including the "cn" default, leaves the current locale as is.
        if(PreferenceUtil.getString("language","cn").equals("english")){
            // Edits the Configuration object captured in init, then applies it with the display
            // metrics; since this runs on every resume, a language saved on another screen applies
            // when this page returns.
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config,dm);
        }
    }
}
