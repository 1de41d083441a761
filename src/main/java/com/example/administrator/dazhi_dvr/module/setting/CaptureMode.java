/*
 * Shows the capture_mode layout as a screen with no settings logic of its own; it passes itself to
 * VLCApplication.addActivity during init and closes through closeCaptureMode.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.view.View;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;

import org.videolan.libvlc.VLCApplication;

public class CaptureMode extends BaseActivity {
    @Override
    protected int setViewId() {
        return R.layout.capture_mode;
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * Closes this screen with finish(), whichever view triggered it.
     */
    public void closeCaptureMode(View view) {
        finish();
    }
}
