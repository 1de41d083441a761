package com.example.administrator.dazhi_dvr.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a caller-owned list (kept by reference, so changing the list and calling
 * notifyDataSetChanged() updates the rows). Each row is the item layout, bound in convert().
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> data;
    private int itemLayoutId;

    public CommonAdapter(Context context, List<T> data, int itemLayoutId) {
        this.context = context;
        this.data = data;
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The new holder inflates the row and tags it with itself, which the reuse branch
            // relies on.
            holder = new ViewHolder(context, parent, itemLayoutId);
        } else {
            // 复用行视图
            holder = (ViewHolder) convertView.getTag();
        }
        // convert() also runs for reused rows, so it must set every child view it uses, not only
        // new ones.
        convert(holder, position, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, int position, T item);
}
