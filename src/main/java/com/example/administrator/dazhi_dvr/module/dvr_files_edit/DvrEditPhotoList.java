/*
 * Lists the JPG files on a dashcam's card over HTTP and lets the user select, download or delete
 * them. getPhotoData requests a listing and turns the XML into JSON. Gson parses it into one of
 * two bean shapes, recorded in VLCApplication.noOneFile; the result is sorted newest first into
 * the shared VLCApplication.dvrPhotoList, and its names are copied into photoList. The adapter's
 * convert draws rows from selectMap and stateMap and, while isDownload is set, starts one download
 * per selected row. surplusCount counts the items of the current download or delete still pending;
 * at zero the buttons return to their idle state.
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
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.VLCApplication;

/**
 * 本部分详细功能说明：
 * dvr编辑界面。对图片的操作。
 */

public class DvrEditPhotoList extends BaseFragment {
    /**
     * Also used by onLoading to find the view that currently shows a given position.
     */
    private ListView photoListView;
    /**
     * Scratch value overwritten by each convert call with the name of the row being bound; the
     * download started in that same call reads it straight away.
     */
    private String photoName;
    /**
     * Remote file URL for the download started in the current convert call; its folder depends on
     * VLCApplication.isConectMSTAR.
     */
    private String filePath;
    /**
     * Rebuilt for each bound row; unlike filePath, its folder does not change with
     * VLCApplication.isConectMSTAR.
     */
    private String thumbnail_url;
    /**
     * Listing URL, chosen in getPhotoData by VLCApplication.isConectMSTAR.
     */
    private String imageUrl;
    /**
     * Scratch holders set in convert; which of the two is filled depends on
     * VLCApplication.noOneFile, which getPhotoData sets from the shape of the listing.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;//多文件列表
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;//单个文件列表
    private CommonAdapter adapter;
    /**
     * Key and value are both the list position; a key is present only while that row is chosen, so
     * size() is the number of selected rows.
     */
    private HashMap<Integer, Integer> selectMap;//保留选择的位置
    /**
     * true means drawn selected, false means drawn unselected after a deselect, absent means never
     * touched or reset; convert draws false and absent the same way.
     */
    private HashMap<Integer, Boolean> stateMap;//保留选择的状态
    /**
     * Byte count of the row being bound, compared with the local file's length before a download.
     */
    private int size;//文件的大小
    /**
     * Set to the selection count when a download or delete starts and reduced by one per item that
     * finishes, fails, is cancelled or is skipped; zero ends the operation.
     */
    int surplusCount = 0;//计算剩余文件的数量
    private RadioButton dvr_edit_photo_download;//下载
    private RadioButton dvr_edit_photo_canceldowload;//取消下载
    private RadioButton dvr_edit_photo_selectnone;//选择全部
    private RadioButton dvr_edit_photo_selectall;//取消选择
    private RadioButton dvr_edit_photo_delete;//删除
    /**
     * Labels for the two dialog buttons, confirm then cancel; filled in init before any dialog can
     * open.
     */
    private String[] mStringBts;
    /**
     * Replaced by each showTipDialog call; callers attach the button listeners to it right after
     * that call.
     */
    private NormalDialog dialog;//提示对话框
    /**
     * Replaced by each showProgress call; only getPhotoData's listeners dismiss it, and that also
     * closes the spinner shown during a delete.
     */
    private KProgressHUD kProgressHUD;//进度条
    private String delete_url;//删除文件的url路径
    /**
     * Names in the same order as VLCApplication.dvrPhotoList, so a selected position indexes both
     * lists.
     */
    private List<String> photoList;//存放的是相片的名称
    /**
     * Filled from selectMap when a delete is confirmed, then consumed from the last index down by
     * deletFiles.
     */
    private ArrayList<String> deleteNameList;//要删除的文件名称
    /**
     * While true, row selection, select-all, select-none and delete are refused, and convert
     * starts transfers for selected rows.
     */
    boolean isDownload = false;//是否下载
    private HttpUtils downloadManager;//下载管理
    /**
     * Maps a list position to its transfer; convert starts a download only for positions with no
     * entry, so binding the same row again does not start a second transfer.
     */
    private HashMap<Integer, HttpHandler> isInDownloadList;//存储下载文件的列表

    /**
     * Looks up the toolbar radio buttons and the list in the inflated view; the listeners set in
     * init and initEvents use these fields.
     */
    @Override
    protected void findView(View view) {
        //下载
        dvr_edit_photo_download= (RadioButton)view.findViewById(R.id.dvr_edit_photo_download);
        //取消下载
        dvr_edit_photo_canceldowload= (RadioButton)view.findViewById(R.id.dvr_edit_photo_canceldowload);
        //取消选择
        dvr_edit_photo_selectall= (RadioButton)view.findViewById(R.id.dvr_edit_photo_selectall);
        //选择全部
        dvr_edit_photo_selectnone= (RadioButton) view.findViewById(R.id.dvr_edit_photo_selectnone);
        //删除
        dvr_edit_photo_delete= (RadioButton)view.findViewById(R.id.dvr_edit_photo_delete);
        //显示列表
        photoListView= (ListView)view.findViewById(R.id.dvr_edit_photo_list);
    }

    /**
     * Creates the state maps and the adapter over the shared list, attaches it, and then possibly
     * requests a new listing.
     */
    @Override
    protected void init() {
        downloadManager=new HttpUtils();
        isInDownloadList=new HashMap<Integer, HttpHandler>();
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};
        //保存选择的状态
        stateMap=new HashMap<Integer, Boolean>();
        selectMap=new HashMap<Integer, Integer>();
        photoList=new ArrayList<String>();//用来存放文件的名称
        deleteNameList=new ArrayList<>();
        // The adapter reads VLCApplication.dvrPhotoList directly, so clearing or refilling that
        // list and then calling notifyDataSetChanged redraws the rows.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.dvr_edit_photo_item) {
            @Override
            public void convert(final ViewHolder holder, final int position, Object item) {
                // The element type depends on how the last listing was parsed, so the cast must
                // follow VLCApplication.noOneFile.
                if(VLCApplication.noOneFile){
                    fileBean_List =(VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName=fileBean_List.getNAME();
                    size=fileBean_List.getSIZE();
                }else{
                    oneFileBean_List=(OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName=oneFileBean_List.getNAME();
                    size=oneFileBean_List.getSIZE();
                }
                //缩略图
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/" + photoName + "?custom=1&cmd=4001";
                //显示对应的图标
                holder.setImageByUrl(R.id.dvr_edit_photo_img,thumbnail_url,getActivity());
                //显示文件名称
                holder.setText(R.id.dvr_edit_photo_name,photoName);
                //显示文件大小
                BigDecimal bigDecimal=new BigDecimal((double)(size/1024)/1024).setScale(2,BigDecimal.ROUND_HALF_UP);
                // Both divisions are int divisions done before the cast to double, so the value is
                // in whole megabytes: 3,500,000 bytes gives 3417, then 3, shown as 3.0MB.
                holder.setText(R.id.dvr_edit_photo_size,bigDecimal.doubleValue()+"MB");
                //取消下载按钮
                final Button cancel_download =(Button)holder.getView(R.id.dvr_edit_photo_cancel_download);
                final TextView photoProgress =(TextView)holder.getView(R.id.dvr_edit_photo_progress);
                final ImageView dvr_edit_photo_select=(ImageView)holder.getView(R.id.dvr_edit_photo_select);//选中的图标
                final ImageView dvr_edit_photo_unselect=(ImageView)holder.getView(R.id.dvr_edit_photo_unselect);//未选中的图标
                // A tap anywhere in this area toggles the row.
                RelativeLayout dvr_edit_photo_select_layout=(RelativeLayout) holder.getView(R.id.dvr_edit_photo_select_layout);
                // Tapping a row toggles it in both maps. selectMap holds the positions that are
                // actually chosen, and stateMap drives how rows are redrawn after recycling. Once
                // the last selection is removed, the buttons swap back so that "select all" is
                // offered again. During a download the selection is refused, as the select-all
                // buttons do.
                dvr_edit_photo_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDownload) {
                            Toast.makeText(getActivity(),R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                        } else if (dvr_edit_photo_select.getVisibility() == View.GONE) {
                            // The branch is chosen by the icon that is visible, not by the maps,
                            // so each path that changes the maps also sets both icons.
                            dvr_edit_photo_select.setVisibility(View.VISIBLE);
                            dvr_edit_photo_unselect.setVisibility(View.GONE);
                            selectMap.put(position,position);
                            stateMap.put(position, true);
                        } else {
                            dvr_edit_photo_select.setVisibility(View.GONE);
                            dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position,false);
                            // Deselecting the last row swaps the toolbar back; selecting a single
                            // row leaves the toolbar as it was.
                            if(selectMap.size()==0){
                                dvr_edit_photo_selectall.setVisibility(View.GONE);
                                dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                //初始化数据
                if(stateMap.get(position)!= null){
                    // A selected row. During a download it shows progress and cancel controls and,
                    // if its position has no transfer yet, starts one.
                    if(stateMap.get(position)){
                        dvr_edit_photo_select.setVisibility(View.VISIBLE);
                        dvr_edit_photo_unselect.setVisibility(View.GONE);
                        if(isDownload){
                            // The else branches below hide these controls again when a reused view
                            // is bound to an unselected row.
                            cancel_download.setVisibility(View.VISIBLE);
                            photoProgress.setVisibility(View.VISIBLE);
                            // The cancel button acts on this position's handler and then
                            // goes through the same end-of-item steps as a finished
                            // download. It is set on every bind, so a recycled view
                            // cancels the row it shows now.
                            cancel_download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isInDownloadList.get(position).cancel();
                                    photoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_photo_select.setVisibility(View.GONE);
                                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    // Each item counts once, however it ends: with three selected,
                                    // one cancelled and two finished, the count goes 3, 2, 1, 0,
                                    // and only the last step restores the toolbar.
                                    surplusCount=surplusCount-1;
                                    if(surplusCount==0){
                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                        isDownload=false;
                                    }
                                }
                            });
                            // An entry means an earlier bind already started this position;
                            // on-screen rows are bound both by the redraw and by the explicit
                            // getView calls in the download listener.
                            if(isInDownloadList.get(position)==null){
                                // The remote folder depends on the device type.
                                if(VLCApplication.isConectMSTAR){
                                    filePath ="http://192.168.1.254/SD/Photo/"+photoName;
                                }else{
                                    filePath ="http://192.168.1.254/CARDV/PHOTO/"+photoName;
                                }
                                /**
                                 * 获取SD卡目录下的指定名称的文件的地址
                                 */
                                double SDSize=0;
                                // SDSize starts at 0 and showSize at 1, so with no local file the
                                // two never match and the download goes ahead.
                                double showSize=1;
                                // Target folder from BitmapUtils.getSDPath(); the name reported by
                                // the device is appended to it.
                                File photoDir = new File(BitmapUtils.getSDPath()+"/DVRphoto/");
                                File file = new File(BitmapUtils.getSDPath()+"/DVRphoto/" + photoName);
                                // The name comes from the device, so the resolved path must stay
                                // inside DVRphoto before anything is written there.
                                boolean insidePhotoDir = isInsideFolder(photoDir, file);
                                if (insidePhotoDir && file.exists() && file.isFile()) {
                                    // Byte counts, so a partial file left by a failed or
                                    // cancelled download is fetched again.
                                    SDSize=file.length();
                                    // Compared against the size the device reported for this row.
                                    showSize=size;
                                }
                                // A name that resolves outside DVRphoto is dropped from the
                                // selection and counted as done, without any request.
                                if(!insidePhotoDir){
                                    photoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_photo_select.setVisibility(View.GONE);
                                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount=surplusCount-1;
                                    if(surplusCount==0){
                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                        isDownload=false;
                                    }
                                }else if(SDSize==showSize){
                                    // Equal lengths, such as 2,000,000 and 2,000,000 bytes, mean
                                    // the photo is already saved, so the row is deselected and
                                    // counted as done without a request.
                                    Toast.makeText(getContext(), R.string.fileExists, Toast.LENGTH_SHORT).show();
                                    photoProgress.setVisibility(View.GONE);
                                    cancel_download.setVisibility(View.GONE);
                                    dvr_edit_photo_select.setVisibility(View.GONE);
                                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                                    stateMap.remove(position);
                                    selectMap.remove(position);
                                    surplusCount=surplusCount-1;
                                    if(surplusCount==0){
                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                        isDownload=false;
                                    }
                                }else{
                                    // The xUtils download writes straight to the DVRphoto path.
                                    // Its callbacks close over this bind's position, so they
                                    // update the maps for the right row even after the view is
                                    // reused.
                                    final HttpHandler httpHandler=downloadManager.download(filePath, BitmapUtils.getSDPath()+"/DVRphoto/" + photoName,
                                            new RequestCallBack<File>() {
                                                @Override
                                                public void onSuccess(ResponseInfo<File> fileResponseInfo) {
                                                    // Cancelling the stored handler after it has
                                                    // finished leaves nothing further running for this
                                                    // position. The list is redrawn, so whichever view
                                                    // shows the row now returns to unselected.
                                                    isInDownloadList.get(position).cancel();
                                                    Toast.makeText(getContext(), R.string.downloadSuccessfully, Toast.LENGTH_SHORT).show();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    // Redraw so the row drops its progress and cancel
                                                    // controls, since the view captured at bind time may
                                                    // now show another row.
                                                    adapter.notifyDataSetChanged();
                                                    surplusCount=surplusCount-1;
                                                    if(surplusCount==0){
                                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                                        isDownload=false;
                                                    }
                                                }

                                                @Override
                                                public void onFailure(HttpException e, String s) {
                                                    // A failed transfer is handled like a finished one,
                                                    // without the toast; the item still counts toward
                                                    // surplusCount.
                                                    isInDownloadList.get(position).cancel();
                                                    stateMap.remove(position);
                                                    selectMap.remove(position);
                                                    adapter.notifyDataSetChanged();
                                                    surplusCount=surplusCount-1;
                                                    if(surplusCount==0){
                                                        dvr_edit_photo_selectall.setVisibility(View.GONE);
                                                        dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                                        dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                                        dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                                        isDownload=false;
                                                    }
                                                }
                                                // Progress goes only to a row currently on screen:
                                                // position 12 with first visible position 10 is
                                                // child 2, and 300 of 1200 bytes prints 25%. A total
                                                // of 0 makes the ratio NaN, which casts to 0.
                                                @Override
                                                public void onLoading(long total, long current, boolean isUploading) {
                                                    //更新下载进度
                                                    View row=photoListView.getChildAt(position-photoListView.getFirstVisiblePosition());
                                                    //如果当前的位置在屏幕上就在控件上绘制出来
                                                    if(row!=null){
                                                        ((TextView)row.findViewById(R.id.dvr_edit_photo_progress)).setText((int)(100*((double)current/(double)total))+"%");
                                                    }
                                                    super.onLoading(total, current, isUploading);
                                                }
                                            });
                                    // Stored after download() returns; the callbacks and the
                                    // cancel button look the transfer up by position.
                                    isInDownloadList.put(position, httpHandler);
                                }
                            }
                        }
                    }else{
                        // Deselected row: the progress text is reset so a reused view does not
                        // keep another row's percentage.
                        cancel_download.setVisibility(View.GONE);
                        photoProgress.setText("0%");
                        photoProgress.setVisibility(View.GONE);
                        dvr_edit_photo_select.setVisibility(View.GONE);
                        dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Never touched, or reset by select-none; drawn the same way as a deselected
                    // row.
                    cancel_download.setVisibility(View.GONE);
                    photoProgress.setText("0%");
                    photoProgress.setVisibility(View.GONE);
                    dvr_edit_photo_select.setVisibility(View.GONE);
                    dvr_edit_photo_unselect.setVisibility(View.VISIBLE);
                }
            }
        };
        photoListView.setAdapter(adapter);
        // The photo list is fetched from the device only while the "isClickPhoto" preference is
        // still "off"; a listing received sets it. After that, the shared list is reused.
        if(PreferenceUtil.getString("isClickPhoto","off").equals("off")){
            // The spinner stays until the success or error listener in getPhotoData dismisses it.
            showProgress(getResources().getString(R.string.nowGetData));
            // Cleared before the request because the success listener appends to this list.
            VLCApplication.dvrPhotoList.clear();
            getPhotoData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //恢复正在进行的下载
        if(isDownload){
            // No callback removes entries from isInDownloadList, so handlers of items that already
            // ended are also passed to resume.
            for(Map.Entry<Integer,HttpHandler> entry:isInDownloadList.entrySet()){
                HttpHandler entryHttpHandler=entry.getValue();
                entryHttpHandler.resume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消正在进行的下载
        if(isDownload){
            // Every stored transfer is cancelled and the selection forgotten; surplusCount is left
            // alone and is set again when the next download or delete starts.
            for(Map.Entry<Integer,HttpHandler> entry:isInDownloadList.entrySet()){
                HttpHandler entryHttpHandler=entry.getValue();
                entryHttpHandler.cancel();
            }
            stateMap.clear();
            selectMap.clear();
            isDownload=false;
        }
    }
    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideFolder(File folder, File file) {
        // Canonical paths resolve ".." and symbolic links. The added separator keeps a sibling
        // such as DVRphoto2 from passing as a child of DVRphoto, and a name like "../x.jpg"
        // resolves to the parent folder and fails. Any IOException while resolving counts as
        // outside.
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * 显示提示信息
     */
    private void showTipDialog(String textContent){
        // Builds a new two-button dialog in the dialog field. Callers must call setOnBtnClickL
        // after this returns, and mStringBts must already be filled by init.
        dialog=new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(textContent)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);
        dialog.show();
        // Touches outside do not close it, so one of the two buttons must end it.
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * 定义进度条对话框
     */
    private void showProgress(String promptText){
        // Creates a new spinner on each call and keeps only the latest in kProgressHUD; because it
        // is cancellable, back can close it.
        kProgressHUD=KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(promptText);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
        //全选
        dvr_edit_photo_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload){
                    Toast.makeText(getActivity(),R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                }else{
                    // The dvr_edit_photo_selectnone button marks every position in both maps (for
                    // 5 photos, 0 to 4), redraws, and swaps itself for dvr_edit_photo_selectall.
                    for(int i=0;i<VLCApplication.dvrPhotoList.size();i++){
                        selectMap.put(i,i);
                        stateMap.put(i,true);
                    }
                    adapter.notifyDataSetChanged();
                    dvr_edit_photo_selectall.setVisibility(View.VISIBLE);
                    dvr_edit_photo_selectnone.setVisibility(View.GONE);
                }
            }
        });
        //全不选
        dvr_edit_photo_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload){
                    Toast.makeText(getActivity(),R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                }else{
                    // Clearing instead of writing false leaves every row absent from stateMap,
                    // which convert draws as unselected.
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                }
            }
        });
        //删除
        dvr_edit_photo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //下载的时候不能删除
                if(isDownload){
                    Toast.makeText(getActivity(),R.string.pleaseCancelDownload, Toast.LENGTH_SHORT).show();
                }else{
                    //提示用户已经选择了删除的文件
                    if (!selectMap.isEmpty()) {
                        //提示框提示用户是否删除文件
                        showTipDialog(getString(R.string.isDeleteSelecte));
                        // Only the confirm listener starts the delete chain; the cancel listener
                        // just closes the dialog and keeps the selection.
                        dialog.setOnBtnClickL(new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                //确定删除的操作
                                dialog.dismiss();
                                deleteNameList.clear();
                                // surplusCount is also the index of the next name to delete: with
                                // 3 names it starts at 3, so index 2 goes first, then 1, then 0.
                                surplusCount=selectMap.size();
                                //打开进度条
                                showProgress(getString(R.string.deleteNow));
                                //获得selectMap中选中的位置，然后获取对应的名称，最后删除图片
                                for (Iterator iterator = selectMap.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry entries = (Map.Entry) iterator.next();
                                    // The map value equals its key; photoList must still match the
                                    // list order for the position to give the right name.
                                    int position=(int)entries.getValue();
                                    String photoName=photoList.get(position);
                                    deleteNameList.add(photoName);
                                }
                                //删除对应图片文件
                                deletFiles(deleteNameList.get(surplusCount-1));
                            }
                        },
                                //取消删除的操作
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        //点击取消，不删除
                                        dialog.dismiss();
                                    }
                                });
                    } else {//提示用户还没有选择文件
                        Toast.makeText(getActivity(),R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //下载
        dvr_edit_photo_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a download sets the flags and binds every selected row. The actual
                // transfers begin in convert for each selected row as it is bound.
                if(!selectMap.isEmpty()){
                    //对于isInDownloadList要进行清除操作
                    isInDownloadList.clear();
                    // The cancel button replaces the download button until surplusCount reaches
                    // zero or the user cancels all.
                    dvr_edit_photo_canceldowload.setVisibility(View.VISIBLE);
                    dvr_edit_photo_download.setVisibility(View.GONE);
                    // With 4 selected rows surplusCount starts at 4; each row that finishes,
                    // fails, is cancelled or is skipped takes one off.
                    surplusCount=selectMap.size();
                    isDownload=true;
                    adapter.notifyDataSetChanged();
                    // The redraw binds only the rows on screen, so every selected row is bound
                    // here once to start its download.
                    for(Integer position:new ArrayList<Integer>(selectMap.keySet())){
                        // The returned view is discarded; the call is made for the convert run it
                        // triggers, and positions already in isInDownloadList are skipped there.
                        adapter.getView(position,null,photoListView);
                    }
                }else{
                    Toast.makeText(getActivity(),R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //取消下载
        dvr_edit_photo_canceldowload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提示是否取消所有正在下载的文件
                showTipDialog(getString(R.string.cancelAllButton));
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                //确定取消的操作
                                dialog.dismiss();
                                // Every stored handler is cancelled, including those whose items
                                // already ended. Selection, toolbar and isDownload are then reset
                                // at once instead of waiting for surplusCount to reach zero.
                                for (Iterator iterator = isInDownloadList.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry entries = (Map.Entry) iterator.next();
                                    HttpHandler downloadHandler=(HttpHandler)entries.getValue();
                                    downloadHandler.cancel();
                                }
                                stateMap.clear();
                                selectMap.clear();
                                dvr_edit_photo_canceldowload.setVisibility(View.GONE);
                                dvr_edit_photo_download.setVisibility(View.VISIBLE);
                                dvr_edit_photo_selectall.setVisibility(View.GONE);
                                dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                isDownload=false;
                                // Redraw so every row drops its progress and cancel controls.
                                adapter.notifyDataSetChanged();
                            }
                        },
                        //关闭对话框
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                //点击取消，继续下载
                                dialog.dismiss();
                            }
                        });
            }
        });
    }
    /**
     * 删除对应路径的文件的操作
     */
    private void deletFiles(String name) {
        //选择要删除的对应的文件的路径 开始删除文件操作
        delete_url="http://192.168.1.254/CARDV/PHOTO/"+name+"?del=1";
        // Sends one delete request. Each response, success or error, takes one off surplusCount
        // and then either sends the next name or, at zero, reloads the listing, so these requests
        // run one after another.
        final StringRequest delete_stringRequest=new StringRequest(Request.Method.GET, delete_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                surplusCount=surplusCount-1;
                if(surplusCount==0){
                    // Everything from the old listing is dropped before getPhotoData refills
                    // dvrPhotoList and photoList; its listeners also close the deleting spinner.
                    VLCApplication.dvrPhotoList.clear();
                    photoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    getPhotoData();
                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                    // The fragment may have been detached by the time the chain ends.
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(),R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Index surplusCount-1 after the decrement: with 3 names the responses send
                    // index 1, then 0.
                    deletFiles(deleteNameList.get(surplusCount-1));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // An error moves the chain on the same way as a success, so the reload follows the
                // last request whatever the outcomes, and the same toast is shown.
                surplusCount=surplusCount-1;
                if(surplusCount==0){
                    VLCApplication.dvrPhotoList.clear();
                    photoList.clear();
                    selectMap.clear();
                    stateMap.clear();
                    adapter.notifyDataSetChanged();
                    getPhotoData();
                    dvr_edit_photo_selectall.setVisibility(View.GONE);
                    dvr_edit_photo_selectnone.setVisibility(View.VISIBLE);
                    if(getActivity()!=null){
                        Toast.makeText(getActivity(),R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    deletFiles(deleteNameList.get(surplusCount-1));
                }
            }
        });
        // A 500000 ms timeout with zero retries: a slow device gets one long wait, and the request
        // is never sent twice.
        delete_stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Goes on the app-wide Volley queue held by VLCApplication.
        VLCApplication.queue.add(delete_stringRequest);
    }

    /**
     * 获取照片的文件的列表
     */
    private void getPhotoData() {
        // The device type flag picks the listing command.
        if(VLCApplication.isConectMSTAR){
            imageUrl="http://192.168.1.254/?custom=1&cmd=3030";
        }else{
            imageUrl="http://192.168.1.254/?custom=1&cmd=3015";
        }
        final StringRequest imageRequst = new StringRequest(Request.Method.GET, imageUrl,new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                // The XML reply becomes a JSON string for Gson; the checks below search that
                // string as plain text.
                String date=XmlToJson.convertXml2Json(response.toString()).toString();
                // A reply with no JPG or jpg anywhere adds nothing, but the preference is still
                // set and the spinner closed below.
                if(date.contains("JPG")||date.contains("jpg")){
                    // An array of File objects means several entries, parsed as VideoListInfo;
                    // otherwise the single-object shape is parsed as OneVideoListInfo. noOneFile
                    // records which one, and convert and loadData cast by it.
                    if(date.contains("[{\"File\"")) {
                        VLCApplication.noOneFile = true;
                        //列表显示的是多个文件
                        Gson gson = new Gson();
                        VideoListInfo fileList = gson.fromJson(date, VideoListInfo.class);
                        VideoListInfo.LISTBean listBean = fileList.getLIST();
                        List<VideoListInfo.LISTBean.ALLFileBean> listBeen = listBean.getALLFile();
                        //将照片文件添加进去
                        for (int i = 0; i < listBeen.size(); i++) {
                            VideoListInfo.LISTBean.ALLFileBean allFileBean = listBeen.get(i);
                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = allFileBean.getFile();
                            String name = fileBean.getNAME();
                            boolean isphotoFile;
                            // Only names containing JPG or jpg are kept; other entries in the
                            // listing are skipped.
                            if (name.contains("JPG") || name.contains("jpg")) {
                                isphotoFile = true;
                            } else {
                                isphotoFile = false;
                            }
                            //将照片文件添加进去
                            if (isphotoFile) {
                                VLCApplication.dvrPhotoList.add(fileBean);
                            }
                        }
                        // Each device type has its own naming scheme, so the date is cut from a
                        // different part of the name and read with a different pattern.
                        if (VLCApplication.isConectMSTAR) {
                            //对照片的文件进行从晚到早的排序
                            SimpleDateFormat format0 = new SimpleDateFormat("yyyyMMdd-HHmmss");
                            // Pairwise pass: for each m, any later n with a newer date is swapped
                            // into m, so position m ends up with the newest remaining entry and
                            // the list runs newest first.
                            for (int m = 0; m < VLCApplication.dvrPhotoList.size() - 1; m++) {
                                for (int n = m + 1; n < VLCApplication.dvrPhotoList.size(); n++) {
                                    ParsePosition parsePosition = new ParsePosition(0);
                                    ParsePosition parsePosition1 = new ParsePosition(0);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(m);
                                    String fileNameTime = fileBean.getNAME();
                                    // For a 22-character name, substring(4, 17) gives 13
                                    // characters; with "20" in front that is 15, the length of the
                                    // pattern yyyyMMdd-HHmmss.
                                    Date strtodate = format0.parse("20" + fileNameTime.substring(4, fileNameTime.length() - 5), parsePosition);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_ = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(n);
                                    String fileNameTime1 = fileBean_.getNAME();
                                    Date strtodate1 = format0.parse("20" + fileNameTime1.substring(4, fileNameTime1.length() - 5), parsePosition1);
                                    // parse with a ParsePosition returns null instead of throwing,
                                    // so a name that does not fit the pattern is never swapped in
                                    // this pass.
                                    if (strtodate != null && strtodate1 != null) {
                                        //表示strtodate比strtodate1早
                                        if (strtodate.before(strtodate1)) {
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean0 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(m);
                                            VLCApplication.dvrPhotoList.set(m, VLCApplication.dvrPhotoList.get(n));
                                            VLCApplication.dvrPhotoList.set(n, fileBean0);
                                        }
                                    }
                                }
                            }
                        } else {
                            //对文件进行从晚到早的排序
                            SimpleDateFormat format0 = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                            for (int m = 0; m < VLCApplication.dvrPhotoList.size() - 1; m++) {
                                for (int n = m + 1; n < VLCApplication.dvrPhotoList.size(); n++) {
                                    ParsePosition parsePosition = new ParsePosition(0);
                                    ParsePosition parsePosition1 = new ParsePosition(0);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(m);
                                    String fileNameTime = fileBean.getNAME();
                                    // For a 24-character name, substring(0, 16) keeps 16
                                    // characters, the length of yyyy_MMdd_HHmmss.
                                    Date strtodate = format0.parse(fileNameTime.substring(0, fileNameTime.length() - 8), parsePosition);
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_ = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(n);
                                    String fileNameTime1 = fileBean_.getNAME();
                                    Date strtodate1 = format0.parse(fileNameTime1.substring(0, fileNameTime1.length() - 8), parsePosition1);
                                    if (strtodate != null && strtodate1 != null) {
                                        //表示strtodate比strtodate1早
                                        if (strtodate.before(strtodate1)) {
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean0 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(m);
                                            VLCApplication.dvrPhotoList.set(m, VLCApplication.dvrPhotoList.get(n));
                                            VLCApplication.dvrPhotoList.set(n, fileBean0);
                                        }
                                    }
                                }
                            }
                        }
                        //这里是photoList列表存着图片的名称
                        for (int i = 0; i < VLCApplication.dvrPhotoList.size(); i++) {
                            // photoList is filled after sorting so its indices follow the sorted
                            // dvrPhotoList.
                            String photoName = ((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i)).getNAME();
                            photoList.add(photoName);
                        }
                    }else{
                        //列表显示的是一个文件
                        VLCApplication.noOneFile=false;
                        // A single entry needs no sorting.
                        Gson gson=new Gson();
                        OneVideoListInfo fileList=gson.fromJson(date, OneVideoListInfo.class);
                        OneVideoListInfo.LISTBean listBean=fileList.getLIST();
                        OneVideoListInfo.LISTBean.ALLFileBean listBeen=listBean.getALLFile();
                        OneVideoListInfo.LISTBean.ALLFileBean.FileBean fileBean=listBeen.getFile();
                        String name=fileBean.getNAME();
                        boolean isphotoFile;
                        if(name.contains("JPG")||name.contains("jpg")){
                            isphotoFile=true;
                        }else{
                            isphotoFile=false;
                        }
                        //将照片文件添加进去
                        if(isphotoFile){
                            VLCApplication.dvrPhotoList.add(fileBean);
                        }
                        //这里是photoList列表存着图片的名称
                        for(int i=0;i<VLCApplication.dvrPhotoList.size();i++){
                            String photoName=((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i)).getNAME();
                            photoList.add(photoName);
                        }
                    }
                }
                // Marks the listing as received so init skips the request next time; this is set
                // even when no JPG was found.
                PreferenceUtil.commitString("isClickPhoto","on");
                // Closes whichever spinner is current: the loading one from init or the deleting
                // one from the delete dialog.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The spinner is closed and the list redrawn with whatever dvrPhotoList still
                // holds.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                // The user may have left the screen meanwhile: no activity, no toast.
                if(getActivity()!=null){
                    Toast.makeText(getActivity(), R.string.getDataFail,Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The same single long attempt as for the delete requests.
        imageRequst.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(imageRequst);
    }

    @Override
    protected void loadData() {
        //这里是photoList列表存着图片的名称
        if(VLCApplication.noOneFile){
            // Copies names from the shared list into photoList in list order, casting by noOneFile
            // as convert does, so a selected position gives the right name when deleting.
            for(int i=0;i<VLCApplication.dvrPhotoList.size();i++){
                String photoName=((VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i)).getNAME();
                photoList.add(photoName);
            }
        }else{
            for(int i=0;i<VLCApplication.dvrPhotoList.size();i++){
                String photoName=((OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i)).getNAME();
                photoList.add(photoName);
            }
        }
    }
    @Override
    protected int setViewId() {
        return R.layout.dvr_edit_photo_list;
    }
}
