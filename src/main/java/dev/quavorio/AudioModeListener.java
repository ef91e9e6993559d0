/*
 * Receives Android audio mode changes and passes the new mode to its GameAudioSession through
 * onAudioModeChanged.
 */
package dev.quavorio;

import android.media.AudioManager;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final GameAudioSession session;

    public AudioModeListener(GameAudioSession gameAudioSession) {
        this.session = gameAudioSession;
    }

    @Override // android.media.AudioManager.OnModeChangedListener
    public final void onModeChanged(int mode) {
        GameAudioSession.onAudioModeChanged(mode, this.session);
    }
}
