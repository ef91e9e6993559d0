/*
 * H.264 video from an input Surface and optional AAC audio from the microphone, both through
 * MediaCodec, handed to a Sink as formats and encoded samples. The video drain and the audio pump
 * each run on their own thread between start and stop. The mic can be muted or scaled, and a
 * BgmPlayer can be mixed into the mic samples at audioRate.
 */
package dev.quavorio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.view.Surface
import java.nio.ByteBuffer

class AvEncoder(
    val width: Int,
    val height: Int,
    val fps: Int,
    bitrate: Int,
    iFrameSeconds: Int,
    private val audio: AudioCfg?,
    private val sink: Sink,
    /** Called with true for a video failure and false for an audio failure. */
    private val onError: (Boolean, String) -> Unit,
) {
    /** Receives the output format of each track and every encoded sample. */
    interface Sink {
        fun onFormat(video: Boolean, format: MediaFormat)
        fun onSample(video: Boolean, buf: ByteBuffer, info: MediaCodec.BufferInfo)
    }

    class AudioCfg(val sampleRate: Int, val bitrate: Int)

    private val video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameSeconds)
        configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    /** The encoder's input; frames drawn into it are encoded. */
    val surface: Surface = video.createInputSurface()

    /** Sample rate of the mic track; 0 without audio. */
    val audioRate: Int get() = audio?.sampleRate ?: 0
    @Volatile var micMuted = false
    @Volatile var micVolume = 1f
    @Volatile var bgm: BgmPlayer? = null

    @Volatile private var running = false
    private var stopped = false
    private var started = false
    private var videoThread: Thread? = null
    private var audioThread: Thread? = null

    fun start() {
        if (started || stopped) return
        started = true
        running = true
        video.start()
        videoThread = Thread({ runDrainVideo(this) }, "mini-enc-video").apply { start() }
        if (audio != null) audioThread = Thread({ startAudio(audio) }, "mini-enc-audio").apply { start() }
    }

    /** Ends both tracks and releases the codecs; blocks until the threads are done. */
    fun stop() {
        if (stopped) return
        stopped = true
        running = false
        if (started) {
            try { video.signalEndOfInputStream() } catch (e: Exception) { }
            videoThread?.join(2000)
            audioThread?.join(2000)
            try { video.stop() } catch (e: Exception) { }
        }
        video.release()
        surface.release()
    }

    fun requestKeyFrame() {
        try {
            video.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (e: Exception) { }
    }

    @SuppressLint("MissingPermission")
    private fun startAudio(cfg: AudioCfg) {
        var record: AudioRecord? = null
        var codec: MediaCodec? = null
        try {
            val min = AudioRecord.getMinBufferSize(cfg.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            record = AudioRecord(MediaRecorder.AudioSource.MIC, cfg.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 4096) * 2)
            if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("mic not available")
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, cfg.sampleRate, 1)
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            f.setInteger(MediaFormat.KEY_BIT_RATE, cfg.bitrate)
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            record.startRecording()
        } catch (e: Exception) {
            record?.release(); codec?.release()
            onError(false, "audio: $e")
            return
        }
        runPumpAudio(this, record, codec)
    }

    /** Hands ready output to the sink; false once the end of stream came out. */
    private fun drain(codec: MediaCodec, isVideo: Boolean, info: MediaCodec.BufferInfo, timeoutUs: Long): Boolean {
        while (true) {
            val i = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                i == MediaCodec.INFO_TRY_AGAIN_LATER -> return true
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> sink.onFormat(isVideo, codec.outputFormat)
                i >= 0 -> {
                    val buf = codec.getOutputBuffer(i)
                    if (buf != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        buf.position(info.offset); buf.limit(info.offset + info.size)
                        sink.onSample(isVideo, buf, info)
                    }
                    codec.releaseOutputBuffer(i, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return false
                }
            }
        }
    }

    companion object {
        /** The video thread: drains the encoder until its end of stream. */
        @JvmStatic
        fun runDrainVideo(enc: AvEncoder) {
            val info = MediaCodec.BufferInfo()
            try {
                while (enc.drain(enc.video, true, info, 10_000)) { }
            } catch (e: Exception) {
                if (enc.running) enc.onError(true, "video: $e")
            }
        }

        /** The audio thread: reads the mic, applies mute / volume / music, encodes until stop. */
        @JvmStatic
        fun runPumpAudio(enc: AvEncoder, record: AudioRecord, codec: MediaCodec) {
            val info = MediaCodec.BufferInfo()
            val rate = record.sampleRate
            val pcm = ShortArray(1024)
            var frames = 0L
            val startUs = System.nanoTime() / 1000
            try {
                while (true) {
                    val end = !enc.running
                    val n = if (end) 0 else record.read(pcm, 0, pcm.size)
                    if (n < 0) throw IllegalStateException("mic read $n")
                    val vol = if (enc.micMuted) 0f else enc.micVolume
                    if (vol != 1f) for (k in 0 until n) pcm[k] = (pcm[k] * vol).toInt().toShort()
                    enc.bgm?.mixInto(pcm, n)
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val inBuf = codec.getInputBuffer(ii)!!
                        inBuf.clear()
                        inBuf.asShortBuffer().put(pcm, 0, n)
                        val pts = startUs + frames * 1_000_000 / rate
                        frames += n
                        codec.queueInputBuffer(ii, 0, n * 2, pts, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        if (end) { while (enc.drain(codec, false, info, 10_000)) { }; break }
                    }
                    enc.drain(codec, false, info, 0)
                }
            } catch (e: Exception) {
                if (enc.running) enc.onError(false, "audio: $e")
            } finally {
                try { record.stop() } catch (e: Exception) { }
                record.release()
                try { codec.stop() } catch (e: Exception) { }
                codec.release()
            }
        }
    }
}
