/*
 * Drives a ResultLifecycleObserver by hand through lifecycle events against a registry whose
 * pending stores were filled in advance. Start must register key k, hand both waiting results to
 * the callback and empty both stores. Stop and destroy must each leave k unregistered, and a
 * second start must deliver nothing new.
 */
package result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultLifecycleObserverTest {
    @Test
    public void registersOnStartDeliversWaitingResultsAndUnregistersOnDestroy() {
        ActivityResultRegistry registry = new ActivityResultRegistry();
        List<Object> got = new ArrayList<>();
        // Returns the result code itself, so the bundled ActivityResult(7, null) reaches the
        // callback as 7.
        ActivityResultContract<Void, Integer> codes = new ActivityResultContract<Void, Integer>() {
            @Override
            public Integer parseResult(int resultCode, Intent intent) {
                return resultCode;
            }
        };
        ResultLifecycleObserver observer = new ResultLifecycleObserver(registry, "k", got::add, codes);
        registry.pendingResults.put("k", "early");
        registry.pendingBundle.putParcelable("k", new ActivityResult(7, null));

        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        assertTrue(registry.containers.containsKey("k"));
        assertEquals(Arrays.asList("early", 7), got);
        assertTrue(registry.pendingResults.isEmpty() && registry.pendingBundle.isEmpty());

        observer.onStateChanged(null, Lifecycle.Event.ON_STOP);
        assertFalse(registry.containers.containsKey("k"));
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        observer.onStateChanged(null, Lifecycle.Event.ON_DESTROY);
        assertFalse(registry.containers.containsKey("k"));
        // The second start found both pending stores already empty, so the callback still holds
        // only the two earlier results.
        assertEquals(2, got.size());
    }
}
