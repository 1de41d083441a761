package com.example.administrator.dazhi_dvr.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every page fragment: inflates setViewId() and runs findView(root), init, loadData and
 * initEvents on the new view before returning it.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(setViewId(), container, false);
        // The hooks run before the view is attached, so findView must search rootView, not the
        // activity.
        findView(rootView);
        init();
        loadData();
        initEvents();
        return rootView;
    }

    /**
     * The support Fragment used here has no getContext(); the host activity is the context.
     */
    public Context getContext() {
        return getActivity();
    }

    protected abstract int setViewId();

    protected abstract void findView(View rootView);

    protected abstract void init();

    protected abstract void loadData();

    protected abstract void initEvents();
}
