/*
 * AMF0 (Action Message Format 0) encoding and decoding for RTMP command and data messages:
 * numbers, booleans, strings (long strings past 65535 bytes), objects, ECMA arrays, strict
 * arrays, null and undefined. Numbers are read back as Double and objects as ordered maps.
 */
package dev.quavorio

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer

object Amf {

    /** An AMF0 object (marker 0x03) with its keys in the given order. */
    fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

    /** Writes one value: Number, Boolean, String, Map (as object), List / Array (strict array) or null. */
    fun write(out: OutputStream, value: Any?) {
        when (value) {
            null -> out.write(0x05)
            is Number -> { out.write(0x00); out.write(ByteBuffer.allocate(8).putDouble(value.toDouble()).array()) }
            is Boolean -> { out.write(0x01); out.write(if (value) 1 else 0) }
            is String -> {
                val b = value.toByteArray(Charsets.UTF_8)
                if (b.size > 0xFFFF) { out.write(0x0C); out.write(ByteBuffer.allocate(4).putInt(b.size).array()) }
                else { out.write(0x02); u16(out, b.size) }
                out.write(b)
            }
            is Map<*, *> -> { out.write(0x03); props(out, value) }
            is List<*> -> { out.write(0x0A); out.write(ByteBuffer.allocate(4).putInt(value.size).array()); value.forEach { write(out, it) } }
            is Array<*> -> write(out, value.toList())
            else -> throw IllegalArgumentException("AMF0 cannot encode ${value.javaClass.name}")
        }
    }

    /** Writes an ECMA array (marker 0x08): a 32-bit count, then the pairs and the object end. */
    fun writeEcma(out: OutputStream, map: Map<String, Any?>) {
        out.write(0x08)
        out.write(ByteBuffer.allocate(4).putInt(map.size).array())
        props(out, map)
    }

    /** Reads every value in payload, in order. */
    fun readAll(payload: ByteArray): List<Any?> {
        val b = ByteBuffer.wrap(payload)
        val items = ArrayList<Any?>()
        while (b.hasRemaining()) items.add(read(b))
        return items
    }

    private fun props(out: OutputStream, map: Map<*, *>) {
        for ((k, v) in map) {
            val key = k.toString().toByteArray(Charsets.UTF_8)
            u16(out, key.size); out.write(key)
            write(out, v)
        }
        out.write(byteArrayOf(0, 0, 0x09))
    }

    private fun u16(out: OutputStream, n: Int) { out.write(n shr 8 and 0xFF); out.write(n and 0xFF) }

    private fun str(b: ByteBuffer, len: Int): String =
        ByteArray(len).also { b.get(it) }.toString(Charsets.UTF_8)

    private fun readProps(b: ByteBuffer): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        while (true) {
            val key = str(b, b.short.toInt() and 0xFFFF)
            if (key.isEmpty() && b.get(b.position()).toInt() == 0x09) { b.get(); return m }
            m[key] = read(b)
        }
    }

    private fun read(b: ByteBuffer): Any? = when (val t = b.get().toInt() and 0xFF) {
        0x00 -> b.double
        0x01 -> b.get().toInt() != 0
        0x02 -> str(b, b.short.toInt() and 0xFFFF)
        0x03 -> readProps(b)
        0x05, 0x06 -> null
        0x08 -> { b.int; readProps(b) }
        0x0A -> (0 until b.int).map { read(b) }
        0x0B -> b.double.also { b.short }
        0x0C -> str(b, b.int)
        else -> throw IllegalArgumentException("AMF0 marker $t")
    }
}
