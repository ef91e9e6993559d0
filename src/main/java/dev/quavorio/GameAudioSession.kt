/*
 * Tracks two independent reasons to pause game audio and reports their combined state through
 * onInterruption, calling it only when that state flips. The first reason is audio focus. It is
 * requested only while in the foreground, not mixing with other apps and not released. apply and
 * setForeground drive syncFocus, which either calls requestFocus or abandon, and both end in
 * syncInterruption. The second reason is call or ringtone audio mode, read from a mode listener on
 * API 31+ or from a one-second poll on older systems, with both routed through handler. release
 * must come last: after it, no further interruption callbacks are delivered.
 */
package dev.quavorio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * 游戏音频会话——**只管打断（暂停 / 恢复），不管音量**。
 *
 * 覆盖两条轴，任一失权即打断：
 *  - 拿不到 / 丢了音频焦点（只在前台且不与别的 app 混音时才申请）
 *  - 进了通话 / 铃声模式
 * 都恢复才放行。
 */
internal class GameAudioSession(
    context: Context,
    private val handler: Handler,
    /** 打断状态切换回调：`true` 暂停引擎音频，`false` 重新放行。 */
    private val onInterruption: (Boolean) -> Unit,
) {
    private companion object {
        const val TAG = "mini-game"

        // Steps of the listeners below, for AudioFocusListener, AudioModeListener, GameAudioTask
        // and GameAudioExecutor.

        /** focusListener: the change is handled on [handler]. */
        @JvmStatic fun postFocusChange(focusChange: Int, s: GameAudioSession) = s.handler.post(GameAudioTask(focusChange, s))

        /** focusListener's block on [handler]. */
        @JvmStatic fun handleFocusChange(focusChange: Int, s: GameAudioSession) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                    -> s.focusLost = true
                AudioManager.AUDIOFOCUS_GAIN -> s.focusLost = false
            }
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) s.hasFocus = false
            Log.i(TAG, "🔈 音频焦点变化 $focusChange")
            s.syncInterruption()
        }

        /** modeListener: the new mode is handled on [handler]. */
        @JvmStatic fun onAudioModeChanged(mode: Int, s: GameAudioSession) = s.handler.post(GameAudioTask(s, mode))

        /** modeListener's block on [handler]. */
        @JvmStatic fun dispatchMode(mode: Int, s: GameAudioSession) = s.onAudioModeChanged(mode)

        /** The mode listener's Executor. */
        @JvmStatic fun postToHandler(s: GameAudioSession, command: Runnable) = s.handler.post(command)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** 与别的 app 混音：为 true 时不申请音频焦点。 */
    private var mixWithOther = true

    /** 是否在前台：后台不持有焦点。 */
    private var foreground: Boolean = true

    /** 当前是否已通知打断：丢焦或进通话 / 铃声模式。 */
    private var affected: Boolean = false

    /** 音频焦点被抢走或没请来。 */
    private var focusLost: Boolean = false

    /** 处于通话 / 铃声模式：API 31 起由模式监听更新，更早的系统靠 [poll] 轮询。 */
    private var affectedMode: Boolean = false

    private var focusRequest: AudioFocusRequest? = null
    private var hasFocus: Boolean = false
    private var released: Boolean = false

    /**
     * LOSS and LOSS_TRANSIENT set focusLost and GAIN clears it; any other change code leaves
     * focusLost as it was. Only a permanent LOSS clears hasFocus. After a transient loss, hasFocus
     * stays true, so syncFocus does not issue a second request while waiting for GAIN.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        handler.post { handleFocusChange(focusChange, this) }
    }

    /** 模式变化监听（API 31 起），回调转到 [handler] 线程。 */
    private val modeListener: Any? = if (SDK_INT >= 31) {
        AudioManager.OnModeChangedListener { mode -> handler.post { onAudioModeChanged(mode) } }.also {
            audioManager.addOnModeChangedListener(Executor { command -> handler.post(command) }, it)
        }
    } else {
        null
    }

    /**
     * API 31 以下没有模式监听：每秒轮询一次
     */
    private val poll = object : Runnable {
        override fun run() {
            if (released) return
            onAudioModeChanged(audioManager.mode)
            handler.postDelayed(this, 1000)
        }
    }

    init {
        // Reads the current mode at construction, so a call already in progress raises the
        // interruption immediately, before any listener or poll fires.
        onAudioModeChanged(mode = audioManager.mode)
        // 不主动申请焦点
        if (modeListener == null) {
            handler.postDelayed(poll, 1000)
        }
    }

    /**
     * 前台、不混音且未释放时应持有焦点：没有就申请；否则放掉。
     */
    private fun syncFocus(onAudioFocusChangeImmediately: Boolean = true) {
        // Example: foreground=true, mixWithOther=false, released=false means focus is wanted, and
        // a request is made only if none is held yet.
        val desiresFocus = foreground && !mixWithOther && !released
        if (desiresFocus && !hasFocus) {
            requestFocus()
            return
        }
        // The focusLost branch clears a stale loss flag when focus is no longer wanted. For
        // example, a refused request leaves hasFocus=false and focusLost=true; then apply with
        // mixWithOther=true calls abandon(true), which clears the flag and lifts the interruption
        // if the mode is normal. setForeground passes false, so an existing focus loss stays
        // reported while in the background.
        if (!desiresFocus && (hasFocus || onAudioFocusChangeImmediately && focusLost)) {
            abandon(onAudioFocusChangeImmediately)
        }
    }

    /** 读取 `mixWithOther`（默认 true）：为 false 时在前台申请独占焦点。 */
    fun apply(o: JSONObject) {
        // Missing key means true (mix, no focus request); an unchanged value returns early, so
        // repeated calls do not re-request focus.
        val mixWithOther = o.optBoolean("mixWithOther", true)
        if (mixWithOther == this.mixWithOther) return
        this.mixWithOther = mixWithOther
        syncFocus(true)
    }

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
        syncFocus(false)
    }

    fun release() {
        // Abandons while released is still false; once it is set, syncInterruption returns early,
        // so no later callback reaches onInterruption.
        if (hasFocus) abandon(false)
        released = true
        handler.removeCallbacks(poll)
        if (SDK_INT >= 31) {
            (modeListener as? AudioManager.OnModeChangedListener)?.let { audioManager.removeOnModeChangedListener(it) }
        }
    }

    private fun requestFocus() {
        val result = if (SDK_INT >= 26) {
            // The request is kept so abandon can hand the same AudioFocusRequest back to
            // abandonAudioFocusRequest.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
            audioManager.requestAudioFocus(focusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        // Any result other than GRANTED counts as lost focus, so a refused request pauses audio
        // just like a later loss.
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        focusLost = !hasFocus
        Log.i(TAG, "🔈 申请独占音频焦点：${if (hasFocus) "拿到" else "被拒（$result）"}")
        syncInterruption()
    }

    /**
     * 放掉焦点；`onAudioFocusChangeImmediately` 时一并清掉丢焦标记
     */
    private fun abandon(onAudioFocusChangeImmediately: Boolean) {
        // The system call is made only when focus is held, but hasFocus is reset and
        // syncInterruption runs either way.
        if (hasFocus) {
            if (SDK_INT >= 26) {
                focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusListener)
            }
        }
        hasFocus = false
        if (onAudioFocusChangeImmediately) {
            focusLost = false
        }
        syncInterruption()
    }

    private fun onAudioModeChanged(mode: Int) {
        // Ringtone, in-call and in-communication modes interrupt; every other mode counts as
        // normal.
        val interruptMode = mode == AudioManager.MODE_RINGTONE
                || mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION
        // Repeated reports of the same category, such as each poll tick during a call, change
        // nothing and log nothing.
        if (interruptMode == affectedMode) return
        affectedMode = interruptMode
        Log.i(
            TAG,
            "🔈 音频模式 $mode（${if (affectedMode) "通话 / 响铃" else "正常"}）"
        )
        syncInterruption()
    }

    private fun syncInterruption() {
        // Example: focusLost=false and affectedMode=true gives interrupted=true; if affected was
        // false, it becomes true and onInterruption(true) is called once.
        val interrupted = focusLost || affectedMode
        if (interrupted == affected || released) return
        affected = interrupted
        onInterruption(interrupted)
    }
}
