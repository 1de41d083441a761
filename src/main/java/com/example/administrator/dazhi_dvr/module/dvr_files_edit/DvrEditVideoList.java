/*
 * Shows the video files held in VLCApplication.dvrVideoList as a selectable list, and deletes or
 * downloads the selected ones over HTTP from the device. Selection lives in two maps keyed by list
 * position: stateMap decides how each row is drawn, and selectMap decides which positions an
 * action uses. convert reads both maps every time a row is bound. A download batch is started by
 * setting isDownload and rebinding rows, so each transfer is launched from inside convert.
 * Deletions run one request at a time, counted down through surplusCount, and end by clearing the
 * list and fetching it again with getVideoData.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files_edit;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.VLCApplication;

/**
 * The view fields filled by findView are read by init and initEvents, so findView has to have run
 * before either of them.
 */
public class DvrEditVideoList extends BaseFragment {


    private ListView videoListView;
    private CommonAdapter adapter;
    /**
     * Byte size of the row bound most recently, overwritten on every convert call. The download
     * branch compares it with the length of the local file.
     */
    private int size;

    /**
     * Scratch holders for the row being bound. Only one of the two is written per bind, chosen by
     * VLCApplication.noOneFile.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;

    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    //文件名
    private String videoName;
    //缩略图
    private String thumbnail_url;
    /**
     * The selectnone and selectall buttons replace each other. selectnone marks every row selected
     * and then hides itself; selectall clears the selection and brings selectnone back.
     */
    private RadioButton dvr_edit_video_selectnone;
    private RadioButton dvr_edit_video_selectall;
    private RadioButton dvr_edit_video_delete;
    /**
     * The download and canceldowload buttons also swap. canceldowload is visible while isDownload
     * is true.
     */
    private RadioButton dvr_edit_video_download;
    private RadioButton dvr_edit_video_canceldowload;
    //download relative variable---------------------------
    private HttpUtils downloadManager;
    /**
     * Remote URL of the row being bound. Its base depends on VLCApplication.isConectMSTAR, and it
     * is read by the download call in the same bind.
     */
    private String filePath;
    /**
     * Download handler per list position. It is cleared when a new batch starts. A position that
     * already has an entry is not started again when its row is rebound.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;
    //保存那个被点击，那些没有被点击
    private HashMap<Integer, Boolean> stateMap;
    /**
     * 保存被选中的文件，用以执行删除，下载等操作
     */
    private HashMap<Integer, Integer> selectMap;
    /**
     * Countdown shared by both actions. It holds the deletions still to send, or the selected rows
     * whose download has not yet ended by success, failure, cancel or skip. Each path that reaches
     * zero resets the header buttons.
     */
    int surplusCount = 0;
    /**
     * True from a download press until surplusCount reaches zero, cancel-all runs or onDestroy
     * runs. While it is true, row selection, select all, select none and delete are refused with a
     * toast.
     */
    boolean isDownload = false;

    //delete file
    private String delete_url;
    /**
     * Names queued for deletion. They are consumed from the end, always at index surplusCount - 1.
     */
    private ArrayList<String> deleteNameList;

    /**
     * File names in the same order as dvrVideoList, so a position from selectMap maps to the name
     * that deletion needs. Filled by loadData and by getVideoData.
     */
    private ArrayList<String> videoList;

    //dialog tip
    private String[] mStringBts;
    /**
     * The dialog shown most recently. Callers attach their button listeners to this field after
     * showTipDialog returns.
     */
    private NormalDialog dialog;

    //progress
    private KProgressHUD kProgressHUD;


    @Override
    protected int setViewId() {
        // Layout resource that findView searches for the buttons and the list.
        return R.layout.dvr_edit_video_list;
    }

    @Override
    protected void findView(View parentView) {

        // Each id must exist in the layout returned by setViewId, or the cast field stays null.
        dvr_edit_video_selectnone = (RadioButton) parentView.findViewById(R.id.dvr_edit_video_selectnone);
        dvr_edit_video_selectall = (RadioButton) parentView.findViewById(R.id.dvr_edit_video_selectall);
        dvr_edit_video_delete = (RadioButton) parentView.findViewById(R.id.dvr_edit_video_delete);
        dvr_edit_video_download = (RadioButton) parentView.findViewById(R.id.dvr_edit_video_download);
        dvr_edit_video_canceldowload = (RadioButton) parentView.findViewById(R.id.dvr_edit_video_canceldowload);
        videoListView = (ListView) parentView.findViewById(R.id.dvr_edit_video_list);

    }

    @Override
    protected void init() {

        // One HttpUtils instance serves every download in a batch. Each call returns its own
        // HttpHandler.
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<Integer, HttpHandler>();
        stateMap = new HashMap<Integer, Boolean>();
        selectMap = new HashMap<Integer, Integer>();

        // Labels for the two dialog buttons. The first label pairs with the first listener passed
        // to setOnBtnClickL below.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};

        videoList = new ArrayList<>();
        deleteNameList = new ArrayList<>();
        // The adapter is built on the shared list itself. Clearing or refilling
        // VLCApplication.dvrVideoList and then calling notifyDataSetChanged redraws the rows.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrVideoList, R.layout.dvr_edit_video_item) {
            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                //get file name
                if (VLCApplication.noOneFile) {
                    // The cast has to match noOneFile. getVideoData sets that flag and fills the
                    // list from the same parse, so the two stay consistent.
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();

                }

                // The thumbnail URL is built only from the file name. The rows never download the
                // thumbnail themselves; the holder loads it from this URL.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + videoName + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.dvr_edit_video_img, thumbnail_url, getActivity());
                holder.setText(R.id.dvr_edit_video_name, videoName);
                // The division is done on the int first, so the kilobytes are whole before the
                // second step. For example, 5000000 bytes gives 5000000 / 1024 = 4882, then 4882 /
                // 1024 = 4.7675…, which shows as 4.77MB.
                BigDecimal bigDecimal = new BigDecimal((double) (size / 1024) / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
                holder.setText(R.id.dvr_edit_video_size, bigDecimal.doubleValue() + "MB");
                // These views are looked up on every bind because the adapter recycles row views.
                // References kept from an earlier bind could point at another row.
                final Button cancel_download = (Button) holder.getView(R.id.dvr_edit_video_cancel_download);
                final TextView videoProgress = (TextView) holder.getView(R.id.dvr_edit_video_progress);
                final ImageView dvr_edit_video_select = (ImageView) holder.getView(R.id.dvr_edit_video_select);
                final ImageView dvr_edit_video_unselect = (ImageView) holder.getView(R.id.dvr_edit_video_unselect);
                RelativeLayout dvr_edit_video_select_layout = (RelativeLayout) holder.getView(R.id.dvr_edit_video_select_layout);
                // The listener is replaced on every bind and captures this bind's position. A
                // recycled view therefore always toggles the row it shows now.
                dvr_edit_video_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping toggles the row's selection. Emptying the selection also swaps
                        // the header back to the "select none" button. During a download the
                        // selection is refused, as the select-all buttons do.
                        if (isDownload) {
                            Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (dvr_edit_video_select.getVisibility() == View.GONE) {
                            dvr_edit_video_select.setVisibility(View.VISIBLE);
                            dvr_edit_video_unselect.setVisibility(View.GONE);
                            // Both maps are updated together. selectMap drives the actions and
                            // stateMap drives drawing, so they must agree for each position.
                            selectMap.put(position, position);
                            stateMap.put(position, true);
                        } else {
                            dvr_edit_video_select.setVisibility(View.GONE);
                            dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position, false);
                            // Only emptying the selection swaps the header buttons. Selecting
                            // single rows never brings selectall into view.
                            if (selectMap.size() == 0) {
                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                // There are three states. No entry (never touched or cleared) and false both draw
                // the row unselected with progress hidden. True draws it selected and, during a
                // download, also shows the cancel button and progress text.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        dvr_edit_video_select.setVisibility(View.VISIBLE);
                        dvr_edit_video_unselect.setVisibility(View.GONE);
                        if (isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.VISIBLE);
                            // Set on every bind, so a recycled view cancels the row it shows now.
                            cancel_download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This cancels the stored handler for this position, then
                                    // clears the row the same way a skipped or finished row is
                                    // cleared.
                                    isInDownloadList.get(position).cancel();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // A cancelled row counts as ended for the batch. The last row
                                    // to end turns off isDownload and restores the header buttons.
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                }
                            });
                            // A transfer starts at most once per position per batch. Rebinds from
                            // scrolling or notifyDataSetChanged find the stored handler and skip
                            // this block.
                            if (isInDownloadList.get(position) == null) {
                                //判断是否为下载任务
                                //判断该文件是否已经下载
                                //已经下载，那么不再下载，并把该子项设置为不可下载状态
                                if (VLCApplication.isConectMSTAR) {
                                    // The remote folder differs by device type. The local file
                                    // name is the same in both cases.
                                    filePath = "http://192.168.1.254/SD/Video/" + videoName;
                                } else {
                                    filePath = "http://192.168.1.254/CARDV/MOVIE/" + videoName;
                                }

                                // This is the same local path the download writes to below, so its
                                // length shows how much of the file is already present.
                                File file = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + videoName);
                                //设置默认值
                                double localsize = 0;
                                double allSize = 1;

                                if (file.exists() && file.isFile()) {
                                    //获得本地已经下载的文件的大小
                                    // Byte counts, so a partial file left by a failed or
                                    // cancelled download is fetched again.
                                    localsize = file.length();
                                    // The remote size replaces the default only when a local file
                                    // exists, so the equality test below means a complete copy.
                                    allSize = size;
                                }
                                // isInDownloadFolder is false when the name resolves to a path
                                // outside the DVRvideo folder, or when the path cannot be
                                // resolved. The row is then deselected and counted down with no
                                // transfer.
                                if (!isInDownloadFolder(file)) {
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                } else if (localsize == allSize) {
                                    Toast.makeText(getContext(), R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_video_select.setVisibility(View.GONE);
                                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }


                                } else {
                                    // The download writes to the same path checked above, under
                                    // the folder that BitmapUtils.getSDPath returns.
                                    HttpHandler handler = downloadManager.download(filePath,
                                            BitmapUtils.getSDPath() + "/DVRvideo/" + videoName, new RequestCallBack<File>() {
                                                @Override
                                                public void onSuccess(ResponseInfo<File> arg0) {
                                                    // The handler is looked up again by position, so the
                                                    // entry stored below has to exist before any
                                                    // callback fires. The list is redrawn, so whichever
                                                    // view shows the row now returns to unselected.
                                                    isInDownloadList.get(position).cancel();
                                                    Toast.makeText(getContext(), R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                                    // The entries are removed by position, so the next
                                                    // redraw draws this row unselected whichever view
                                                    // holds it.
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    adapter.notifyDataSetChanged();
                                                    // Every ended transfer counts down once. The last
                                                    // one restores the header buttons and ends the
                                                    // batch.
                                                    surplusCount--;
                                                    if (surplusCount == 0) {
                                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                    }

                                                }

                                                @Override
                                                public void onFailure(HttpException arg0, String arg1) {
                                                    // Failure gets the same cleanup as success, without
                                                    // a toast. The row is freed and counted as ended.
                                                    isInDownloadList.get(position).cancel();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    adapter.notifyDataSetChanged();
                                                    surplusCount--;
                                                    if (surplusCount == 0) {
                                                        dvr_edit_video_selectall.setVisibility(View.GONE);
                                                        dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_video_download.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                    }

                                                }

                                                @Override
                                                public void onLoading(long total, long current, boolean isUploading) {
                                                    // The row views are recycled, so the progress text
                                                    // goes to the view that shows this position now, if
                                                    // it is on screen.
                                                    View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                                    // getChildAt returns null for a position scrolled
                                                    // off screen, and the update is dropped. Progress is
                                                    // current / total, so 512 of 2048 bytes shows 25%.
                                                    if (row != null) {
                                                        ((TextView) row.findViewById(R.id.dvr_edit_video_progress)).setText((int) (((double) current / (double) total) * 100) + "%");
                                                    }
                                                    // The superclass onLoading still runs after the row
                                                    // text is set.
                                                    super.onLoading(total, current, isUploading);
                                                }
                                            });
                                    // The handler is stored under the list position. The cancel
                                    // button looks it up here; onResume, onDestroy and the
                                    // cancel-all dialog walk this map to resume or cancel every
                                    // transfer.
                                    isInDownloadList.put(position, handler);
                                }
                            }
                        }

                    } else {
                        // The progress text is reset to 0% so a recycled view does not show the
                        // percentage of the row it held before.
                        cancel_download.setVisibility(View.GONE);
                        videoProgress.setText("0%");
                        videoProgress.setVisibility(View.GONE);
                        dvr_edit_video_select.setVisibility(View.GONE);
                        dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A position that is not in stateMap is drawn exactly like one marked false.
                    cancel_download.setVisibility(View.GONE);
                    videoProgress.setText("0%");
                    videoProgress.setVisibility(View.GONE);
                    dvr_edit_video_select.setVisibility(View.GONE);
                    dvr_edit_video_unselect.setVisibility(View.VISIBLE);
                }
            }
        };
        // Rows are only bound once the adapter is attached here.
        videoListView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {

        //init video list
        if (VLCApplication.noOneFile) {
            // The names are added in dvrVideoList order, so list positions and videoList indexes
            // line up. The cast follows noOneFile, as in convert.
            for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                String name = ((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME();
                videoList.add(name);
            }
        } else {

            for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                String name = ((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME();
                videoList.add(name);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Handlers are resumed only while a batch is active. No transfer has been started
        // otherwise.
        if (isDownload) {
            for (Map.Entry<Integer, HttpHandler> entry : isInDownloadList.entrySet()) {
                entry.getValue().resume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen during a batch cancels every transfer and resets the selection and
        // the flag. A later bind then starts nothing.
        if (isDownload) {
            for (Map.Entry<Integer, HttpHandler> entry : isInDownloadList.entrySet()) {
                entry.getValue().cancel();
            }
            stateMap.clear();
            selectMap.clear();
            isDownload = false;
        }
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before the prefix test. The separator is
     * appended so that a sibling such as DVRvideo2 does not match. An IOException counts as
     * outside the folder.
     */
    private static boolean isInDownloadFolder(File file) {
        try {
            String base = new File(BitmapUtils.getSDPath() + "/DVRvideo").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showTipDialog(String info) {
        // A new dialog is built on every call and stored in the field, so the caller's
        // setOnBtnClickL reaches this instance.
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)//
                .content(info)
                .contentGravity(Gravity.CENTER)//
                .btnTextSize(15.5f, 15.5f)//
                .widthScale(0.85f)//
                .btnText(mStringBts);
        dialog.show();
        // Touching outside does not close the dialog, so only one of its buttons can close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showProgress(String info) {
        // A new HUD is built for each deletion and can be cancelled by the user. It is dismissed
        // from getVideoData when the list reload ends.
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(info);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        dvr_edit_video_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the selection during a batch is refused, because convert uses stateMap
                // to decide which rows download.
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Every position from 0 to the list size is marked selected in both maps. The
                    // redraw then shows all rows ticked.
                    for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                        selectMap.put(i, i);
                        stateMap.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                    dvr_edit_video_selectall.setVisibility(View.VISIBLE);
                    dvr_edit_video_selectnone.setVisibility(View.GONE);
                }
            }
        });

        dvr_edit_video_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing both maps makes every row draw unselected on the redraw.
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    dvr_edit_video_selectall.setVisibility(View.GONE);
                    dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                }
            }
        });

        dvr_edit_video_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDownload) {
                    Toast.makeText(getActivity(), R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    // With nothing selected, only a toast is shown and no dialog appears.
                    if (!selectMap.isEmpty()) {

                        showTipDialog(getString(R.string.isDeleteSelecte));
                        dialog.setOnBtnClickL(
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                        //执行删除函数
                                        deleteNameList.clear();
                                        // The countdown starts at the number of selected rows, and
                                        // deletFiles lowers it once per reply.
                                        surplusCount = selectMap.size();
                                        showProgress(getString(R.string.deleteNow));
                                        // Names are collected in HashMap iteration order. The
                                        // requests then go from the last collected name to the
                                        // first.
                                        for (Map.Entry<Integer, Integer> entry : selectMap.entrySet()) {
                                            int position = entry.getValue();
                                            String name = videoList.get(position);
                                            deleteNameList.add(name);
                                        }
                                        // This starts the chain with the last name. Each reply in
                                        // deletFiles sends the request for the next one.
                                        deletFiles(deleteNameList.get(surplusCount - 1));
                                    }
                                },
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    } else {
                        Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        dvr_edit_video_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a download sets flags and binds every selected row. The transfers
                // themselves begin in convert for every row still marked selected.
                if (!selectMap.isEmpty()) {
                    // Handlers from the previous batch are dropped, so every selected row starts a
                    // fresh transfer.
                    isInDownloadList.clear();
                    dvr_edit_video_canceldowload.setVisibility(View.VISIBLE);
                    dvr_edit_video_download.setVisibility(View.GONE);
                    // Each selected row must later count down exactly once, whether it finishes,
                    // fails, is cancelled or is skipped.
                    surplusCount = selectMap.size();
                    isDownload = true;
                    adapter.notifyDataSetChanged();
                    // The redraw binds only the rows on screen, so every selected row is bound
                    // here once to start its download.
                    for (Integer position : new ArrayList<Integer>(selectMap.keySet())) {
                        // convert can remove positions from selectMap while it runs, for example
                        // on a skip. For that reason the loop walks a copy of the keys.
                        adapter.getView(position, null, videoListView);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }

            }
        });

        dvr_edit_video_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog button cancels the whole batch and the second only closes the
                // dialog.
                showTipDialog(getString(R.string.cancelAllButton));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                // Every stored handler is cancelled. The state is then reset
                                // directly rather than through the countdown, because setting
                                // isDownload to false ends the batch.
                                for (Map.Entry<Integer, HttpHandler> entry : isInDownloadList.entrySet()) {
                                    entry.getValue().cancel();
                                }
                                stateMap.clear();
                                selectMap.clear();
                                dvr_edit_video_canceldowload.setVisibility(View.GONE);
                                dvr_edit_video_download.setVisibility(View.VISIBLE);
                                dvr_edit_video_selectall.setVisibility(View.GONE);
                                dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                                isDownload = false;
                                // The redraw shows every row unselected with its progress hidden,
                                // since both maps are now empty.
                                adapter.notifyDataSetChanged();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * Sends a single delete request for one name. Its reply, success or error, lowers surplusCount
     * and either sends the next name or finishes the batch.
     */
    private void deletFiles(String name) {

        // The delete URL is built from the folder and the file name only. deletFiles does not read
        // isConectMSTAR.
        delete_url = "http://192.168.1.254/CARDV/MOVIE/" + name + "?del=1";
        StringRequest deleteRequest = new StringRequest(Request.Method.GET, delete_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // This counts down to the next name. With three queued names, the requests
                        // go to index 2, then 1, then 0, and the fourth step ends the chain.
                        surplusCount--;
                        if (surplusCount == 0) {
                            // The shared list and the names are emptied before the reload because
                            // getVideoData appends to both.
                            VLCApplication.dvrVideoList.clear();
                            videoList.clear();
                            selectMap.clear();
                            stateMap.clear();
                            adapter.notifyDataSetChanged();
                            // Reloads the list from the device. That request's callback dismisses
                            // the progress HUD and redraws the list.
                            getVideoData();
                            dvr_edit_video_selectall.setVisibility(View.GONE);
                            dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                            // The fragment may be detached by the time the reply arrives. The
                            // toast is shown only while an activity exists.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            deletFiles(deleteNameList.get(surplusCount - 1));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error advances the countdown exactly like a reply, so a failed name does not
                // stop the remaining deletions.
                surplusCount--;
                if (surplusCount == 0) {
                    VLCApplication.dvrVideoList.clear();
                    videoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    getVideoData();
                    dvr_edit_video_selectall.setVisibility(View.GONE);
                    dvr_edit_video_selectnone.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deletFiles(deleteNameList.get(surplusCount - 1));
                }
            }
        });
        // Volley's DefaultRetryPolicy takes timeout in milliseconds, retry count and backoff. This
        // is a 500-second timeout with no retries.
        deleteRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(deleteRequest);
    }

    /**
     * Requests the file listing and converts the XML to JSON text. It then parses the text into
     * one of two bean shapes, filters out unwanted entries and appends the rest to the shared list
     * and to videoList.
     */
    private void getVideoData() {
        StringRequest getVideoListRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The Gson parses below work on this JSON text, not on the raw reply.
                        String xmlData = XmlToJson.convertXml2Json(s.toString()).toString();
                        // The text is parsed only when it contains one of the four extension
                        // strings. Otherwise both lists stay empty, but the HUD is still
                        // dismissed.
                        if (xmlData.contains("MOV") || xmlData.contains("mov") || xmlData.contains("mp4") || xmlData.contains("MP4")) {
                            // The array marker means several File entries, which are parsed as
                            // VideoListInfo. Otherwise a single entry is parsed as
                            // OneVideoListInfo. noOneFile records which shape convert must cast
                            // to.
                            if (xmlData.contains("[{\"File\"")) {
                                VLCApplication.noOneFile = true;
                                Gson gson = new Gson();
                                VideoListInfo videoBean = gson.fromJson(xmlData, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> ALLFile = videoBean.getLIST().getALLFile();
                                for (int j = 0; j < ALLFile.size(); j++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean file = ALLFile.get(j).getFile();
                                    String name = file.getNAME();
                                    String fpath = file.getFPATH();

                                    if (VLCApplication.isConectMSTAR) {
                                        // With isConectMSTAR set, entries whose ATTR equals 1 and
                                        // names containing JPG or jpg are skipped.
                                        if (!(file.getATTR() == 1) && !(name.contains("JPG") || name.contains("jpg"))) {
                                            VLCApplication.dvrVideoList.add(file);
                                        }
                                    } else {
                                        // Otherwise, entries whose FPATH contains "RO" and JPG or
                                        // jpg names are skipped.
                                        if (!fpath.contains("RO") && !(name.contains("JPG") || name.contains("jpg"))) {
                                            VLCApplication.dvrVideoList.add(file);
                                        }
                                    }

                                }
                                // Only the isConectMSTAR branch is reordered. The other listings
                                // keep the order of the reply.
                                if (VLCApplication.isConectMSTAR) {
                                    // sort newest first by the timestamp in the file name
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                    // Position j is compared with every later position and swapped
                                    // whenever it holds the older date. After each outer pass the
                                    // newest remaining entry sits at j, which takes about n² / 2
                                    // comparisons.
                                    for (int j = 0; j < VLCApplication.dvrVideoList.size() - 1; j++) {
                                        for (int i = j + 1; i < VLCApplication.dvrVideoList.size(); i++) {
                                            ParsePosition pos1 = new ParsePosition(0);
                                            ParsePosition pos2 = new ParsePosition(0);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean1 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(j);
                                            // The first four and last five characters of the name
                                            // are dropped, and "20" is prefixed. A 22-character
                                            // name keeps indexes 4 to 16, 13 characters, which
                                            // with the prefix fill the 15 characters of
                                            // yyyyMMdd-HHmmss.
                                            Date dt1 = formatter.parse("20" + fileBean1.getNAME().substring(4, fileBean1.getNAME().length() - 5), pos1);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean2 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i);
                                            Date dt2 = formatter.parse("20" + fileBean2.getNAME().substring(4, fileBean2.getNAME().length() - 5), pos2);
                                            // If either name does not parse, the date is null and
                                            // that pair is left unswapped.
                                            if (dt1 != null && dt2 != null) {
                                                if (dt1.before(dt2)) {
                                                    Object tempObject1 = VLCApplication.dvrVideoList.get(j);
                                                    Object tempObject2 = VLCApplication.dvrVideoList.get(i);
                                                    VLCApplication.dvrVideoList.set(j, tempObject2);
                                                    VLCApplication.dvrVideoList.set(i, tempObject1);
                                                }
                                            }
                                        }
                                    }
                                }
                                //init video list
                                for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                                    // Names are appended after sorting, so videoList indexes match
                                    // the final list positions.
                                    String name = ((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME();
                                    videoList.add(name);
                                }
                            } else {
                                // The single entry is filtered by FPATH and name whatever
                                // isConectMSTAR is.
                                VLCApplication.noOneFile = false;
                                Gson gson = new Gson();
                                OneVideoListInfo videoBean = gson.fromJson(xmlData, OneVideoListInfo.class);
                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean file = videoBean.getLIST().getALLFile().getFile();
                                String name = file.getNAME();
                                String fpath = file.getFPATH();
                                // If this one entry is filtered out, the list stays empty.
                                if (!fpath.contains("RO") && !(name.contains("JPG") || name.contains("jpg"))) {
                                    VLCApplication.dvrVideoList.add(file);
                                }

                                //init video list
                                for (int i = 0; i < VLCApplication.dvrVideoList.size(); i++) {
                                    String name1 = ((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrVideoList.get(i)).getNAME();
                                    videoList.add(name1);
                                }
                            }

                        }
                        // getVideoData is called only from the delete replies, after showProgress,
                        // so the HUD exists here.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the list stays as cleared by the delete step and the redraw shows it
                // empty.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                // The user may have left the screen meanwhile: no activity, no toast.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.getDataFail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This uses the same 500-second timeout with no retries as the delete requests.
        getVideoListRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(getVideoListRequest);
    }

}
