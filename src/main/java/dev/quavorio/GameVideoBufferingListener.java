/*
 * Adapts MediaPlayer buffering updates to GameVideo.onPlayerBufferingUpdate, together with the
 * item, video, video id and player captured at construction.
 */
package dev.quavorio;

import android.media.MediaPlayer;

public final class GameVideoBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final GameVideo.Item item;
    public final MediaPlayer player;
    public final GameVideo video;
    public final String videoId;

    /**
     * The argument order differs from the field order: the video comes second and the player comes
     * last.
     */
    public GameVideoBufferingListener(GameVideo.Item item, GameVideo video, String videoId, MediaPlayer player) {
        this.item = item;
        this.player = player;
        this.video = video;
        this.videoId = videoId;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer player, int percent) {
        GameVideo.onPlayerBufferingUpdate(item, this.player, video, videoId, player, percent);
    }
}
