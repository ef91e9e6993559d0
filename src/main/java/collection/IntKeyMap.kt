/* A map with int keys, for the caches that versioned parcels share. */
package collection

import android.util.SparseArray

class IntKeyMap<V>(capacity: Int) : SparseArray<V>(capacity)
