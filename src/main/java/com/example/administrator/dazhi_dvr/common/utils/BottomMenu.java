package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;

/**
 * One entry of the FilesManager bottom menu. Its icon and label come from the layout; this class
 * only switches between the selected and unselected look. Clicks go to the layout's
 * android:onClick handler.
 */
public class BottomMenu extends LinearLayout {

    public BottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The whole entry takes taps, not only its children.
        setClickable(true);
    }

    /**
     * 选中：标签变为高亮色
     */
    public void onSelete() {
        // ViewGroup.setSelected also reaches the children, so selector drawables in the layout
        // switch with it.
        setSelected(true);
        setLabelColor(getResources().getColor(R.color.switch_color));
    }

    /**
     * 取消选中：恢复默认颜色
     */
    public void onSuoFang() {
        setSelected(false);
        setLabelColor(getResources().getColor(R.color.black));
    }

    private void setLabelColor(int color) {
        // Only direct TextView children are recoloured; nested labels keep their colour.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }
}
