package com.example.administrator.dazhi_dvr.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public enum DeviceUtil {
    /**
     * As an enum constant, INSTANCE is the only instance.
     */
    INSTANCE;

    /**
     * SSID of the connected Wi-Fi as Android reports it (usually in quotes, or
     * "&lt;unknown ssid&gt;"); "" when there is no Wi-Fi information. Never null.
     */
    public String getWIFISSID(Context context) {
        // The application context keeps the system service from holding an activity. The given
        // context is used when there is none.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        return info.getSSID();
    }
}
