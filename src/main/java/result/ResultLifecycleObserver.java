/*
 * Ties one registered result callback to a lifecycle owner by observing its events. On ON_START it
 * puts a CallbackAndContract for the key into the registry's containers, then hands the callback
 * any result already waiting for that key, first from pendingResults and then from the pending
 * Bundle. On ON_STOP the key's container is removed, so no callback is registered for it while
 * stopped, and on ON_DESTROY the key is unregistered from the registry.
 */
package result;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contract.ActivityResultContract;

import compat.BundleCompat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultLifecycleObserver implements LifecycleEventObserver {
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    public final ActivityResultRegistry registry;

    public ResultLifecycleObserver(ActivityResultRegistry activityResultRegistry, String str, ActivityResultCallback activityResultCallback, ActivityResultContract activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        boolean equals = Lifecycle.Event.ON_START.equals(event);
        ActivityResultRegistry activityResultRegistry = this.registry;
        Map map = activityResultRegistry.containers;
        String str = this.key;
        if (equals) {
            Bundle bundle = activityResultRegistry.pendingBundle;
            LinkedHashMap linkedHashMap = activityResultRegistry.pendingResults;
            ActivityResultContract activityResultContract = this.contract;
            ActivityResultCallback activityResultCallback = this.callback;
            // Runs on every start, because ON_STOP removes the entry.
            map.put(str, new CallbackAndContract(activityResultContract, activityResultCallback));
            // Deliver a result that arrived while the owner was stopped.
            if (linkedHashMap.containsKey(str)) {
                // The stored result is removed before the callback runs, so it is delivered only
                // once.
                Object obj = linkedHashMap.get(str);
                linkedHashMap.remove(str);
                activityResultCallback.onActivityResult(obj);
            }
            // The Bundle keeps a result code and data; they are removed and then turned into the
            // result type by the contract's parseResult before delivery.
            ActivityResult activityResult = (ActivityResult) BundleCompat.getParcelable(bundle, str);
            if (activityResult != null) {
                bundle.remove(str);
                activityResultCallback.onActivityResult(activityResultContract.parseResult(activityResult.resultCode, activityResult.data));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            map.remove(str);
            return;
        }
        if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            activityResultRegistry.unregister(str);
        }
    }
}
