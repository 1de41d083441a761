/*
 * Lists the JPG photos held on the connected device and opens a viewer when one is tapped.
 * loadData requests a listing over HTTP through the shared Volley queue, converts the XML reply to
 * JSON and parses it with Gson into one of two bean shapes. It keeps only JPG entries in the
 * shared VLCApplication.dvrPhotoList, sorts them newest first and copies their names into
 * photoList. The adapter built in init reads VLCApplication.dvrPhotoList directly, so init must
 * run before loadData, which calls the adapter. VLCApplication.noOneFile, set while parsing, tells
 * the adapter which bean type to cast each entry to.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.content.Intent;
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
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class PhotoList extends BaseFragment {


    private ListView photoListView;

    /**
     * Scratch fields that convert overwrites for each row it draws; they hold no state between
     * rows.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private String photoName;
    /**
     * File size in bytes as reported by the listing; turned into megabytes for display.
     */
    private int size;
    /**
     * Created anew by each showProgress call and dismissed by whichever request callback runs.
     */
    private KProgressHUD kProgressHUD;
    private String thumbnail_url;
    private String imageUrl;
    private CommonAdapter adapter;
    /**
     * Photo file names in the same order as VLCApplication.dvrPhotoList after sorting, so a tapped
     * row's position indexes the matching name here.
     */
    private List<String> photoList;


    @Override
    protected int setViewId() {
        return R.layout.photo_list_layout;
    }



    @Override
    protected void findView(View rootView) {
        photoListView = (ListView) rootView.findViewById(R.id.photo_list);

    }

    @Override
    protected void init() {
        photoList = new ArrayList<>();
        // The adapter is backed by the shared VLCApplication.dvrPhotoList itself, so clearing or
        // filling that list only shows after notifyDataSetChanged.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.photo_item) {
            @Override
            public void convert(ViewHolder holder, int pos, Object item) {
                // noOneFile is true when the last listing held several entries (VideoListInfo
                // beans) and false for a single entry (OneVideoListInfo beans); casting to the
                // wrong type would throw.
                if (VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(pos);
                    photoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(pos);
                    photoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/" + photoName + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.photo_img, thumbnail_url, getActivity());
                holder.setText(R.id.photo_name, photoName);
                // size / 1024 is integer division, so whole kilobytes are kept before the second
                // division. Example: 1,500,000 bytes gives 1464, then 1.4296875, which rounds half
                // up to 1.43 and is shown as "1.43MB".
                double sizeKB = size / 1024;
                BigDecimal bigDecimal = new BigDecimal(sizeKB / 1024);
                double size_photo = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                holder.setText(R.id.photo_size, size_photo + "MB");
            }
        };
        photoListView.setAdapter(adapter);
    }

    /**
     * Shows a cancellable, spinning, half-dimmed overlay with the given label, replacing the
     * reference held in kProgressHUD.
     */
    private void showProgress(String labelStr) {
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(labelStr);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }


    @Override
    protected void initEvents() {
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the whole name list plus the tapped position, so the viewer gets every
                // photo and knows where to start. The extra "tag" is set to 1.
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                intent.putExtra("photo_list", (Serializable) photoList);
                intent.putExtra("photo_position", i);
                intent.putExtra("tag", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the shared list each time the fragment returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        // The listing is fetched only while the "isClickPhoto" preference is "off". A listing
        // received sets it to "on", so later loads reuse the list.
        if (PreferenceUtil.getString("isClickPhoto", "off").equals("off")) {
            int type = VLCApplication.getWifiSsid();
            // A result of 0 from getWifiSsid ends the load with a toast and sends no request.
            if (type == 0) {
                Toast.makeText(getContext(), R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
            } else {
                showProgress(getResources().getString(R.string.nowGetData));
                // Old entries are removed and the view refreshed before the request, so stale rows
                // do not show while it runs.
                VLCApplication.dvrPhotoList.clear();
                adapter.notifyDataSetChanged();
                // The request command depends on isConectMSTAR; that flag also picks the file-name
                // date format used when sorting below.
                if (VLCApplication.isConectMSTAR) {
                    imageUrl = "http://192.168.1.254/?custom=1&cmd=3030";
                } else {
                    imageUrl = "http://192.168.1.254/?custom=1&cmd=3015";
                }

                StringRequest stringRequest = new StringRequest(Request.Method.GET, imageUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String listStr = XmlToJson.convertXml2Json(response.toString()).toString();
                        // A reply whose JSON contains no "JPG" or "jpg" adds nothing to either
                        // list, yet the flag below is still set to "on".
                        if (listStr.contains("JPG") || listStr.contains("jpg")) {
                            // An array of File objects means several entries and matches
                            // VideoListInfo, where ALLFile is a list. Any other shape is parsed as
                            // OneVideoListInfo, which holds a single File.
                            if (listStr.contains("[{\"File\"")) {
                                VLCApplication.noOneFile = true;
                                Gson gson = new Gson();
                                VideoListInfo fileListInfo_Class = gson.fromJson(listStr, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> all_fileList = fileListInfo_Class.getLIST().getALLFile();
                                for (int i = 0; i < all_fileList.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean singlePhotoBean = all_fileList.get(i).getFile();
                                    String fileName = singlePhotoBean.getNAME();
                                    boolean isJPG = fileName.contains("JPG") || fileName.contains("jpg");
                                    if (isJPG) {
                                        VLCApplication.dvrPhotoList.add(singlePhotoBean);
                                    }
                                }
                                // Sort photos by the timestamp in their file names, newest first
                                if (VLCApplication.isConectMSTAR) {
                                    // Exchange sort: for each position i, every later entry that
                                    // is newer than the one now at i is swapped in. After the
                                    // inner loop, position i holds the newest of the remaining
                                    // entries, so the list ends up newest first.
                                    for (int i = 0; i < VLCApplication.dvrPhotoList.size() - 1; i++) {
                                        int indexA = i;
                                        // A fresh ParsePosition(0) is made for each parse because
                                        // parse moves its index. With a ParsePosition, parse
                                        // returns null on failure instead of throwing, and a null
                                        // date skips the swap.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                        ParsePosition pos ;
                                        ParsePosition pos2 ;
                                        for (int j = i + 1; j < VLCApplication.dvrPhotoList.size(); j++) {
                                            pos = new ParsePosition(0);
                                            pos2 = new ParsePosition(0);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean old_file_i = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                            // Drops the first 4 and last 5 characters of the name
                                            // and prefixes "20" to build a four-digit year.
                                            // Example: a 22-character name keeps characters 4 to
                                            // 16, and the two digits added give a 15-character
                                            // string for "yyyyMMdd-HHmmss".
                                            Date dt1 = format.parse("20" + old_file_i.getNAME().substring(4, old_file_i.getNAME().length() - 5), pos);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean old_file_j = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(j);
                                            Date dt2 = format.parse("20" + old_file_j.getNAME().substring(4, old_file_j.getNAME().length() - 5), pos2);
                                            if (dt1 != null && dt2 != null) {
                                                if (dt1.before(dt2)) {
                                                    int indexB = j;
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(indexA);
                                                    VLCApplication.dvrPhotoList.set(indexA, VLCApplication.dvrPhotoList.get(indexB));
                                                    VLCApplication.dvrPhotoList.set(indexB, fileBean);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < VLCApplication.dvrPhotoList.size() - 1; i++) {
                                        int indexA = i;
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                                        ParsePosition pos ;
                                        ParsePosition pos2 ;
                                        for (int j = i + 1; j < VLCApplication.dvrPhotoList.size(); j++) {
                                            pos = new ParsePosition(0);
                                            pos2 = new ParsePosition(0);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean old_file_i = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                            // This naming scheme keeps the name minus its last 8
                                            // characters, which must fit "yyyy_MMdd_HHmmss".
                                            Date dt1 = format.parse(old_file_i.getNAME().substring(0, old_file_i.getNAME().length() - 8), pos);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean old_file_j = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(j);
                                            Date dt2 = format.parse(old_file_j.getNAME().substring(0, old_file_j.getNAME().length() - 8), pos2);
                                            if (dt1 != null && dt2 != null) {
                                                if (dt1.before(dt2)) {
                                                    int indexB = j;
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(indexA);
                                                    VLCApplication.dvrPhotoList.set(indexA, VLCApplication.dvrPhotoList.get(indexB));
                                                    VLCApplication.dvrPhotoList.set(indexB, fileBean);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Names are copied only after sorting, so photoList matches the
                                // order of the rows.
                                for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean singlePhotoBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                    String fileName = singlePhotoBean.getNAME();
                                    photoList.add(fileName);
                                }
                            } else {
                                VLCApplication.noOneFile = false;
                                Gson gson = new Gson();
                                OneVideoListInfo fileListInfo_Class = gson.fromJson(listStr, OneVideoListInfo.class);
                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean = fileListInfo_Class.getLIST().getALLFile().getFile();
                                String fileName = oneFileBean.getNAME();
                                // The single entry is kept only if its name contains JPG, in
                                // either case; otherwise both lists stay empty.
                                boolean isJPG = fileName.contains("JPG") || fileName.contains("jpg");
                                if (isJPG) {
                                    VLCApplication.dvrPhotoList.add(oneFileBean);
                                }
                                for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                                    OneVideoListInfo.LISTBean.ALLFileBean.FileBean setSinglePhotoBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                    String setFileName = setSinglePhotoBean.getNAME();
                                    photoList.add(setFileName);
                                }
                            }
                        }
                        // Stored whether or not any photo was found, so later loads skip the
                        // request until something resets the preference.
                        PreferenceUtil.commitString("isClickPhoto", "on");
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Always dismisses the overlay and redraws, leaving the cleared list on
                        // screen.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                        // The user may have left the screen meanwhile: no activity, no toast.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Timeout of 50 × 10000 = 500,000 ms (500 s) with 0 retries, so a failed request
                // reports the error once.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Sent on the application-wide queue; both callbacks run later, after loadData has
                // returned.
                VLCApplication.queue.add(stringRequest);

            }
        }


    }


}
