/*
 * Shows and changes the recording settings of a DVR reached over HTTP and keeps a copy of each one
 * in preferences. On start it fills the switches from stored "on"/"off" strings and asks the DVR
 * for its version. Each switch change, factory reset and card format then sends a GET request
 * through the shared Volley queue. The XML reply is turned into JSON and Function.Status is read,
 * with 0 treated as success; on success the preference is written, and on failure the switch is
 * set back and a toast is shown. One progress HUD field and one dialog field are shared by all
 * these flows.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class RecSetting extends BaseActivity {
    private ShSwitchView voiceSet,shrinkTime_setting,voiceTip_setting,automaticSwitchover;
    private TextView pictureShow,subsectionShow,gravityInductionShow, app_version_number,dvr_version_number;
    /**
     * Replaced on every showProgress call. Each request callback dismisses whichever HUD this
     * field holds when the reply arrives, so showProgress must run before the request is queued.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Assigned by showTipDialog. restoreFactorySettings and formatSD attach both button listeners
     * to it right after that call, and each listener dismisses it.
     */
    private NormalDialog dialog;
    /**
     * Filled in init from the queding and quxiao strings, in that order. The first label goes with
     * the first listener given to setOnBtnClickL, which runs the action; the second goes with the
     * listener that only closes the dialog.
     */
    private String[] mStringBts;

    /**
     * Filled in getDvrVersionNumber. Its versionName is shown only when the DVR version reply
     * arrives with status 0.
     */
    private PackageInfo packageInfo;

    @Override
    protected void findView() {
        this.voiceSet= (ShSwitchView) findViewById(R.id.voice_setting);
        this.shrinkTime_setting= (ShSwitchView) findViewById(R.id.shrinkTime_setting);
        this.voiceTip_setting= (ShSwitchView) findViewById(R.id.voiceTip_setting);
        this.automaticSwitchover= (ShSwitchView) findViewById(R.id.automatic_switchover);
        this.pictureShow= (TextView) findViewById(R.id.picture_show);
        this.subsectionShow= (TextView) findViewById(R.id.subsection_show);
        this.gravityInductionShow= (TextView) findViewById(R.id.gravity_induction_show);
        this.app_version_number= (TextView) findViewById(R.id.app_version_number);
        this.dvr_version_number= (TextView) findViewById(R.id.dvr_version_number);
    }

    @Override
    protected int setViewId() {
        return R.layout.daza_setting;
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // Any stored value other than "on" counts as off. The defaults differ: a missing voiceTip,
        // shrinkTime or audio value reads as off, while a missing automatic value reads as on.
        if(PreferenceUtil.getString("voiceTip","off").equals("on")){
            voiceTip_setting.setOn(true);
        }else {
            voiceTip_setting.setOn(false);
        }
        if(PreferenceUtil.getString("shrinkTime","off").equals("on")){
            shrinkTime_setting.setOn(true);
        }else {
            shrinkTime_setting.setOn(false);
        }
        if(PreferenceUtil.getString("audio","off").equals("on")){
            voiceSet.setOn(true);
        }else {
            voiceSet.setOn(false);
        }
        if(PreferenceUtil.getString("automatic","on").equals("on")){
            automaticSwitchover.setOn(true);
        }else {
            automaticSwitchover.setOn(false);
        }

        // Starts an asynchronous request; the two version labels are filled only when it answers.
        getDvrVersionNumber();
    }

    /**
     * Reads this app's package info first and then queues the DVR request. Both labels are set
     * together in the success branch, so neither changes when the DVR cannot be reached or answers
     * with a non-zero status.
     */
    private void getDvrVersionNumber() {
        PackageManager packageManager = this.getPackageManager();
        try {
            // If the lookup throws, packageInfo keeps its previous value and the exception is only
            // printed.
            packageInfo=packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringRequest stringRequest=new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3012", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The DVR answers in XML. After conversion, the Function object carries Status and
                // the DVR's version text under the key String.
                JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject object=jsonObject.getJSONObject("Function");
                    int status=object.getInt("Status");
                    if(status==0){
                        dvr_version_number.setText(object.getString("String"));
                        app_version_number.setText("Ver "+packageInfo.versionName);
                    }else{
                        Toast.makeText(RecSetting.this,R.string.nobanben,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RecSetting.this,R.string.lianjieshibai,Toast.LENGTH_SHORT).show();
            }
        });
        // The timeout is 500000 ms, that is 500 seconds, with zero retries. Each request is sent
        // once, and the error listener runs only after a network error or after that long wait.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void initEvents() {
        setVoice();
        setShrinkTime();
        setVoiceTip();
        modeSwitchover();
    }

    /**
     * Sends the par=1 form of the request when the switch turns on and the par=0 form when it
     * turns off. The voiceTip preference is committed only after status 0. A non-zero status, an
     * unparsable reply or a network error puts the switch back to its previous position.
     */
    private void setVoiceTip() {
        voiceTip_setting.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if(on){
                    showProgress(getString(R.string.voiceTipNowOpen));
                    StringRequest openVoiceTip=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=1", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        // The value is stored only after the DVR confirms it, so a
                                        // rejected change does not reach the preference.
                                        PreferenceUtil.commitString("voiceTip","on");
                                        Toast.makeText(RecSetting.this, R.string.voiceTipOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    // Turning the switch back keeps it matching the preference,
                                    // which still holds the old value.
                                    voiceTip_setting.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                voiceTip_setting.setOn(false);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            voiceTip_setting.setOn(false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.voiceTipOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    openVoiceTip.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(openVoiceTip);
                }else{
                    showProgress(getString(R.string.voiceTipNowClose));
                    StringRequest closeVoiceTip=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=0", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.voiceTipCloseSuccess, Toast.LENGTH_SHORT).show();
                                        PreferenceUtil.commitString("voiceTip","off");
                                }
                                else{
                                    // On a failed close the switch returns to on, the position it
                                    // had before the user touched it.
                                    voiceTip_setting.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                voiceTip_setting.setOn(true);
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            voiceTip_setting.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.voiceTipCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    closeVoiceTip.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(closeVoiceTip);
                }
            }
        });
    }

    private void setShrinkTime() {

        shrinkTime_setting.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if(on){
                    showProgress(getString(R.string.shrinkTimeNowOpen));
                    StringRequest openShrinkTime=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=1", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        // Written only on status 0, so init shows the switch on
                                        // next time only if the DVR accepted the change.
                                        PreferenceUtil.commitString("shrinkTime","on");
                                        Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    shrinkTime_setting.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            shrinkTime_setting.setOn(false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.shrinkTimeOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    openShrinkTime.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(openShrinkTime);
                }else{
                    showProgress(getString(R.string.shrinkTimeNowClose));
                    StringRequest closeShrinkTime=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=8004&par=0", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseSuccess, Toast.LENGTH_SHORT).show();
                                        PreferenceUtil.commitString("shrinkTime","off");
                                }
                                else{
                                    // A rejected close sets the switch back to on.
                                    shrinkTime_setting.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            shrinkTime_setting.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.shrinkTimeCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    closeShrinkTime.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(closeShrinkTime);
                }
            }
        });
    }

    private void modeSwitchover() {
        // Stores the choice locally as "automatic" on or off; no request goes to the DVR. A
        // factory reset forces this value back to on in getDvrState.
        automaticSwitchover.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if(on){
                    PreferenceUtil.commitString("automatic","on");
                }else{
                    PreferenceUtil.commitString("automatic","off");
                }
            }
        });
    }

    /**
     * Builds a new NormalDialog on each call and stores it in dialog before showing it, so callers
     * must attach button listeners after this returns. Touches outside the dialog do not close it.
     */
    private void showTipDialog(String content) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(content)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Creates and shows a new indeterminate spinner with the given label and replaces the
     * reference in kProgressHUD. The user may cancel it; that hides the spinner, but the request
     * behind it keeps running and its callback still calls dismiss.
     */
    private void showProgress(String msg) {
        kProgressHUD=KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(msg);
        kProgressHUD.setCancellable(true);
        // Animation speed 2 and dim amount 0.5 darken the screen behind the spinner by half while
        // it turns.
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * Controls the DVR audio setting with the par=1 and par=0 forms of its request, under the
     * audio preference key. The same key is read in init and rewritten by getDvrState after a
     * reset.
     */
    private void setVoice() {
        voiceSet.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                if(on){
                    showProgress(getString(R.string.vioceNowOpen));
                    StringRequest openVoice=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=1", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        // The audio preference is written only after the DVR
                                        // confirms status 0.
                                        PreferenceUtil.commitString("audio","on");
                                        Toast.makeText(RecSetting.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    // On a rejected open the switch goes back to off, so the
                                    // screen does not show audio as enabled.
                                    voiceSet.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            voiceSet.setOn(false);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    openVoice.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(openVoice);
                }else{
                    showProgress(getString(R.string.vioceNowClose));
                    StringRequest closeVoiceSetting=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=0", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                            try {
                                JSONObject object = jsonObject.getJSONObject("Function");
                                int status = object.getInt("Status");
                                if (status==0){
                                        kProgressHUD.dismiss();
                                        Toast.makeText(RecSetting.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                        PreferenceUtil.commitString("audio","off");
                                }
                                else{
                                    // A rejected close puts the switch back on.
                                    voiceSet.setOn(true);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            voiceSet.setOn(true);
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    closeVoiceSetting.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(closeVoiceSetting);
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared to false every time this screen becomes visible.
        PreferenceUtil.commitBoolean("isRecVideoPlayer",false);
        // Any stored value other than "1080", such as "720", shows the 720p text. A missing value
        // reads as "1080".
        if(PreferenceUtil.getString("picture","1080").equals("1080")){
            this.pictureShow.setText("1920*1080p");
        }else{
            this.pictureShow.setText("1280*720p");
        }
        // The expected values are "0", "3", "5" and "10", the same strings getDvrState writes. Any
        // other value leaves the label unchanged; a missing value reads as "5" and shows five
        // minutes.
        switch (PreferenceUtil.getString("subsection","5")){
            case "0":
                this.subsectionShow.setText(R.string.close);
                break;
            case "3":
                this.subsectionShow.setText(R.string.threeMinutes);
                break;
            case "5":
                this.subsectionShow.setText(R.string.fiveMinutes);
                break;
            case "10":
                this.subsectionShow.setText(R.string.tenMinutes);
                break;
        }
        // The keys close, low, mid and gao match what getDvrState stores; a missing value reads as
        // mid.
        switch (PreferenceUtil.getString("gravity","mid")){
            case "close":
                this.gravityInductionShow.setText(R.string.close);
                break;
            case "low":
                this.gravityInductionShow.setText(R.string.dilinmin);
                break;
            case "mid":
                this.gravityInductionShow.setText(R.string.zhonglinmin);
                break;
            case "gao":
                this.gravityInductionShow.setText(R.string.gaolinmin);
                break;
        }
    }

    /**
     * Closes this screen. The View parameter is not read.
     */
    public void colseSetting(View view) {
        finish();
    }

    /**
     * Asks for confirmation, then sends the reset request. On status 0 it either clears local
     * preferences and shows fixed values, when VLCApplication.isConectMSTAR is set, or waits and
     * reads the real state back through getDvrState. On the second path the HUD stays up during
     * the delay, and getDvrState's callbacks dismiss it.
     */
    public void restoreFactorySettings(View view) {
        showTipDialog(getString(R.string.factoryReset));
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                // The confirmation dialog closes first, and the HUD covers the whole request that
                // follows.
                dialog.dismiss();
                showProgress(getString(R.string.factoryResetNow));
                StringRequest restoreFactorySetting=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3011", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject object = jsonObject.getJSONObject("Function");
                            int status = object.getInt("Status");
                            if (status==0){
                                if(VLCApplication.isConectMSTAR) {
                                    // Clears every stored preference. Afterwards init and onResume
                                    // fall back to their defaults: audio off, voice tip off,
                                    // shrink time off, automatic on, "1080", five minutes and mid.
                                    PreferenceUtil.removeAll();
                                    pictureShow.setText("1920*1080p");
                                    // On this branch the labels are set to fixed text without
                                    // asking the DVR: the read defaults ("5" and "mid") that the
                                    // cleared preferences return to at the next onResume.
                                    subsectionShow.setText(R.string.fiveMinutes);
                                    gravityInductionShow.setText(R.string.middleGravity);
                                    // Only the audio switch is changed on this branch; the other
                                    // switches keep their current positions.
                                    voiceSet.setOn(false);
                                    kProgressHUD.dismiss();
                                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();
                                }else{
                                    // after a short delay, read the reset state back from the DVR
                                    Timer timer = new Timer();
                                    // The one-second delay gives the DVR time to finish resetting
                                    // before it is asked for its state. The timer thread only
                                    // posts a message, so the network call and the UI changes run
                                    // through getDvrStateHandler.
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            getDvrStateHandler.sendEmptyMessage(1);
                                            // Cancelling the timer inside its only task ends the
                                            // timer thread once the message has been sent.
                                            timer.cancel();
                                        }
                                    }, 1000);
                                }
                            }
                            else{
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                    }
                });
                restoreFactorySetting.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(restoreFactorySetting);
            }
        },new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        });
    }
    /**
     * Built with the no-argument constructor while the activity is being created, so it runs on
     * the main thread. getDvrState and its UI updates therefore happen there, even though the
     * message is sent from the Timer thread.
     */
    Handler getDvrStateHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getDvrState();
        }
    };

    /**
     * Fetches the DVR's full settings list and copies each known entry into its label or switch
     * and into its preference key. Function holds two arrays, Cmd and Status, read in parallel, so
     * Status[i] is the value for Cmd[i]. Codes not listed in the switch are skipped.
     */
    private void getDvrState() {
        StringRequest getDvrStateRequest =new StringRequest(Request.Method.GET, "http://192.168.1.254:80?custom=1&cmd=3014", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject functionObject = jsonObject.getJSONObject("Function");
                    JSONArray statusJsonArray = functionObject.getJSONArray("Status");
                    JSONArray cmdJsonArray = functionObject.getJSONArray("Cmd");
                    // For example, Cmd [2002, 2003, 2011] with Status [0, 2, 1] shows 1920*1080p,
                    // five minutes and the dilinmin label, and stores "1080", "5" and "low".
                    for(int i=0;i<cmdJsonArray.length();i++){
                        int cmd = cmdJsonArray.getInt(i);
                        switch (cmd){
                            case 2002:
                                int picture = statusJsonArray.getInt(i);
                                // Only 1 selects 720p; every other value, not just 0, is shown and
                                // stored as 1080.
                                if (picture==1){
                                    pictureShow.setText("1280*720p");
                                    PreferenceUtil.commitString("picture","720");
                                }else{
                                    pictureShow.setText("1920*1080p");
                                    PreferenceUtil.commitString("picture","1080");
                                }
                                break;
                            case 2003:
                                int clipTime = statusJsonArray.getInt(i);
                                // The values 0 to 3 become the stored minute strings "0", "3", "5"
                                // and "10"; any other value changes neither the label nor the
                                // preference.
                                switch (clipTime){
                                    case 0:
                                        subsectionShow.setText(R.string.close);
                                        PreferenceUtil.commitString("subsection","0");
                                        break;
                                    case 1:
                                        subsectionShow.setText(R.string.threeMinutes);
                                        PreferenceUtil.commitString("subsection","3");
                                        break;
                                    case 2:
                                        subsectionShow.setText(R.string.fiveMinutes);
                                        PreferenceUtil.commitString("subsection","5");
                                        break;
                                    case 3:
                                        subsectionShow.setText(R.string.tenMinutes);
                                        PreferenceUtil.commitString("subsection","10");
                                        break;
                                }
                                break;
                            case 2004:
                                int hdr = statusJsonArray.getInt(i);
                                // This value is only stored; no control on this screen shows it.
                                switch (hdr){
                                    case 1:
                                        PreferenceUtil.commitString("hdrStatus","on");
                                        break;
                                    case 0:
                                        PreferenceUtil.commitString("hdrStatus","off");
                                        break;
                                }
                                break;
                            case 2007:
                                int voice = statusJsonArray.getInt(i);
                                // Only 1 turns the audio switch on; any other value turns it off
                                // and stores "off".
                                if (voice==1){
                                    voiceSet.setOn(true);
                                    PreferenceUtil.commitString("audio","on");
                                }
                                else{
                                    voiceSet.setOn(false);
                                    PreferenceUtil.commitString("audio","off");
                                }
                                break;
                            case 2011:
                                int gravity = statusJsonArray.getInt(i);
                                // The values 0 to 3 map to the keys close, low, mid and gao that
                                // onResume reads; other values are ignored.
                                switch (gravity){
                                    case 0:
                                        gravityInductionShow.setText(R.string.close);
                                        PreferenceUtil.commitString("gravity","close");
                                        break;
                                    case 1:
                                        gravityInductionShow.setText(R.string.dilinmin);
                                        PreferenceUtil.commitString("gravity","low");
                                        break;
                                    case 2:
                                        gravityInductionShow.setText(R.string.zhonglinmin);
                                        PreferenceUtil.commitString("gravity","mid");
                                        break;
                                    case 3:
                                        gravityInductionShow.setText(R.string.gaolinmin);
                                        PreferenceUtil.commitString("gravity","gao");
                                        break;
                                }
                                break;

                        }
                    }
                    // The automatic choice is not part of the DVR's list, so it goes back to its
                    // default of on here.
                    PreferenceUtil.commitString("automatic","on");
                    automaticSwitchover.setOn(true);
                    // Success is reported only after every entry has been read. A JSONException on
                    // any entry shows the fail toast, but entries applied before it stay applied.
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetSuccess, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Failure and success both dismiss the HUD that restoreFactorySettings opened
                    // before the delay.
                    kProgressHUD.dismiss();
                    Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.factoryResetFail, Toast.LENGTH_SHORT).show();
            }
        });
        getDvrStateRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(getDvrStateRequest);
    }

    public void setPicture(View view) {
        // Starts PictureSetting; when this screen returns, onResume refreshes the picture label
        // from preferences.
        RecSetting.this.startActivity(new Intent(RecSetting.this, PictureSetting.class));
    }
    public void setSubsection(View view) {
        // Starts VideoSegmentation; onResume refreshes the subsection label on return.
        RecSetting.this.startActivity(new Intent(RecSetting.this,VideoSegmentation.class));
    }

    public void gravitySetting(View view) {
        // Starts GravityInduction; onResume refreshes the gravity label on return.
        RecSetting.this.startActivity(new Intent(RecSetting.this,GravityInduction.class));
    }

    /**
     * After confirmation it runs in two steps: a query whose Function.Value must equal 1, then
     * formatNow sends the format command. The HUD shown here stays up through both requests and is
     * dismissed by whichever step ends the flow.
     */
    public void formatSD(View view) {
        showTipDialog(getString(R.string.formatSDCard));
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
                showProgress(getString(R.string.formatSDCardNow));
                StringRequest getState =new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                        try {
                            JSONObject object = jsonObject.getJSONObject("Function");
                            // This reply is read from Value, not Status, and success here is 1
                            // rather than 0.
                            int status = object.getInt("Value");
                            // Any other Value stops the flow here with the fail toast, and no
                            // format request is sent.
                            if (status==1){
                              formatNow();
                            }
                            else{
                                kProgressHUD.dismiss();
                                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                });
                getState.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(getState);
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the format command. It is called only from formatSD's check, and it dismisses the HUD
     * that formatSD opened on status 0, on a non-zero status and on a network error.
     */
    private void formatNow() {
        StringRequest formatStringRequest=new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3010&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject= XmlToJson.convertXml2Json(response.toString());
                try {
                    JSONObject object = jsonObject.getJSONObject("Function");
                    int status = object.getInt("Status");
                    if (status==0){
                            kProgressHUD.dismiss();
                            Toast.makeText(RecSetting.this, R.string.formatSDCardSuccess, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        kProgressHUD.dismiss();
                        Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(RecSetting.this, R.string.formatSDCardFail, Toast.LENGTH_SHORT).show();
            }
        });
        formatStringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(formatStringRequest);
    }

    public void setCaptureMode(View view) {
        // Starts CaptureMode; this screen has no label for it, so nothing is refreshed on return.
        RecSetting.this.startActivity(new Intent(RecSetting.this,CaptureMode.class));
    }

    public void setLanguage(View view) {
        // Starts LanguageSettings.
        RecSetting.this.startActivity(new Intent(RecSetting.this,LanguageSettings.class));
    }
}
