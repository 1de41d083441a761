/*
 * Lists the photos stored on the phone in the DVRphoto folder under the SD path, showing each name
 * with a readable size and a thumbnail, and opens or shares the chosen one. init creates the name
 * list and the folder. Each onResume clears that list, rescans the folder through getFileName and
 * builds a fresh adapter over it, so files added or removed while away show up on return. A tap
 * hands the whole name list and the row index to Phone_PhotoPlay, and a long press offers the
 * local file to other apps.
 */
package com.example.administrator.dazhi_dvr.module.load_files.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Phone_PhotoList extends BaseFragment {

    private ListView photoListView;
    /**
     * Shared by every row, so it only ever holds the URL of the row bound most recently.
     */
    private String thumbnail_url;

    private CommonAdapter adapter;
    /**
     * Bare file names, not paths; the adapter, both click handlers and the intent for
     * Phone_PhotoPlay all index this one list by row position.
     */
    private List<String> list;

    @Override
    protected void findView(View view) {
        photoListView = (ListView) view.findViewById(R.id.phone_photo_list);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init() {
        // The list must exist before onResume clears and fills it.
        list = new ArrayList<>();

        // Making the folder up front means list() in getFileName finds a directory rather than
        // returning null on first use.
        File downDir = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        if (!downDir.exists()) {
            downDir.mkdirs();
        }

    }

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_layout;
    }

    private void setAdapter(){
        // A new adapter is built on every resume instead of notifying the old one; it wraps the
        // same list object.
        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.phone_photo_item) {
            @Override
            public void convert(ViewHolder holder, int position, String item) {
                holder.setText(R.id.phone_photo_name, list.get(position));

                //获取文件大小
                String fileS = "0BT";
                // The size text stays 0BT if the name no longer points to an existing entry, and
                // is blank for a directory.
                File file = new File(BitmapUtils.getSDPath() + "/DVRphoto/" + list.get(position));
                if (file.exists() && file.isFile()){
                    long fileSize = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    // Each unit is a power of 1024, e.g. 1536000 bytes is at least 1048576, so it
                    // prints 1536000 / 1048576 = 1.46MB; an empty file prints .00BT because the
                    // #.00 pattern has no forced leading digit.
                    if (fileSize < 1024) {
                        fileS = df.format((double) fileSize) + "BT";
                    } else if (fileSize < 1048576) {
                        fileS = df.format((double) fileSize / 1024) + "KB";
                    } else if (fileSize < 1073741824) {
                        fileS = df.format((double) fileSize / 1048576) + "MB";
                    } else {
                        fileS = df.format((double) fileSize / 1073741824) + "GB";
                    }
                } else if (file.exists() && file.isDirectory()) {
                    fileS = "";
                }
                holder.setText(R.id.phone_photo_size, fileS);

                // The thumbnail is requested from the camera over HTTP by the same file name, not
                // read from the local copy.
                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/" + list.get(position) + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.phone_photo_img, thumbnail_url, getActivity());
            }
        };
        photoListView.setAdapter(adapter);
    }

    private void getFileName(){
        File photoDir = new File(BitmapUtils.getSDPath() + "/DVRphoto");
        // list() returns bare names, or null when the folder is missing or cannot be read.
        String filePath[] = photoDir.list();
        if (filePath == null) {
            return;
        }
        for (int i = 0; i < filePath.length; i++) {
            // The match is case-sensitive and looks anywhere in the name, so a name with lowercase
            // jpg is skipped.
            if (filePath[i].contains("JPG")){
                list.add(filePath[i]);
            }
        }
    }

    @Override
    protected void initEvents() {
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                // The cast works because the list is an ArrayList; the player reads it back and
                // indexes it with photo_position.
                intent.putExtra("photo_list", (Serializable) list);//传递集合数据
                intent.putExtra("photo_position", position);
                startActivity(intent);
            }
        });

        photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                // Shares the local copy as a file URI through a system chooser; returning true
                // consumes the long press so the normal click does not also fire.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BitmapUtils.getSDPath() + "/DVRphoto/" +list.get(position))));
                intent = Intent.createChooser(intent, "分享到"); // 自定义选择框的标题
                getActivity().startActivity(intent);
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes from adding each name again.
        list.clear();
        getFileName();
        setAdapter();
    }
}
