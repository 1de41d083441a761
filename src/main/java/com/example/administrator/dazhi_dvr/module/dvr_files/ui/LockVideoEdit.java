/*
 * Shows the entries of VLCApplication.lockVideoList as a selectable list and downloads the
 * selected files over HTTP into a DVRvideo folder under BitmapUtils.getSDPath(), with a progress
 * text and a cancel button on each row. Selection lives in selectMap and stateMap, keyed by list
 * position, and the bottom-bar buttons, the row click listener and the adapter's convert all read
 * and write both maps. Downloads start inside convert: the download button sets isDownload and
 * surplusCount, then binds each selected row, and a selected row with no handler in
 * isInDownloadList starts one. A row that finishes, fails, is skipped or is cancelled by its own
 * button lowers surplusCount, and at zero the bottom bar returns to its idle buttons and
 * isDownload is cleared. While isDownload is set, onResume resumes the stored handlers and
 * onDestroy cancels them.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.videolan.libvlc.VLCApplication;

public class LockVideoEdit extends BaseActivity {
    private ListView videoListView;//视频文件列表
    private RadioButton lock_video_download;//下载按钮
    private RadioButton lock_video_canceldowload;//取消下载按钮
    private RadioButton lock_video_selectall;
    private RadioButton lock_video_selectnone;
    private CommonAdapter adapter;
    /**
     * Holds the item cast in the most recent convert call when VLCApplication.noOneFile is true;
     * it is overwritten on every bind.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    /**
     * Holds the item cast in the most recent convert call when VLCApplication.noOneFile is false.
     */
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    /**
     * File size in bytes of the row being bound, read by the size label and by the local-file
     * comparison in the same convert call.
     */
    private int size;

    /**
     * Selected row positions, each stored with itself as the value. Only the keys are used: its
     * size sets surplusCount and its key set drives which rows get bound for download.
     */
    private HashMap<Integer, Integer> selectMap;
    /**
     * Per-position display state read by convert; it is kept beside selectMap so a rebound or
     * recycled view can restore its selected look.
     */
    private HashMap<Integer, Boolean> stateMap;
    /**
     * Download URL chosen in convert just before the download call reads it.
     */
    private String filePath;
    private String videoName;
    private String thumbnail_url;
    boolean isDownload = false;//判断是否正在下载视频文件
    int surplusCount = 0;//剩余下载的文件数目
    private NormalDialog dialog;
    /**
     * Button texts for the confirm dialog, filled from two string resources in init.
     */
    private String[] mStringBts;
    /**
     * Running download handlers keyed by row position; an entry means that row's download has been
     * started in the current download round.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;
    /**
     * One HttpUtils instance shared by every row's download.
     */
    private HttpUtils downloadManager;

    @Override
    protected void findView() {
        // Assigns the views that init and initEvents use, so it has to have run before either of
        // them, or setAdapter and the listener calls would hit null fields.
        lock_video_selectnone = (RadioButton) findViewById(R.id.lock_video_selectnone);
        lock_video_selectall = (RadioButton) findViewById(R.id.lock_video_selectall);
        videoListView = (ListView) findViewById(R.id.lock_video_edit);
        lock_video_download = (RadioButton) findViewById(R.id.lock_edit_video_download);
        lock_video_canceldowload = (RadioButton) findViewById(R.id.lock_edit_video_canceldowload);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        downloadManager = new HttpUtils();
        isInDownloadList = new HashMap<Integer, HttpHandler>();
        stateMap = new HashMap<Integer, Boolean>();
        selectMap = new HashMap<Integer, Integer>();
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // The adapter binds each list item to lock_video_edit_item. convert reads the item back
        // from VLCApplication.lockVideoList by position and casts it to one of two bean types,
        // chosen by VLCApplication.noOneFile.
        adapter = new CommonAdapter<Object>(LockVideoEdit.this, VLCApplication.lockVideoList, R.layout.lock_video_edit_item) {
            @Override
            public void convert( ViewHolder holder,  final int position, Object item) {
                if (VLCApplication.noOneFile) {//获取视频文件名，和size
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                } else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }
                // The image URL is built from the file name with a fixed host and the
                // CARDV/MOVIE/RO path on every bind, whatever path the download branch below
                // picks.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/RO/" + videoName + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.lock_edit_video_img, thumbnail_url, LockVideoEdit.this);
                holder.setText(R.id.lock_edit_video_name, videoName);
                // size / 1024 is integer division, and the result is then divided by 1024.0. For
                // example, 10,000,000 bytes gives 9765, then 9.5361…, rounded half-up to 9.54 and
                // shown as "9.54MB". 5,767,168 bytes gives 5632, then 5.5, shown as "5.5MB", since
                // doubleValue drops the trailing zero.
                BigDecimal bigDecimal = new BigDecimal(size / 1024 / 1024.0);
                double value = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                holder.setText(R.id.lock_edit_video_size, value + "MB");
                final Button cancel_download = (Button) holder.getView(R.id.lock_edit_video_cancel_download);
                final TextView videoProgress = (TextView) holder.getView(R.id.lock_edit_video_progress);
                final ImageView lock_video_select = (ImageView) holder.getView(R.id.lock_video_select);
                final ImageView lock_video_unselect = (ImageView) holder.getView(R.id.lock_video_unselect);
                RelativeLayout videoSelect = (RelativeLayout) holder.getView(R.id.lock_video_select_layout);
                videoSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row toggles its selection. When the last selection is removed,
                        // the bottom bar switches back to the select-all button. During a download
                        // the selection is refused, as the select-all buttons do.
                        if (isDownload) {
                            Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (lock_video_select.getVisibility() == View.GONE) {
                            lock_video_select.setVisibility(View.VISIBLE);
                            lock_video_unselect.setVisibility(View.GONE);
                            // The value repeats the key; only membership matters.
                            selectMap.put(position, position);//存入点击的item的position
                            stateMap.put(position, true);
                        } else {
                            lock_video_select.setVisibility(View.GONE);
                            lock_video_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);//移除position
                            stateMap.put(position, false);
                            // The bar goes back to the select-all button only once no row is left
                            // selected, so it matches what lock_video_selectnone's click would do
                            // next.
                            if (selectMap.size() == 0) {
                                lock_video_selectall.setVisibility(View.GONE);
                                lock_video_selectnone.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });
                // stateMap is three-state per row position: no entry or false shows the row
                // unselected, true shows it selected. Rows that are selected while isDownload is
                // true are where downloads actually start. Starting happens here, during binding,
                // when the download button binds every selected row.
                if (stateMap.get(position) != null) {
                    if (stateMap.get(position)) {
                        lock_video_select.setVisibility(View.VISIBLE);
                        lock_video_unselect.setVisibility(View.GONE);
                        if (isDownload) {
                            cancel_download.setVisibility(View.VISIBLE);
                            videoProgress.setVisibility(View.VISIBLE);
                            // Set on every bind, so a recycled view cancels the row it shows now.
                            cancel_download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stops this row's transfer through the handler stored when
                                    // its download started.
                                    isInDownloadList.get(position).cancel();
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // A cancelled row counts as done for the round. When it is the
                                    // last one, the bottom bar and isDownload are reset exactly as
                                    // after a successful finish.
                                    surplusCount--;
                                    if (surplusCount == 0) {
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                }
                            });
                            // Rows are rebound by scrolling and by every notifyDataSetChanged
                            // while downloads run. Without this check each rebind would start a
                            // second download of the same file.
                            if (isInDownloadList.get(position) == null) {//先判断当前position的HttpHandler是否已经在下载列表中
                                // Selects the remote folder from VLCApplication.getWifiSsid() and
                                // VLCApplication.isACV_DVR(). Only getWifiSsid() == 1 together
                                // with isACV_DVR() false uses SD/Video. Every other combination
                                // uses CARDV/MOVIE/RO.
                                if (VLCApplication.getWifiSsid() == 1) {
                                    if (VLCApplication.isACV_DVR()) {
                                        filePath = "http://192.168.1.254/CARDV/MOVIE/RO/" + videoName;
                                    } else {
                                        filePath = "http://192.168.1.254/SD/Video/" + videoName;
                                    }
                                } else {
                                    filePath = "http://192.168.1.254/CARDV/MOVIE/RO/" + videoName;
                                }
                                double localVideoSize = 0;
                                double videoSize = 1;
                                // The target path is checked by canonical form. For example, a
                                // name of "../x.mp4" resolves to the SD path's own x.mp4, which is
                                // not under DVRvideo, so inVideoFolder is false.
                                File localVideo = new File(BitmapUtils.getSDPath() + "/" + "DVRvideo" + "/" + videoName);
                                boolean inVideoFolder = isInsideFolder(new File(BitmapUtils.getSDPath() + "/" + "DVRvideo"), localVideo);
                                if (inVideoFolder && localVideo.exists() && localVideo.isFile()) {
                                    // Byte counts are compared, so a partial file left by a
                                    // failed or cancelled download is fetched again.
                                    localVideoSize = localVideo.length();
                                    videoSize = size;
                                }
                                // Two cases skip the download and count the row as finished. The
                                // target path resolves outside the DVRvideo folder, or a local
                                // file exists with the same size. localVideoSize and
                                // videoSize start at 0 and 1, so when no local file exists they
                                // never match and the download goes ahead.
                                if (!inVideoFolder || localVideoSize == videoSize) {
                                    // The exists message is shown only for a real matching file. A
                                    // name that resolves outside the folder is skipped without a
                                    // message.
                                    if (inVideoFolder) {
                                        Toast.makeText(LockVideoEdit.this, R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    }
                                    videoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    lock_video_select.setVisibility(View.GONE);
                                    lock_video_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // A skipped row is counted off like a finished one, so a round
                                    // in which every selected file already exists ends at once.
                                    surplusCount--;
                                    if (surplusCount == 0){
                                        lock_video_selectall.setVisibility(View.GONE);
                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                        lock_video_canceldowload.setVisibility(View.GONE);
                                        lock_video_download.setVisibility(View.VISIBLE);
                                        isDownload = false;
                                    }
                                } else {
                                    // HttpUtils.download writes the response to the DVRvideo
                                    // target path and reports through the callback below. The
                                    // returned handler is what later cancel and resume calls act
                                    // on.
                                    HttpHandler<File> handler = downloadManager.download(
                                            filePath,
                                            BitmapUtils.getSDPath() + "/" + "DVRvideo" + "/" + videoName,
                                            new RequestCallBack<File>() {
                                                @Override
                                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                                    // The handler stored for this position is cancelled
                                                    // once the transfer has ended. The row drops out of
                                                    // both maps and the list is redrawn, so whichever
                                                    // view shows it now returns to unselected.
                                                    isInDownloadList.get(position).cancel();
                                                    Toast.makeText(LockVideoEdit.this, R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    adapter.notifyDataSetChanged();
                                                    // Each success removes one row from the round. When
                                                    // surplusCount reaches zero the bar goes back to the
                                                    // download and select-all buttons and rows can be
                                                    // selected again.
                                                    surplusCount--;
                                                    if (surplusCount == 0) {
                                                        lock_video_selectall.setVisibility(View.GONE);
                                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                                        lock_video_canceldowload.setVisibility(View.GONE);
                                                        lock_video_download.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                    }
                                                }

                                                @Override
                                                public void onFailure(HttpException e, String s) {
                                                    // A failure shows no message but releases the row
                                                    // exactly like a success does.
                                                    isInDownloadList.get(position).cancel();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    adapter.notifyDataSetChanged();
                                                    surplusCount--;
                                                    if (surplusCount == 0) {
                                                        lock_video_selectall.setVisibility(View.GONE);
                                                        lock_video_selectnone.setVisibility(View.VISIBLE);
                                                        lock_video_canceldowload.setVisibility(View.GONE);
                                                        lock_video_download.setVisibility(View.VISIBLE);
                                                        isDownload = false;
                                                    }
                                                }

                                                @Override
                                                public void onLoading(long total, long current, boolean isUploading) {
                                                    // The text goes to the view that shows this position
                                                    // now, if it is on screen. current/total is scaled to
                                                    // a whole percent, for example 512 of 2048 bytes
                                                    // gives 25%.
                                                    View row = videoListView.getChildAt(position - videoListView.getFirstVisiblePosition());
                                                    if (row != null) {
                                                        ((TextView) row.findViewById(R.id.lock_edit_video_progress)).setText(((int) ((double) current / total * 100)) + "%");
                                                    }
                                                    super.onLoading(total, current, isUploading);
                                                }
                                            }
                                    );
                                    // The handler is stored under the row position. The guard
                                    // above, the cancel button, onResume, onDestroy and the
                                    // cancel-all dialog all find running downloads through this map.
                                    isInDownloadList.put(position, handler);//将下载的文件添加到下载列表中
                                }
                            }
                        }
                    } else {
                        // A recycled view may still show another row's progress and cancel button,
                        // so an unselected row hides them and resets the progress text to "0%".
                        cancel_download.setVisibility(View.GONE);
                        videoProgress.setText("0%");
                        videoProgress.setVisibility(View.GONE);
                        lock_video_select.setVisibility(View.GONE);
                        lock_video_unselect.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Rows with no stateMap entry get the same reset as rows marked false.
                    cancel_download.setVisibility(View.GONE);
                    videoProgress.setText("0%");
                    videoProgress.setVisibility(View.GONE);
                    lock_video_select.setVisibility(View.GONE);
                    lock_video_unselect.setVisibility(View.VISIBLE);
                }


            }
        };
        videoListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isDownload) {
            Set<Map.Entry<Integer, HttpHandler>> set = isInDownloadList.entrySet();
            //遍历当前下载列表，开始所有的下载
            for (Map.Entry<Integer, HttpHandler> entry : set) {
                isInDownloadList.get(entry.getKey()).resume();//开始下载
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isDownload) {
            Set<Map.Entry<Integer, HttpHandler>> set = isInDownloadList.entrySet();
            //遍历当前下载列表，停止所有的下载
            for (Map.Entry<Integer, HttpHandler> entry : set) {
                isInDownloadList.get(entry.getKey()).cancel();//停止下载
            }
            stateMap.clear();
            selectMap.clear();
            isDownload = false;
        }

    }
    /**
     * Tells whether file lies under folder, comparing canonical paths so that "." and ".."
     * segments are resolved first. An IOException returns false, which convert treats as outside
     * the folder and so skips the download.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling such as DVRvideo2/x.mp4 from matching the
            // DVRvideo prefix.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a fresh confirm dialog on each call and stores it in dialog, so the caller can attach
     * button listeners after this returns. Touches outside it do not close it.
     */
    private void showTipDialog(String content) {
        dialog = new NormalDialog(LockVideoEdit.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)//
                .cornerRadius(5)
                .content(content)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initEvents() {
        //全选
        lock_video_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //然后让所有项显示被选中的样式
                if (isDownload) {
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < VLCApplication.lockVideoList.size(); i++) {
                        selectMap.put(i, i);
                        stateMap.put(i, true);
                    }
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.VISIBLE);
                    lock_video_selectnone.setVisibility(View.GONE);
                }
            }

        });
        //反选
        lock_video_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDownload) {
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                } else {
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    lock_video_selectall.setVisibility(View.GONE);
                    lock_video_selectnone.setVisibility(View.VISIBLE);
                }
            }
        });
        //下载点击事件
        lock_video_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectMap.isEmpty()) {//清空下载列表，重新开始下载选中的文件
                    // Handlers from an earlier round are dropped so the guard in convert starts a
                    // fresh download for each selected row.
                    isInDownloadList.clear();
                    lock_video_canceldowload.setVisibility(View.VISIBLE);
                    lock_video_download.setVisibility(View.GONE);
                    // One count per selected row, for example 3 selected rows give 3. It has to be
                    // set, along with isDownload, before the rows are bound below, because convert
                    // only starts downloads when isDownload is true.
                    surplusCount = selectMap.size();
                    isDownload = true;
                    adapter.notifyDataSetChanged();
                    // The redraw binds only the rows on screen, so every selected row is bound
                    // here once to start its download.
                    for (Integer position : new ArrayList<Integer>(selectMap.keySet())) {
                        adapter.getView(position, null, videoListView);
                    }
                } else {
                    // Nothing starts when no row is selected.
                    Toast.makeText(LockVideoEdit.this, R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //取消下载
        lock_video_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showTipDialog must run first, because it creates the dialog that the listeners
                // are attached to here.
                showTipDialog(getString(R.string.cancelAllButton));//显示取消dialog
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                Set<Map.Entry<Integer, HttpHandler>> set = isInDownloadList.entrySet();
                                //遍历当前下载列表，停止所有的下载
                                for (Map.Entry<Integer, HttpHandler> entry : set) {
                                    isInDownloadList.get(entry.getKey()).cancel();//停止下载
                                }
                                stateMap.clear();
                                selectMap.clear();
                                lock_video_canceldowload.setVisibility(View.GONE);
                                lock_video_download.setVisibility(View.VISIBLE);
                                lock_video_selectall.setVisibility(View.GONE);
                                lock_video_selectnone.setVisibility(View.VISIBLE);
                                isDownload = false;
                                // The redraw shows every row as unselected with its progress
                                // hidden.
                                adapter.notifyDataSetChanged();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                // The second button only closes the dialog, and the downloads keep
                                // running.
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * Ends the activity. The View argument is not read. onDestroy then cancels any running
     * downloads.
     */
    public void closeLockVideoEdit(View v) {
        finish();
    }

    @Override
    protected int setViewId() {
        // Layout used for this screen, holding the list and the bottom-bar buttons found in
        // findView.
        return R.layout.lock_video_edit;
    }

    @Override
    protected void loadData() {
    }
}
