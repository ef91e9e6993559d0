/*
 * Drives RtmpPublisher against the loopback RtmpListener. The tests check the RTMP command
 * sequence of one publish session, and check that reconnects after dropped connections publish
 * again. The Listener's onState codes are the only signal the test reads; code 1002 counts as a
 * finished publish and is awaited through a latch or a queue. The publisher is then stopped and
 * the listener joined, so its recorded commands are complete before they are read.
 */
package dev.quavorio

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtmpPublisherTest {

    @Test
    fun handshakesConnectsCreatesAStreamAndPublishes() {
        val server = RtmpListener()
        val seen = server.commands
        val started = CountDownLatch(1)
        val pub = RtmpPublisher("rtmp://127.0.0.1:${server.port}/live/key1", object : RtmpPublisher.Listener {
            override fun onState(code: Int, msg: String) { if (code == 1002) started.countDown() }
            override fun onCongested() {}
            override fun onNetStatus(data: JSONObject) {}
        })
        pub.start()
        assertTrue(started.await(10, TimeUnit.SECONDS))
        pub.stop(); server.join(5000)
        // Index 2 of an AMF0 command is its command object, after the name and the transaction id.
        val connect = seen.first { it[0] == "connect" }[2] as Map<*, *>
        assertEquals("live", connect["app"])
        assertEquals("rtmp://127.0.0.1:${server.port}/live", connect["tcUrl"])
        // The listener answers only connect, createStream and publish; the other four commands are
        // recorded without a reply.
        assertEquals(listOf("connect", "releaseStream", "FCPublish", "createStream", "publish", "FCUnpublish", "deleteStream"), seen.map { it[0] })
        // The stream key and the app name "live" both come from the URL's path segments.
        assertEquals(listOf("publish", 5.0, null, "key1", "live"), seen[4])
    }

    @Test
    fun eachReconnectThatPublishesStartsTheRetriesOver() {
        // Five connections: the first one plus one for each of the four drops.
        val server = RtmpListener(connections = 5)
        val states = LinkedBlockingQueue<Int>()
        val pub = RtmpPublisher("rtmp://127.0.0.1:${server.port}/live/key1", object : RtmpPublisher.Listener {
            override fun onState(code: Int, msg: String) { states += code }
            override fun onCongested() {}
            override fun onNetStatus(data: JSONObject) {}
        })
        pub.start()
        // four drops, each followed by a reconnect that publishes again
        val seen = ArrayList<Int>()
        repeat(5) { n ->
            if (n > 0) server.drop()
            // Drains states until a 1002 or -1307 arrives, or until 10 s pass with no state, then
            // goes on to the next drop.
            while (true) { val c = states.poll(10, TimeUnit.SECONDS) ?: break; seen += c; if (c == 1002 || c == -1307) break }
        }
        pub.stop(); server.join(5000)
        assertEquals(seen.toString(), 5, seen.count { it == 1002 })
    }
}
