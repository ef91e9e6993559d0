/*
 * Checks Amf's encoder byte by byte for each kind of value, and checks that readAll turns a run of
 * written values back into equal Kotlin values.
 */
package dev.quavorio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class AmfTest {
    private fun enc(v: Any?) = ByteArrayOutputStream().also { Amf.write(it, v) }.toByteArray()
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun encodesEachValueType() {
        assertArrayEquals(bytes(0x00, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0), enc(1.0))
        assertArrayEquals(bytes(0x00, 0x40, 0x14, 0, 0, 0, 0, 0, 0), enc(5))
        assertArrayEquals(bytes(0x01, 1), enc(true))
        // A string is written as its marker, a two-byte length (here 0, 2) and then the
        // characters.
        assertArrayEquals(bytes(0x02, 0, 2, 'h'.code, 'i'.code), enc("hi"))
        assertArrayEquals(bytes(0x05), enc(null))
        assertArrayEquals(bytes(0x03, 0, 1, 'a'.code, 0x01, 0, 0, 0, 0x09), enc(Amf.obj("a" to false)))
        // An array carries a four-byte element count before its elements.
        assertArrayEquals(bytes(0x0A, 0, 0, 0, 1, 0x05), enc(listOf(null)))
        // 70000 characters are more than a two-byte length can hold (65535), so the long-string
        // marker is expected.
        val long = "x".repeat(70000)
        assertEquals(0x0C, enc(long)[0].toInt())
        val ecma = ByteArrayOutputStream().also { Amf.writeEcma(it, linkedMapOf("w" to 2.0)) }.toByteArray()
        assertArrayEquals(bytes(0x08, 0, 0, 0, 1, 0, 1, 'w'.code, 0x00, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x09), ecma)
    }

    @Test
    fun readsBackWhatItWrites() {
        val out = ByteArrayOutputStream()
        listOf("connect", 1.0, Amf.obj("app" to "live", "n" to null), null, listOf(true, "s")).forEach { Amf.write(out, it) }
        assertEquals(listOf("connect", 1.0, mapOf("app" to "live", "n" to null), null, listOf(true, "s")), Amf.readAll(out.toByteArray()))
    }
}
