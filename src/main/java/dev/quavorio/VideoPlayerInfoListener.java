/*
 * Forwards MediaPlayer info events to VideoHost.Player.onInfo along with the host and player
 * captured at construction. Its boolean result tells MediaPlayer whether the event was handled.
 */
package dev.quavorio;

import android.media.MediaPlayer;

public final class VideoPlayerInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoHost host;

    public final VideoHost.Player player;

    public VideoPlayerInfoListener(VideoHost.Player player, VideoHost host) {
        this.host = host;
        this.player = player;
    }

    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        return VideoHost.Player.onInfo(this.host, this.player, mp, what, extra);
    }
}
