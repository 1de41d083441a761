/*
 * Android screen that shows the live picture from a connected recorder device and controls its
 * recording, photo capture, audio and camera selection through HTTP GET requests. At start it
 * registers four local broadcast receivers and asks the device for its live-view link, then plays
 * an RTSP stream through LibVLC on a SurfaceView or an MJPEG stream through MjpegView. Each
 * control action sends a Volley request, converts the XML reply to JSON and checks a Status or
 * Value field, often chaining requests (SD check, then start or stop, then mode switch). Timers,
 * receivers and a socket thread post numbered messages to timerHandler, which makes every UI
 * change on the main thread. recBtnState and recState carry whether recording is running and which
 * mode the device was last switched to.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * Implements SurfaceHolder.Callback so LibVLC can be attached to and detached from the RTSP
 * surface, and IVideoPlayer so LibVLC can report video dimensions through setSurfaceSize. init
 * relies on the views looked up in findView, because it reads settingStack, switch_camera,
 * showRtsp and others straight away.
 */
public class RecVideoPlayer extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {
    /**
     * Holder of the RTSP SurfaceView; surfaceCreated and surfaceChanged replace it with the holder
     * they receive, and changeSurfaceSize sets its fixed buffer size to the video resolution.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Video width and height come from LibVLC through setSurfaceSize, but surfaceChanged also
     * overwrites them with the surface size whenever that width is positive.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    /**
     * Sample aspect ratio as numerator and denominator; changeSurfaceSize divides them to stretch
     * the video width when pixels are not square.
     */
    private int mSarNum;
    private int mSarDen;
    /**
     * Sizing modes that changeSurfaceSize switches on, selected by mCurrentSize.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_SIZE = 3;
    /**
     * Intent extra read in init; "video" selects the recording screen and any other value the
     * photo screen. It is compared with equals in several places, so the extra has to be present.
     */
    private String recOrPhoto;
    /**
     * loadTimer ticks the on-screen clock each second, recTimer drives the elapsed recording
     * counter, refreshTimer restarts both streams every 10 seconds, and modeTimer counts the
     * seconds before an automatic return to video mode.
     */
    private Timer loadTimer, recTimer, refreshTimer, modeTimer;
    /**
     * Set to true only after a start request succeeds and the recording UI is shown, and cleared
     * by the stopRecTap methods; setVoice, enterSetting, enterFilesManager and recBtnTap branch on
     * it.
     */
    private boolean recBtnState = false;
    private SoundPool sp;//管理声音池
    /**
     * Keys 1, 2 and 3 map to the SoundPool sample ids loaded in init; playSound looks a sample up
     * by key.
     */
    private HashMap spMap;//持有声音池的HashMap
    private TextView load_data, load_time, rec_minute, rec_second;
    /**
     * subsection is the minute limit of the wrapping counter, minute and second are the displayed
     * elapsed time shared between countRecTime and timerHandler, and time_10s counts seconds of
     * the automatic mode-return countdown.
     */
    private int subsection, minute, second, time_10s;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics dm;
    private Button close_voice, open_voice;
    private Button fullScreen, switch_camera, exit_fullScreen;
    private RelativeLayout foot, head;
    private View view;
    /**
     * Set to 1 when leaving for the settings or file-manager screen; onResume reads it, clears it
     * and restarts recording if none is running.
     */
    int oneCome = 0;
    private int recState = 1;//recState = 0代表是拍照，recState = 1代表是录像

    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter intentFilterLockOn, intentFilterLockOff, intentFilterMuteOn, intentFilterMuteOff;
    private LocalReceiverLockOn localReceiverLockOn;
    private LocalReceiverLockOff localReceiverLockOff;
    private LocalReceiverMuteOn localReceiverMuteOn;
    private LocalReceiverMuteOff localReceiverMuteOff;
    private KProgressHUD kProgressHUD;
    private NormalDialog dialog;
    private String[] mStringBts;
    /**
     * The camera value sent with the next switch request; it advances only after a successful
     * reply and cycles 0, 1, 2, 3, 0.
     */
    int switchCameraOrder = 0;

    private MjpegView httpPlayer;
    private ProgressBar mLoadingView;
    private SurfaceView showRtsp;
    private LibVLC rtspPlayer;
    private LinearLayout video_start, video_stop, rec_time, start_take_photo, take_photo, fileStack, settingStack;
    /**
     * Milliseconds used for both the connection and the read timeout of the MJPEG HTTP request.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private ImageView lockRec;
    /**
     * Set from the live-view link reply in whichDvrPlayer; later recording and mode operations use
     * it to decide which of the two streams to show and restart.
     */
    private boolean isRtsp = false;
    /**
     * Written by the socket thread in connectUdpSocket and closed from onStop on the main thread,
     * which is why it is volatile.
     */
    private volatile Socket statusSocket;

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    @Override
    protected void findView() {
        // Both the RTSP SurfaceView and the MJPEG view come from the same layout; whichDvrPlayer
        // later decides which one becomes visible.
        fullScreen = (Button) findViewById(R.id.fullScreen);
        switch_camera = (Button) findViewById(R.id.switch_camera);

        load_data = (TextView) findViewById(R.id.load_data);
        load_time = (TextView) findViewById(R.id.load_time);
        rec_minute = (TextView) findViewById(R.id.rec_minute);
        rec_second = (TextView) findViewById(R.id.rec_second);
        close_voice = (Button) findViewById(R.id.close_voice);
        open_voice = (Button) findViewById(R.id.open_voice);

        exit_fullScreen = (Button) findViewById(R.id.exit_fullScreen);

        foot = (RelativeLayout) findViewById(R.id.foot);
        head = (RelativeLayout) findViewById(R.id.head);
        view = findViewById(R.id.tag_view);

        mLoadingView = (ProgressBar) findViewById(R.id.video_loading_progress);//视频加载动画
        showRtsp = (SurfaceView) findViewById(R.id.show_rtsp);//显示rtsp视频的播放图像
        httpPlayer = (MjpegView) findViewById(R.id.http_player);//   显示http视频的播放图像

        video_start = (LinearLayout) findViewById(R.id.video_start);
        video_stop = (LinearLayout) findViewById(R.id.video_stop);
        rec_time = (LinearLayout) findViewById(R.id.rec_time);
        start_take_photo = (LinearLayout) findViewById(R.id.start_take_photo);//开始拍照
        take_photo = (LinearLayout) findViewById(R.id.take_photo);//正常拍照
        lockRec = (ImageView) findViewById(R.id.lockRec);//中断录制时锁屏图标
        fileStack = (LinearLayout) findViewById(R.id.fileStack);
        settingStack = (LinearLayout) findViewById(R.id.settingStack);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Four receivers are registered, each posting one fixed message to timerHandler; onDestroy
        // unregisters all four, so registration and removal stay paired over the activity's life.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilterLockOn = new IntentFilter();
        intentFilterLockOn.addAction("LockOn");
        localReceiverLockOn = new LocalReceiverLockOn();
        localBroadcastManager.registerReceiver(localReceiverLockOn, intentFilterLockOn);

        intentFilterLockOff = new IntentFilter();
        intentFilterLockOff.addAction("LockOff");
        localReceiverLockOff = new LocalReceiverLockOff();
        localBroadcastManager.registerReceiver(localReceiverLockOff, intentFilterLockOff);

        intentFilterMuteOn = new IntentFilter();
        intentFilterMuteOn.addAction("MuteOn");
        localReceiverMuteOn = new LocalReceiverMuteOn();
        localBroadcastManager.registerReceiver(localReceiverMuteOn, intentFilterMuteOn);

        intentFilterMuteOff = new IntentFilter();
        intentFilterMuteOff.addAction("MuteOff");
        localReceiverMuteOff = new LocalReceiverMuteOff();
        localBroadcastManager.registerReceiver(localReceiverMuteOff, intentFilterMuteOff);

        // Cleared here so that the resync branch in onResume runs only if something sets this
        // preference to 1 while the screen is away.
        PreferenceUtil.commitInt("backstage_rec", 0);
        // The two button labels, in this order, that showTipDialog passes to the dialog; callers
        // attach the listeners in the same order.
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};

        // With isConectMSTAR set, the settings and file-manager entry points are hidden, and the
        // back paths skip the device requests.
        if (VLCApplication.isConectMSTAR) {
            settingStack.setVisibility(View.GONE);
            fileStack.setVisibility(View.GONE);
        }

        // The camera switch button is hidden when either of these two checks is true.
        if (VLCApplication.getWifiSsid() == 1) {
            switch_camera.setVisibility(View.GONE);
        }

        if (VLCApplication.getWifiName()) {
            switch_camera.setVisibility(View.GONE);
        }

        // The pool plays at most one stream at a time on the music stream, the same stream the
        // volume keys are bound to below.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);//第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        spMap = new HashMap();
        spMap.put(1, sp.load(RecVideoPlayer.this, R.raw.xiangjishengyin, 1));//将声音数据加入到音频池中
        spMap.put(2, sp.load(RecVideoPlayer.this, R.raw.begin_record, 1));//将声音数据加入到音频池中
        spMap.put(3, sp.load(RecVideoPlayer.this, R.raw.end_record, 1));//将声音数据加入到音频池中

        // First tick after one second and then every second; the TimerTask runs on the timer's own
        // thread, so it only posts message 1 and timerHandler writes the date and time text on the
        // main thread.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);

        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();

        // The LibVLC instance is muted with volume 0. If creation throws LibVlcException,
        // rtspPlayer stays null; playRtsp and the surface callbacks check for null, but several
        // other paths call it directly.
        try {
            rtspPlayer = Util.getLibVlcInstance();
            rtspPlayer.setVolume(0);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = showRtsp.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        if (Util.isICSOrLater()) {
            // On ICS or later, a change in system UI visibility triggers a resize with the last
            // known video size; comparing with mUiVisibility stops repeated callbacks with the
            // same value from resizing again.
            getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == mUiVisibility)
                                return;
                            setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                            mUiVisibility = visibility;
                        }
                    });
        }
        mSurfaceHolder.addCallback(this);

        // mVlcHandler receives LibVLC events to hide the loading spinner; it is removed again in
        // onDestroy and on every exit path.
        EventHandler em = EventHandler.getInstance();
        em.addHandler(mVlcHandler);

        httpPlayer.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        httpPlayer.showFps(false);

        recOrPhoto = getIntent().getStringExtra("recOrPhoto");

        setVolumeControlStream(AudioManager.STREAM_MUSIC);//设置音量按钮控制的是音乐的音量大小

        // Recording screen: a progress HUD is shown and recording starts with action 1, which
        // leads to startRecTap1 reading the elapsed time from the device. With isConectMSTAR the
        // SD card check is skipped.
        if (recOrPhoto.equals("video")) {//录像界面
            showProgress(getString(R.string.recNowOpen));
            if (VLCApplication.isConectMSTAR) {
                startRec(1);
            } else {
                checkSDAndStartRec(1);
            }
        } else {//拍照界面
            // Photo screen: audio and record controls are hidden, and recState 0 makes recBtnTap
            // go through switchVideoMode and photoBtnTap take a photo directly.
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;
        }

        // Called last, so the views and LibVLC are configured before the reply starts playback.
        whichDvrPlayer();
    }

    /**
     * 获取是哪个设备视频显示，是rtsp还是http
     */
    private void whichDvrPlayer() {
        // Asks the device for its live-view link and picks the player from the reply. The XML is
        // converted to JSON and LIST.MovieLiveViewLink is read. The error listener is empty, so on
        // failure neither view is made visible here, and nothing plays until onResume or the
        // refresh timer calls the play methods.
        final String getMode = "http://192.168.1.254:80?custom=1&cmd=2019";
        StringRequest request = new StringRequest(Request.Method.GET, getMode, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject list = jsonObject.getJSONObject("LIST");
                    String rtposGet = list.getString("MovieLiveViewLink");
                    // Any link containing "rtsp" selects LibVLC on the SurfaceView and shows the
                    // loading spinner until mVlcHandler hides it; every other link selects the
                    // MJPEG view.
                    if (rtposGet.contains("rtsp")) {
                        isRtsp = true;
                        showRtsp.setVisibility(View.VISIBLE);
                        showLoading();
                        playRtsp();//播放实时视频
                    } else {
                        isRtsp = false;
                        httpPlayer.setVisibility(View.VISIBLE);
                        playHttp();//http视频
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // Volley retry policy used by every request in this screen: a 500000 ms timeout and zero
        // retries, so each request is sent once and may wait a long time for the device.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    //在后台线程中监听记录仪推送的状态
    private void connectSocket() throws IOException {
        // Runs connectUdpSocket on a new thread because connecting and the blocking reads cannot
        // run on the main thread; an IOException is only logged and the thread ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    connectUdpSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    protected void connectUdpSocket() throws IOException {
        // Opens a socket to the device and stores it in statusSocket before reading, so onStop can
        // close it; closing it makes the blocked readLine throw, which ends this thread through
        // the catch in connectSocket.
        Socket socket = statusSocket = new Socket("192.168.1.254", 3333);
        InputStream inputStream = socket.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String str;
        String line;
        while ((line = in.readLine()) != null) {
            // Each pass joins four consecutive lines from the stream into one string, so a status
            // tag split across those four lines still matches; the loop ends when the device
            // closes the connection or onStop closes the socket.
            str = line + in.readLine() + in.readLine() + in.readLine();
            // The tags are tested in this order and the first match wins if a joined string holds
            // several. Tag 14 posts message 6 (lock icon), tags 10, 6 and 2 post message 7
            // (stopRecTap2), and tags 9 and 1 post message 8 (startRecTap2). "<Status>1</Status>"
            // does not match inside "<Status>14</Status>" because the closing tag must follow the
            // 1 directly.
            if (str.contains("<Status>14</Status>")) {
                // Each post goes out from a short-lived thread; the message itself is handled on
                // the main thread, where timerHandler was created with the activity.
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (str.contains("<Status>10</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>9</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (str.contains("<Status>6</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>1</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (str.contains("<Status>2</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            }
        }
        socket.close();
    }

    /**
     * 播放rtsp视频
     */
    private void playRtsp() {
        // Does nothing if LibVLC failed to initialise. The stream address depends on
        // isConectMSTAR, and setPosition is called right after playMyMRL; calling this again while
        // playing restarts playback on the new MRL.
        if (rtspPlayer != null) {
            if (VLCApplication.isConectMSTAR) {
                rtspPlayer.playMyMRL("rtsp://192.168.1.254/liveRTSP/av4/");
            } else {
                rtspPlayer.playMyMRL("rtsp://192.168.1.254/XXXX.mov");
            }
            rtspPlayer.setPosition(50);
        }
    }

    /**
     * 开始前检测是否有SD卡
     */
    private void checkSDAndStartRec(final int action) {
        // Checks for an SD card before starting to record. Value 1 continues to startRec with the
        // same action. Any other value, or a network error, re-enables both record buttons,
        // dismisses the HUD and shows the no-SD-card toast.
        final String checkSDCard = "http://192.168.1.254:80/?custom=1&cmd=3024";
        StringRequest request = new StringRequest(Request.Method.GET, checkSDCard, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int value = function.getInt("Value");
                    if (value == 1) {
                        startRec(action);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * The refresh timer is set to null, not just cancelled, so onResume creates a new one. The
     * status socket is closed, and onResume opens a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (statusSocket != null) {
            try {
                statusSocket.close();
            } catch (IOException e) {
            }
        }

        // Both players are stopped while the screen is hidden; onResume restarts whichever is not
        // playing.
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }

        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels all four timers, stops both streams, drops the keep-screen-on flags and
        // unregisters the four receivers registered in init.
        super.onDestroy();
        rtspPlayer.stop();

        if (null != rtspPlayer) {
            EventHandler em = EventHandler.getInstance();
            em.removeHandler(mVlcHandler);
        }

        if (loadTimer != null) {
            loadTimer.cancel();
        }

        if (recTimer != null) {
            recTimer.cancel();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (modeTimer != null) {
            modeTimer.cancel();
        }

        if (null != httpPlayer)
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }

        showRtsp.setKeepScreenOn(false);
        httpPlayer.setKeepScreenOn(false);

        localBroadcastManager.unregisterReceiver(localReceiverLockOff);
        localBroadcastManager.unregisterReceiver(localReceiverLockOn);
        localBroadcastManager.unregisterReceiver(localReceiverMuteOff);
        localBroadcastManager.unregisterReceiver(localReceiverMuteOn);
    }

    /**
     * Handles only the first back press (repeat count 0). With isConectMSTAR it stops LibVLC,
     * removes the event handler, cancels the clock and recording timers and finishes. Otherwise it
     * stops both streams first and then behaves as described below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断按下的是否为返回键
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (VLCApplication.isConectMSTAR) {
                //仅用来在MSTAR模块作返回到主页面用的
                if (rtspPlayer.isPlaying())
                    rtspPlayer.stop();
                if (null != rtspPlayer) {
                    EventHandler em = EventHandler.getInstance();
                    em.removeHandler(mVlcHandler);
                }
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                showRtsp.setKeepScreenOn(false);
                finish();
            } else {
                if (rtspPlayer.isPlaying())
                    rtspPlayer.stop();

                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }

                // In photo mode (recState 0) the par=1 mode request is sent first, and the
                // activity finishes only on Status 0. Any other status or a network error restarts
                // both streams and keeps the screen open with the backToHomeFail toast. In video
                // mode it tears down and finishes immediately.
                if (recState == 0) {
                    showProgress(getString(R.string.backToHomeNow));
                    final String recVideoStore = "http://192.168.1.254:80/?custom=1&cmd=3001&par=1";
                    StringRequest request = new StringRequest(Request.Method.GET, recVideoStore, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                            try {
                                JSONObject function = jsonObject.getJSONObject("Function");
                                int status = function.getInt("Status");
                                if (status == 0) {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    rtspPlayer.stop();
                                    if (null != rtspPlayer) {
                                        EventHandler em = EventHandler.getInstance();
                                        em.removeHandler(mVlcHandler);
                                    }
                                    if (loadTimer != null) {
                                        loadTimer.cancel();
                                    }
                                    if (recTimer != null) {
                                        recTimer.cancel();
                                    }
                                    if (refreshTimer != null) {
                                        refreshTimer.cancel();
                                    }
                                    if (modeTimer != null) {
                                        modeTimer.cancel();
                                    }
                                    if (null != httpPlayer) {
                                        if (httpPlayer.isStreaming()) {
                                            httpPlayer.stopPlayback();
                                        }
                                    }
                                    showRtsp.setKeepScreenOn(false);
                                    httpPlayer.setKeepScreenOn(false);
                                    finish();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    if (!VLCApplication.isConectMSTAR) {
                                        playRtsp();
                                        playHttp();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            if (!VLCApplication.isConectMSTAR) {
                                playRtsp();
                                playHttp();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(request);
                } else {
                    rtspPlayer.stop();
                    if (null != rtspPlayer) {
                        EventHandler em = EventHandler.getInstance();
                        em.removeHandler(mVlcHandler);
                    }
                    if (loadTimer != null) {
                        loadTimer.cancel();
                    }
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    if (null != httpPlayer) {
                        if (httpPlayer.isStreaming()) {
                            httpPlayer.stopPlayback();
                        }
                    }
                    showRtsp.setKeepScreenOn(false);
                    httpPlayer.setKeepScreenOn(false);
                    finish();
                }
            }
            //防止响应按键抬起
            return true;
        } else {
            //响应非返回	建
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sends the start-recording request. On Status 0 it stores automatic_rec=1. Action 1 continues
     * to startRecTap1 (elapsed time fetched from the device), and action 2 re-enables the buttons
     * and continues to startRecTap2 (counter from 00:00). Any other status re-enables the buttons,
     * dismisses the HUD and shows startRecFail.
     */
    private void startRec(final int action) {
        final String recVideo = "http://192.168.1.254:80/?custom=1&cmd=2001&par=1";
        StringRequest request = new StringRequest(Request.Method.GET, recVideo, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        PreferenceUtil.commitInt("automatic_rec", 1);
                        switch (action) {
                            case 1:
                                startRecTap1();
                                break;
                            case 2:
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                startRecTap2();
                                break;
                            default:
                                break;
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error leaves recording off, as a non-zero status does; for action 2
                // the live stream is restarted first.
                switch (action) {
                    case 2:
                        if (!VLCApplication.isConectMSTAR) {
                            if (isRtsp) {
                                httpPlayer.setVisibility(View.GONE);
                                showRtsp.setVisibility(View.VISIBLE);
                                playRtsp();
                            } else {
                                playHttp();
                            }
                        }
                        break;
                    default:
                        break;
                }
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Acts only when recording is not already shown; socket message 8 also calls this, so a
     * repeated push does not restart the counter from 00:00.
     */
    private void startRecTap2() {
        if (!recBtnState) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * Same guard as startRecTap2, but the counter starts only when getFinishRecTime's reply
     * arrives, continuing from the device's elapsed time instead of zero.
     */
    private void startRecTap1() {
        if (!recBtnState) {
            getFinishRecTime();
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * Reads the elapsed recording time in seconds from the device and starts the counter from it;
     * for example a Value of 125 gives minute 2 and second 5, so the next tick shows 02:06. On a
     * network error it only logs, so the counter is not started.
     */
    private void getFinishRecTime() {
        final String finishRecTime = "http://192.168.1.254/?custom=1&cmd=2016";
        StringRequest request = new StringRequest(Request.Method.GET, finishRecTime, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int value = function.getInt("Value");
                    int minute = value / 60;
                    int second = value % 60;
                    countRecTime(minute, second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("state", "获取录像状态失败");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Starts a fresh one-second recTimer from the given time; each call creates a new Timer, so
     * callers that resync (onResume) cancel the old one first.
     */
    private void countRecTime(final int minute, final int second) {
        subsection = 3;
        // Maps the "subsection" preference to a minute limit: "3" gives 1, "0" gives 0, "5" gives
        // 3 (also the value when the preference is unset), and "10" gives 5; any other string
        // keeps the initial 3.
        switch (PreferenceUtil.getString("subsection", "5")) {
            case "3":
                subsection = 1;
                break;
            case "0":
                subsection = 0;
                break;
            case "5":
                subsection = 3;
                break;
            case "10":
                subsection = 5;
                break;
        }
        // A limit of 0 uses message 2, a counter whose minutes grow without bound; any other limit
        // uses message 3, whose minutes wrap back to 0 at the limit.
        if (subsection == 0) {
            RecVideoPlayer.this.minute = minute;
            RecVideoPlayer.this.second = second;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {
            RecVideoPlayer.this.minute = minute;
            RecVideoPlayer.this.second = second;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Main-thread dispatcher for every numbered message posted by the timers, the socket thread
     * and the local receivers; all view changes and counter updates that those threads trigger
     * happen here.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    load_data.setText(getPhoneDate());
                    load_time.setText(getPhoneTime());
                    break;
                // Unbounded counter. For example, with minute 9 and second 59 the tick makes
                // second 60, briefly writes "60", then resets to "00" and shows minute "10"
                // without a leading zero.
                case 2:
                    rec_time.setVisibility(View.VISIBLE);
                    rec_minute.setText(minute < 10 ? "0" + minute : minute + "");
                    second = second + 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    // The seconds field resets to 0 once it reaches 60.
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute = minute + 1;
                        if (minute < 10) {
                            rec_minute.setText("0" + minute);
                        } else {
                            rec_minute.setText(minute + "");
                        }
                        lockRec.setVisibility(View.GONE);
                    }
                    break;
                // Wrapping counter. With subsection 3, minute 2 and second 59: the tick makes
                // second 0 and minute 3, shown as 03:00; the next tick sees minute >= 3, hides the
                // lock icon, resets minute to 0 and shows 00:01. Minutes are always padded with
                // one "0", which fits limits up to 5.
                case 3:
                    rec_time.setVisibility(View.VISIBLE);
                    if (minute >= subsection) {
                        lockRec.setVisibility(View.GONE);
                        minute = 0;
                    }
                    rec_minute.setText("0" + minute);
                    second = second + 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText(second + "");
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute = minute + 1;
                        rec_minute.setText("0" + minute);
                    }
                    break;
                // One tick per second from automaticReturnVideoMode; the equality test fires
                // exactly once, on the 10th tick, calling switchVideoMode and stopping the timer.
                // automaticReturnVideoMode resets the count to 0 for the next countdown.
                case 4:
                    time_10s = time_10s + 1;
                    if (time_10s == 10) {
                        switchVideoMode();
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                    }
                    break;
                // Posted every 10 seconds by refreshTimer; both streams are restarted, and
                // playHttp's task stops the current MJPEG stream before reconnecting.
                case 5:
                    playHttp();
                    playRtsp();
                    break;
                // Messages 6 and 9 both show the lock icon and 10 hides it. Messages 7 and 8 come
                // from the socket thread. Messages 11 and 12 come from the mute receivers and also
                // store "audio", so setVoice and onResume read a state that matches the icons.
                case 6:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    stopRecTap2();
                    break;
                case 8:
                    startRecTap2();
                    break;
                case 9:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    lockRec.setVisibility(View.GONE);
                    break;
                case 11:
                    close_voice.setVisibility(View.VISIBLE);
                    open_voice.setVisibility(View.GONE);
                    PreferenceUtil.commitString("audio", "off");
                    break;
                case 12:
                    close_voice.setVisibility(View.GONE);
                    open_voice.setVisibility(View.VISIBLE);
                    PreferenceUtil.commitString("audio", "on");
                    break;
            }
        }
    };

    /**
     * 获取手机系统当前时间(年月日)
     */
    private String getPhoneDate() {
        // A new formatter with the default locale is built on each call, once per second from the
        // clock timer; the pattern gives a four-digit year, month and day joined by hyphens.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 获取手机系统当前时间(时分秒)
     */
    private String getPhoneTime() {
        // Same approach as getPhoneDate, with a 24-hour hours, minutes and seconds pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 监听视频播放状态，用于决定是缓冲还是隐藏加载条
     */
    private Handler mVlcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null)
                return;

            Bundle data = msg.getData();
            int event = data.getInt("event");
            switch (event) {
                case EventHandler.MediaPlayerPlaying:
                    mHandler.removeMessages(HANDLER_BUFFER_END);
                    mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    hideLoading();
                    break;
            }
        }
    };

    /**
     * 播放http视频
     */
    private void playHttp() {
        // Sets the MJPEG view resolution and starts a new DataLoadingTask each time, since an
        // AsyncTask instance can be executed only once.
        if (null != httpPlayer) {
            httpPlayer.setResolution(1080, 720);
            DataLoadingTask dataLoadingTask = new DataLoadingTask();
            dataLoadingTask.execute("http://192.168.1.254:8192");
        }
    }

    public class DataLoadingTask extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the connection is made and stops any running MJPEG
            // stream, so a restart does not leave two sources on the view.
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }

        @Override
        protected MjpegInputStream doInBackground(String... urls) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIMEOUT);
                HttpResponse res = httpClient.execute(new HttpGet(URI.create(urls[0])));
                if (res.getStatusLine().getStatusCode() == 401) {
                    httpClient.getConnectionManager().shutdown();
                    return null;
                }
                return new MjpegInputStream(res.getEntity().getContent());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MjpegInputStream result) {
            // A null result leaves the view stopped; the next attempt comes from the refresh
            // timer, onResume or another playHttp call.
            if (result != null) {
                result.setSkip(1);
                httpPlayer.setSource(result);
            }
        }
    }

    /**
     * Button version of the back-key handling in onKeyDown, with the same steps: in photo mode the
     * activity finishes only after the device accepts the par=1 mode request, otherwise it tears
     * down at once.
     */
    public void backToHome(View view) {
        if (VLCApplication.isConectMSTAR) {
            //仅用来在MSTAR模块作返回到主页面用的
            if (rtspPlayer.isPlaying())
                rtspPlayer.stop();
            if (null != rtspPlayer) {
                EventHandler em = EventHandler.getInstance();
                em.removeHandler(mVlcHandler);
            }
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            showRtsp.setKeepScreenOn(false);
            finish();
        } else {
            if (rtspPlayer.isPlaying())
                rtspPlayer.stop();

            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }

            if (recState == 0) {
                showProgress(getString(R.string.backToHomeNow));
                final String recVideoStore = "http://192.168.1.254:80/?custom=1&cmd=3001&par=1";
                StringRequest request = new StringRequest(Request.Method.GET, recVideoStore, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if (status == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                rtspPlayer.stop();
                                if (null != rtspPlayer) {
                                    EventHandler em = EventHandler.getInstance();
                                    em.removeHandler(mVlcHandler);
                                }
                                if (loadTimer != null) {
                                    loadTimer.cancel();
                                }
                                if (recTimer != null) {
                                    recTimer.cancel();
                                }
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                }
                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }
                                if (null != httpPlayer) {
                                    if (httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                }
                                showRtsp.setKeepScreenOn(false);
                                httpPlayer.setKeepScreenOn(false);
                                finish();
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                if (!VLCApplication.isConectMSTAR) {
                                    playRtsp();
                                    playHttp();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(request);
            } else {
                rtspPlayer.stop();
                if (null != rtspPlayer) {
                    EventHandler em = EventHandler.getInstance();
                    em.removeHandler(mVlcHandler);
                }
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                if (null != httpPlayer) {
                    if (httpPlayer.isStreaming()) {
                        httpPlayer.stopPlayback();
                    }
                }
                showRtsp.setKeepScreenOn(false);
                httpPlayer.setKeepScreenOn(false);
                finish();
            }
        }
    }

    /**
     * Creates a new HUD on each call and replaces the field, so later dismiss calls act only on
     * the most recent HUD; the user can cancel it.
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
     * Refused with a toast while recording. Otherwise it toggles the device audio according to the
     * stored "audio" preference ("off" when unset): "off" sends par=1, "on" sends par=0.
     */
    public void setVoice(View view) {
        if (recBtnState) {
            Toast.makeText(RecVideoPlayer.this, R.string.stopRecTip, Toast.LENGTH_SHORT).show();
        } else {
            if (PreferenceUtil.getString("audio", "off").equals("off")) {
                showProgress(getString(R.string.vioceNowOpen));
                final String setVoiceOpen = "http://192.168.1.254:80/?custom=1&cmd=2007&par=1";
                StringRequest request = new StringRequest(Request.Method.GET, setVoiceOpen, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                            int status = function.getInt("Status");
                            // Only on Status 0 are the icons swapped and the new value stored; any
                            // other status or a network error leaves both the icons and the
                            // preference unchanged.
                            if (status == 0) {
                                open_voice.setVisibility(View.VISIBLE);
                                close_voice.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                PreferenceUtil.commitString("audio", "on");
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(request);
            } else {
                showProgress(getString(R.string.vioceNowClose));
                final String setVoiceClose = "http://192.168.1.254:80/?custom=1&cmd=2007&par=0";
                StringRequest request = new StringRequest(Request.Method.GET, setVoiceClose, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            JSONObject function = jsonObject.getJSONObject("Function");
                            int status = function.getInt("Status");
                            if (status == 0) {
                                open_voice.setVisibility(View.GONE);
                                close_voice.setVisibility(View.VISIBLE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                PreferenceUtil.commitString("audio", "off");
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(request);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false);
        if (!VLCApplication.isConectMSTAR) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(5);
                    }
                }, 10 * 1000, 10 * 1000);
            }
        }
        lockRec.setVisibility(View.GONE);
        showRtsp.setKeepScreenOn(true);
        httpPlayer.setKeepScreenOn(true);
        // When the device kept recording while this screen was away, the counter is cancelled and
        // resynced from the device's elapsed time, the recording UI is shown and the chosen stream
        // is restarted. The flag is reset to 0 whether or not the resync ran.
        if (PreferenceUtil.getInt("backstage_rec", 0) == 1) {//1：后台录制中，0：后台未进行录制
            if (recOrPhoto.equals("video")) {//录像界面
                if (recState != 0) {
                    if (null != recTimer) {
                        recTimer.cancel();
                    }
                    getFinishRecTime();
                    video_start.setVisibility(View.VISIBLE);
                    video_stop.setVisibility(View.GONE);
                    recBtnState = true;

                    if (isRtsp) {
                        httpPlayer.setVisibility(View.GONE);
                        showRtsp.setVisibility(View.VISIBLE);
                        playRtsp();//播放实时视频
                    } else {
                        playHttp();//http视频
                    }
                }
            }
            PreferenceUtil.commitInt("backstage_rec", 0);
        }

        // Each resume on the video screen starts a new socket thread to listen for status pushes;
        // onStop closes its socket.
        if (recOrPhoto.equals("video")) {
            if (!VLCApplication.isConectMSTAR){
                try {
                    connectSocket();
                } catch (IOException e) {
                }
            }

            // The audio icons are set from the stored preference, "off" when unset, so they match
            // what setVoice or the mute receivers last stored.
            if (PreferenceUtil.getString("audio", "off").equals("on")) {
                open_voice.setVisibility(View.VISIBLE);
                close_voice.setVisibility(View.GONE);
            } else {
                open_voice.setVisibility(View.GONE);
                close_voice.setVisibility(View.VISIBLE);
            }
            // After a return from settings or the file manager, where stopRecTap3 or stopRecTap4
            // stopped recording, recording is restarted through the mode request; the flag is
            // cleared first so this runs once per trip.
            if (oneCome == 1) {
                oneCome = 0;
                if (!recBtnState) {
                    showProgress(getString(R.string.recNowOpen));
                    toVideoModeAndStartRec();
                }
            }
        }
        // Without isConectMSTAR, whichever player is not running is started; both are started
        // regardless of isRtsp, and only the visible view shows its picture.
        if (!VLCApplication.isConectMSTAR) {
            if (!rtspPlayer.isPlaying()) {
                playRtsp();//播放实时视频
            }

            if (!httpPlayer.isStreaming()) {
                playHttp();//http视频
            }
        }
    }

    /**
     * Sends the par=1 mode request; on Status 0 recState becomes 1 and recording starts through
     * the SD check with action 2. Any other status or a network error dismisses the HUD and shows
     * startRecFail.
     */
    private void toVideoModeAndStartRec() {
        final String recVideoStore = "http://192.168.1.254:80/?custom=1&cmd=3001&par=1";
        StringRequest request = new StringRequest(Request.Method.GET, recVideoStore, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        recState = 1;
                        checkSDAndStartRec(2);
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * The toast names the camera for the value just sent, and the counter then advances. For
     * example, value 2 shows afterCamera and becomes 3, and value 3 shows pipCamera and wraps to
     * 0. On failure the counter does not advance, so the next tap resends the same value.
     */
    public void switchCamera(View view) {
        final String switchCam = "http://192.168.1.254/?custom=1&cmd=3028&par=" + switchCameraOrder;
        StringRequest request = new StringRequest(Request.Method.GET, switchCam, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        switch (switchCameraOrder) {
                            case 0:
                                Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                        switchCameraOrder++;
                        if (switchCameraOrder > 3) {
                            switchCameraOrder = 0;
                        }
                    } else {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Registered in init for the "LockOn" action; posts message 9 so the lock icon is shown on the
     * main thread.
     */
    class LocalReceiverLockOn extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Registered for "LockOff"; posts message 10, which hides the lock icon.
     */
    class LocalReceiverLockOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(10);
        }
    }

    /**
     * Registered for "MuteOn"; posts message 11, which shows the closed-voice icon and stores
     * "audio" as "off".
     */
    class LocalReceiverMuteOn extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Registered for "MuteOff"; posts message 12, which shows the open-voice icon and stores
     * "audio" as "on".
     */
    class LocalReceiverMuteOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(12);
        }
    }

    /**
     * 全屏
     *
     * @param view
     */
    public void setFullScreen(View view) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (PreferenceUtil.getString("language", "cn").equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (PreferenceUtil.getString("language", "cn").equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }

        // Landscape: the MJPEG view is sized to the whole display and restarted, and the header,
        // footer, tag view and full-screen button are hidden. Portrait uses the full width and the
        // height divided by 2.5, for example 1920 becomes 768, and shows those controls again. The
        // MJPEG resize runs only while the view's thread exists.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//如果当前屏幕是横屏
            if (httpPlayer.thread != null) {
                WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                httpPlayer.thread.setSurfaceSize(width, height);
                httpPlayer.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(width, height);
                l.addRule(RelativeLayout.CENTER_IN_PARENT);
                httpPlayer.setLayoutParams(l);
                playHttp();//http视频
            }
            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//如果当前屏幕是竖屏
                if (httpPlayer.thread != null) {
                    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int height = display.getHeight();
                    int width = display.getWidth();
                    httpPlayer.thread.setSurfaceSize(width, (int) (height / 2.5));
                    httpPlayer.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
                    RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(width, (int) (height / 2.5));
                    l.addRule(RelativeLayout.CENTER_IN_PARENT);
                    httpPlayer.setLayoutParams(l);
                    playHttp();//http视频
                }
                fullScreen.setVisibility(View.VISIBLE);
                exit_fullScreen.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                head.setVisibility(View.VISIBLE);
                foot.setVisibility(View.VISIBLE);
            }
        }
        // Recomputes the RTSP surface layout from the stored video size, so the SurfaceView
        // follows the new orientation too.
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 定义播放声音的方法
     */
    public void playSound(int sound) {
        // Volume is the music stream's current level over its maximum, for example 5 of 15 gives
        // about 0.33 for both channels. The sound argument must be one of the keys 1, 2 or 3 put
        // into spMap in init.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);//实例化AudioManager对象
        float streamVolumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的音乐音量
        float streamVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的最大音乐音量
        float volume = streamVolumeCurrent / streamVolumeMax;//计算得到播放音乐的音量
        sp.play((Integer) spMap.get(sound), volume, volume, 1, 0, 1f);//播放音乐
    }

    /**
     * Both record buttons are disabled until a reply or error re-enables them, blocking double
     * taps. With isConectMSTAR the SD check is skipped. Otherwise, in video mode the tap stops or
     * starts recording through the SD check with action 2, and in photo mode it goes through
     * switchVideoMode, which ends by starting a recording.
     */
    public void recBtnTap(View view) {
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        if (VLCApplication.isConectMSTAR) {
            if (recBtnState) {
                playSound(3);
                showProgress(getString(R.string.recNowClose));
                stopRec(2);
            } else {
                playSound(2);
                showProgress(getString(R.string.recNowOpen));
                startRec(2);
            }
        } else {
            if (recState == 1) {
                if (recBtnState) {
                    playSound(3);
                    showProgress(getString(R.string.recNowClose));
                    checkSDAndStopRec(2);
                } else {
                    playSound(2);
                    showProgress(getString(R.string.recNowOpen));
                    checkSDAndStartRec(2);
                }
            } else {
                switchVideoMode();
            }
        }
    }

    /**
     * Hides both views and stops both streams, then sends the par=1 mode request. On Status 0,
     * recState becomes 1, the return countdown is cancelled, the stream chosen by isRtsp is
     * restarted and recording starts through the SD check. Any other status or a network error
     * re-enables the buttons and restarts both streams.
     */
    private void switchVideoMode() {
        showProgress(getString(R.string.switchVideoMode));
        httpPlayer.setVisibility(View.GONE);
        showRtsp.setVisibility(View.GONE);
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        final String switchVideoMode = "http://192.168.1.254:80/?custom=1&cmd=3001&par=1";
        StringRequest request = new StringRequest(Request.Method.GET, switchVideoMode, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        recState = 1;
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            if (isRtsp) {
                                playRtsp();//rtsp直播
                                httpPlayer.setVisibility(View.GONE);
                                showRtsp.setVisibility(View.VISIBLE);
                            } else {
                                playHttp();//http直播
                                httpPlayer.setVisibility(View.VISIBLE);
                                showRtsp.setVisibility(View.GONE);
                            }
                        }
                        checkSDAndStartRec(2);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();//播放实时视频
                            playHttp();//http视频
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();//播放实时视频
                    playHttp();//http视频
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Runs the SD check before stopping. Action 10, used by photoBtnTap when nothing is recording,
     * skips the stop request and goes straight to stopRecTap1's switch to photo mode; every other
     * action is passed to stopRec. With no card or a network error, both streams are restarted.
     */
    private void checkSDAndStopRec(final int action) {
        final String checkSDCard = "http://192.168.1.254:80/?custom=1&cmd=3024";
        StringRequest request = new StringRequest(Request.Method.GET, checkSDCard, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int value = function.getInt("Value");
                    if (value == 1) {
                        if (action == 10) {
                            stopRecTap1();
                        } else {
                            stopRec(action);
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * The counter timer is cancelled before the request is sent, so it stops whatever the reply.
     * On Status 0, automatic_rec=0 is stored, the lock icon is hidden, and the action selects what
     * follows: 1 switches to photo mode, 2 resets the recording UI, 3 opens settings and 4 opens
     * the file manager.
     */
    private void stopRec(final int action) {
        if (recTimer != null) {
            recTimer.cancel();
        }
        final String recVideo = "http://192.168.1.254:80/?custom=1&cmd=2001&par=0";
        StringRequest request = new StringRequest(Request.Method.GET, recVideo, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        PreferenceUtil.commitInt("automatic_rec", 0);
                        lockRec.setVisibility(View.GONE);
                        switch (action) {
                            case 1:
                                stopRecTap1();
                                break;
                            case 2:
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                stopRecTap2();
                                break;
                            case 3:
                                kProgressHUD.dismiss();
                                stopRecTap3();
                                break;
                            case 4:
                                kProgressHUD.dismiss();
                                stopRecTap4();
                                break;
                            default:
                                break;
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Resets the recording UI, opens the file manager and sets oneCome so onResume restarts
     * recording on return.
     */
    private void stopRecTap4() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, FilesManager.class));
        oneCome = 1;
    }

    /**
     * Same as stopRecTap4 but opens the recording settings screen.
     */
    private void stopRecTap3() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
        oneCome = 1;
    }

    /**
     * Resets the recording UI at once, then sends the par=0 mode request. On Status 0 the MJPEG
     * view is shown and restarted whatever isRtsp says, recState becomes 0, and on the video
     * screen with "automatic" set to "on" (the value when unset) the 10-second return countdown
     * starts.
     */
    private void stopRecTap1() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        final String switchPhotoMode = "http://192.168.1.254:80/?custom=1&cmd=3001&par=0";
        StringRequest request = new StringRequest(Request.Method.GET, switchPhotoMode, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        httpPlayer.setVisibility(View.VISIBLE);
                        showRtsp.setVisibility(View.GONE);
                        playHttp();
                        recState = 0;
                        if (recOrPhoto.equals("video")) {
                            if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                automaticReturnVideoMode();
                            }
                        }
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Resets the tick count and starts a one-second modeTimer; message 4 counts the ticks and
     * calls switchVideoMode on the 10th. Each call creates a new Timer, and takePhoto,
     * enterSetting, enterFilesManager and switchVideoMode cancel it.
     */
    private void automaticReturnVideoMode() {
        time_10s = 0;
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(4);
            }
        }, 1000, 1000);
    }

    /**
     * Guarded by recBtnState so a socket push of message 7 while nothing is recording changes
     * nothing.
     */
    private void stopRecTap2() {
        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
        }
    }

    /**
     * With isConectMSTAR, or once the device is in photo mode, the tap plays the shutter sound and
     * takes a photo. In video mode it only switches to photo mode: both streams stop and
     * checkSDAndStopRec runs with action 1 when recording (stop request, then switch) or 10 when
     * not (switch only), and no photo is taken on that tap.
     */
    public void photoBtnTap(View view) {
        if (VLCApplication.isConectMSTAR) {
            playSound(1);
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        } else {
            if (recState == 1) {
                showProgress(getString(R.string.switchPhotoMode));
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                if (recBtnState) {
                    checkSDAndStopRec(1);
                } else {
                    checkSDAndStopRec(10);
                }
            } else {
                playSound(1);
                take_photo.setVisibility(View.GONE);
                start_take_photo.setVisibility(View.VISIBLE);
                takePhoto();
            }
        }
    }

    /**
     * The return countdown is cancelled first so it cannot switch modes during the request.
     * Without isConectMSTAR, on the video screen with "automatic" set to "on", a success, a
     * failure status or a network error all start a new 10-second countdown from zero.
     */
    private void takePhoto() {
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        final String photoVideo = "http://192.168.1.254/?custom=1&cmd=1001";
        StringRequest request = new StringRequest(Request.Method.GET, photoVideo, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    JSONObject function = jsonObject.getJSONObject("Function");
                    int status = function.getInt("Status");
                    if (status == 0) {
                        Log.e("ddddddd", "拍照成功");
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoSuccess, Toast.LENGTH_SHORT).show();
                        if (!VLCApplication.isConectMSTAR) {
                            if (recOrPhoto.equals("video")) {
                                if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }
                            }
                        }
                    } else {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                        if (!VLCApplication.isConectMSTAR) {
                            if (recOrPhoto.equals("video")) {
                                if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                take_photo.setVisibility(View.VISIBLE);
                start_take_photo.setVisibility(View.GONE);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                if (!VLCApplication.isConectMSTAR) {
                    if (recOrPhoto.equals("video")) {
                        if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                            automaticReturnVideoMode();
                        }
                    }
                }
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * Builds the dialog into the dialog field, which callers then use to attach button listeners,
     * so it must run before setOnBtnClickL; touches outside the dialog do not close it.
     */
    private void showTipDialog(String str) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true).
                cornerRadius(5).
                content(str).
                contentGravity(Gravity.CENTER).
                btnTextSize(15.5f, 15.5f).
                widthScale(0.85f).
                btnText(mStringBts).
                show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * While recording, a confirmation dialog is shown; its first button stops both streams and
     * runs checkSDAndStopRec(3), which stops recording and then opens settings, and its second
     * button only dismisses. When not recording, the countdown is cancelled, the streams stop,
     * settings opens at once, and oneCome makes onResume restart recording.
     */
    public void enterSetting(View view) {
        if (recBtnState) {
            showTipDialog(getString(R.string.settingTip));
            //为弹出框的Button设置点击事件
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            showProgress(getString(R.string.openSettingNow));
                            if (rtspPlayer.isPlaying()) {
                                rtspPlayer.stop();
                            }
                            if (httpPlayer.isStreaming()) {
                                httpPlayer.stopPlayback();
                            }
                            checkSDAndStopRec(3);
                        }
                    });
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        } else {
            if (modeTimer != null) {
                modeTimer.cancel();
            }

            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }

            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }

            startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
            oneCome = 1;
        }
    }

    /**
     * Same flow as enterSetting but with action 4, which ends in stopRecTap4 opening the file
     * manager.
     */
    public void enterFilesManager(View view) {
        if (recBtnState) {
            showTipDialog(getString(R.string.filesManager));
            //为弹出框的Button设置点击事件
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            showProgress(getString(R.string.filesManagerNow));
                            if (rtspPlayer.isPlaying()) {
                                rtspPlayer.stop();
                            }
                            if (httpPlayer.isStreaming()) {
                                httpPlayer.stopPlayback();
                            }
                            checkSDAndStopRec(4);
                        }
                    });
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        } else {
            if (modeTimer != null) {
                modeTimer.cancel();
            }

            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }

            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            startActivity(new Intent(RecVideoPlayer.this, FilesManager.class));
            oneCome = 1;
        }
    }

    /**
     * Sizes the RTSP SurfaceView to the window according to mCurrentSize while keeping the buffer
     * at the video resolution. The decor view's width and height are swapped when they disagree
     * with the reported orientation, and a zero window dimension returns without change.
     */
    private void changeSurfaceSize() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        double dw = sw, dh = sh;
        boolean isPortrait;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // For example, in portrait a decor view still reporting 1920 by 1080 is treated as 1080 by
        // 1920.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        if (dw * dh == 0)
            return;

        double ar, vw;
        // For example, width 720 with a 4/3 sample ratio gives a display width of 960 and an
        // aspect ratio of 960 over the height; a ratio of exactly 1.0 uses the stored width
        // unchanged.
        double density = (double) mSarNum / (double) mSarDen;
        if (density == 1.0) {
            vw = mVideoWidth;
            ar = (double) mVideoWidth / (double) mVideoHeight;
        } else {
            vw = mVideoWidth * density;
            ar = vw / mVideoHeight;
        }
        double dar = dw / dh;
        // For example, best fit on a 1080 by 1920 portrait window with 1280 by 720 square-pixel
        // video: dar 0.5625 is below ar of about 1.778, so the height becomes 1080 / 1.778 =
        // 607.5, floored to 607, and the width stays 1080.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);//在内存中将不显示的surfaceView设置成视频的分辨率
        ViewGroup.LayoutParams lp = showRtsp.getLayoutParams();
        lp.width = (int) Math.floor(dw);//返回小于等于一个给定数字的最大整数
        lp.height = (int) Math.floor(dh);
        showRtsp.setLayoutParams(lp);
        showRtsp.invalidate();
    }

    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;
    /**
     * Last system UI visibility seen; starting at -1 means the first callback never matches it and
     * always triggers a resize.
     */
    private int mUiVisibility = -1;
    /**
     * Selects the branch in changeSurfaceSize; it starts at best fit.
     */
    private int mCurrentSize = SURFACE_BEST_FIT;
    /**
     * Main-thread handler for the loading spinner and for surface resizing, so the size callbacks
     * can post here and the layout work runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BUFFER_START:
                    showLoading();
                    break;
                case HANDLER_BUFFER_END:
                    hideLoading();
                    break;
                case HANDLER_SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
            }
        }
    };

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * LibVLC reports the new video geometry here. The values are stored and any pending resize is
     * removed before one is posted, so a burst of reports leads to a single changeSurfaceSize
     * call.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        mHandler.removeMessages(HANDLER_SURFACE_SIZE);
        mHandler.sendEmptyMessage(HANDLER_SURFACE_SIZE);
    }

    /**
     * Overload used on UI visibility changes. A zero width or height is ignored
     * so the last known size is kept.
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        // Unlike the six-argument version, this one keeps the stored visible sizes and does not
        // remove pending resize messages before posting.
        if (width * height == 0)
            return;

        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(HANDLER_SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        this.mSurfaceHolder = surfaceholder;
        if (rtspPlayer != null) {
            rtspPlayer.attachSurface(surfaceholder.getSurface(), this);
        }
        if (width > 0) {
            mVideoHeight = height;
            mVideoWidth = width;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (rtspPlayer != null) {
            this.mSurfaceHolder = holder;
            rtspPlayer.attachSurface(holder.getSurface(), this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (rtspPlayer != null) {
            rtspPlayer.detachSurface();
        }
    }
}
