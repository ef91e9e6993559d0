/*
 * Adapts MediaPlayer info callbacks to GameVideo.onPlayerInfo, passing along the item, video,
 * video id and player captured at construction.
 */
package dev.quavorio;

import android.media.MediaPlayer;

public final class GameVideoInfoListener implements MediaPlayer.OnInfoListener {
    public final GameVideo.Item item;
    public final MediaPlayer player;
    public final GameVideo video;
    public final String videoId;

    public GameVideoInfoListener(GameVideo.Item item, GameVideo video, String videoId, MediaPlayer player) {
        this.item = item;
        this.player = player;
        this.video = video;
        this.videoId = videoId;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int what, int extra) {
        // Passes both the captured player and the one this callback supplies, and returns the
        // handler's result as the handled flag.
        return GameVideo.onPlayerInfo(item, this.player, video, videoId, player, what, extra);
    }
}
