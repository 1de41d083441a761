package com.example.administrator.dazhi_dvr.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One inflated list row; stored as the row's tag so CommonAdapter can reuse it. Child views are
 * looked up once and cached by id.
 */
public class ViewHolder {
    private SparseArray<View> views;
    private View convertView;

    public ViewHolder(Context context, ViewGroup parent, int layoutId) {
        views = new SparseArray<View>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // CommonAdapter reads this tag back as the holder when the row is reused.
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // An id missing from the row caches null, so it is searched again on every call.
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // This cast is unchecked: the caller's target type must match the view's class, or a
        // ClassCastException follows at the assignment.
        return (T) view;
    }

    public void setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    /**
     * 通过 Universal Image Loader 加载网络图片（缩略图）
     */
    public void setImageByUrl(int viewId, String url, Context context) {
        ImageView imageView = getView(viewId);
        // ImageLoader must be initialised with a configuration before the first call.
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
