package dev.quavorio

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An RTMP server on this machine for a publisher's connections, one after another (drop ends the
 * current one): it checks the handshake and the chunk size, answers connect, createStream and
 * publish, and keeps every AMF0 command and every other message (type to body) until the
 * publisher goes away. Messages must fit one chunk, as all sent here do.
 */
class RtmpListener(connections: Int = 1) : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val commands = CopyOnWriteArrayList<List<Any?>>()
    val messages = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
    @Volatile private var client: java.net.Socket? = null
    private val thread = Thread { repeat(connections) {
        server.accept().also { client = it }.use { serve(DataInputStream(it.getInputStream()), it.getOutputStream()) } } }
        .apply { isDaemon = true; start() }

    fun drop() = client?.close()

    private fun serve(i: DataInputStream, o: OutputStream) {
        check(i.readUnsignedByte() == 3)          // C0
        val c1 = ByteArray(1536).also { i.readFully(it) }
        o.write(3); o.write(ByteArray(1536) { 7 }); o.write(c1); o.flush()   // S0 S1 S2
        val c2 = ByteArray(1536).also { i.readFully(it) }
        check(c2.all { it == 7.toByte() })        // C2 echoes S1
        val (type, size) = readMsg(i)
        check(type == 1 && java.nio.ByteBuffer.wrap(size).int == 4096)
        while (true) {
            val (ty, body) = try { readMsg(i) } catch (e: java.io.IOException) { return }
            if (ty != 20) { messages.add(ty to body); continue }
            val cmd = Amf.readAll(body); commands.add(cmd)
            when (cmd[0]) {
                "connect" -> reply(o, "_result", 1.0, null, Amf.obj("code" to "NetConnection.Connect.Success"))
                "createStream" -> reply(o, "_result", 4.0, null, 1.0)
                "publish" -> reply(o, "onStatus", 0.0, null, Amf.obj("code" to "NetStream.Publish.Start"))
            }
        }
    }

    private fun readMsg(i: DataInputStream): Pair<Int, ByteArray> {
        check(i.readUnsignedByte() shr 6 == 0)
        i.readFully(ByteArray(3))
        val len = (i.readUnsignedByte() shl 16) or (i.readUnsignedByte() shl 8) or i.readUnsignedByte()
        val type = i.readUnsignedByte()
        i.readFully(ByteArray(4))
        return type to ByteArray(len).also { i.readFully(it) }
    }

    private fun reply(o: OutputStream, vararg items: Any?) {
        val b = ByteArrayOutputStream().also { out -> items.forEach { Amf.write(out, it) } }.toByteArray()
        o.write(byteArrayOf(3, 0, 0, 0, 0, 0, b.size.toByte(), 20, 0, 0, 0, 0)); o.write(b); o.flush()
    }

    /** Waits for the publisher to go away (at most ms), then stops listening. */
    fun join(ms: Long) { thread.join(ms); server.close() }

    override fun close() = server.close()
}
