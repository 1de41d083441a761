package com.example.administrator.dazhi_dvr.common.utils;

import android.os.Environment;

public class BitmapUtils {

    /**
     * 外部存储根目录，例如 /storage/emulated/0 (absolute, no trailing slash)
     */
    public static String getSDPath() {
        // Callers append paths that start with '/', e.g. "/DVRvideo/".
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
