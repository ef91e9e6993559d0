package dev.quavorio

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * RTMP 推流。没有第三方依赖：握手 / AMF 命令 / 消息分块都是手写的。
 *
 * AVC 视频：SPS/PPS 拼成 AVCDecoderConfigurationRecord，帧数据转成 AVCC 长度前缀。
 */
class RtmpPublisher(private val url: String, private val listener: Listener) : AvEncoder.Sink {

    companion object {
        /** congested's filter: video packets are dropped (MappingDispatchCallback). */
        @JvmStatic fun isVideoPacket(p: Packet): Boolean = p.video
        const val TAG = "mini-render"
        const val RETRIES = 3
        const val MAX_QUEUE = 240 // 堵塞自救：队列上限

        // Thread bodies of start and stop (BackgroundRunnable).
        @JvmStatic fun runPublisher(p: RtmpPublisher) = p.run()
        /** The daemon reader thread's body. */
        @JvmStatic fun drainIncomingStream(p: RtmpPublisher, i: DataInputStream) = p.drainIncoming(i)

        /** stop's background thread: the socket closes one second later. */
        @JvmStatic fun closeSocketLater(s: Socket) {
            try { Thread.sleep(1000L) } catch (_: InterruptedException) {}
            try { s.close() } catch (_: Exception) {}
        }

        /** 给 UI 看的状态码。 */
        val MESSAGES = mapOf(
            1001 to "已经连接推流服务器",
            1002 to "已经与服务器握手完毕,开始推流",
            1009 to "",
            1102 to "网络断连, 已启动自动重连",
            3001 to "",
            3002 to "",
            3003 to "",
            3004 to "",
            3005 to "",
            -1307 to "网络断连，且经多次重连抢救无效，更多重试请自行重启推流"
        )

        fun ByteBuffer.stripStartCode(): ByteArray {
            val d = ByteArray(remaining()).also { duplicate().get(it) }
            var i = 0
            while (i < d.size && d[i].toInt() == 0) i++
            return d.copyOfRange(if (i < d.size && d[i] == 1.toByte() && i >= 2) i + 1 else 0, d.size)
        }

        /**
         * Annex B（`00 00 [00] 01` 分界）改成 AVCC（4 字节大端长度前缀）。AUD / SPS / PPS 丢掉不带；
         * 关键帧 SPS+PPS 由 RTMP 头部单独发一次，不跟在帧后面。
         */
        fun annexBToAvcc(d: ByteArray): ByteArray {
            val starts = ArrayList<Pair<Int, Int>>() // (sc 起点, nal 起点)
            var i = 0
            while (i + 3 <= d.size) {
                if (d[i] == 0.toByte() && d[i + 1] == 0.toByte() && d[i + 2] == 1.toByte()) {
                    starts.add(i to i + 3); i += 3; continue
                }
                if (i + 4 <= d.size && d[i] == 0.toByte() && d[i + 1] == 0.toByte()
                    && d[i + 2] == 0.toByte() && d[i + 3] == 1.toByte()) {
                    starts.add(i to i + 4); i += 4; continue
                }
                i++
            }
            if (starts.isEmpty()) starts.add(0 to 0) // 裸 NAL
            val out = ByteArrayOutputStream(d.size + 16)
            for (k in starts.indices) {
                val (_, nal) = starts[k]
                val end = if (k + 1 < starts.size) starts[k + 1].first else d.size
                if (end <= nal) continue
                val t = d[nal].toInt() and 0x1F
                if (t == 7 || t == 8 || t == 9) continue // SPS / PPS / AUD
                val n = end - nal
                out.write(byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()))
                out.write(d, nal, n)
            }
            return out.toByteArray()
        }
    }

    interface Listener {
        fun onState(code: Int, msg: String)
        fun onCongested()
        fun onNetStatus(data: JSONObject)
    }

    /** 写进 onMetaData 和网络统计。 */
    @Volatile var videoWidth = 0
    @Volatile var videoHeight = 0
    @Volatile var fps = 15
    @Volatile var gopSeconds = 2

    @Volatile private var videoHeader: ByteArray? = null
    @Volatile private var audioHeader: ByteArray? = null
    @Volatile private var publishing = false
    @Volatile private var running = true
    /** Set when a session starts publishing; run() then counts its retries from zero again. */
    @Volatile private var published = false

    private val queue = LinkedBlockingDeque<Packet>()
    private var basePts = -1L
    @Volatile private var waitKey = true

    private var socket: Socket? = null
    private var out: BufferedOutputStream? = null
    private var streamId = 1
    private var inChunk = 128
    private val chunks = HashMap<Int, ChunkState>()
    private val chunkOut = 4096

    private var vBytes = 0L; private var aBytes = 0L; private var vFrames = 0
    private var statAt = 0L
    private var firstVideoSent = false
    private var thread: Thread? = null

    fun start() {
        thread = Thread({ run() }, "").also { it.start() }
    }

    fun stop() {
        running = false
        queue.clear()
        thread?.interrupt()
        val s = socket ?: return
        // 延迟 1 秒后在后台线程关闭 socket
        Thread { closeSocketLater(s) }.start()
    }

    // ── 喂入：编码线程 ──────────────────────────────────────────────────────

    override fun onFormat(video: Boolean, format: MediaFormat) {
        if (video) {
            val sps = format.getByteBuffer("csd-0")?.stripStartCode() ?: return
            val pps = format.getByteBuffer("csd-1")?.stripStartCode() ?: return
            if (sps.size < 4) return
            val cfg = ByteArrayOutputStream()
            cfg.write(byteArrayOf(0x17, 0, 0, 0, 0)) // 关键帧|AVC, AVCPacketType 0 = 序列头
            cfg.write(byteArrayOf(
                1, sps[1], sps[2], sps[3],
                0xFF.toByte(), // lengthSizeMinusOne = 3 → 4 字节长度
                0xE1.toByte(), // numOfSequenceParameterSets = 1
                (sps.size shr 8).toByte(), sps.size.toByte()
            ))
            cfg.write(sps)
            cfg.write(byteArrayOf(1, (pps.size shr 8).toByte(), pps.size.toByte()))
            cfg.write(pps)
            videoHeader = cfg.toByteArray()
        } else {
            val e = format.getByteBuffer("csd-0")?.let { b ->
                ByteArray(b.remaining()).also { b.duplicate().get(it) }
            } ?: return
            // AF 00 + AudioSpecificConfig
            audioHeader = byteArrayOf(0xAF.toByte(), 0x00) + e
        }
    }

    override fun onSample(video: Boolean, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (!running) return
        if (basePts < 0) basePts = info.presentationTimeUs
        val ts = ((info.presentationTimeUs - basePts) / 1000).coerceAtLeast(0).toInt()
        val data = ByteArray(buf.remaining()).also { buf.get(it) }
        if (!publishing) return

        if (video) {
            val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
            if (waitKey && !key) return   // 从关键帧开始发
            waitKey = false
            val nals = annexBToAvcc(data)
            if (nals.isEmpty()) return
            val p = ByteArray(5 + nals.size)
            p[0] = if (key) 0x17 else 0x27 // 关键帧|AVC ; 非关键帧|AVC
            p[1] = 0x01                    // AVCPacketType = NALU
            System.arraycopy(nals, 0, p, 5, nals.size)
            queue.offer(Packet(true, key, ts, p))
        } else {
            queue.offer(Packet(false, false, ts, byteArrayOf(0xAF.toByte(), 0x01) + data))
        }
        if (queue.size > MAX_QUEUE) congested()
    }

    /** 队列堵了 = 网络 < 码流。丢掉视频存量，从下一个关键帧重新对齐。 */
    private fun congested() {
        queue.removeIf { isVideoPacket(it) }
        waitKey = true
        listener.onCongested()
    }

    // ── 连接线程 ────────────────────────────────────────────────────────────

    private fun run() {
        var attempt = 0
        while (running) {
            var code = 0
            try {
                session(attempt)
            } catch (e: RtmpError) {
                code = e.code
            } catch (_: InterruptedException) {
                // 停止
            } catch (e: Exception) {
                if (running) Log.w(TAG, "$e")
                code = 3005
            }
            publishing = false
            if (published) { published = false; attempt = 0 }
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            if (!running) break
            if (code != 0 && attempt == 0) listener.onState(code, MESSAGES[code] ?: "")
            if (++attempt > RETRIES) { listener.onState(-1307, MESSAGES[-1307]!!); running = false; break }
            listener.onState(1102, MESSAGES[1102]!!)
            try { Thread.sleep(1000L * attempt) } catch (_: InterruptedException) { break }
        }
    }

    class RtmpError(val code: Int, msg: String) : Exception(msg)

    private fun session(attempt: Int) {
        // rtmp://host/app/key
        val uri = try { URI(url) } catch (e: Exception) { throw RtmpError(3004, "推流地址不对：$url") }
        if (uri.scheme?.lowercase() != "rtmp") throw RtmpError(3004, "")
        val host = uri.host ?: throw RtmpError(3001, "")
        val port = if (uri.port > 0) uri.port else 1935
        val path = (uri.rawPath ?: "").trim('/').split('/', limit = 2)
        val app = path.getOrElse(0) { "" }
        val stream = path.getOrElse(1) { "" } + (uri.rawQuery?.let { "?$it" } ?: "")
        if (app.isEmpty() || stream.isEmpty()) throw RtmpError(3004, url)
        val tcUrl = "rtmp://$host" + (if (uri.port > 0) ":$port" else "") + "/$app"

        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 5000)
        } catch (e: UnknownHostException) {
            throw RtmpError(3001, e.toString())
        } catch (e: Exception) {
            throw RtmpError(3002, e.toString())
        }
        s.tcpNoDelay = true
        s.soTimeout = 8000
        socket = s
        val o = BufferedOutputStream(s.getOutputStream(), 65536).also { out = it }
        val i = DataInputStream(BufferedInputStream(s.getInputStream()))

        try {
            handshake(o, i)
        } catch (e: Exception) {
            throw RtmpError(3003, e.toString())
        }
        if (attempt == 0) listener.onState(1001, MESSAGES[1001]!!)

        inChunk = 128
        send(2, 1, 0, 0, byteArrayOf(0, 0, (chunkOut shr 8).toByte(), chunkOut.toByte())) // Set Chunk Size
        command(3, 0, "connect", 1.0,
            Amf.obj("app" to app, "type" to "nonprivate", "flashVer" to "FMLE/3.0 (compatible; FMSc/1.0)", "swfUrl" to tcUrl, "tcUrl" to tcUrl))
        expectResult(i, 1.0)
        command(3, 0, "releaseStream", 2.0, null, stream)
        command(3, 0, "FCPublish", 3.0, null, stream)
        command(3, 0, "createStream", 4.0, null)
        streamId = (expectResult(i, 4.0).getOrNull(3) as? Double)?.toInt() ?: 1

        command(8, streamId, "publish", 5.0, null, stream, "live")
        // 等 onStatus/Publish.Start；期间可能插着 ping、window-ack 等，跳过
        while (true) {
            val m = readCommand(i) ?: continue
            if (m[0] == "onStatus") {
                val info = m.getOrNull(3) as? Map<*, *>
                val code = info?.get("code") as? String ?: ""
                if (code == "NetStream.Publish.Start") break
                throw RtmpError(3004, "$code ${info?.get("description") ?: ""}")
            }
            if (m[0] == "_error") throw RtmpError(3004, "")
        }

        // 流建立了：转阻塞读，交给后台读线程盯服务器发来的控制消息
        s.soTimeout = 0
        val reader = Thread({ drainIncoming(i) }, "").apply { isDaemon = true }
        reader.start()

        sendMeta()
        videoHeader?.let { send(6, 9, streamId, 0, it) }
        audioHeader?.let { send(4, 8, streamId, 0, it) }
        flush()
        waitKey = true
        publishing = true
        published = true
        listener.onCongested()
        listener.onState(1002, MESSAGES[1002]!!)
        statAt = System.currentTimeMillis()

        try {
            while (running) {
                val p = queue.poll(200, TimeUnit.MILLISECONDS)
                if (!reader.isAlive) throw RtmpError(3004, "服务器断开了")
                if (p != null) {
                    send(if (p.video) 6 else 4, if (p.video) 9 else 8, streamId, p.ts, p.body)
                    if (p.video) {
                        vBytes += p.body.size; vFrames++
                        if (!firstVideoSent) { firstVideoSent = true; listener.onState(1009, MESSAGES[1009]!!) }
                    } else aBytes += p.body.size
                    // 攒一波再 flush，省小包（队列见空就 flush 不拖延迟）
                    if (queue.isEmpty()) flush()
                }
                tickStats()
            }
            flush()
            command(3, 0, "FCUnpublish", 6.0, null, stream)
            command(3, 0, "deleteStream", 7.0, null, streamId.toDouble())
        } catch (_: InterruptedException) {
            try {
                command(3, 0, "FCUnpublish", 6.0, null, stream)
                command(3, 0, "deleteStream", 7.0, null, streamId.toDouble())
            } catch (_: Exception) {}
        } finally {
            publishing = false
        }
    }

    class Packet(val video: Boolean, val key: Boolean, val ts: Int, val body: ByteArray)

    // ── 握手 ────────────────────────────────────────────────────────────────

    private fun handshake(o: BufferedOutputStream, i: DataInputStream) {
        val c1 = ByteArray(1536)
        Random().nextBytes(c1)
        // 头 8 字节（time + zero）置 0，后面随机填充
        for (k in 0 until 8) c1[k] = 0
        o.write(3); o.write(c1); flush()
        val s0 = i.readUnsignedByte()
        if (s0 != 3) throw RtmpError(3003, "$s0")
        val s1 = ByteArray(1536).also { i.readFully(it) }
        i.readFully(ByteArray(1536)) // s2 丢
        o.write(s1); flush()
    }

    // ── 读 ──────────────────────────────────────────────────────────────────

    class ChunkState(
        var ts: Int = 0, var len: Int = 0, var type: Int = 0, var stream: Int = 0,
        var buf: ByteArrayOutputStream? = null
    )

    class Msg(val type: Int, val payload: ByteArray)

    private fun read24(i: InputStream): Int {
        val a = i.read(); val b = i.read(); val c = i.read()
        if (a or b or c < 0) throw EOFException()
        return (a shl 16) or (b shl 8) or c
    }

    private fun readMessage(i: DataInputStream): Msg {
        while (true) {
            val basic = i.readUnsignedByte()
            val fmt = basic shr 6
            var csid = basic and 0x3F
            if (csid == 0) csid = 64 + i.readUnsignedByte()
            else if (csid == 1) csid = 64 + i.readUnsignedByte() + 256 * i.readUnsignedByte()

            val st = chunks.getOrPut(csid) { ChunkState() }
            var ts = st.ts
            if (fmt <= 2) ts = read24(i)
            if (fmt <= 1) { st.len = read24(i); st.type = i.readUnsignedByte() }
            if (fmt == 0) st.stream = java.lang.Integer.reverseBytes(i.readInt())
            // 0x00FFFFFF 是扩展时间戳哨兵，真值由后面 4 字节时间戳给
            if (ts == 0x00FFFFFF) ts = i.readInt()
            st.ts = ts

            val buf = st.buf ?: ByteArrayOutputStream().also { st.buf = it }
            val want = minOf(inChunk, st.len - buf.size()).coerceAtLeast(0)
            val tmp = ByteArray(want); i.readFully(tmp); buf.write(tmp)
            if (buf.size() >= st.len) {
                st.buf = null
                val m = Msg(st.type, buf.toByteArray())
                when (m.type) {
                    1 -> if (m.payload.size >= 4) inChunk = (ByteBuffer.wrap(m.payload).int and 0x7FFFFFFF).coerceIn(1, 0x00FFFFFF)
                    4 -> if (m.payload.size >= 6) {
                        val ev = ByteBuffer.wrap(m.payload).short.toInt()
                        if (ev == 6) { // PingRequest → 原样回 PingResponse
                            val body = byteArrayOf(0, 7) + m.payload.copyOfRange(2, 6)
                            send(2, 4, 0, 0, body); flush()
                        }
                    }
                }
                return m
            }
        }
    }

    /** 读一条消息；不是 AMF0 命令就返回 null。连接坏了抛异常。 */
    private fun readCommand(i: DataInputStream): List<Any?>? {
        val m = readMessage(i)
        if (m.type != 20) return null
        return Amf.readAll(m.payload)
    }

    /** 等指定 transaction 的回应。 */
    private fun expectResult(i: DataInputStream, tx: Double): List<Any?> {
        while (true) {
            val m = readCommand(i) ?: continue
            if (m.getOrNull(1) as? Double != tx) continue
            if (m[0] == "_result") return m
            // 不是 _result 就当错误
            val info = m.getOrNull(3) as? Map<*, *>
            throw RtmpError(3004, "${m[0]} ${info?.get("code") ?: ""} ${info?.get("description") ?: ""}")
        }
    }

    /** 后台：读服务器来的控制消息（ping、停止、错误 onStatus）。连接一断，写线程会察觉。 */
    private fun drainIncoming(i: DataInputStream) {
        try {
            while (running) {
                val m = readMessage(i)
                if (m.type == 20) {
                    val items = Amf.readAll(m.payload)
                    if (items[0] == "onStatus") {
                        val code = (items.getOrNull(3) as? Map<*, *>)?.get("code") as? String ?: ""
                        if (code.contains("Failed") || code.contains("Closed") || code.contains("Unpublish")) return
                    }
                }
            }
        } catch (_: Exception) {
            // socket 关掉了
        }
    }

    // ── 写 ──────────────────────────────────────────────────────────────────

    @Synchronized
    private fun send(csid: Int, type: Int, stream: Int, ts: Int, body: ByteArray) {
        val o = out ?: return
        val ext = ts >= 0x00FFFFFF
        val hts = if (ext) 0x00FFFFFF else ts
        fun be32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
        o.write(csid and 0x3F)
        o.write(byteArrayOf((hts shr 16).toByte(), (hts shr 8).toByte(), hts.toByte()))
        o.write(byteArrayOf((body.size shr 16).toByte(), (body.size shr 8).toByte(), body.size.toByte()))
        o.write(type)
        o.write(byteArrayOf(stream.toByte(), (stream shr 8).toByte(), (stream shr 16).toByte(), (stream shr 24).toByte()))
        if (ext) o.write(be32(ts))
        var off = 0
        while (off < body.size) {
            if (off > 0) { o.write((3 shl 6) or (csid and 0x3F)); if (ext) o.write(be32(ts)) }
            val n = minOf(chunkOut, body.size - off)
            o.write(body, off, n)
            off += n
        }
    }

    @Synchronized
    private fun flush() { out?.flush() }

    private fun command(csid: Int, stream: Int, name: String, tx: Double, obj: Any?, vararg extra: Any?) {
        val b = ByteArrayOutputStream()
        Amf.write(b, name); Amf.write(b, tx); Amf.write(b, obj)
        for (e in extra) Amf.write(b, e)
        send(csid, 20, stream, 0, b.toByteArray())
        flush()
    }

    private fun sendMeta() {
        val b = ByteArrayOutputStream()
        Amf.write(b, "@setDataFrame")
        Amf.write(b, "onMetaData")
        Amf.writeEcma(b, linkedMapOf(
            "width" to videoWidth.toDouble(), "height" to videoHeight.toDouble(),
            "videocodecid" to 7.0,  // AVC
            "audiocodecid" to 10.0, // AAC
            "framerate" to fps.toDouble(),
            "audiochannels" to 1.0, "stereo" to false))
        send(5, 18, streamId, 0, b.toByteArray())
    }

    // ── 码流统计 → UI（JSON）─────────────────────────────────────────────────

    private fun tickStats() {
        val now = System.currentTimeMillis()
        val dt = now - statAt
        if (dt < 1000) return
        val vk = 8.0 * vBytes / dt
        val ak = 8.0 * aBytes / dt
        val fps = 1000.0 * vFrames / dt
        val cached = queue.count { it.video }
        statAt = now; vBytes = 0; aBytes = 0; vFrames = 0
        val q = when {
            queue.size < 10 -> 1
            queue.size < 40 -> 2
            queue.size < 120 -> 3
            else -> 5
        }
        listener.onNetStatus(JSONObject()
            .put("videoBitrate", vk.toInt())
            .put("audioBitrate", ak.toInt())
            .put("videoFPS", Math.round(fps))
            .put("videoGOP", gopSeconds)
            .put("netSpeed", (vk + ak).toInt())
            .put("netJitter", 0)
            .put("netQualityLevel", q)
            .put("videoWidth", videoWidth)
            .put("videoHeight", videoHeight)
            .put("videoCache", cached)
            .put("audioCache", queue.size - cached))
    }
}
