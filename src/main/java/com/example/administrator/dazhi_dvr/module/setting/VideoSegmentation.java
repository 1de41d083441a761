/*
 * Lets the user pick one of four recording-segment choices and sends that choice to the recorder
 * over HTTP. On start, init reads the last confirmed choice from preferences and shows its check
 * mark. Each of the four click handlers shows a spinner, sends a GET request with a par value from
 * 0 to 3, and waits for an XML reply that is converted to JSON. Only a Status of 0 moves the check
 * mark, saves the matching preference value and shows the success toast. The spinner field is
 * shared between showProgress and the callbacks, so showProgress must run before each request is
 * queued.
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

public class VideoSegmentation extends BaseActivity {

    /**
     * Check-mark images, one per option. Each success callback sets all four explicitly, making
     * one visible and hiding the other three, rather than relying on what was shown before.
     */
    private ImageView gou_close, gou_three, gou_five, gou_ten;
    /**
     * Replaced on every showProgress call. The response and error callbacks dismiss whichever
     * instance this field holds at the moment they run.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected void findView() {
        gou_close = (ImageView) findViewById(R.id.gou_close);
        gou_three = (ImageView) findViewById(R.id.gou_three);
        gou_five = (ImageView) findViewById(R.id.gou_five);
        gou_ten = (ImageView) findViewById(R.id.gou_ten);
    }

    @Override
    protected int setViewId() {
        return R.layout.video_segmentation;
    }

    @Override
    protected void init() {
        // Registers this activity with VLCApplication before the stored setting is read.
        VLCApplication.addActivity(this);

        // Stored values are "0", "3", "5" or "10", written only by the success callbacks below.
        // When nothing is stored, the default "5" selects the five marker.
        String subsection = PreferenceUtil.getString("subsection", "5");
        // Any other stored string matches no case, so no marker is made visible here and the
        // layout's own initial visibility is what the user sees.
        switch (subsection) {
            case "5":
                gou_five.setVisibility(View.VISIBLE);
                break;
            case "0":
                gou_close.setVisibility(View.VISIBLE);
                break;
            case "3":
                gou_three.setVisibility(View.VISIBLE);
                break;
            case "10":
                gou_ten.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a fresh indeterminate spinner with the given label, at animation speed 2 and with the
     * background dimmed by half. It is cancellable, so the user can dismiss it before the device
     * answers, and the callbacks call dismiss on it later anyway.
     */
    private void showProgress(String text) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(text);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);  //速率
        kProgressHUD.setDimAmount(0.5f);    //背景变暗程度
        kProgressHUD.show();
    }

    //返回
    public void colseVideoSegmentation(View view) {
        finish();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Sends par=0. On success this stores "0" and shows the close marker. The three handlers below
     * repeat the same steps, with par 1, 2 and 3 mapped to "3", "5" and "10".
     */
    public void closeSegmentation(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2003&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String xmlResult) {
                // The device's reply is XML. XmlToJson turns it into a JSONObject so the status
                // can be read as a nested Function object holding Status.
                JSONObject resultJson = XmlToJson.convertXml2Json(xmlResult.toString());
                try {
                    // Status 0 counts as success. Any other value leaves the marker and the
                    // preference untouched and shows the failure toast. A reply lacking Function
                    // or Status throws JSONException, which is caught below.
                    int status = resultJson.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close.setVisibility(View.VISIBLE);
                        gou_three.setVisibility(View.GONE);
                        gou_five.setVisibility(View.GONE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        // Saved only after the device confirms, so the next init shows the value
                        // the device last accepted rather than the last one tapped.
                        PreferenceUtil.commitString("subsection", "0");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });

        // Sets a 500000 ms initial timeout with zero retries. The device gets 500 seconds, a
        // little over eight minutes, to answer, and the request is never resent, so each tap sends
        // the command exactly once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the queue held by VLCApplication. Volley delivers both callbacks on the main
        // thread, which is why they can change views and show toasts directly.
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends par=1, which maps to stored "3" and the three marker; otherwise the same steps as
     * closeSegmentation.
     */
    public void threeSegmentation(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2003&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String xmlResult) {
                JSONObject resultJson = XmlToJson.convertXml2Json(xmlResult.toString());
                try {
                    int status = resultJson.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close.setVisibility(View.GONE);
                        gou_three.setVisibility(View.VISIBLE);
                        gou_five.setVisibility(View.GONE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("subsection", "3");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends par=2, which maps to stored "5", the same value init falls back to when nothing has
     * been saved.
     */
    public void fiveSegmentation(View v) {
        showProgress(getString(R.string.settingNow));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2003&par=2", new Response.Listener<String>() {
            @Override
            public void onResponse(String xmlResult) {
                JSONObject resultJson = XmlToJson.convertXml2Json(xmlResult.toString());
                try {
                    int status = resultJson.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        gou_close.setVisibility(View.GONE);
                        gou_three.setVisibility(View.GONE);
                        gou_five.setVisibility(View.VISIBLE);
                        gou_ten.setVisibility(View.GONE);
                        kProgressHUD.dismiss();
                        PreferenceUtil.commitString("subsection", "5");
                        Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                    } else {
                        kProgressHUD.dismiss();
                        Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
            }
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }


        /**
         * Sends par=3, which maps to stored "10" and the ten marker; timeout, retry and failure
         * handling match the other three handlers.
         */
        public void tenSegmentation(View v) {
            showProgress(getString(R.string.settingNow));
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2003&par=3", new Response.Listener<String>() {
                @Override
                public void onResponse(String xmlResult) {
                    JSONObject resultJson = XmlToJson.convertXml2Json(xmlResult.toString());
                    try {
                        int status = resultJson.getJSONObject("Function").getInt("Status");
                        if (status == 0) {
                            gou_close.setVisibility(View.GONE);
                            gou_three.setVisibility(View.GONE);
                            gou_five.setVisibility(View.GONE);
                            gou_ten.setVisibility(View.VISIBLE);
                            kProgressHUD.dismiss();
                            PreferenceUtil.commitString("subsection", "10");
                            Toast.makeText(VideoSegmentation.this, R.string.settingSuccess, Toast.LENGTH_SHORT).show();
                        } else {
                            kProgressHUD.dismiss();
                            Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    kProgressHUD.dismiss();
                    Toast.makeText(VideoSegmentation.this, R.string.settingFail, Toast.LENGTH_SHORT).show();
                }
            });

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    500000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VLCApplication.queue.add(stringRequest);
        }
}
