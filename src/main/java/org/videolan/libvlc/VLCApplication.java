/*
 * Sets up process-wide state when the app starts: preferences, the image loader, a shared Volley
 * queue, static lists, the UI locale, and the instance that getAppContext returns. A
 * started-activity counter tracks foreground and background. When the last activity stops, a timer
 * sends HTTP GET commands ten seconds later that may switch a mode and then start recording, and
 * success is stored in preferences. When an activity starts again, the pending timer is cancelled,
 * and HomeActivity may be relaunched. Static helpers sort the current Wi-Fi SSID by substring.
 */
package org.videolan.libvlc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.administrator.dazhi_dvr.HomeActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.common.utils.DeviceUtil;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VLCApplication extends Application {
    public static final String TAG = "VLC/VLCApplication";
    /**
     * These lists are created empty in onCreate, so they stay null until the application object
     * has been created.
     */
    public static ArrayList<Object> dvrVideoList;
    public static ArrayList<Object> dvrPhotoList;
    public static ArrayList<Object> lockVideoList;
    public static boolean isConectMSTAR = false;
    public static WifiManager wifiManager;
    public static RequestQueue queue;
    public static boolean noOneFile = true;
    public static String VIDEO_URL;
    private static VLCApplication instance;
    /**
     * Activities registered through addActivity, kept without duplicates so that removeALLActivity
     * can finish them together.
     */
    private static List<Activity> oList;
    /**
     * Each automaticStartRec call replaces this timer, and it is cancelled when an activity starts
     * from a count of zero or after its single task runs.
     */
    private Timer modeTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceUtil.init(this);

        // These flags are reset on every launch, so a background-recording flag from an earlier
        // process cannot trigger the HomeActivity relaunch in onActivityStarted.
        PreferenceUtil.commitInt("backstage_rec", 0);
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // count is 0 only while no activity is started, so this branch runs on the return
                // to the foreground; cancelling modeTimer drops a recording start still inside its
                // ten-second delay.
                if (count == 0) {
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }

                    // backstage_rec becomes 1 only after startRec receives Status 0, so the
                    // relaunch happens only if recording began in the background and
                    // isRecVideoPlayer has since been set false.
                    if (PreferenceUtil.getInt("backstage_rec", 0) == 1 &&
                            !PreferenceUtil.getBoolean("isRecVideoPlayer", true)) {
                        Intent intent = new Intent(getAppContext(), HomeActivity.class);
                        // NEW_TASK is required when starting an activity from a non-Activity
                        // context such as this Application, and EXCLUDE_FROM_RECENTS keeps the
                        // launched task out of the recents list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }

                    Log.v("vergo", "**********切到前台**********");
                }
                count++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Each stop pairs with an earlier start, so zero means every activity is
                // backgrounded; for example, two starts then two stops go 2, 1, 0 and schedule the
                // recording start.
                count--;
                if (count == 0) {
                    automaticStartRec();

                    Log.v("vergo", "**********切到后台**********");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        dvrVideoList = new ArrayList<Object>();
        dvrPhotoList = new ArrayList<Object>();
        lockVideoList = new ArrayList<Object>();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        oList = new ArrayList<Activity>();

        // While loading, the image is a placeholder, and a failed load or empty URI shows the
        // error drawable. Images are cached on disk and in memory, decoded as RGB_565 at two bytes
        // per pixel, and faded in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophotos)
                .showImageOnFail(R.drawable.photo_error)
                .showImageForEmptyUri(R.drawable.photo_error)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Decoded images held in the memory cache are limited to 480 by 800, and five threads load
        // them; ImageLoader must be initialised here before any other code uses it.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .build();
        ImageLoader.getInstance().init(configuration);

        // 实例化RequestQueue
        queue = Volley.newRequestQueue(this);

        Resources resources = getResources();
        Configuration localeConfig = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The first locale pass: "english" maps to English, "chinese" (also the default when
        // unset) maps to Simplified Chinese, and any other stored value maps to German.
        String lang = PreferenceUtil.getString("language", "chinese");
        if (lang.equals("english")) {
            localeConfig.locale = Locale.ENGLISH;
            resources.updateConfiguration(localeConfig, metrics);

        } else if (lang.equals("chinese")) {
            localeConfig.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(localeConfig, metrics);
        } else {
            localeConfig.locale = Locale.GERMAN;
            resources.updateConfiguration(localeConfig, metrics);
        }

        // A non-empty set_locale in the default shared preferences overrides the first pass and
        // also becomes the JVM default locale.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("set_locale", "");
        if (language != null && !language.equals("")) {
            Locale locale = null;
            if (language.equals("zh-TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (language.startsWith("zh")) {
                locale = Locale.CHINA;
            } else {
                if (language.equals("pt-BR")) {
                    locale = new Locale("pt", "BR");
                } else if (language.equals("bn-IN") || language.startsWith("bn")) {
                    locale = new Locale("bn", "IN");
                } else {
                    // Only the language part is kept, so "es-MX" becomes "es", while a value
                    // without a dash is used as it is.
                    if (language.contains("-")) {
                        language = language.substring(0, language.indexOf('-'));
                    }
                    locale = new Locale(language);
                }
            }
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // instance is assigned last, so getAppContext returns null for any code that runs earlier
        // in onCreate.
        instance = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "System is running low on memory");
        // Frees the bitmaps held by BitmapCache when the system reports low memory.
        BitmapCache.getInstance().clear();
    }

    /**
     * Returns null until onCreate has finished.
     */
    public static Context getAppContext() {
        return VLCApplication.instance;
    }

    public static Resources getAppResources() {
        if (instance == null)
            return null;
        return instance.getResources();
    }

    // 添加Activity
    public static void addActivity(Activity activity) {
        // An activity that is already in the list is ignored, so repeated calls from the same
        // activity add only one entry.
        if (!oList.contains(activity)) {
            oList.add(activity);
        }
    }

    // 移除Activity
    public static void removeActivity(Activity activity) {
        // Only a tracked activity is removed and finished; one that was never added is left alone.
        if (oList.contains(activity)) {
            oList.remove(activity);
            activity.finish();
        }
    }

    // 退出所有Activity
    public static void removeALLActivity() {
        // Finishes each tracked activity in the order it was added.
        for (Activity activity : oList) {
            activity.finish();
        }
    }

    /**
     * 启动后台录像
     */
    private void startRec() {
        // Sends the start-recording command. Only a reply whose Function.Status is 0 sets
        // automatic_rec and backstage_rec to 1; any other status, or a network error, leaves both
        // flags as they are.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            // If the reply lacks Function or Status, getJSONObject or getInt
                            // throws JSONException, which is caught and printed, so no flag is
                            // set.
                            int state = json.getJSONObject("Function").getInt("Status");
                            if (state == 0) {
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                PreferenceUtil.commitInt("backstage_rec", 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        // The timeout is 500 * 1000 = 500000 ms with 0 retries, so each command is sent once and
        // waits up to about eight minutes.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        queue.add(stringRequest);
    }

    /**
     * 切换模式及启动后台录像
     */
    private void automaticSwitchVideoModeAndStartRec() {
        // Sends the mode-switch command first; startRec runs only when this reply has Status 0,
        // which chains the two requests.
        StringRequest stringRequest1 = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            int state = json.getJSONObject("Function").getInt("Status");
                            if (state == 0) {
                                startRec();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        DefaultRetryPolicy retryPolicy1 = new DefaultRetryPolicy(500 * 1000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest1.setRetryPolicy(retryPolicy1);
        queue.add(stringRequest1);
    }

    /**
     * This counter holds the number of started activities and is read by the lifecycle callbacks
     * registered in onCreate.
     */
    public int count = 0;
    private void automaticStartRec() {
        modeTimer = new Timer();
        // The task runs once, 10000 ms after the app goes to the background, on the Timer's own
        // thread.
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once a start has succeeded, automatic_rec is 1, and later backgrounding sends no
                // commands until that preference is set back to 0. When isConectMSTAR is true, the
                // mode switch is skipped.
                if (PreferenceUtil.getInt("automatic_rec", 0) == 0) {
                    if (isConectMSTAR) {
                        startRec();
                    } else {
                        automaticSwitchVideoModeAndStartRec();
                    }
                }
                // Cancelling after the single run stops the timer's thread instead of leaving it
                // idle.
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
            }
        }, 10000);
    }

    public static boolean getWifiName() {
        String wifiSsid = DeviceUtil.INSTANCE.getWIFISSID(VLCApplication.getAppContext());

        // Returns true if the SSID contains any one of the six listed substrings.
        return wifiSsid.contains("HAVAL_DVR")
                || wifiSsid.contains("DPCA")
                || wifiSsid.contains("DAZA")
                || wifiSsid.contains("CarDV")
                || wifiSsid.contains("CAR_AVR")
                || wifiSsid.contains("CAR_DVR");
    }

    public static int getWifiSsid() {
        String wifiSsid = DeviceUtil.INSTANCE.getWIFISSID(VLCApplication.getAppContext());

        // The first group is checked first, so an SSID containing entries from both groups returns
        // 1. For example, an SSID containing the space-separated first-group entry also contains
        // its shorter second-group prefix, and still returns 1.
        if (wifiSsid.contains("ACV_DVR")
                || wifiSsid.contains("DAZA DVR")
                || wifiSsid.contains("Z900_")
                || wifiSsid.contains("DR-W1")) {
            return 1;
        } else if (wifiSsid.contains("HAVAL_DVR")
                || wifiSsid.contains("DAZA_CARDV")
                || wifiSsid.contains("DPCA")
                || wifiSsid.contains("DAZA")
                || wifiSsid.contains("CarDV")
                || wifiSsid.contains("CAR_AVR")
                || wifiSsid.contains("CAR_DVR")) {
            return 2;
        } else {
            return 0;
        }
    }

    public static boolean isACV_DVR() {
        String wifiSsid = DeviceUtil.INSTANCE.getWIFISSID(VLCApplication.getAppContext());

        // Returns true only if the SSID contains the substring in the method's name.
        if (wifiSsid.contains("ACV_DVR")) {
            return true;
        } else {
            return false;
        }
    }
}
