/*
 * Inner page of the file manager that lists the videos and photos kept on the phone, switched by
 * two tabs with underline views. Unlike the DVR page there is no Wi-Fi check: a tab click always
 * highlights that tab, resets the other and shows its list in R.id.load_layout. Each list is added
 * on its first visit and only hidden or shown later. fragmentMap holds each created page under its
 * tab's view id, and lastFragment the one left visible by the last switch. Pages are committed
 * through the host activity's support fragment manager, and onResume reapplies English from the
 * saved language.
 */
package com.example.administrator.dazhi_dvr.module.files_manager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoList;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_VideoList;

import java.util.HashMap;
import java.util.Locale;

public class LoadFiles extends BaseFragment {
    private TextView load_video;
    private TextView load_photo;
    private View load_video_line;
    private View load_photo_line;

    /**
     * Tab view id to its list page; a page is created only when its id is not yet a key.
     */
    private HashMap<Object, Object> fragmentMap;
    private FragmentManager v4FragmentManager;
    /**
     * Page left visible by the last switch; null before the first one is added, so nothing is
     * hidden then.
     */
    private BaseFragment lastFragment;
    /**
     * Captured once in init and changed in place by onResume, with dm and resources below.
     */
    private Configuration config;
    private DisplayMetrics dm;
    private Resources resources;

    @Override
    protected int setViewId() {
        return R.layout.phone;
    }

    @Override
    protected void findView(View v) {
        load_video = (TextView) v.findViewById(R.id.load_video);
        load_photo = (TextView) v.findViewById(R.id.load_photo);
        load_video_line = v.findViewById(R.id.load_video_line);
        load_photo_line = v.findViewById(R.id.load_photo_line);
    }

    @Override
    protected void init() {
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // The activity's manager rather than a child one, so these pages share a FragmentManager
        // with the pages FilesManager adds.
        v4FragmentManager = getActivity().getSupportFragmentManager();
        fragmentMap = new HashMap<Object, Object>();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        load_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked tab gets switch_color on text and underline; the other is reset to
                // black text and a button_color line after the commit.
                load_video.setTextColor(getResources().getColor(R.color.switch_color));
                load_video_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                // First visit adds the list and hides the previous one. Example: with the video
                // list shown, tapping photo adds Phone_PhotoList, hides Phone_VideoList and makes
                // the photo list lastFragment.
                if (!fragmentMap.containsKey(view.getId())) {
                    BaseFragment v4Fragment = null;
                    switch (view.getId()) {
                        case R.id.load_video:
                            v4Fragment = new Phone_VideoList();
                            break;

                        case R.id.load_photo:
                            v4Fragment = new Phone_PhotoList();
                            break;
                    }
                    fragmentTransaction.add(R.id.load_layout, v4Fragment);
                    fragmentMap.put(view.getId(), v4Fragment);

                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    lastFragment = v4Fragment;

                } else {
                    // Return visit only re-shows the cached list; tapping the visible tab again
                    // queues a hide then a show of the same list, which leaves it visible.
                    if (lastFragment != null) {
                        fragmentTransaction.hide(lastFragment);
                    }
                    BaseFragment v4Fragment = (BaseFragment) fragmentMap.get(view.getId());
                    lastFragment = v4Fragment;
                    fragmentTransaction.show(v4Fragment);
                }
                // None of the queued fragment steps apply before this commit.
                fragmentTransaction.commit();

                load_photo.setTextColor(getResources().getColor(R.color.black));
                load_photo_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Same steps as the video listener with the two tabs swapped.
        load_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load_photo.setTextColor(getResources().getColor(R.color.switch_color));
                load_photo_line.setBackgroundColor(getResources().getColor(R.color.switch_color));

                FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

                if (!fragmentMap.containsKey(view.getId())) {
                    BaseFragment v4Fragment = null;
                    switch (view.getId()) {
                        case R.id.load_video:
                            v4Fragment = new Phone_VideoList();
                            break;

                        case R.id.load_photo:
                            v4Fragment = new Phone_PhotoList();
                            break;
                    }
                    fragmentTransaction.add(R.id.load_layout, v4Fragment);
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

                load_video.setTextColor(getResources().getColor(R.color.black));
                load_video_line.setBackgroundColor(getResources().getColor(R.color.button_color));
            }
        });

        // Must follow both setOnClickListener calls, so that the video tab starts selected and its
        // list is added at once.
        load_video.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switches to English only for a saved "english", as LanguageSettings stores it; the "cn"
        // default and any other value leave the locale untouched.
        if(PreferenceUtil.getString("language","cn").equals("english")){
            // Changes the Configuration taken from resources in init and reapplies it with the
            // stored display metrics on every resume.
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config,dm);
        }
    }

}
