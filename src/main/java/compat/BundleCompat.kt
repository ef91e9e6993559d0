/* Bundle reads whose platform form changed across SDK versions. */
package compat

import android.os.Bundle
import android.os.Parcelable

object BundleCompat {
    /** The Parcelable stored under [key] in [bundle], or null. */
    @Suppress("DEPRECATION")
    @JvmStatic fun getParcelable(bundle: Bundle, key: String): Parcelable? = bundle.getParcelable(key)
}
