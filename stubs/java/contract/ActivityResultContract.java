// Stand-in for AndroidX's ActivityResultContract (not served by Maven): only the members this project calls.
package contract;

import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    /** Turns a result code and its data into the result the callback gets. */
    public abstract O parseResult(int resultCode, Intent intent);
}
