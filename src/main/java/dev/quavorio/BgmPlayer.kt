/*
 * Decodes an audio file on a background thread with MediaExtractor and MediaCodec, plays the
 * 16-bit PCM through an AudioTrack and reports start, progress, completion or error to the
 * Listener from that thread. When mixRate is above zero, each decoded block is also averaged to
 * mono, linearly resampled and pushed into a ring buffer, which mixInto drains into a caller's
 * buffer scaled by volume. play stops any earlier run before starting a new thread. stop clears
 * running, wakes a paused loop, joins the thread and empties the queue. The queue, head and size
 * are shared across threads and only touched under lock.
 */
package dev.quavorio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 📡 背景音播放器：在后台线程解码音频文件，用 AudioTrack 播出来。[mixRate] 大于 0 时，
 * 同时把解码出的 PCM 混成单声道、重采样到 [mixRate] 放进环形队列，由 [mixInto] 按 [volume]
 * 混进调用方的 PCM。[play] 开始，播完或 [stop] 为止。
 */
class BgmPlayer(private val listener: Listener) {

    interface Listener {
        fun onStart()
        fun onProgress(ms: Long, totalMs: Long)
        fun onComplete()
        fun onError(message: String)
    }

    @Volatile private var track: AudioTrack? = null
    /**
     * Read once per decoded block, so a change takes effect from the next block.
     */
    @Volatile var mixRate = 0	// 0=不混入队列
    @Volatile var volume = 1.0f
        set(value) {
            // Clamped, then applied to the current track; tracks built later take it in newTrack.
            field = value.coerceIn(0f, 1f)
            track?.setVolume(field)
        }

    @Volatile private var running = false
    val playing get() = running

    @Volatile private var paused = false
    private var thread: Thread? = null

    /**
     * The finally block releases whichever track is open, plus the codec and extractor, and clears
     * track so pause, resume and volume stop reaching it.
     */
    private fun run(path: String) {	// 🎈 解码背景音文件 → 写给 AudioTrack，mixRate > 0 时另外重采样进队列。
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        var openTrack: AudioTrack? = null
        try {
            ex.setDataSource(path)
            val idx = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("没有音轨")
            ex.selectTrack(idx)
            val fmt = ex.getTrackFormat(idx)
            // KEY_DURATION is in microseconds; when it is absent, totalMs is 0 and progress
            // reports carry a total of 0.
            val totalMs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L

            var sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()

            // The buffer is at least the platform minimum and about 200 ms of audio, e.g. 44100 Hz
            // stereo gives 2 × 8820 × 2 = 35280 bytes.
            fun newTrack(rate: Int, channels: Int): AudioTrack {
                val chMask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
                val min = AudioTrack.getMinBufferSize(rate, chMask, AudioFormat.ENCODING_PCM_16BIT)
                return AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(chMask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(max(min, max(1, channels) * (rate / 5) * 2))
                    .build()
                    .apply { setVolume(volume) }
            }

            var audioTrack = newTrack(sr, ch)
            openTrack = audioTrack
            track = audioTrack
            audioTrack.play()
            listener.onStart()

            val info = MediaCodec.BufferInfo()
            var chunk = ShortArray(0)
            var resampled = ShortArray(0)
            var resamplePos = 0.0 // 🧲 上一块没用完的小数相位、接着接在下一块前面——重采样顺着除，不断片
            var inputEnd = false
            var lastProgressMs = 0L

            mainLoop@ while (running) {
                // While paused, nothing is decoded; the loop waits up to 200 ms at a time, and
                // resume or stop notify the lock to wake it early.
                if (paused) { synchronized(lock) { if (paused && running) lock.wait(200) }; continue }
                if (!inputEnd) {
                    val ii = codec.dequeueInputBuffer(5_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val size = ex.readSampleData(buf, 0)
                        // A negative size means the extractor is exhausted: one empty
                        // end-of-stream buffer is queued, and inputEnd stops further reads while
                        // output keeps draining.
                        if (size < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputEnd = true }
                        else { codec.queueInputBuffer(ii, 0, size, ex.sampleTime, 0); ex.advance() }
                    }
                }
                // Waits up to 5 ms; other negative codes fall through and the loop simply retries.
                val oi = codec.dequeueOutputBuffer(info, 5_000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    val newSr = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val newCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    if (newSr != sr || newCh != ch) { // 🚧 采样率或声道数变了——换一条新的 AudioTrack 接着播
                        // The track field is updated too, so pause, resume and volume act on the
                        // replacement.
                        audioTrack.release()
                        audioTrack = newTrack(newSr, newCh)
                        openTrack = audioTrack
                        track = audioTrack
                        audioTrack.play()
                        sr = newSr; ch = newCh
                    }
                } else if (oi >= 0) {
                    codec.getOutputBuffer(oi)?.let { buf ->
                        val n = info.size / 2
                        if (n > 0) {
                            if (chunk.size < n) chunk = ShortArray(n)
                            buf.position(info.offset)
                            buf.order(ByteOrder.nativeOrder()).asShortBuffer().get(chunk, 0, n)
                            val rate = mixRate
                            if (rate > 0) { // 🧮 同一块 PCM——重采样一道挂进队列，同时照常写给 AudioTrack
                                val frames = n / ch
                                // step is source frames per output frame, e.g. 44100 → 48000 gives
                                // 0.91875.
                                val step = sr.toDouble() / rate
                                // E.g. 1024 frames from phase 0 at step 0.91875 give 1114.56,
                                // truncated to 1114 outputs.
                                val outN = ((frames - resamplePos) / step).toInt().let { if (it < 0) 0 else it }
                                if (resampled.size < outN) resampled = ShortArray(outN)
                                for (i in 0 until outN) {
                                    val p = resamplePos + i * step
                                    val i0 = p.toInt().coerceIn(0, frames - 1)
                                    // Clamped to the last frame so the final positions never index
                                    // past the block.
                                    val i1 = if (i0 + 1 > frames - 1) frames - 1 else i0 + 1
                                    val f = p - i0
                                    var s0 = 0; var s1 = 0
                                    for (c in 0 until ch) { s0 += chunk[i0 * ch + c]; s1 += chunk[i1 * ch + c] }
                                    // Summing all channels and dividing by ch downmixes to mono; f
                                    // weights the later frame.
                                    resampled[i] = ((s1 * f + (1 - f) * s0) / ch).roundToInt().coerceIn(-32768, 32767).toShort()
                                }
                                // Carries the next output position, measured from the next block's
                                // first frame, so output spacing stays even across block
                                // boundaries.
                                resamplePos = outN * step + resamplePos - frames
                                offer(resampled, outN)
                            }
                            // The blocking write paces decoding to playback speed.
                            audioTrack.write(chunk, 0, n)
                        }
                    }
                    codec.releaseOutputBuffer(oi, false)

                    val posMs = info.presentationTimeUs / 1000
                    if (posMs - lastProgressMs >= 500) { // 🧪 每 500ms 播放进度最多报一次
                        lastProgressMs = posMs
                        listener.onProgress(posMs, totalMs)
                    }
                    // running is cleared before onComplete, so playing already reads false inside
                    // the callback.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        listener.onProgress(totalMs, totalMs)
                        running = false
                        listener.onComplete()
                        break@mainLoop // 🌙 整首背景音播完——通知完成后收尾
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("mini-render", "📡 背景音打不开：$e")
            // Any failure in setup or decoding ends playback and is reported once through onError.
            running = false
            listener.onError(e.toString())
        } finally {
            val w = openTrack
            track = null
            // stop can throw on a track that is not playing; it is swallowed so release still
            // runs.
            if (w != null) { try { w.stop() } catch (e: Exception) {}; w.release() }
            codec?.let { try { it.stop() } catch (e: Exception) {}; it.release() }
            ex.release()
        }
    }

    // === 从队列取出背景音按音量混进 pcm；没在播或已暂停就直接返回 ===

    fun mixInto(pcm: ShortArray, frames: Int) {
        // Treats pcm as mono samples and mixes only min(frames, size) of them, leaving the rest
        // unchanged, e.g. 30000 + 10000 × 0.5 = 35000 is clamped to 32767.
        if (!running || paused) return
        val vol = volume
        synchronized(lock) {
            val n = min(frames, size)
            for (i in 0 until n) {
                val s = pcm[i] + (queue[(head + i) % queue.size] * vol).toInt()
                pcm[i] = s.coerceIn(-32768, 32767).toShort()
            }
            head = (head + n) % queue.size
            size -= n
        }
    }

    private fun offer(src: ShortArray, n: Int) {
        synchronized(lock) {
            for (i in 0 until n) {
                // When the queue is full, the oldest sample is dropped by advancing head.
                if (size == queue.size) { head = (head + 1) % queue.size; size-- }
                queue[(head + size) % queue.size] = src[i]
                size++
            }
        }
    }

    /**
     * head indexes the oldest queued sample and size counts the queued ones.
     */
    private var head = 0
    private var size = 0

    // === 外部控制 ===

    fun play(path: String) {
        stop()
        running = true
        paused = false
        Thread({ run(path) }, "mini-bgm").also { it.start() }.also { thread = it }
    }

    /**
     * The flag parks the decode loop and makes mixInto return early, while the track keeps its
     * buffered audio for resume.
     */
    fun pause() {
        paused = true
        track?.pause()
    }

    fun resume() {
        paused = false
        track?.play()
        synchronized(lock) { lock.notifyAll() }
    }

    fun stop() {
        running = false // 🛑 解码线程的循环看到后自己退出
        synchronized(lock) { lock.notifyAll() }
        try { track?.stop() } catch (e: Exception) {} // 🔪 先停掉正在播的 AudioTrack，出错就忽略
        // Waits at most 800 ms; the thread reference is dropped either way.
        thread?.join(800)
        thread = null
        // Empties the queue so no samples from this run get mixed into the next one.
        synchronized(lock) { head = 0; size = 0 }
    }

    private val lock = Object()
    /**
     * At a mixRate of 48000, this holds one second of mono audio.
     */
    private val queue = ShortArray(48_000) // 🌳 环形队列：满了丢最旧的；mixInto 只混已有的，不阻塞渲染

    companion object {
        /** play's "mini-bgm" thread body. */
        @JvmStatic fun runPlayer(p: BgmPlayer, path: String) = p.run(path)
    }
}
