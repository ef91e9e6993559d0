/*
 * Ties one registered result callback to a lifecycle owner by observing its events. On ON_START it
 * puts a CallbackAndContract for the key into the registry's containers, then hands the callback
 * any result already waiting for that key, first from pendingResults and then from the pending
 * Bundle. On ON_STOP the key's container is removed, so no callback is registered for it while
 * stopped, and on ON_DESTROY the key is unregistered from the registry.
 */
package result;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contract.ActivityResultContract;

import compat.BundleCompat;

public final class ResultLifecycleObserver implements LifecycleEventObserver {
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    public final ActivityResultRegistry registry;

    public ResultLifecycleObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (Lifecycle.Event.ON_START.equals(event)) {
            // Runs on every start, because ON_STOP removes the entry.
            registry.containers.put(key, new CallbackAndContract(contract, callback));
            // Deliver a result that arrived while the owner was stopped.
            if (registry.pendingResults.containsKey(key)) {
                // The stored result is removed before the callback runs, so it is delivered only
                // once.
                Object result = registry.pendingResults.get(key);
                registry.pendingResults.remove(key);
                callback.onActivityResult(result);
            }
            // The Bundle keeps a result code and data; they are removed and then turned into the
            // result type by the contract's parseResult before delivery.
            ActivityResult pending = (ActivityResult) BundleCompat.getParcelable(registry.pendingBundle, key);
            if (pending != null) {
                registry.pendingBundle.remove(key);
                callback.onActivityResult(contract.parseResult(pending.resultCode, pending.data));
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            registry.containers.remove(key);
            return;
        }
        if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            registry.unregister(key);
        }
    }
}
