/*
 * Stand-in for Flutter's ActivityPluginBinding: the activity and the listeners that its results
 * and permission answers are handed to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers each result to the listeners in the order they were added and stops at the first that
 * returns true, unlike Flutter, which hands it to every listener. Only result and permission
 * listeners exist here.
 */
public final class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> results = new ArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissions = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() { return activity; }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener l) { results.add(l); }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) { results.remove(l); }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
        permissions.add(l);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
        permissions.remove(l);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(results)) {
            if (l.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] names, int[] grants) {
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(permissions)) {
            if (l.onRequestPermissionsResult(requestCode, names, grants)) return true;
        }
        return false;
    }
}
