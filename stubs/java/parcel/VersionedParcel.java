// Stand-in for AndroidX's VersionedParcel (not served by Maven): only the members this project calls.
package parcel;

import collection.IntKeyMap;

public abstract class VersionedParcel {
    protected final IntKeyMap readCache;
    protected final IntKeyMap writeCache;
    protected final IntKeyMap parcelCache;

    public VersionedParcel(IntKeyMap readCache, IntKeyMap writeCache, IntKeyMap parcelCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelCache = parcelCache;
    }

    /** A parcel for a nested object, sharing this one's data and caches. */
    public abstract VersionedParcel createSubParcel();

    /** Moves to the field with this id; false when the parcel has no such field. */
    public abstract boolean seekToField(int fieldId);

    /** Starts writing the field with this id. */
    public abstract void writeField(int fieldId);
}
