package dev.quavorio

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtmpPublisherTest {

    /** Reads one message that fits a single chunk (all commands here do). */
    private fun readMsg(i: DataInputStream): Pair<Int, ByteArray> {
        val basic = i.readUnsignedByte()
        assertEquals(0, basic shr 6)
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

    @Test
    fun handshakesConnectsCreatesAStreamAndPublishes() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val seen = ArrayList<List<Any?>>()
        val t = Thread {
            server.accept().use { s ->
                val i = DataInputStream(s.getInputStream()); val o = s.getOutputStream()
                assertEquals(3, i.readUnsignedByte())          // C0
                val c1 = ByteArray(1536).also { i.readFully(it) }
                o.write(3); o.write(ByteArray(1536) { 7 }); o.write(c1); o.flush()   // S0 S1 S2
                val c2 = ByteArray(1536).also { i.readFully(it) }
                assertTrue(c2.all { it == 7.toByte() })        // C2 echoes S1
                val (type, size) = readMsg(i)
                assertEquals(1, type); assertEquals(4096, java.nio.ByteBuffer.wrap(size).int)
                while (true) {
                    val (ty, body) = readMsg(i)
                    if (ty != 20) continue
                    val cmd = Amf.readAll(body); seen.add(cmd)
                    when (cmd[0]) {
                        "connect" -> reply(o, "_result", 1.0, null, Amf.obj("code" to "NetConnection.Connect.Success"))
                        "createStream" -> reply(o, "_result", 4.0, null, 1.0)
                        "publish" -> { reply(o, "onStatus", 0.0, null, Amf.obj("code" to "NetStream.Publish.Start")); break }
                    }
                }
                Thread.sleep(500)
            }
        }.apply { start() }
        val started = CountDownLatch(1)
        val pub = RtmpPublisher("rtmp://127.0.0.1:${server.localPort}/live/key1", object : RtmpPublisher.Listener {
            override fun onState(code: Int, msg: String) { if (code == 1002) started.countDown() }
            override fun onCongested() {}
            override fun onNetStatus(data: JSONObject) {}
        })
        pub.start()
        assertTrue(started.await(10, TimeUnit.SECONDS))
        pub.stop(); t.join(5000); server.close()
        val connect = seen.first { it[0] == "connect" }[2] as Map<*, *>
        assertEquals("live", connect["app"])
        assertEquals("rtmp://127.0.0.1:${server.localPort}/live", connect["tcUrl"])
        assertEquals(listOf("connect", "releaseStream", "FCPublish", "createStream", "publish"), seen.map { it[0] })
        assertEquals(listOf("publish", 5.0, null, "key1", "live"), seen.last())
    }
}
