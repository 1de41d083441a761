/*
 * Drives the home screen of an app that controls a recording device over Wi-Fi. It sends numbered
 * HTTP GET commands through Volley and reacts to UDP text notices. Each button handler shows a
 * spinner and starts a chain of requests, whose callbacks either issue the next request or open
 * another screen and then dismiss the spinner. On the first resume, and after a return from the
 * Wi-Fi picker, it reads device state into preferences and then pushes the phone's date and time.
 * VLCApplication.isConectMSTAR and the "audio" and "automatic_rec" preferences carry shared state
 * across these paths.
 */
package com.example.administrator.dazhi_dvr;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.blanke.xsocket.udp.client.UdpClientConfig;
import com.blanke.xsocket.udp.client.XUdp;
import com.blanke.xsocket.udp.client.bean.UdpMsg;
import com.blanke.xsocket.udp.client.listener.UdpClientListener;
import com.blanke.xsocket.utils.StringValidationUtils;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.DeviceUtil;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.recording.ui.RecVideoPlayer;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * Registers itself as a UDP listener only when isMSTAR finds a matching SSID. Every Volley
 * callback assumes kProgressHUD was already created by showProgress, because each success or
 * failure path calls kProgressHUD.dismiss(). Volley delivers its callbacks on the main thread, so
 * those callbacks can touch the views directly.
 */
public class HomeActivity extends BaseActivity implements UdpClientListener {
    /**
     * lastTime and isFirst together make the double-press exit in onBackPressed. isFirst is
     * cleared on the first press and never set back, so every later press is judged only by the
     * time since lastTime.
     */
    private long lastTime;
    private boolean isFirst = true;
    /**
     * Republishes each recognised UDP notice as an in-process broadcast whose action string equals
     * the notice text.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever tip dialog showTipDialog built most recently. Callers attach button
     * listeners to this field right after showTipDialog returns, so it must already point at the
     * new dialog.
     */
    private NormalDialog dialog;
    /**
     * Button labels for every tip dialog. It is filled in init before the first showTipDialog
     * call, because btnText reads it when the dialog is built.
     */
    private String[] mStringBts;
    /**
     * Set by conectWifi and cleared on the next onResume. It makes that one resume re-run isMSTAR
     * and show the Wi-Fi success toast if a network is now reported.
     */
    private boolean isWifiButton = false;

    /**
     * Starts true, so the first onResume runs the state read and time sync instead of the record
     * prompt. conectWifi sets it true again so the sync repeats after a network change.
     */
    private boolean isOneCome = true;

    /**
     * Stays null unless connectSocket ran. onDestroy relies on that null check to decide whether a
     * socket needs closing.
     */
    private XUdp mXUdp;

    /**
     * Replaced by every showProgress call. Request callbacks dismiss whatever instance is current,
     * so starting a second chain before the first finishes leaves only the newer spinner
     * reachable.
     */
    private KProgressHUD kProgressHUD;

    /**
     * Only one of the two buttons is visible at a time. audio_open visible goes with the "audio"
     * preference "on", and audio_close visible goes with "off". Every path that changes one button
     * also changes the other.
     */
    private Button audio_open;
    private Button audio_close;

    @Override
    protected void findView() {
        audio_open = (Button) this.findViewById(R.id.daza_voice_open);
        audio_close = (Button) this.findViewById(R.id.daza_voice_close);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected int setViewId() {
        return R.layout.home_activity;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init() {
        // The order matters here. isMSTAR sets the device flag before anything reads it,
        // automatic_rec is forced to 1 so the first resume does not prompt to record, and
        // mStringBts is filled before showTipDialog uses it.
        VLCApplication.addActivity(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        isMSTAR();
        PreferenceUtil.commitInt("automatic_rec", 1);
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        // A zero from getWifiSsid is the same condition the click handlers meet with the isDvrWifi
        // toast. Here it instead offers to open the Wi-Fi picker.
        if (VLCApplication.getWifiSsid() == 0) {
            showTipDialog(getString(R.string.noDvrWifi));
            // The first listener belongs to the first label in mStringBts and opens the Wi-Fi
            // picker. The second listener only closes the dialog.
            dialog.setOnBtnClickL(
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            conectWifi();
                        }
                    },
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Decides the device flag by a substring match of the current SSID against "DR-W1". The flag
     * chooses the request chains in onResume, inSetting, inFileManager, inPhoto and setDVRData. A
     * match also opens the UDP socket. onResume calls this method again after a Wi-Fi change, so
     * the flag follows the network the user picked.
     */
    public void isMSTAR() {
        if (DeviceUtil.INSTANCE.getWIFISSID(this).contains("DR-W1")) {
            VLCApplication.isConectMSTAR = true;
            connectSocket();
        } else {
            VLCApplication.isConectMSTAR = false;
        }
    }

    /**
     * First step of the time push, reached only from getDvrState or getAudioState after they
     * succeed. It sends the phone's date as the str parameter. A zero Status then leads to
     * setDVRTime, which sends the time of day. Any other Status, a parse failure or a network
     * error dismisses the spinner and shows the failure toast.
     */
    private void setDVRData() {
        String time = getPhoneDate();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3005&str=" + time,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response that does not parse into a Function object with an integer
                        // Status throws JSONException, which ends in the failure toast.
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                // When the device flag is set, the second request goes out 1000 ms
                                // after the date reply instead of at once.
                                if (VLCApplication.isConectMSTAR) {
                                    //添加时间同步
                                    final Timer dataTimer = new Timer();
                                    // A one-shot Timer runs the delayed call on its own background
                                    // thread. run() cancels the Timer so that thread ends after
                                    // the single call. setDVRTime only queues a Volley request,
                                    // and its reply still arrives on the main thread.
                                    dataTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            setDVRTime();
                                            dataTimer.cancel();
                                        }
                                    }, 1000);
                                } else {
                                    setDVRTime();
                                }
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Volley gets a 500000 ms (500 second) timeout and zero retries, so each command is sent
        // exactly once and may wait a long time. Every request in this class uses the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Formats the current time as a four-digit year, two-digit month and two-digit day joined by
     * hyphens. It uses the default locale and time zone, and the result is appended to the URL
     * without encoding.
     */
    private String getPhoneDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        String time = df.format(new Date(System.currentTimeMillis()));
        return time;
    }

    /**
     * Final step of the time push. A zero Status gives the success toast. Any other Status or
     * error gives the failure toast, and every outcome dismisses the spinner that onResume opened.
     */
    private void setDVRTime() {
        String time = getPhoneTime();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3006&str=" + time,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Uses 24-hour HH:mm:ss, so a quarter past two in the afternoon becomes "14:15:00". Colons are
     * allowed in a query string, so the value is sent as-is.
     */
    private String getPhoneTime() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        String time = df.format(new Date(System.currentTimeMillis()));//new Date()为获取当前系统时间
        return time;
    }

    /**
     * Used on the first resume when the device flag is clear. It reads the device's settings list
     * into preferences, refreshes the audio buttons from the "audio" preference, then calls
     * setDVRData. Any JSONException skips the time push and shows the failure toast.
     */
    private void getDvrState() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80?custom=1&cmd=3014",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                            JSONArray statusArray = function.getJSONArray("Status");
                            JSONArray cmdArray = function.getJSONArray("Cmd");
                            // Cmd and Status are parallel arrays where index i of one pairs with
                            // index i of the other. For example, Cmd [2002, 2007] with Status [1,
                            // 0] stores picture "720" and audio "off". Command numbers not listed
                            // below are skipped. If Status is shorter than Cmd, getInt throws and
                            // the failure toast follows.
                            for (int i = 0; i < cmdArray.length(); i++) {
                                int cmd = cmdArray.getInt(i);
                                switch (cmd) {
                                    // Status 1 maps to "720". Every other value, including
                                    // unexpected ones, maps to "1080".
                                    case 2002: {
                                        int status = statusArray.getInt(i);
                                        if (status == 1) {
                                            PreferenceUtil.commitString("picture", "720");
                                        } else {
                                            PreferenceUtil.commitString("picture", "1080");
                                        }
                                        break;
                                    }

                                    // Maps status 0 through 3 to the strings "0", "3", "5" and
                                    // "10". A status of 2 stores "5". Any value outside 0 to 3
                                    // leaves the stored preference as it was.
                                    case 2003: {
                                        int status = statusArray.getInt(i);
                                        switch (status) {
                                            case 0:
                                                PreferenceUtil.commitString("subsection", "0");
                                                break;
                                            case 1:
                                                PreferenceUtil.commitString("subsection", "3");
                                                break;
                                            case 2:
                                                PreferenceUtil.commitString("subsection", "5");
                                                break;
                                            case 3:
                                                PreferenceUtil.commitString("subsection", "10");
                                                break;
                                        }
                                        break;
                                    }

                                    // Only 0 and 1 are mapped. Other values leave "hdrStatus"
                                    // unchanged.
                                    case 2004: {
                                        int status = statusArray.getInt(i);
                                        switch (status) {
                                            case 0:
                                                PreferenceUtil.commitString("hdrStatus", "off");
                                                break;
                                            case 1:
                                                PreferenceUtil.commitString("hdrStatus", "on");
                                                break;
                                        }
                                        break;
                                    }

                                    // Only status 1 means "on". Every other value stores "off",
                                    // matching how homeVoice reads this preference.
                                    case 2007: {
                                        int status = statusArray.getInt(i);
                                        if (status == 1) {
                                            PreferenceUtil.commitString("audio", "on");
                                        } else {
                                            PreferenceUtil.commitString("audio", "off");
                                        }
                                        break;
                                    }

                                    // Maps 0 through 3 to "close", "low", "mid" and "gao". Any
                                    // other value keeps the earlier preference.
                                    case 2011: {
                                        int status = statusArray.getInt(i);
                                        switch (status) {
                                            case 0:
                                                PreferenceUtil.commitString("gravity", "close");
                                                break;
                                            case 1:
                                                PreferenceUtil.commitString("gravity", "low");
                                                break;
                                            case 2:
                                                PreferenceUtil.commitString("gravity", "mid");
                                                break;
                                            case 3:
                                                PreferenceUtil.commitString("gravity", "gao");
                                                break;
                                        }
                                        break;
                                    }
                                }
                            }
                            // The buttons follow the stored preference and not the loop directly.
                            // If the reply carried no 2007 entry, the earlier "audio" value, or
                            // "off" by default, decides what is shown.
                            if (PreferenceUtil.getString("audio", "off").equals("on")) {
                                audio_open.setVisibility(View.VISIBLE);
                                audio_close.setVisibility(View.GONE);
                            } else {
                                audio_open.setVisibility(View.GONE);
                                audio_close.setVisibility(View.VISIBLE);
                            }
                            // Reached only after every entry parsed. The spinner stays up until
                            // the time push in setDVRData finishes.
                            setDVRData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Builds a new dialog every call and stores it in the dialog field. The caller must attach
     * listeners after this returns. The labels come from mStringBts, so this must not run before
     * init fills it.
     */
    private void showTipDialog(String msg) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(msg)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
        ;
        dialog.show();
        // With outside taps disabled, the dialog closes only through one of its two buttons, and
        // both listeners call dismiss.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Called only from isMSTAR when the SSID matches. It configures the shared XUdp client,
     * registers this activity, and starts listening for notices handled in onReceive.
     */
    private void connectSocket() {
        mXUdp = XUdp.getUdpClient();
        // When the pattern accepts the port text, the client is set to bind local port 49152.
        // Otherwise the client keeps whatever configuration it already had.
        if (StringValidationUtils.validateRegex("49152", "^6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{0,3}$")) {
            int localPort = Integer.parseInt("49152");
            UdpClientConfig config = new UdpClientConfig.Builder()
                    .setLocalPort(localPort)
                    .create();
            mXUdp.config(config);
        }
        // The listener is added before the socket starts, so no notice that arrives after start is
        // missed.
        mXUdp.addUdpClientListener(this);
        mXUdp.startUdpServer();
    }

    /**
     * Start, stop, error and send events cause no action here. Only onReceive affects the screen.
     */
    @Override
    public void onStarted(XUdp xUdp) {
    }

    @Override
    public void onStoped(XUdp xUdp) {
    }

    @Override
    public void onReceive(XUdp xUdp, final UdpMsg udpMsg) {
        int notice = -1;
        String message = udpMsg.getSourceDataString();
        // Any payload other than these four strings leaves notice at -1, which matches no case
        // below, so unknown messages are ignored. A switch on a String throws if
        // getSourceDataString returns null.
        switch (message) {
            case "LockOn":
                notice = 0;
                break;
            case "LockOff":
                notice = 1;
                break;
            case "MuteOn":
                notice = 2;
                break;
            case "MuteOff":
                notice = 3;
                break;
        }
        switch (notice) {
            case 0: {
                Intent intent = new Intent("LockOn");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }

            case 1: {
                Intent intent = new Intent("LockOff");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }

            // View changes are posted to timerHandler and not made here. That handler runs on the
            // main thread, and the view changes must happen there.
            case 2: {
                Intent intent = new Intent("MuteOn");
                localBroadcastManager.sendBroadcast(intent);
                timerHandler.sendEmptyMessage(6);
                break;
            }

            case 3: {
                Intent intent = new Intent("MuteOff");
                localBroadcastManager.sendBroadcast(intent);
                timerHandler.sendEmptyMessage(7);
                break;
            }
        }
    }

    /**
     * This handler is created while the activity is constructed on the main thread, so it is bound
     * to the main Looper. It handles only what values 6 and 7. Both change the buttons and the
     * "audio" preference together, so the next homeVoice tap sends the opposite command.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 6 comes from a "MuteOn" notice and sets audio to "off".
                case 6: {
                    audio_open.setVisibility(View.GONE);
                    audio_close.setVisibility(View.VISIBLE);
                    PreferenceUtil.commitString("audio", "off");
                    break;
                }
                case 7: {
                    audio_open.setVisibility(View.VISIBLE);
                    audio_close.setVisibility(View.GONE);
                    PreferenceUtil.commitString("audio", "on");
                    break;
                }
            }
        }
    };

    @Override
    public void onError(XUdp xUdp, String s, Exception e) {
    }

    @Override
    public void onSended(XUdp xUdp, UdpMsg udpMsg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket is closed whenever connectSocket opened it, even if the phone has since left
        // the MSTAR device's network.
        if (mXUdp != null) {
            mXUdp.removeUdpClientListener(this);
            mXUdp.closeSocket();
        }
    }

    /**
     * Click handler that opens the same Wi-Fi picker as the first button of the startup dialog.
     */
    public void homeWifi(View view) {
        conectWifi();
    }

    /**
     * Switches Wi-Fi on and opens the system network picker. Both flags are raised first, so the
     * onResume that runs after the picker closes re-detects the device and repeats the state read
     * and time sync.
     */
    private void conectWifi() {
        isOneCome = true;
        isWifiButton = true;
        VLCApplication.wifiManager.setWifiEnabled(true);
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        // These extras ask the picker to show its button bar and to move on once a network
        // connects. Only the action string is required to launch the picker.
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtil.commitBoolean("isRecVideoPlayer", true);
        if (PreferenceUtil.getString("audio", "off").equals("on")) {
            audio_open.setVisibility(View.VISIBLE);
            audio_close.setVisibility(View.GONE);
        } else {
            audio_open.setVisibility(View.GONE);
            audio_close.setVisibility(View.VISIBLE);
        }
        // This block runs before the isOneCome block so that isMSTAR updates the device flag
        // first. The sync below then chooses getAudioState or getDvrState for the network now
        // joined.
        if (isWifiButton) {
            if (VLCApplication.getWifiSsid() != 0) {
                isMSTAR();
                Toast.makeText(this, R.string.wifiSuccess, Toast.LENGTH_SHORT).show();
            }
            isWifiButton = false;
        }

        // isOneCome is cleared even when getWifiSsid returns 0. In that case no sync happens on
        // this visit and no spinner is shown.
        if (isOneCome) {
            isOneCome = false;
            if (VLCApplication.getWifiSsid() != 0) {
                showProgress(getString(R.string.synchronizationTimeNow));
                // getAudioState reads only the audio state, while getDvrState reads the full
                // settings list. Both finish by calling setDVRData.
                if (VLCApplication.isConectMSTAR) {
                    getAudioState();
                } else {
                    getDvrState();
                }
            }
        } else {
            // automatic_rec is 0 only after a successful stopRec. Coming back from settings, the
            // file list or the photo screen therefore asks whether to start recording again. A
            // successful startRec sets it back to 1, which stops the prompt.
            if (PreferenceUtil.getInt("automatic_rec", 0) == 0) {
                showTipDialog(getString(R.string.isRecTip));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                showProgress(getString(R.string.openRecNow));
                                automaticSwitchVideoModeAndStartRec();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Used instead of getDvrState on the first resume when the device flag is set. It reads a
     * single Value into the audio buttons and the preference, then continues into setDVRData.
     */
    private void getAudioState() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254/?custom=1&cmd=3031",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            // The reply's Value decides the state: 1 means audio on, and anything
                            // else means off. Both branches store the preference so it matches the
                            // buttons. A network error leaves the buttons unchanged and ends in the
                            // failure toast.
                            int state = jsonObject.getJSONObject("Function").getInt("Value");
                            if (state == 1) {
                                audio_open.setVisibility(View.VISIBLE);
                                audio_close.setVisibility(View.GONE);
                                PreferenceUtil.commitString("audio", "on");
                            } else {
                                audio_open.setVisibility(View.GONE);
                                audio_close.setVisibility(View.VISIBLE);
                                PreferenceUtil.commitString("audio", "off");
                            }
                            // Like getDvrState, the time push starts only after the reply parsed.
                            // The spinner remains until setDVRData's chain ends.
                            setDVRData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.synchronizationTimeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * First step when the user agrees to restart recording. It sends command 3001 with par 1, and
     * only a zero Status moves on to startRec. A parse failure prints the trace and leaves the
     * spinner up.
     */
    private void automaticSwitchVideoModeAndStartRec() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        int status = 0;
                        try {
                            status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                startRec();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends command 2001 with par 1. stopRec sends the same command with par 0.
     */
    private void startRec() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=1",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int status = 0;
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                // Setting the flag back to 1 stops onResume from asking to record
                                // on later returns.
                                PreferenceUtil.commitInt("automatic_rec", 1);
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Toggles device audio according to the stored preference and not the button on screen. "off"
     * sends par 1 to switch audio on, and any other value sends par 0. The buttons and preference
     * change only when the reply Status is 0, so a failed request leaves both as they were.
     */
    public void homeVoice(View view) {
        /**
         voice open Or close
         */
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(this, R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            // The default "off" means a fresh install with no stored value sends the switch-on
            // command first.
            if (PreferenceUtil.getString("audio", "off").equals("off")) {
                showProgress(getString(R.string.vioceNowOpen));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=1",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                int status = 0;
                                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                try {
                                    status = jsonObject.getJSONObject("Function").getInt("Status");
                                    if (status == 0) {
                                        audio_open.setVisibility(View.VISIBLE);
                                        audio_close.setVisibility(View.GONE);
                                        kProgressHUD.dismiss();
                                        PreferenceUtil.commitString("audio", "on");
                                        Toast.makeText(HomeActivity.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                    } else {
                                        kProgressHUD.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            } else {
                showProgress(getString(R.string.vioceNowClose));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=0",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                int status = 0;
                                JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                                try {
                                    status = jsonObject.getJSONObject("Function").getInt("Status");
                                    if (status == 0) {
                                        audio_open.setVisibility(View.GONE);
                                        audio_close.setVisibility(View.VISIBLE);

                                        kProgressHUD.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                        PreferenceUtil.commitString("audio", "off");
                                    } else {
                                        kProgressHUD.dismiss();
                                        Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            }
        }
    }

    /**
     * Creates a new spinner each time and stores it in kProgressHUD for the request callbacks to
     * dismiss. setCancellable(true) lets the user close it while a request is still pending, since
     * each request may wait up to 500 seconds.
     */
    private void showProgress(String msg) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(msg);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Opens the settings screen after recording stops. With the device flag set, it calls
     * stopRec(1) directly. Otherwise isInsertSD(1) first requires an SD card and then forwards to
     * stopRec(1).
     */
    public void inSetting(View view) {
        /**
         insert in the setting
         */
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(HomeActivity.this, R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            showProgress(getString(R.string.openSettingNow));
            if (VLCApplication.isConectMSTAR) {
                stopRec(1);
            } else {
                isInsertSD(1);
            }
        }
    }

    /**
     * Checks for an SD card, then routes by action. Value 1 means a card is present. Actions 4 and
     * 5 open the player in video or photo mode without stopping recording. Every other action goes
     * on to stopRec. For example, inPhoto without the device flag passes 3, which runs stopRec(3)
     * and then switchPhotoModeAndInActivity. A Value other than 1, or a network error, shows the
     * noSDCard toast.
     */
    private void isInsertSD(final int action) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3024",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            int value = jsonObject.getJSONObject("Function").getInt("Value");
                            if (value == 1) {
                                switch (action) {
                                    case 4:
                                        kProgressHUD.dismiss();
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), RecVideoPlayer.class);
                                        intent.putExtra("recOrPhoto", "video");
                                        startActivity(intent);
                                        break;
                                    case 5:
                                        kProgressHUD.dismiss();
                                        Intent intent2 = new Intent();
                                        intent2.setClass(getApplicationContext(), RecVideoPlayer.class);
                                        intent2.putExtra("recOrPhoto", "photo");
                                        startActivity(intent2);
                                        break;
                                    default:
                                        stopRec(action);
                                        break;
                                }
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Stops recording with command 2001 par 0, then performs the pending action. Action 1 opens
     * RecSetting, action 2 opens FilesManager, and action 3 switches mode before opening the
     * player. Callers pass only 1, 2 or 3. A non-zero Status or a network error shows the
     * inPageFail toast.
     */
    private void stopRec(final int action) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int status = 0;
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                // Clearing the flag makes the next ordinary onResume offer to
                                // restart recording.
                                PreferenceUtil.commitInt("automatic_rec", 0);
                                switch (action) {
                                    case 1:
                                        kProgressHUD.dismiss();
                                        Intent intent = new Intent(HomeActivity.this, RecSetting.class);
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        kProgressHUD.dismiss();
                                        Intent intent2 = new Intent(HomeActivity.this, FilesManager.class);
                                        startActivity(intent2);
                                        break;
                                    case 3:
                                        // The spinner is not dismissed here.
                                        // switchPhotoModeAndInActivity dismisses it when its own
                                        // reply arrives.
                                        switchPhotoModeAndInActivity();
                                        break;
                                }
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Last step of the photo path when the device flag is clear. It sends command 3001 with par 0.
     * A zero Status opens the player with the "photo" extra, and anything else shows inPageFail.
     */
    private void switchPhotoModeAndInActivity() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=0",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int status = 0;
                        JSONObject jsonObject = XmlToJson.convertXml2Json(response.toString());
                        try {
                            status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                kProgressHUD.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), RecVideoPlayer.class);
                                intent.putExtra("recOrPhoto", "photo");
                                startActivity(intent);
                            } else {
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this, R.string.inPageFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        if (isFirst) {
            Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        } else {
            if ((System.currentTimeMillis() - lastTime) <= 2000) {
                System.exit(1);
            } else {
                Toast.makeText(this, R.string.zaiantuichu, Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Without the device Wi-Fi, the file manager opens at once with no spinner or request. With
     * it, recording is stopped first, and the SD card is checked before that unless the device
     * flag is set.
     */
    public void inFileManager(View view) {
        if (VLCApplication.getWifiSsid() == 0) {
            Intent intent = new Intent(this, FilesManager.class);
            startActivity(intent);
        } else {
            showProgress(getString(R.string.filesManagerNow));
            if (VLCApplication.isConectMSTAR) {
                stopRec(2);
            } else {
                isInsertSD(2);
            }
        }
    }

    public void inPhoto(View view) {
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(HomeActivity.this, R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            showProgress(getString(R.string.openPhotoNow));
            // With the device flag set, action 5 opens the player in photo mode after the SD check
            // alone. Otherwise action 3 also stops recording and switches mode first.
            if (VLCApplication.isConectMSTAR) {
                isInsertSD(5);
            } else {
                isInsertSD(3);
            }
        }
    }

    /**
     * Always goes through the SD check with action 4, which opens the player in video mode without
     * stopping recording, whatever the device flag.
     */
    public void inVideo(View view) {
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(HomeActivity.this, R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            showProgress(getString(R.string.inRecorderNow));
            isInsertSD(4);
        }
    }
}
