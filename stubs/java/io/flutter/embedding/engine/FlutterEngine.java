/*
 * Stand-in for Flutter's FlutterEngine: no Dart VM. It holds the platform side's messenger, the
 * texture and platform-view registries and the plugins; getDartExecutor() is the other end of the
 * messenger, for whatever plays the Dart side. Messages are delivered at once, on the caller's
 * thread.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links a platform end and a Dart end of an in-process messenger and attaches plugins to the
 * engine, and to the activity binding once one is set. In Flutter, getPlugins() gives a plugin
 * registry that skips a second plugin of a class already added. Here addPlugin lives on the engine
 * and attaches duplicates again, and getPlugins() returns the live list.
 */
public final class FlutterEngine {
    private final End platform = new End();
    private final End dart = new End();
    private final TextureRegistry textures = new TextureRegistry();
    private final PlatformViewRegistry platformViews = new PlatformViewRegistry();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        platform.peer = dart;
        dart.peer = platform;
        binding = new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), platform, textures, platformViews);
    }

    /** The Dart side's end of the messenger. */
    public BinaryMessenger getDartExecutor() { return dart; }

    public TextureRegistry getTextureRegistry() { return textures; }

    public PlatformViewRegistry getPlatformViewRegistry() { return platformViews; }

    public ActivityPluginBinding getActivityPluginBinding() { return activityBinding; }

    public List<FlutterPlugin> getPlugins() { return plugins; }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public void destroy() {
        for (FlutterPlugin p : plugins) p.onDetachedFromEngine(binding);
        plugins.clear();
    }

    private static final class End implements BinaryMessenger {
        End peer;
        final Map<String, Handler> handlers = new HashMap<>();

        @Override
        public void send(String channel, Object message, Reply reply) {
            Handler h;
            synchronized (peer.handlers) {
                h = peer.handlers.get(channel);
            }
            Reply r = reply != null ? reply : x -> { };
            if (h == null) r.reply(null);
            else h.onMessage(message, r);
        }

        @Override
        public void setMessageHandler(String channel, Handler handler) {
            synchronized (handlers) {
                if (handler == null) handlers.remove(channel);
                else handlers.put(channel, handler);
            }
        }
    }
}
