/* Stand-in for Flutter's FlutterPlugin and its binding. */
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/**
 * Unlike Flutter's binding, this one offers only the context, the messenger and the two
 * registries, with no engine or asset lookup.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger,
                TextureRegistry textureRegistry, PlatformViewRegistry platformViewRegistry) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
        }

        public Context getApplicationContext() { return applicationContext; }

        public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }

        public TextureRegistry getTextureRegistry() { return textureRegistry; }

        public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }
    }
}
