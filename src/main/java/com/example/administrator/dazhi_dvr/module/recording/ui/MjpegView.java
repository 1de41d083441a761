package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows an MJPEG stream: setSource() starts a thread that reads frames from the stream and draws
 * each one scaled into the surface, until stopPlayback() or the end of the stream.
 * Display modes: 4 = best fit (keeps the frame's aspect, centred), 16 = fill the whole surface.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 16;

    /**
     * Thread of the last setSource(); null until the first one. Kept after it stops.
     */
    MjpegViewThread thread;

    private SurfaceHolder holder;
    private boolean surfaceDone = false;
    private int displayMode = SIZE_BEST_FIT;
    private boolean showFps = false;
    // 绘制区域大小：surfaceChanged / setSurfaceSize 更新，之前用 setResolution 的值
    private int dispWidth;
    private int dispHeight;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Starts playing the stream; a thread still running from an earlier source is stopped first.
     */
    public void setSource(MjpegInputStream source) {
        // The old thread is only flagged to stop; it may finish its current read while the new one
        // starts.
        stopPlayback();
        thread = new MjpegViewThread(source);
        thread.start();
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void showFps(boolean show) {
        showFps = show;
    }

    /**
     * Size of the drawing area until the surface reports its own size.
     */
    public void setResolution(int width, int height) {
        // This locks on holder like draw() does, so a frame never sees a half-updated size.
        synchronized (holder) {
            dispWidth = width;
            dispHeight = height;
        }
    }

    public boolean isStreaming() {
        // running turns false on stopPlayback() and when the stream ends or fails.
        return thread != null && thread.running;
    }

    /**
     * Stops the drawing thread; it ends after the frame it is reading and closes the stream.
     */
    public void stopPlayback() {
        if (thread != null) {
            thread.running = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // This uses the same lock as draw() and setResolution.
        synchronized (this.holder) {
            dispWidth = width;
            dispHeight = height;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDone = false;
    }

    class MjpegViewThread extends Thread {
        private final MjpegInputStream in;
        volatile boolean running = true;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private int frameCount = 0;
        private long fpsStart = System.currentTimeMillis();
        private String fpsText = "";

        MjpegViewThread(MjpegInputStream in) {
            this.in = in;
            paint.setColor(Color.WHITE);
            paint.setTextSize(24);
        }

        public void setSurfaceSize(int width, int height) {
            synchronized (holder) {
                dispWidth = width;
                dispHeight = height;
            }
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Bitmap bitmap = in.readMjpegFrame();
                    // running is re-checked after the blocking read so a frame read after
                    // stopPlayback() is not drawn.
                    if (!running) {
                        break;
                    }
                    if (bitmap == null) {
                        // Undecodable frames are skipped without being counted.
                        continue;
                    }
                    countFrame();
                    // Without a surface, frames are still read and counted, then dropped, so the
                    // stream keeps moving.
                    if (surfaceDone) {
                        draw(bitmap);
                    }
                    // Recycling right after drawing frees the pixel memory before the next decode.
                    bitmap.recycle();
                }
            } catch (IOException e) {
                // end of stream or connection lost
            } finally {
                // However the loop ends, the thread is marked stopped and the stream is closed.
                running = false;
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void countFrame() {
            frameCount++;
            long now = System.currentTimeMillis();
            // For example, 25 frames within a second gives "25 fps"; the text changes at most once
            // per second.
            if (now - fpsStart >= 1000) {
                fpsText = frameCount + " fps";
                frameCount = 0;
                fpsStart = now;
            }
        }

        private void draw(Bitmap bitmap) {
            Canvas canvas = null;
            try {
                synchronized (holder) {
                    canvas = holder.lockCanvas();
                    if (canvas == null) {
                        return;
                    }
                    canvas.drawColor(Color.BLACK);
                    // A null source rect draws the whole bitmap into the destination.
                    canvas.drawBitmap(bitmap, null, destRect(bitmap.getWidth(), bitmap.getHeight()), paint);
                    if (showFps) {
                        canvas.drawText(fpsText, 10, 30, paint);
                    }
                }
            } finally {
                // Only a canvas that was actually locked is posted, and it is posted even if
                // drawing throws.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        private Rect destRect(int width, int height) {
            // Fullscreen mode, or a frame with no size, stretches over the whole area.
            if (displayMode == SIZE_FULLSCREEN || width <= 0 || height <= 0) {
                return new Rect(0, 0, dispWidth, dispHeight);
            }
            // 最佳比例：保持宽高比并居中
            float ratio = (float) width / height;
            // For example, a 640x480 frame in a 1080x1920 area gives ratio 1.33, w 1080 and h 810,
            // which fits, so x is 0 and y is 555.
            int w = dispWidth;
            int h = (int) (w / ratio);
            // If the frame is too tall for the area, the height is fitted instead and the width
            // narrowed.
            if (h > dispHeight) {
                h = dispHeight;
                w = (int) (h * ratio);
            }
            int x = (dispWidth - w) / 2;
            int y = (dispHeight - h) / 2;
            return new Rect(x, y, x + w, y + h);
        }
    }
}
