/*
 * Lists locked video files fetched from a device over HTTP and lets the user play one. init clears
 * the shared VLCApplication.lockVideoList, shows a spinner and binds an adapter to that list.
 * loadData requests an XML listing, converts it to JSON and parses it with Gson into one of two
 * bean shapes. It filters and sorts the entries into the same shared list, then refreshes the
 * adapter. The static flag VLCApplication.noOneFile records which bean shape the list holds, and
 * both the row binder and the click handler read it to choose their cast.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.example.administrator.dazhi_dvr.module.load_files.ui.PlayerActivity;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class LockVideoList extends BaseActivity {
    private ListView videoListView;
    /**
     * size, videoName and thumbnail_url are scratch values that every convert call rewrites for
     * the row being bound; they keep nothing between rows.
     */
    private int size;
    private String videoName;
    /**
     * Name of the most recently tapped file; the confirm button reads this field when pressed, not
     * a value captured at tap time.
     */
    private String name;
    private String thumbnail_url;
    private CommonAdapter adapter;
    private NormalDialog dialog;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    /**
     * Created by showProgress in init and dismissed by both Volley callbacks, so init must have
     * run before a response arrives.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Button labels for the tip dialog, confirm first and cancel second; setOnBtnClickL takes its
     * listeners in the same order.
     */
    private String[] mStringBts;

    @Override
    protected int setViewId() {
        return R.layout.lock_video_list;
    }

    @Override
    protected void findView() {
        videoListView = (ListView) findViewById(R.id.lock_video_list);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        showProgress(getResources().getString(R.string.nowGetData));
        // loadData only appends, so emptying the shared list here keeps entries from an earlier
        // visit from showing again.
        VLCApplication.lockVideoList.clear();
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // The adapter wraps the shared list itself, so the add and set calls in loadData appear
        // after notifyDataSetChanged without building a new adapter.
        adapter = new CommonAdapter(LockVideoList.this,VLCApplication.lockVideoList,R.layout.lock_video_item) {
            @Override
            public void convert(ViewHolder viewHolder, int index, Object item) {
                // The flag is set by loadData from the JSON shape; every element must be the
                // matching bean type or the cast throws ClassCastException.
                if (VLCApplication.noOneFile){
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(index);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                }else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(index);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }
                // The thumbnail address is a fixed folder path on the device with the file name
                // appended, and the row image is loaded from it.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/RO/"+videoName+"?custom=1&cmd=4001";
                viewHolder.setImageByUrl(R.id.lock_video_img,thumbnail_url,LockVideoList.this);
                viewHolder.setText(R.id.lock_video_name,videoName);
                // size / 1024 is integer division, so only whole kilobytes remain before the
                // division by 1024.0; for example 5000000 bytes gives 4882, then 4.7675…, which
                // the BigDecimal step rounds half-up to 4.77 and shows as "4.77MB".
                double sizeLast = size / 1024 / 1024.0;
                BigDecimal bigDecimal = new BigDecimal(sizeLast);
                sizeLast = bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                viewHolder.setText(R.id.lock_video_size,sizeLast+"MB");
            }
        };
        videoListView.setAdapter(adapter);
    }
    /**
     * Builds a new spinner on each call and stores it in kProgressHUD, so only the latest one can
     * be dismissed through the field.
     */
    private void showProgress(String s) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(s);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }
    /**
     * Replaces the dialog field with a fresh dialog each time; the caller attaches button
     * listeners through that field after it is shown.
     */
    private void showTipDialog(String msg) {
        dialog = new NormalDialog(LockVideoList.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(msg)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initEvents() {
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Chooses the bean type by the same flag as the row binder, because the list holds
                // only one of the two types.
                if (VLCApplication.noOneFile){
                    fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    name = fileBean.getNAME();
                }else {
                    oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    name = oneFileBean.getNAME();
                }
                showTipDialog(getString(R.string.lookVideoOnLine));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        Intent intent = new Intent(LockVideoList.this, PlayerActivity.class);
                        // PlayerActivity receives the file name, phone set to 0 and isLock set to
                        // 1.
                        intent.putExtra("video_play",name);
                        intent.putExtra("phone",0);
                        intent.putExtra("isLock",1);
                        startActivity(intent);
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        // The device answers with XML, which XmlToJson turns into JSON text so Gson can read it.
        String url = "http://192.168.1.254/?custom=1&cmd=3015";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                String json = XmlToJson.convertXml2Json(s.toString()).toString();
                String lockP = null;
                String videoName = null;
                // A video extension must appear somewhere in the JSON; otherwise nothing is added,
                // but the spinner is still dismissed and the list refreshes empty.
                if (json.contains("MOV") || json.contains("mov") || json.contains("mp4") || json.contains("MP4")) {
                    // The text [{"File" means ALLFile became an array of entries, parsed as
                    // VideoListInfo; without it the listing is read as a single File object
                    // through OneVideoListInfo.
                    if (json.contains("[{\"File\"")) {
                        VLCApplication.noOneFile = true;
                        Gson gson = new Gson();
                        VideoListInfo videoListInfo = gson.fromJson(json, VideoListInfo.class);
                        List<VideoListInfo.LISTBean.ALLFileBean> videoList = videoListInfo.getLIST().getALLFile();
                        for (int i = 0; i < videoList.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = videoList.get(i).getFile();
                            videoName = fileBean.getNAME();
                            lockP = fileBean.getFPATH();
                            // When isConectMSTAR is set, an entry counts as locked if ATTR equals
                            // 1; otherwise its FPATH must contain "RO". Names containing JPG or
                            // jpg are skipped in both cases.
                            if (VLCApplication.isConectMSTAR){
                                if (fileBean.getATTR() == 1){
                                    if (videoName.contains("JPG") || videoName.contains("jpg")){
                                    }else {
                                        VLCApplication.lockVideoList.add(fileBean);
                                    }
                                }
                            }else {
                                if (lockP.contains("RO")){
                                    if (videoName.contains("JPG") || videoName.contains("jpg")){
                                    }else {
                                        VLCApplication.lockVideoList.add(fileBean);
                                    }
                                }
                            }
                        }
                        // Sort newest first by the timestamp embedded in the file name
                        if (VLCApplication.isConectMSTAR){
                            // Each name loses its first four and last five characters and gets
                            // "20" prepended, so a two-digit year reads as 20xx under
                            // yyyyMMdd-HHmmss; a name shorter than nine characters makes substring
                            // throw.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                            // Exchange sort: slot i is compared with every later slot j and
                            // swapped when i is older, so after the inner loop slot i holds the
                            // newest remaining entry, with about n(n-1)/2 comparisons for n
                            // entries.
                            for (int i = 0; i < VLCApplication.lockVideoList.size() - 1; i++) {
                                for (int j = i + 1; j < VLCApplication.lockVideoList.size(); j++) {
                                    // Each parse needs its own ParsePosition starting at 0; on
                                    // failure parse returns null instead of throwing.
                                    ParsePosition pos1 = new ParsePosition(0);
                                    ParsePosition pos2 = new ParsePosition(0);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameI = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                    Date videoNameDI = sdf.parse("20"+fileNameI.getNAME().substring(4,fileNameI.getNAME().length()-5), pos1);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameJ = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(j);
                                    Date videoNameDJ = sdf.parse("20"+fileNameJ.getNAME().substring(4,fileNameJ.getNAME().length()-5), pos2);
                                    // A pair is swapped only when both names parse, so an
                                    // unparsable entry moves only when another swap displaces it.
                                    if (videoNameDI != null && videoNameDJ != null && videoNameDI.before(videoNameDJ)) {
                                        VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameTemp = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                        VLCApplication.lockVideoList.set(i, VLCApplication.lockVideoList.get(j));
                                        VLCApplication.lockVideoList.set(j, fileNameTemp);
                                    }
                                }
                            }
                        }else {
                            // Here the name minus its last eight characters is parsed as
                            // yyyy_MMdd_HHmmss; a name shorter than eight characters makes
                            // substring throw.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                            for (int i = 0; i < VLCApplication.lockVideoList.size() - 1; i++) {
                                for (int j = i + 1; j < VLCApplication.lockVideoList.size(); j++) {
                                    ParsePosition pos1 = new ParsePosition(0);
                                    ParsePosition pos2 = new ParsePosition(0);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameI = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                    Date videoNameDI = sdf.parse(fileNameI.getNAME().substring(0, fileNameI.getNAME().length() - 8), pos1);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameJ = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(j);
                                    Date videoNameDJ = sdf.parse(fileNameJ.getNAME().substring(0, fileNameJ.getNAME().length() - 8), pos2);
                                    if (videoNameDI != null && videoNameDJ != null && videoNameDI.before(videoNameDJ)) {
                                        VideoListInfo.LISTBean.ALLFileBean.FileBean fileNameTemp = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                        VLCApplication.lockVideoList.set(i, VLCApplication.lockVideoList.get(j));
                                        VLCApplication.lockVideoList.set(j, fileNameTemp);
                                    }
                                }
                            }
                        }
                    } else {
                        // With a single entry, only the RO path test applies, whatever
                        // isConectMSTAR holds, and no sort is needed.
                        VLCApplication.noOneFile = false;
                        Gson gson = new Gson();
                        OneVideoListInfo oneVideoListInfo = gson.fromJson(json, OneVideoListInfo.class);
                        OneVideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = oneVideoListInfo.getLIST().getALLFile().getFile();
                        String videoLockPath = fileBean.getFPATH();
                        videoName = fileBean.getNAME();
                        if (videoLockPath.contains("RO")){
                            if (videoName.contains("JPG") || videoName.contains("jpg")){

                            }else {
                                VLCApplication.lockVideoList.add(fileBean);
                            }
                        }
                    }
                }
                // Both callbacks dismiss the spinner and refresh the list, so the screen leaves
                // the loading state whether the request succeeds or fails.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                Toast.makeText(LockVideoList.this,R.string.getDataFail,Toast.LENGTH_SHORT).show();
            }
        });
        // DefaultRetryPolicy takes a timeout in milliseconds, a retry count and a backoff
        // multiplier: a 500000 ms timeout with zero retries, so a slow answer is waited for rather
        // than requested again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers the callbacks on the main thread, which lets them touch the adapter and
        // spinner directly.
        VLCApplication.queue.add(stringRequest);
    }
    /**
     * Takes a View so it can act as a click handler, and simply finishes this screen.
     */
    public void closeLockVideoList(View view) {
        finish();
    }
    /**
     * Opens LockVideoEdit with no extras.
     */
    public void lockVideoEdit(View view) {
        Intent intent = new Intent(LockVideoList.this,LockVideoEdit.class);
        startActivity(intent);
    }
}
