/*
 * Writes an int under field id 1 and a string under id 3 into one Parcel, rewinds it, and checks
 * that a second wrapper finds ids 1 and 3 by seeking but reports id 2, which was never written, as
 * missing.
 */
package parcel

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelVersionedParcelTest {
    @Test
    fun writesAndReadsFieldsById() {
        val p = Parcel.obtain()
        val out = ParcelVersionedParcel(p)
        out.writeField(1); p.writeInt(10)
        out.writeField(3); p.writeString("three")
        out.writeField(4) // fills in the size of field 3
        p.setDataPosition(0)
        val r = ParcelVersionedParcel(p)
        assertTrue(r.seekToField(1)); assertEquals(10, p.readInt())
        assertFalse(r.seekToField(2))
        assertTrue(r.seekToField(3)); assertEquals("three", p.readString())
        p.recycle()
    }
}
