/*
 * Lets the user pick one of four levels stored under the preference key "gravity" (close, low, mid
 * or gao) and sends each choice to a device over HTTP with Volley. init marks the saved level with
 * a check icon. Each tap handler then shows a spinner through showProgress, queues a GET whose par
 * value is 0, 1, 2 or 3 for close, low, mid and gao, and waits for the reply. Only a reply whose
 * Function.Status is 0 moves the icon, stores the level and shows a success toast; anything else
 * shows a failure toast.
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

public class GravityInduction extends BaseActivity {
    /**
     * Check icons, one per level; each successful handler makes its own icon VISIBLE and the other
     * three GONE, so after any success exactly one shows.
     */
    private ImageView gou_close_gravity, gou_low_gravity, gou_mid_gravity, gou_gao_gravity;
    /**
     * Holds the spinner from the most recent showProgress call; the Volley callbacks dismiss
     * whatever this field points to when they run, so every handler calls showProgress before
     * queuing its request.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.gravity_induction;
    }

    @Override
    protected void findView() {
        gou_close_gravity = (ImageView) findViewById(R.id.gou_close_gravity);
        gou_low_gravity = (ImageView) findViewById(R.id.gou_low_gravity);
        gou_mid_gravity = (ImageView) findViewById(R.id.gou_mid_gravity);
        gou_gao_gravity = (ImageView) findViewById(R.id.gou_gao_gravity);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Falls back to "mid" when nothing is stored, so the mid icon is marked by default.
        String gravity = PreferenceUtil.getString("gravity", "mid");
        // Only the matching icon is made visible here; the others keep the visibility the layout
        // gives them, and a stored value outside the four cases shows no icon. The gou_ views come
        // from findView, so findView must have run first or setVisibility throws
        // NullPointerException.
        switch (gravity) {
            case "low":
                gou_low_gravity.setVisibility(View.VISIBLE);
                break;
            case "mid":
                gou_mid_gravity.setVisibility(View.VISIBLE);
                break;
            case "gao":
                gou_gao_gravity.setVisibility(View.VISIBLE);
                break;
            case "close":
                gou_close_gravity.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a new HUD on every call and stores it in kProgressHUD before showing it, with the
     * background dimmed by half (0.5f).
     */
    private void showProgress(String showText) {
        kProgressHUD = KProgressHUD.create(this);
        // setCancellable(true) lets the user close the spinner while the request is pending; the
        // response callbacks still run when the reply or error arrives.
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(showText)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * Asks the device to turn the level off with par=0; the preference is written only inside the
     * success branch, so a failed request keeps the old stored level and icon.
     */
    public void closeGravity(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The body goes through XmlToJson.convertXml2Json and the result is read as a
                // JSONObject; Volley delivers this callback on the main thread, so touching views
                // here is allowed.
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    // getJSONObject and getInt throw JSONException when Function or Status is
                    // missing or Status cannot be read as an int, which lands in the catch below.
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    // Status 0 is the only success value; for example a reply with Function.Status
                    // 1 takes the else branch, shows the failure toast and leaves the icons and
                    // the "gravity" preference untouched.
                    if (status == 0) {
                        gou_close_gravity.setVisibility(View.VISIBLE);
                        gou_low_gravity.setVisibility(View.GONE);
                        gou_mid_gravity.setVisibility(View.GONE);
                        gou_gao_gravity.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        // Stored only after the device accepts the change, so init on the next
                        // visit marks the level last confirmed here.
                        PreferenceUtil.commitString("gravity", "close");
                        Toast.makeText(GravityInduction.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be read is treated like a refusal: the spinner is
                    // dismissed and the failure toast shown.
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Runs for network errors and timeouts; nothing is retried and the icons stay as
                // they were.
                kProgressHUD.dismiss();
                Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        // DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier: 500000 ms with 0 retries gives one attempt that may wait up to 500 seconds
        // before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow as closeGravity but sends par=1 and, on success, shows only gou_low_gravity and
     * stores "low".
     */
    public void lowGravity(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close_gravity.setVisibility(View.GONE);
                        gou_low_gravity.setVisibility(View.VISIBLE);
                        gou_mid_gravity.setVisibility(View.GONE);
                        gou_gao_gravity.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("gravity", "low");
                        Toast.makeText(GravityInduction.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow with par=2; success shows only gou_mid_gravity and stores "mid", the same value
     * init falls back to.
     */
    public void midGravity(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=2", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close_gravity.setVisibility(View.GONE);
                        gou_low_gravity.setVisibility(View.GONE);
                        gou_mid_gravity.setVisibility(View.VISIBLE);
                        gou_gao_gravity.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("gravity", "mid");
                        Toast.makeText(GravityInduction.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Same flow with par=3; success shows only gou_gao_gravity and stores "gao".
     */
    public void gaoGravity(View view) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2011&par=3", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jobject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jobject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close_gravity.setVisibility(View.GONE);
                        gou_low_gravity.setVisibility(View.GONE);
                        gou_mid_gravity.setVisibility(View.GONE);
                        gou_gao_gravity.setVisibility(View.VISIBLE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("gravity", "gao");
                        Toast.makeText(GravityInduction.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                Toast.makeText(GravityInduction.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 将StringReuqest 添加到RequestQueue
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Closes the screen with finish(); requests already added to VLCApplication.queue are not
     * cancelled here.
     */
    public void closeGravityInduction(View view) {
        finish();
    }
}
