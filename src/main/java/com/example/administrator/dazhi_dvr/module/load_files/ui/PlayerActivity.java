/*
 * Plays a video in the shared LibVLC player on a SurfaceView. init fetches the player, turns the
 * volume up, registers the surface callbacks and starts playback of the address built by
 * getVideoMrl. The surface callbacks attach and detach the player's output. setSurfaceSize resizes
 * the view on the UI thread so that the video keeps its aspect ratio, and onDestroy stops
 * playback.
 */
package com.example.administrator.dazhi_dvr.module.load_files.ui;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * Plays one video through LibVLC. Extras: "video_play" = file name, "phone" = 1 for a file in the
 * phone's DVRvideo folder, 0 for a file on the DVR; "isLock" = 1 for a locked DVR video. The DVR
 * URLs are the ones the edit screens download the same files from.
 */
public class PlayerActivity extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {
    private SurfaceView player_surface;
    private TextView player_name;
    private SurfaceHolder mSurfaceHolder;
    private LibVLC mLibVLC;

    @Override
    protected int setViewId() {
        return R.layout.player_activity;
    }

    @Override
    protected void findView() {
        player_surface = (SurfaceView) findViewById(R.id.player_surface);
        player_name = (TextView) findViewById(R.id.player_name);
    }

    @Override
    protected void init() {
        // Registers the activity with VLCApplication, as the other screens do.
        VLCApplication.addActivity(this);
        String videoName = getIntent().getStringExtra("video_play");
        player_name.setText(videoName);

        try {
            // If this throws, mLibVLC stays null and every later call on the player is skipped, so
            // the screen stays blank.
            mLibVLC = Util.getLibVlcInstance();
            // The shared player is muted by the live view; recorded videos play with sound.
            mLibVLC.setVolume(100);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = player_surface.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // Playback can start before the surface exists, because the surface is created only after
        // layout; surfaceCreated attaches it then.
        mSurfaceHolder.addCallback(this);

        if (mLibVLC != null) {
            mLibVLC.playMyMRL(getVideoMrl(videoName));
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * 根据来源拼出播放地址
     */
    private String getVideoMrl(String videoName) {
        if (getIntent().getIntExtra("phone", 0) == 1) {
            return "file://" + BitmapUtils.getSDPath() + "/DVRvideo/" + videoName;
        }
        // A locked file is under /SD/Video/ only when getWifiSsid() is 1 and the device is not
        // ACV; otherwise it is under /CARDV/MOVIE/RO/.
        if (getIntent().getIntExtra("isLock", 0) == 1) {
            // same rule as LockVideoEdit's download
            if (VLCApplication.getWifiSsid() == 1 && !VLCApplication.isACV_DVR()) {
                return "http://192.168.1.254/SD/Video/" + videoName;
            }
            return "http://192.168.1.254/CARDV/MOVIE/RO/" + videoName;
        }
        // same rule as DvrEditVideoList's download
        if (VLCApplication.isConectMSTAR) {
            return "http://192.168.1.254/SD/Video/" + videoName;
        }
        return "http://192.168.1.254/CARDV/MOVIE/" + videoName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLibVLC != null) {
            // Stops the shared instance so that playback does not outlive the screen.
            mLibVLC.stop();
        }
    }

    public void closePlayer(View view) {
        this.finish();
    }

    /**
     * Called by LibVLC, possibly off the UI thread: fits the surface to the video's aspect.
     */
    @Override
    public void setSurfaceSize(final int width, final int height, int visible_width, int visible_height, final int sar_num, final int sar_den) {
        // A zero size means the video size is not known yet; returning here also avoids a division
        // by zero in changeSurfaceSize.
        if (width * height == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeSurfaceSize(width, height, sar_num, sar_den);
            }
        });
    }

    private void changeSurfaceSize(int width, int height, int sarNum, int sarDen) {
        View parent = (View) player_surface.getParent();
        double dw = parent.getWidth();
        double dh = parent.getHeight();
        // The parent has not been laid out yet, so there is no area to fit into.
        if (dw * dh == 0) {
            return;
        }
        // Example: 1280x720 with sar 1:1 gives ar 1.78; in a 1080x1920 parent, 0.56 < 1.78, so dh
        // = 1080 / 1.78 = 607.5, which rounds up to 608 with a width of 1080.
        double ar = (double) width / height;
        if (sarNum > 0 && sarDen > 0) {
            ar = ar * sarNum / sarDen;
        }
        // 最佳比例：保持宽高比，放进父布局
        if (dw / dh < ar) {
            dh = dw / ar;
        } else {
            dw = dh * ar;
        }
        // The buffer keeps the video's own pixel size, while the layout params scale the view on
        // screen.
        mSurfaceHolder.setFixedSize(width, height);
        ViewGroup.LayoutParams lp = player_surface.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        player_surface.setLayoutParams(lp);
        player_surface.invalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mLibVLC != null) {
            mLibVLC.attachSurface(holder.getSurface(), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reattaches on every change so that the player draws to the current surface.
        mSurfaceHolder = holder;
        if (mLibVLC != null) {
            mLibVLC.attachSurface(holder.getSurface(), this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches so that LibVLC stops drawing before the surface goes away.
        if (mLibVLC != null) {
            mLibVLC.detachSurface();
        }
    }
}
