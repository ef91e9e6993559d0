/*
 * Writes encoded video samples, and audio samples when withAudio is set, into an MPEG-4 file
 * through MediaMuxer. onFormat adds tracks. The muxer starts once the video track exists and the
 * audio track also exists if withAudio is set, or earlier when audioFailed drops audio. Samples
 * that arrive before the start are copied into early and written when the muxer starts. finish
 * stops and releases the muxer, and every public call locks on this.
 */
package dev.quavorio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * 把 [AvEncoder] 编出来的样本喂给 [MediaMuxer] 写成 mp4。
 * 视频轨必须存在；音轨有就写，没有就只写视频。
 *
 * 线程：所有状态访问串行到 this 锁下。
 *
 * 轨道格式未齐前到达的样本先缓存，muxer 启动后再统一写入。
 */
class Mp4Sink(
    private val file: File,
    private val withAudio: Boolean,
) : AvEncoder.Sink {

    private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var vTrack = -1
    private var aTrack = -1
    private var started = false
    private var stopped = false
    /**
     * Each entry holds the video flag, a copy of the payload and a BufferInfo with offset 0, so it
     * does not depend on the codec's buffer after onSample returns.
     */
    private val early = ArrayList<Triple<Boolean, ByteArray, MediaCodec.BufferInfo>>()

    private var startUs = -1L            // 第一个写入样本的时刻；durationUs 从它起算
    var durationUs = 0L
        private set

    @Synchronized
    override fun onFormat(isVideo: Boolean, format: MediaFormat) {
        // Tracks cannot be added once the muxer has started, so later format changes are ignored.
        if (started || stopped) return
        if (isVideo) {
            if (vTrack < 0) vTrack = muxer.addTrack(format)
        } else if (aTrack < 0 && withAudio) aTrack = muxer.addTrack(format)

        // With withAudio false, the first video format starts the muxer. With withAudio true, it
        // waits for both formats.
        if (vTrack >= 0 && (!withAudio || aTrack >= 0)) {
            muxer.start(); started = true
            // Buffered samples are written in arrival order, and audio entries go to aTrack here.
            for ((v, b, i) in early) write(v, ByteBuffer.wrap(b), i)
            early.clear()
        }
    }

    @Synchronized
    override fun onSample(isVideo: Boolean, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (stopped) return
        if (!started) {
            if (early.size < 300) {          // 最多缓存 300 个样本，超出的丢弃
                // Copies info.size bytes from buf's current position.
                val copy = ByteArray(info.size); buf.get(copy)
                val copyInfo = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
                early.add(Triple(isVideo, copy, copyInfo))
            }
            return
        }
        write(isVideo, buf, info)
    }

    /** 放弃音轨：不再等音频格式，只写视频轨。 */
    @Synchronized
    fun audioFailed() {
        if (started || stopped || vTrack < 0) return   // 已启动就来不及了；没视频轨也写不了
        muxer.start(); started = true
        flushEarly()
        early.clear()
    }

    private fun flushEarly() {
        for ((v, b, i) in early) {
            if (v) write(true, ByteBuffer.wrap(b), i)   // 只写视频样本，音频样本丢弃
        }
    }

    private fun write(isVideo: Boolean, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        val track = if (isVideo) vTrack else aTrack
        if (track < 0) return
        // The first written sample fixes startUs. For example, a first sample at 1000000 and a
        // latest at 3500000 give 2500000. maxOf keeps durationUs from shrinking.
        if (startUs < 0) startUs = info.presentationTimeUs
        durationUs = maxOf(durationUs, info.presentationTimeUs - startUs)
        try {
            muxer.writeSampleData(track, buf, info)
        } catch (e: Exception) {
            Log.w("mini-render", "\uD83D\uDCF7 写录像失败 $e")
        }
    }

    /** 收尾。未启动、文件为空或收尾出错时返回 false。 */
    @Synchronized
    fun finish(): Boolean {
        // Setting this first makes later onFormat and onSample calls return early, even if stop
        // throws.
        stopped = true
        return try {
            // release runs even when stop throws
            try { if (started) muxer.stop() } finally { muxer.release() }
            // Returns false if the muxer never started, for example when no video format arrived.
            started && file.length() > 0
        } catch (e: Exception) {
            Log.w("mini-render", "\uD83D\uDCF7 录像收尾失败 $e")
            false
        }
    }
}
