// Stand-in for AndroidX's ActivityResultRegistry (not served by Maven): only the members this project calls.
package result;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityResultRegistry {
    /** Callback and contract of each key that can take a result now. */
    public final Map<String, CallbackAndContract> containers = new HashMap<>();
    /** Results that came while no callback was registered for their key. */
    public final LinkedHashMap<String, Object> pendingResults = new LinkedHashMap<>();
    /** Raw results (code and data) kept for keys, as saved state holds them. */
    public final Bundle pendingBundle = new Bundle();

    /** Forgets the key: its callback and any result still waiting for it. */
    public void unregister(String key) {
        containers.remove(key);
        pendingResults.remove(key);
        pendingBundle.remove(key);
    }
}
