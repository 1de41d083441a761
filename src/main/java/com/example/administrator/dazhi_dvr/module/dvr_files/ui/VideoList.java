/*
 * Shows the recorder's video files in a list. loadData fetches the file listing over HTTP with
 * Volley, converts the XML reply to JSON, parses it with Gson into one of two bean shapes, drops
 * non-video entries and sorts the rest newest first into the shared VLCApplication.dvrVideoList.
 * The adapter built in init reads that same list. VLCApplication.noOneFile, set by the response,
 * tells both the adapter and the click handler which bean class the entries are. A header row at
 * list position 0 opens LockVideoList; other rows ask for confirmation and then start
 * PlayerActivity with the file name.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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

/**
 * Overrides the BaseFragment hooks setViewId, findView, init, initEvents and loadData. The adapter
 * made in init must exist before loadData or onResume call notifyDataSetChanged on it.
 */
public class VideoList extends BaseFragment {


    private ListView videoListView;
    private LinearLayout dvrVideoHeader;
    private CommonAdapter adapter;
    private String videoName;
    /**
     * Scratch fields that convert overwrites for each row it binds; only the one matching
     * noOneFile is filled.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    /**
     * Raw SIZE value of the row being bound; convert divides it by 1024 twice to show megabytes.
     */
    private int size;
    private String thumbnail_url;
    /**
     * Button labels for the confirm dialog; the first label pairs with the first listener given to
     * setOnBtnClickL, the second with the second.
     */
    private String[] mStringBts;
    /**
     * Held in a field so initEvents can attach button listeners after showTipDialog has created
     * and shown it.
     */
    private NormalDialog dialog;
    /**
     * Set by the click handler from the tapped row; name is read later, when the dialog's first
     * button is pressed.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean;
    private String name;
    /**
     * Replaced on each showProgress call; both Volley callbacks dismiss whichever instance is
     * current.
     */
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.video_list_layout;
    }

    @Override
    protected void findView(View v) {
        videoListView = (ListView) v.findViewById(R.id.video_list);

    }

    @Override
    protected void init() {

        // The order matters: the first entry labels the button that opens the player, the second
        // the button that only closes the dialog.
        mStringBts = new String[]{getString(R.string.queding)
                , getString(R.string.quxiao)
        };
        // The header is added before setAdapter, so it takes position 0 and every file row's list
        // position is one more than its index in dvrVideoList.
        dvrVideoHeader = (LinearLayout) View.inflate(getContext(), R.layout.dvr_video_list_header, null);
        videoListView.addHeaderView(dvrVideoHeader);
        // The adapter wraps the shared VLCApplication.dvrVideoList itself, so loadData can change
        // that list and then just call notifyDataSetChanged.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrVideoList, R.layout.video_item) {
            @Override
            public void convert(ViewHolder holder, int position, Object item) {
                // The cast has to match the bean class loadData stored, which noOneFile records; a
                // mismatch here would throw ClassCastException.
                if (VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }

                // The thumbnail is fetched by file name from the recorder's movie folder; the
                // query parameters come as given.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001";

                //获取视频缩略图并加载进item
                holder.setImageByUrl(R.id.video_img, thumbnail_url, getActivity());
                //把视频的名字加入item
                holder.setText(R.id.video_name, videoName);
                //获取视频的大小，并把它转换成 MB 加入item
                int sizeKB = size / 1024;
                // Integer division truncates to whole KB first; for example 1,600,000 bytes gives
                // 1562 KB, then 1.525390625, shown as 1.53MB after HALF_UP rounding to two places.
                // doubleValue drops trailing zeros, so 5,242,880 bytes shows as 5.0MB.
                BigDecimal sizeMB = new BigDecimal((double) sizeKB / 1024);
                holder.setText(R.id.video_size, sizeMB.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "MB");
            }
        };
        videoListView.setAdapter(adapter);


    }

    /**
     * 显示是否播放的对话框
     *
     * @param s 显示的内容
     */
    private void showTipDialog(final String s) {
        // A new dialog is built on every call and replaces the field, so listeners must be
        // attached after this returns.
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(s)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // Touching outside does not close it, so only the two buttons end the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * 显示正在加载的对话框
     *
     * @param s 显示的内容
     */
    private void showProgress(String s) {
        // The HUD is cancellable, so the user can hide it while the request keeps running; the
        // callbacks still call dismiss on it.
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(s);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        //给listview的Item设置点击事件
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view added in init, not a file row.
                if (position == 0) {
                    if (VLCApplication.getWifiSsid() == 0) {
                        //如果不在dvr的wifi下给出提示
                        Toast.makeText(getContext(), R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
                    } else {
                        //打开加锁视频列表
                        Intent intent = new Intent(getContext(), LockVideoList.class);
                        startActivity(intent);
                    }
                } else {
                    // Undoes the header offset to index into dvrVideoList.
                    int pos = position - 1;
                    // The same noOneFile check as in convert picks the bean class to cast to.
                    if (VLCApplication.noOneFile) {
                        fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(pos);
                        name=fileBean.getNAME();
                    }else {
                        oneFileBean =(OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(pos);
                        name=oneFileBean.getNAME();
                    }
                    // showTipDialog must run first because it assigns the dialog field that the
                    // next call uses.
                    showTipDialog(getString(R.string.lookVideoOnLine));
                    // First listener: close the dialog and play the file whose name was stored
                    // when the row was tapped. Second listener: only close the dialog.
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                                              @Override
                                              public void onBtnClick() {
                                                  dialog.dismiss();
                                                  Intent intent = new Intent(getActivity(), PlayerActivity.class);
                                                  // PlayerActivity receives the file name under
                                                  // video_play and 0 under phone.
                                                  intent.putExtra("video_play", name);
                                                  intent.putExtra("phone", 0);
                                                  startActivity(intent);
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
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        //改变List集合中数据的同时可以改变适配器中的数据，但是listview适配器中的视图却没有得到更改，
        //因此当重新回到listview界面的时候就会出现这里的视图没有更新，所以在此处添加一个
        //adapter.notifyDataSetChanged()也就刷新视图了
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(getContext(), R.string.isDvrWifi, Toast.LENGTH_SHORT).show();
        } else {
            showProgress(this.getResources().getString(R.string.nowGetData));
            // The old entries are cleared and the view refreshed before the request goes out, so
            // stale rows vanish even if the request fails.
            VLCApplication.dvrVideoList.clear();
            adapter.notifyDataSetChanged();
            //解析dvr发送过来的xml数据，存到Gson的列表对象中
            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET,
                            "http://192.168.1.254/?custom=1&cmd=3015",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    //解析xml数据过程
                                    String json = XmlToJson.convertXml2Json(response.toString()).toString();
                                    //数据解析到json后判断是否含有MOV ,mp4，若没有这说明没有视频，不执行下面的程序
                                    if (json.contains("MOV") || json.contains("mov") || json.contains("mp4")
                                            || json.contains("MP4")) {
                                        //在有视频文件的情况下再判断文件是否多于一个
                                        //多于一个的判断形式：通过查看json数据包中[]括号中是否有File字段判断
                                        boolean manyFiles = json.contains("[{\"File\"");

                                        // With several files the JSON holds an array of File
                                        // objects and parses as VideoListInfo; with one file it is
                                        // a single object and needs OneVideoListInfo.
                                        if (manyFiles) {
                                            // Set before entries are added so convert and the
                                            // click handler cast to the right class on the next
                                            // refresh.
                                            VLCApplication.noOneFile = true;
                                            Gson gson = new Gson();
                                            VideoListInfo videoListInfo = gson.fromJson(json, VideoListInfo.class);
                                            List<VideoListInfo.LISTBean.ALLFileBean> allFile = videoListInfo.getLIST().getALLFile();
                                            for (int i = 0; i < allFile.size(); i++) {
                                                // Each array element wraps exactly one FileBean,
                                                // which is filtered below before it is added.
                                                VideoListInfo.LISTBean.ALLFileBean.FileBean file = allFile.get(i).getFile();
                                                String videoName = file.getNAME();
                                                String fpath = file.getFPATH();
                                                // With isConectMSTAR set, files are skipped on ATTR
                                                // equal to 1. Otherwise they are skipped when FPATH
                                                // contains RO. In both cases, names containing JPG
                                                // or jpg are skipped too.
                                                if (VLCApplication.isConectMSTAR) {
                                                    if (file.getATTR() ==1) {
                                                        //跳过ATTR为1的文件
                                                        continue;
                                                    } else {
                                                        //跳过jpg文件，只加入视频文件
                                                        boolean isJPG = videoName.contains("JPG") || videoName.contains("jpg");
                                                        if (isJPG) {
                                                            continue;
                                                        } else {
                                                            VLCApplication.dvrVideoList.add(file);
                                                        }
                                                    }
                                                } else {
                                                    if (fpath.contains("RO")) {
                                                        continue;
                                                    } else {
                                                        //如果文件名中不包含jpg，则判断为视频文件
                                                        boolean isJPG = videoName.contains("JPG") || videoName.contains("jpg");
                                                        if (isJPG) {
                                                            continue;
                                                        } else {
                                                            VLCApplication.dvrVideoList.add(file);
                                                        }
                                                    }
                                                }
                                            }
                                            //以下按文件名中的时间对列表排序，最新的放到前面，旧的放到后面。
                                            //mstar和novatek的文件名时间格式不同，分别解析。


                                            if (VLCApplication.isConectMSTAR) {
                                                //表示该数据是在mstar中的数据
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                                ParsePosition pos1, pos;
                                                Date dt2, dt;
                                                // An in-place exchange sort: each slot i is compared
                                                // with every later slot j and swapped when i is
                                                // earlier, so slot i ends holding the newest
                                                // remaining file. The cost is quadratic in the list
                                                // size, with two date parses per comparison.
                                                for (int i = 0; i < VLCApplication.dvrVideoList.size() - 1; i++) {
                                                    for (int j = i + 1; j < VLCApplication.dvrVideoList.size(); j++) {
                                                        // Fresh ParsePosition objects are needed because
                                                        // parse advances the index it is given.
                                                        pos = new ParsePosition(0);
                                                        pos1 = new ParsePosition(0);
                                                        // Drops the first four and last five characters of
                                                        // the name and prefixes 20 to form the 15-character
                                                        // yyyyMMdd-HHmmss pattern; a 22-character name
                                                        // leaves 13 characters, which becomes 15 with the
                                                        // prefix.
                                                        dt = sdf.parse("20" + ((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME().substring(4,
                                                                (((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME().length() - 5)), pos);
                                                        dt2 = sdf.parse("20" + ((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(j)).getNAME().substring(4,
                                                                (((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(j)).getNAME().length() - 5)), pos1);
                                                        // parse with a ParsePosition returns null rather
                                                        // than throwing when the text does not match, so a
                                                        // name that does not parse is never swapped on that
                                                        // comparison.
                                                        if (dt != null && dt2 != null) {
                                                            if (dt.before(dt2)) {
                                                                //表示dt这个文件是比dt2早的
                                                                VideoListInfo.LISTBean.ALLFileBean.FileBean tmpFile = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                                                                // Exchanges the two entries through tmpFile so the
                                                                // later-dated file moves toward the front.
                                                                VLCApplication.dvrVideoList.set(i, VLCApplication.dvrVideoList.get(j));
                                                                VLCApplication.dvrVideoList.set(j, tmpFile);
                                                            }
                                                        }
                                                    }
                                                }

                                            } else {
                                                //dvrVideoList要进行排序
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                                                ParsePosition pos1, pos;
                                                Date dt2, dt;
                                                // The same newest-first exchange sort, using the
                                                // yyyy_MMdd_HHmmss name format.
                                                for (int i = 0; i < VLCApplication.dvrVideoList.size() - 1; i++) {
                                                    for (int j = i + 1; j < VLCApplication.dvrVideoList.size(); j++) {
                                                        pos = new ParsePosition(0);
                                                        pos1 = new ParsePosition(0);

                                                        // Only the last eight characters are removed; a
                                                        // 24-character name keeps its first 16, which is
                                                        // exactly the length of the yyyy_MMdd_HHmmss
                                                        // pattern.
                                                        dt = sdf.parse(((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME().substring(0,
                                                                (((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME().length() - 8)), pos);
                                                        dt2 = sdf.parse(((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(j)).getNAME().substring(0,
                                                                (((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(j)).getNAME().length() - 8)), pos1);
                                                        if (dt != null && dt2 != null) {
                                                            if (dt.before(dt2)) {
                                                                //表示dt这个文件是比dt2早的
                                                                VideoListInfo.LISTBean.ALLFileBean.FileBean tmpFile = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                                                                VLCApplication.dvrVideoList.set(i, VLCApplication.dvrVideoList.get(j));
                                                                VLCApplication.dvrVideoList.set(j, tmpFile);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                        } else {
                                            //说明文件只有一个
                                            VLCApplication.noOneFile = false;
                                            // The single-file path applies only the RO and JPG
                                            // checks, whatever isConectMSTAR says, and has nothing
                                            // to sort.
                                            Gson gson = new Gson();
                                            OneVideoListInfo oneVideoListInfo = gson.fromJson(json, OneVideoListInfo.class);
                                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean allFileBean = oneVideoListInfo.getLIST().getALLFile().getFile();
                                            String nameOne = allFileBean.getNAME();
                                            if (!allFileBean.getFPATH().contains("RO")) {
                                                boolean isJPG = nameOne.contains("JPG") || nameOne.contains("jpg");
                                                if (!isJPG) {
                                                    //如果文件名中不包含jpg，则判断为视频文件
                                                    VLCApplication.dvrVideoList.add(allFileBean);
                                                }
                                            }
                                        }
                                    }
                                    // This also runs when no video extension was found; the list
                                    // then stays empty, because it was cleared before the request.
                                    kProgressHUD.dismiss();
                                    adapter.notifyDataSetChanged();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The same cleanup as on success, so the spinner never stays up after
                            // a failure.
                            kProgressHUD.dismiss();
                            adapter.notifyDataSetChanged();
                            // The user may have left the screen meanwhile: no activity, no toast.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // Timeout is 5000 × 100 = 500,000 ms with zero retries, so a slow reply is waited for
            // once and not re-sent.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000 * 100, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The request goes on the application-wide Volley queue; both callbacks run on the
            // main thread, where touching the adapter is allowed.
            VLCApplication.queue.add(stringRequest);
        }

    }

}
