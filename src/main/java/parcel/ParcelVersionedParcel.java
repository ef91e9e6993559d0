/*
 * Reads and writes versioned fields in an Android Parcel inside a frame that starts at frameStart
 * and ends at frameEnd. Each field is written as a size slot, its id, then its data; writeField
 * reserves the slot and fills it in once the next field starts. seekToField walks from header to
 * header, jumping by each stored size, until it finds the wanted id, passes it, or reaches the
 * frame end. createSubParcel opens a nested frame that shares the same Parcel and caches and has a
 * two-space deeper prefix.
 */
package parcel;

import text.Strings;

import android.os.Parcel;
import android.util.SparseIntArray;

import collection.IntKeyMap;

public final class ParcelVersionedParcel extends VersionedParcel {
    /**
     * Offset of the next field header to read; it starts at frameStart and moves forward by each
     * field's stored size.
     */
    public int currentPosition;
    public final int frameEnd;
    public final int frameStart;
    public final Parcel parcel;
    public final String prefix;
    /**
     * Maps each written field id to the offset of its size slot, so the size can be filled in
     * later.
     */
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public int writeFieldId = -1;
    public int readFieldId = -1;

    public ParcelVersionedParcel(Parcel parcel) {
        // Covers the parcel from its current position to its data size, with an empty prefix and
        // new empty caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new IntKeyMap(0), new IntKeyMap(0), new IntKeyMap(0));
    }

    @Override
    public final ParcelVersionedParcel createSubParcel() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int end = this.currentPosition;
        // If no field has been read in this frame yet, the sub-parcel reaches to the frame end;
        // otherwise it ends at the next field header.
        if (end == this.frameStart) {
            end = this.frameEnd;
        }
        return new ParcelVersionedParcel(parcel, dataPosition, end, Strings.build(new StringBuilder(), this.prefix, "  "), this.readCache, this.writeCache, this.parcelCache);
    }

    @Override
    public final boolean seekToField(int fieldId) {
        while (true) {
            int position = this.currentPosition;
            if (position >= this.frameEnd) {
                // At the frame end the answer depends only on whether the last header read had the
                // wanted id.
                return this.readFieldId == fieldId;
            }
            int lastId = this.readFieldId;
            if (lastId == fieldId) {
                return true;
            }
            // Ids are compared as decimal strings, so 10 sorts before 9; the search stops once the
            // current id sorts after the wanted one.
            if (String.valueOf(lastId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Each field is stored as its size, its id, then its data.
            Parcel parcel = this.parcel;
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            this.readFieldId = parcel.readInt();
            // The stored size counts from the start of the header, so adding it lands on the next
            // field's header.
            this.currentPosition += size;
        }
    }

    @Override
    public final void writeField(int fieldId) {
        int previousId = this.writeFieldId;
        Parcel parcel = this.parcel;
        // Go back and fill in the size of the previous field.
        if (previousId >= 0) {
            // Example: a field whose slot is at 100, with 8 header bytes and 12 data bytes, leaves
            // the position at 120, so 20 is written at 100 and the position goes back to 120.
            int slot = this.fieldPositions.get(previousId);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(slot);
            parcel.writeInt(dataPosition - slot);
            parcel.setDataPosition(dataPosition);
        }
        this.writeFieldId = fieldId;
        this.fieldPositions.put(fieldId, parcel.dataPosition());
        // The zero is a placeholder for the size, filled in when the next field starts.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    public ParcelVersionedParcel(Parcel parcel, int frameStart, int frameEnd, String prefix, IntKeyMap readCache, IntKeyMap writeCache, IntKeyMap parcelCache) {
        super(readCache, writeCache, parcelCache);
        this.parcel = parcel;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.currentPosition = frameStart;
        this.prefix = prefix;
    }
}
