// Stand-in for LibVLC (the LibVLC Java classes and their native library are not served here): a
// player that decodes and draws nothing. It keeps what it was asked to play (getMrl), reports
// playing from playMyMRL until stop, and sends the "playing" event through EventHandler.
package org.videolan.libvlc;

import android.view.Surface;

public class LibVLC {
    private String mrl;
    private boolean playing;
    private int volume = 100;
    private float position;
    private Surface surface;
    private IVideoPlayer videoPlayer;

    LibVLC() {
    }

    /**
     * Plays the stream at mrl, replacing what was playing.
     */
    public void playMyMRL(String mrl) {
        this.mrl = mrl;
        playing = true;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
    }

    /**
     * The last MRL asked to play, or null.
     */
    public String getMrl() {
        return mrl;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    /**
     * Volume in percent, 0 = muted.
     */
    public void setVolume(int volume) {
        // Only stored in this stub, which plays nothing; the real LibVLC applies both volume and
        // position.
        this.volume = volume;
    }

    /**
     * Position in the media, as a fraction of its length.
     */
    public void setPosition(float position) {
        this.position = position;
    }

    /**
     * The surface to draw into and the screen to tell the video size to.
     */
    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.videoPlayer = player;
    }

    public void detachSurface() {
        surface = null;
        videoPlayer = null;
    }
}
