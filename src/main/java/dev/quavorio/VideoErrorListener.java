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

    public VideoErrorListener(GameVideo.Item item, GameVideo gameVideo, String str) {
        this.video = gameVideo;
        this.videoId = str;
        this.item = item;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        return GameVideo.onPlayerError(this.video, this.videoId, this.item, mediaPlayer, i, i2);
    }
}
