/*
 * Top-level file manager screen with two BottomMenu entries, one for files on the DVR and one for
 * files on the phone. selete swaps the matching page, DvrFiles or LoadFiles, into R.id.neirong. It
 * creates each page on first use, caches it in fragmentMap by menu id and afterwards only hides
 * and shows it. It also calls onSelete on the chosen menu and onSuoFang on the previous one. init
 * resets a stored flag and opens the DVR page when VLCApplication.getWifiSsid() is non-zero, the
 * phone page otherwise, and two more handlers open the edit screens, the DVR one only when that
 * same check passes.
 */
package com.example.administrator.dazhi_dvr.module.files_manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.utils.BottomMenu;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.dvr_files_edit.DvrFilesEdit;
import com.example.administrator.dazhi_dvr.module.load_files_edit.LoadFilesEdit;

import java.util.HashMap;

import org.videolan.libvlc.VLCApplication;

public class FilesManager extends BaseActivity {
    private BottomMenu dvr_files;
    private BottomMenu load_files;

    private HashMap<Object, Object> fragmentMap;
    private FragmentManager v4FragmentManager;
    private BaseFragment lastFragment;
    /**
     * Menu chosen last; compared with the new one so onSuoFang is called only when the choice
     * actually changes.
     */
    private BottomMenu mLastMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() adds the pages anew, so on a recreate (e.g. a rotation) the fragment manager must not
        // restore the old ones (and the lists nested in them) under the new ones.
        super.onCreate(null);
    }

    @Override
    protected int setViewId() {
        return R.layout.files_manager;
    }

    @Override
    protected void findView() {
        dvr_files = (BottomMenu) findViewById(R.id.dvr_files);
        load_files = (BottomMenu) findViewById(R.id.load_files);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Stores isClickPhoto as off each time this screen is initialised.
        PreferenceUtil.commitString("isClickPhoto","off");
        v4FragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<Object, Object>();

        // Without the DVR's Wi-Fi, start on the phone's local files
        if (VLCApplication.getWifiSsid() == 0) {
            // Needs the menu fields from findView and the manager and map set just above, since
            // this click opens the first page.
            load_files.performClick();
        } else {
            dvr_files.performClick();
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the stored isRecVideoPlayer flag back to false whenever this screen comes to the
        // front.
        PreferenceUtil.commitBoolean("isRecVideoPlayer",false);
    }

    public void selete(View view) {

        // The cast means only BottomMenu views may be passed in; any other view throws
        // ClassCastException.
        BottomMenu currMenu = (BottomMenu) view;
        currMenu.onSelete();

        FragmentTransaction fragmentTransaction = v4FragmentManager.beginTransaction();

        // First visit adds the page and hides the previous one. Example: the phone page is open
        // and the DVR menu is chosen, so DvrFiles is added, LoadFiles is hidden and DvrFiles
        // becomes lastFragment.
        if (!fragmentMap.containsKey(view.getId())) {
            BaseFragment v4Fragment = null;
            switch (view.getId()) {
                case R.id.dvr_files:
                    v4Fragment = new DvrFiles();
                    break;

                case R.id.load_files:
                    v4Fragment = new LoadFiles();
                    break;
            }
            fragmentTransaction.add(R.id.neirong, v4Fragment);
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

        // Example: the DVR menu was selected and the phone menu is clicked, so the phone menu got
        // onSelete above and the DVR menu gets onSuoFang here; choosing the same menu again skips
        // this step.
        if (mLastMenu != null && !mLastMenu.equals(currMenu)) {
            mLastMenu.onSuoFang();
        }
        mLastMenu = currMenu;
    }

    public void closeFilesManager(View view) {
        this.finish();
    }

    public void loadEdit(View view) {
        Intent intent = new Intent();
        intent.setClass(FilesManager.this, LoadFilesEdit.class);
        startActivity(intent);
    }

    public void dvrEdit(View view) {
        // Same Wi-Fi check as the DVR page; when it fails only a toast appears and no edit screen
        // starts.
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(FilesManager.this, R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(FilesManager.this, DvrFilesEdit.class);
            startActivity(intent);
        }
    }
}
