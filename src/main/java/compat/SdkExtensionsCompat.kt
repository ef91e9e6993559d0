/* Platform version checks that are newer than the oldest supported SDK. */
package compat

import android.os.Build
import android.os.ext.SdkExtensions

object SdkExtensionsCompat {
    /** The platform's SDK extension version for Android R (API 30+). */
    @JvmStatic fun extensionVersion(): Int = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
}
