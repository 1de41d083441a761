/*
 * Lists the JPG photos in the DVRphoto folder on external storage and lets the user select and
 * delete them. init creates the folder if needed, fills list through getFileName, and binds it to
 * the ListView through an adapter that shows each name, a formatted size and a thumbnail fetched
 * over HTTP from the recorder. Selection is kept in two maps keyed by row position: selectMap
 * holds the chosen positions and drives deletion, and stateMap remembers each row's check state so
 * rebound rows show it. initEvents wires the buttons and reads list, adapter and both maps, so it
 * needs init to have run first.
 */
package com.example.administrator.dazhi_dvr.module.load_files_edit;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadEditPhotoList extends BaseFragment {
    private String[] mStringBts;
    /**
     * Most recent confirm dialog, kept in a field so the delete handler can attach button
     * listeners after showTipDialog returns and dismiss it from inside them.
     */
    private NormalDialog dialog;
    private ListView photoListView;
    private CommonAdapter adapter;
    private List<String> list;
    private RadioButton load_edit_photo_selectnone;
    private RadioButton load_edit_photo_selectall;
    private RadioButton load_edit_photo_delete;
    /**
     * Row position to check state; a missing key means unselected, and convert reads it to redraw
     * reused row views.
     */
    private HashMap<Integer,Boolean> stateMap;
    /**
     * Selected row positions, stored with the position as both key and value; its size decides
     * whether deletion is offered and how many files are removed.
     */
    private HashMap<Integer,Integer> selectMap;
    /**
     * Progress overlay for a running deletion, kept so the last deletion step can dismiss it.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Shared by all rows and overwritten on every convert call, so it only holds the last
     * thumbnail address built.
     */
    private String thumbnail_url;

    @Override
    protected int setViewId() {
        return R.layout.load_edit_photo_list;
    }

    @Override
    protected void findView(View view) {
        load_edit_photo_selectnone = (RadioButton) view.findViewById(R.id.load_edit_photo_selectnone);
        load_edit_photo_selectall = (RadioButton) view.findViewById(R.id.load_edit_photo_selectall);
        load_edit_photo_delete = (RadioButton) view.findViewById(R.id.load_edit_photo_delete);
        photoListView = (ListView) view.findViewById(R.id.load_edit_photo_list);
    }

    @Override
    protected void init() {
        mStringBts = new String[] {getString(R.string.queding),getString(R.string.quxiao)};
        stateMap = new HashMap<Integer,Boolean>();
        selectMap = new HashMap<Integer,Integer>();

        //判断文件夹是否存在，不存在则创建
        File file=new File(BitmapUtils.getSDPath()+"/DVRphoto");
        // Creating the folder up front means getFileName lists an empty directory on first run
        // rather than a missing one.
        if (!file.exists()) {
            file.mkdirs();
        }

        // list must exist before the adapter is built, because the adapter is handed this list
        // object; later refreshes clear and refill the same object instead of replacing it, so the
        // adapter keeps seeing current data.
        getFileName();

        adapter = new CommonAdapter(getActivity(), list, R.layout.load_edit_photo_item) {
            @Override
            public void convert(ViewHolder holder, final int position, Object item) {
                holder.setText(R.id.load_edit_photo_name, list.get(position));

                //获取文件大小并转化为字符串
                File f = new File(BitmapUtils.getSDPath() + "/DVRphoto" + "/" + list.get(position));
                long s = 0;
                String ss = "";
                // The size uses the largest unit below the next threshold and prints two decimals;
                // for example 1536 bytes is under 1048576, so it becomes 1536 / 1024 = 1.5, shown
                // as 1.50KB, and 5242880 bytes becomes 5.00MB.
                if (f.exists() && f.isFile()) {
                    s = f.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    if (s < 1024) {
                        ss = df.format((double) s) + "BT";
                    } else if (s < 1048576) {
                        ss = df.format((double) s / 1024) + "KB";
                    } else if (s < 1073741824) {
                        ss = df.format((double) s / (1024 * 1024)) + "MB";
                    } else {
                        ss = df.format((double) s / (1024 * 1024 * 1024)) + "GB";
                    }
                } else if (f.exists() && f.isDirectory()) {
                    ss = "";
                } else {
                    ss = "0BT";
                }
                holder.setText(R.id.load_edit_photo_size, ss);

                //从记录仪加载缩略图
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/"+ list.get(position)+"?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.load_edit_photo_img, thumbnail_url, getActivity());

                final ImageView load_edit_photo_select = holder.getView(R.id.load_edit_photo_select);
                final ImageView load_edit_photo_unselect = holder.getView(R.id.load_edit_photo_unselect);

                RelativeLayout load_edit_photo_select_layout = holder.getView(R.id.load_edit_photo_select_layout);
                // Tapping toggles on the check icon's current visibility and mirrors the change
                // into both maps, so the choice survives scrolling and reaches the delete handler.
                load_edit_photo_select_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(load_edit_photo_select.getVisibility() == View.GONE){
                            load_edit_photo_select.setVisibility(View.VISIBLE);
                            load_edit_photo_unselect.setVisibility(View.GONE);
                            selectMap.put(position,position);
                            stateMap.put(position,true);
                        }else{
                            load_edit_photo_select.setVisibility(View.GONE);
                            load_edit_photo_unselect.setVisibility(View.VISIBLE);
                            selectMap.remove(position);
                            stateMap.put(position,false);
                            // Deselecting the last chosen row brings back the selectnone button,
                            // the same button state the selectall handler leaves.
                            if(selectMap.size() == 0){
                                load_edit_photo_selectall.setVisibility(View.GONE);
                                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });
                // A null entry means the row was never tapped or the maps were cleared, so it is
                // drawn unselected like an explicit false.
                if(stateMap.get(position) != null){
                    if(stateMap.get(position)){
                        load_edit_photo_select.setVisibility(View.VISIBLE);
                        load_edit_photo_unselect.setVisibility(View.GONE);
                    }else{
                        load_edit_photo_select.setVisibility(View.GONE);
                        load_edit_photo_unselect.setVisibility(View.VISIBLE);
                    }
                }else{
                    load_edit_photo_select.setVisibility(View.GONE);
                    load_edit_photo_unselect.setVisibility(View.VISIBLE);
                }
            }
        };
        photoListView.setAdapter(adapter);
    }

    /**
     * Keeps only names containing "JPG", so the check is case sensitive. A folder that cannot be
     * listed leaves the list empty.
     */
    private void getFileName(){
        File file=new File(BitmapUtils.getSDPath()+"/DVRphoto");
        String[] filename = file.list();
        list = new ArrayList<String>();
        if (filename == null) {
            return;
        }
        for (int i=0;i<filename.length;i++)
        {
            // contains matches the text anywhere in the name, so a name such as A.JPG.tmp is kept
            // as well.
            if(filename[i].contains("JPG")){
                list.add(filename[i]);
            }
        }
    }

    /**
     * Builds and shows a two-button notice with ss as its text and stores it in dialog; the caller
     * attaches the button listeners afterwards.
     */
    private void showTipDialog(String ss){
        dialog = new NormalDialog(getContext());
        dialog.title(getString(R.string.tip));;
        dialog
                .isTitleShow(true)
                .cornerRadius(5)
                .content(ss)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        // Touches outside do not close the dialog, so only a button can dismiss it.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a spinning, cancellable overlay labelled ss and keeps it in kProgressHUD for the
     * deletion step to dismiss.
     */
    private void showProgress(String ss){
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(ss);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {
        // Marks every index from 0 to list.size() - 1 as selected in both maps, redraws, and swaps
        // this button for selectall; on an empty list nothing is selected but the buttons still
        // swap.
        load_edit_photo_selectnone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int i=0;i<list.size();i++){
                    selectMap.put(i,i);
                    stateMap.put(i,true);
                }
                adapter.notifyDataSetChanged();
                load_edit_photo_selectall.setVisibility(View.VISIBLE);
                load_edit_photo_selectnone.setVisibility(View.GONE);
            }
        });

        // Clears both maps so every row redraws unselected, then swaps back to the selectnone
        // button.
        load_edit_photo_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMap.clear();
                stateMap.clear();
                adapter.notifyDataSetChanged();
                load_edit_photo_selectall.setVisibility(View.GONE);
                load_edit_photo_selectnone.setVisibility(View.VISIBLE);
            }
        });
        load_edit_photo_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected only a toast appears and no dialog is built.
                if(!selectMap.isEmpty()){
                    showTipDialog(getString(R.string.isDeleteSelecte));
                    // The first listener runs the deletion; the second only closes the dialog.
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            // surplusCount starts at the number of selected rows and drops by one
                            // per entry, so the refresh block runs once, on the last entry; with
                            // three rows it goes 3, 2, 1, 0.
                            surplusCount = selectMap.size();
                            showProgress(getString(R.string.deleteNow));
                            Iterator it = selectMap.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                // The stored value equals the row position and indexes list, which
                                // stays unchanged until the refresh on the last entry.
                                int key = (Integer) entry.getValue();
                                String str = list.get(key);
                                File f = new File(BitmapUtils.getSDPath() + "/DVRphoto"+ "/" +str);
                                // Only regular files are deleted; the counter falls whether or not
                                // the file was removed, so the refresh still runs.
                                if (f.isFile()) {
                                    f.delete();
                                }
                                surplusCount --;
                                if(surplusCount == 0){
                                    // The refresh relists the folder into the same list object and
                                    // clears both maps, because remaining files move to new
                                    // positions and old indexes would point at other names.
                                    list.clear();
                                    selectMap.clear();
                                    stateMap.clear();
                                    File file=new File(BitmapUtils.getSDPath()+"/DVRphoto");
                                    String[] filename = file.list();
                                    for (int i=0;filename != null && i<filename.length;i++)
                                    {
                                        // The same "JPG" filter as getFileName().
                                        if(filename[i].contains("JPG")){
                                            list.add(filename[i]);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    kProgressHUD.dismiss();
                                    // Nothing is selected after the refresh, so the buttons return
                                    // to their starting state.
                                    load_edit_photo_selectall.setVisibility(View.GONE);
                                    load_edit_photo_selectnone.setVisibility(View.VISIBLE);
                                    Toast.makeText(getActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    });
                }else{
                    Toast.makeText(getActivity(), R.string.pleaseSelectedFiles, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Entries still to process in the current deletion; only meaningful while the confirm listener
     * runs.
     */
    int surplusCount = 0;
}
