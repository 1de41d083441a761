/*
 * Lists the videos stored on the phone in the DVRvideo folder under the SD path, showing each name
 * with a readable size and a thumbnail, and plays or shares the chosen one. init creates the name
 * list and the folder. Each onResume clears the list, rescans the folder through getFileName and
 * builds a fresh adapter over it, so the rows match the folder on every return. A tap starts
 * PlayerActivity with only that file name and a phone flag of 1, and a long press offers the local
 * file to other apps.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Phone_VideoList extends BaseFragment {

    private ListView videoListView;
    /**
     * Shared by every row, so it only ever holds the URL of the row bound most recently.
     */
    private String thumbnail_url;

    private CommonAdapter adapter;
    /**
     * Bare file names, not paths; the adapter and both click handlers index this list by row
     * position.
     */
    private List<String> list;

    @Override
    protected void findView(View view) {
        videoListView = (ListView) view.findViewById(R.id.phone_video_list);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init() {
        // The list must exist before onResume clears and fills it.
        list = new ArrayList<>();

        // Creating the folder here means list() in getFileName finds a directory rather than
        // returning null on first use.
        File downDir = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        if (!downDir.exists()) {
            downDir.mkdirs();
        }

    }

    @Override
    protected int setViewId() {
        return R.layout.phone_video_layout;
    }

    private void setAdapter(){
        // A new adapter is built on every resume over the same list object instead of notifying
        // the old one.
        adapter = new CommonAdapter<String>(getActivity(), list, R.layout.phone_video_item) {
            @Override
            public void convert(ViewHolder holder, int position, String item) {
                holder.setText(R.id.phone_video_name, list.get(position));

                //获取文件大小
                String fileS = "0BT";
                // The size text stays 0BT if the name no longer points to an existing entry, and
                // is blank for a directory.
                File file = new File(BitmapUtils.getSDPath() + "/DVRvideo/" + list.get(position));
                if (file.exists() && file.isFile()){
                    long fileSize = file.length();
                    DecimalFormat df = new DecimalFormat("#.00");
                    // Each unit is a power of 1024, e.g. 2147483648 bytes is at least 1073741824,
                    // so it prints 2147483648 / 1073741824 = 2.00GB.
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
                holder.setText(R.id.phone_video_size, fileS);

                // The thumbnail comes from the camera's MOVIE folder over HTTP by the same name,
                // not from the local file.
                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/" + list.get(position) + "?custom=1&cmd=4001";
                holder.setImageByUrl(R.id.phone_video_img, thumbnail_url, getActivity());
            }
        };
        videoListView.setAdapter(adapter);
    }

    private void getFileName(){
        File videoDir = new File(BitmapUtils.getSDPath() + "/DVRvideo");
        // list() returns bare names, or null when the folder is missing or cannot be read.
        String filePath[] = videoDir.list();
        if (filePath == null) {
            return;
        }
        for (int i = 0; i < filePath.length; i++) {
            // The match is case-sensitive and looks anywhere in the name, so only names containing
            // uppercase MOV or MP4 are kept.
            if (filePath[i].contains("MOV") || filePath[i].contains("MP4")){
                list.add(filePath[i]);
            }
        }
    }

    @Override
    protected void initEvents() {
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                // Only the single name is passed, with phone set to 1, so PlayerActivity gets no
                // list to step through.
                intent.putExtra("phone", 1);
                intent.putExtra("video_play", list.get(position));
                startActivity(intent);
            }
        });

        videoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");
                // Shares the local copy as a file URI with a video MIME type; returning true
                // consumes the long press so the tap handler does not also fire.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(BitmapUtils.getSDPath() + "/DVRvideo/" +list.get(position))));
                intent = Intent.createChooser(intent, "分享到"); // 自定义选择框的标题
                getActivity().startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing before the rescan keeps repeated resumes from adding each name again.
        list.clear();
        getFileName();
        setAdapter();
    }

}
