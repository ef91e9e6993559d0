/*
 * Passes MediaPlayer errors, along with the video id and item, to GameVideo.onPlayerError. Under
 * the MediaPlayer contract, returning false also makes the player call its completion listener.
 */
package dev.quavorio;

import android.media.MediaPlayer;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final GameVideo video;
    public final String videoId;
    public final GameVideo.Item item;

    public VideoErrorListener(GameVideo.Item item, GameVideo video, String videoId) {
        this.video = video;
        this.videoId = videoId;
        this.item = item;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return GameVideo.onPlayerError(this.video, this.videoId, this.item, mediaPlayer, what, extra);
    }
}
