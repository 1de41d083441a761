// Stand-in for LibVLC's IVideoPlayer (the LibVLC Java classes and their native library are not
// served here): the screen LibVLC tells the video size to.
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
