/* Stand-in for the plugin registrant that Flutter's tool generates: registers this app's plugins. */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.addPlugin(new dev.quavorio.flutter.QuavoRioPlugin());
    }
}
