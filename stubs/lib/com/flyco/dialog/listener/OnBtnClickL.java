// Stand-in for FlycoDialog's button listener (library not served here): called when a
// NormalDialog button is tapped.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
