/*
 * Lets the user choose between a 1080 and a 720 option kept under the preference key "picture",
 * sending each choice to a device over HTTP with Volley. init marks the stored option. Each tap
 * handler shows a spinner and queues a GET whose par value is 0 for 1080 and 1 for 720. Only a
 * reply with Function.Status 0 moves the check icon, saves the option and shows a success toast. A
 * non-zero status or network error shows a failure toast and leaves icon and preference as they
 * were.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.view.View;
import android.widget.ImageView;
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
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

public class PictureSetting extends BaseActivity {
    /**
     * Check icons for the two options; a successful handler shows one and hides the other.
     */
    private ImageView gou_720, gou_1080;
    /**
     * Spinner from the latest showProgress call, dismissed by whichever Volley callback runs for
     * the request.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.picture_setting;
    }

    @Override
    protected void findView() {
        gou_720 = (ImageView) findViewById(R.id.gou_720);
        gou_1080 = (ImageView) findViewById(R.id.gou_1080);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Defaults to "1080" when nothing is stored.
        String picture = PreferenceUtil.getString("picture", "1080");
        if (picture.equals("1080")) {
            gou_1080.setVisibility(View.VISIBLE);
        } else {
            // Any value other than "1080", whether "720" or an unknown string, marks the 720
            // option.
            gou_720.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    public void colsePictureSetting(View view) {
        finish();
    }

    /**
     * Creates a new cancellable HUD on each call and keeps it in kProgressHUD so the Volley
     * callbacks can dismiss it.
     */
    private void showProgress(String showText) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(showText)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Requests the 1080 option with par=0; icons and the "picture" preference change only after
     * the device answers with Function.Status 0.
     */
    public void set_1080p(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2002&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body goes through XmlToJson.convertXml2Json and the status is read from its
                // Function object; a missing key raises JSONException.
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    // For example, a reply with Status 0 shows gou_1080, hides gou_720 and stores
                    // "1080"; any other number keeps both icons and the preference as they were.
                    if (status == 0) {
                        gou_1080.setVisibility(View.VISIBLE);
                        gou_720.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("picture", "1080");
                        Toast.makeText(PictureSetting.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        // A 500000 ms timeout with 0 retries: one attempt that may wait up to 500 seconds before
        // onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Requests the 720 option with par=1; on Status 0 it shows gou_720, hides gou_1080 and stores
     * "720", which init reads as the non-1080 case.
     */
    public void set_720p(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2002&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_1080.setVisibility(View.GONE);
                        gou_720.setVisibility(View.VISIBLE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("picture", "720");
                        Toast.makeText(PictureSetting.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(PictureSetting.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }
}
