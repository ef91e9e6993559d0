/*
 * Receives Android audio focus changes and passes the focus code on to its GameAudioSession
 * through postFocusChange.
 */
package dev.quavorio;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final GameAudioSession session;

    public AudioFocusListener(GameAudioSession gameAudioSession) {
        this.session = gameAudioSession;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int focusChange) {
        GameAudioSession.postFocusChange(focusChange, this.session);
    }
}
