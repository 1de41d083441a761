/*
 * Shows one photo with pinch zoom and lets the user step through a list of file names passed in
 * the intent. init reads the list, the start index and a tag, then builds the image path: tag 1
 * loads from the camera over HTTP, with the folder chosen by VLCApplication.isConectMSTAR, and any
 * other tag loads the local copy in DVRphoto through a file URI. Each load first shows a spinner,
 * which the image loader listener dismisses on success or failure. previousSheet and nextSheet
 * move photo_position within the list bounds, then repeat the same path building and load.
 */
package com.example.administrator.dazhi_dvr.module.load_files.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.BitmapUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class Phone_PhotoPlay extends BaseActivity {

    private TextView photo_title;
    private GestureImageView look_image;
    /**
     * Index into photo_lists; the step methods keep it between 0 and size - 1.
     */
    private int photo_position;
    private List<String> photo_lists;
    /**
     * Holds the spinner from the latest showProgress call; the load listeners dismiss whichever
     * one it refers to when they fire.
     */
    private KProgressHUD kProgressHUD;

    private String path;
    /**
     * A tag of 1 means camera storage; 0, the default when the extra is absent, as from
     * Phone_PhotoList, means the phone's DVRphoto folder.
     */
    private int tag;

    @Override
    protected void findView() {
        photo_title = (TextView) findViewById(R.id.photo_title);
        look_image = (GestureImageView) findViewById(R.id.look_image);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);

        //设置图片缩放
        look_image.getController().getSettings()
                .setMaxZoom(2f)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setRotationEnabled(false)
                .setOverscrollDistance(0f, 0f)
                .setOverzoomFactor(2f)
                .setFillViewport(false)
                .setFitMethod(Settings.Fit.INSIDE)
                .setGravity(Gravity.CENTER);

        Intent intent = getIntent();
        // Callers must supply photo_list as a List of names; photo_position defaults to 0 when
        // absent.
        photo_lists = (List<String>) intent.getSerializableExtra("photo_list");
        photo_position = intent.getIntExtra("photo_position", 0);

        tag = intent.getIntExtra("tag", 0);
        // With tag 1, a name goes under the SD/Photo folder when isConectMSTAR is true and under
        // CARDV/PHOTO otherwise.
        if (tag == 1) {
            if (VLCApplication.isConectMSTAR) {
                path = "http://192.168.1.254/SD/Photo/" + photo_lists.get(photo_position);
            } else {
                path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
            }
        } else {
            path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
        }

        photo_title.setText(photo_lists.get(photo_position));
        // The spinner is shown before the load starts so it covers the whole wait; it is
        // cancellable, so the user can close it too.
        showProgress(getString(R.string.loadingNow));
        // Only failure and completion close the spinner; start and cancel do nothing, so after a
        // cancelled load the spinner stays until the user dismisses it.
        ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });

    }

    //显示圆型加载框
    private void showProgress(final String labelNames) {
        // Every call creates a new HUD and overwrites the field, so the listeners only see the
        // newest one.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)//圆形
                .setLabel(labelNames)//显示的文本
                .setCancellable(true)
                .setAnimationSpeed(2)//播放速度
                .setDimAmount(0.5f);
        kProgressHUD.show();
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected int setViewId() {
        return R.layout.phone_photo_play;
    }

    //关闭
    public void closePhone_PhotoPlay(View view) {
        // Takes a View so it can serve as a click handler.
        this.finish();
    }

    //上一张图片
    public void previousSheet(View view) {
        // Decrement first, then clamp: at index 0 it drops to -1, is reset to 0 and only a toast
        // shows, so the current image stays.
        photo_position--;
        if (photo_position < 0) {
            photo_position = 0;
            Toast.makeText(Phone_PhotoPlay.this, R.string.firstPiece, Toast.LENGTH_SHORT).show();
        } else {
            // Same path choice as init, now using the moved position.
            photo_title.setText(photo_lists.get(photo_position));
            if (tag == 1) {
                if (VLCApplication.isConectMSTAR) {
                    path = "http://192.168.1.254/SD/Photo/" + photo_lists.get(photo_position);
                } else {
                    path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
                }
            } else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));
            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }

    //下一张图片
    public void nextSheet(View view) {
        // At the last index, e.g. 4 in a five-name list, it rises to 5, exceeds size - 1 = 4, is
        // set back to 4 and only a toast shows.
        photo_position++;
        if (photo_position > photo_lists.size() - 1) {
            photo_position = photo_lists.size() - 1;
            Toast.makeText(Phone_PhotoPlay.this, R.string.lastPiece, Toast.LENGTH_SHORT).show();
        } else {
            // The title and path follow the new position just as in previousSheet.
            photo_title.setText(photo_lists.get(photo_position));
            if (tag == 1) {
                if (VLCApplication.isConectMSTAR) {
                    path = "http://192.168.1.254/SD/Photo/" + photo_lists.get(photo_position);
                } else {
                    path = "http://192.168.1.254/CARDV/PHOTO/" + photo_lists.get(photo_position);
                }
            } else {
                path = "file://" + BitmapUtils.getSDPath() + "/DVRphoto/" + photo_lists.get(photo_position);
            }
            showProgress(getString(R.string.loadingNow));
            ImageLoader.getInstance().displayImage(path, look_image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

}
