/*
 * Stand-in for Flutter's PlatformViewRegistry. create() is what the Dart side's platform-view
 * request does in Flutter: it finds the factory of a view type and builds a view.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformView create(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) throw new IllegalStateException("no factory for " + viewTypeId);
        return factory.create(context, viewId, args);
    }
}
