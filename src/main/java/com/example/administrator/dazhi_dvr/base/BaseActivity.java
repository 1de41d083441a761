package com.example.administrator.dazhi_dvr.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen: sets the layout from setViewId(), then runs the hooks in a fixed order,
 * findView, init, loadData, initEvents.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView(), whose findViewById calls need the inflated
        // views.
        setContentView(setViewId());
        findView();
        // Every screen runs its hooks in this same order.
        init();
        loadData();
        initEvents();
    }

    /**
     * 返回布局 id (R.layout.*)
     */
    protected abstract int setViewId();

    protected abstract void findView();

    protected abstract void init();

    protected abstract void loadData();

    protected abstract void initEvents();
}
