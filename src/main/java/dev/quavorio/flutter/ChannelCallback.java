/*
 * Implements Function1 over three stored objects whose types depend on kind. invoke casts them and
 * its single argument, then returns the result of EngineHost.sendEngineEvent for kind 0,
 * MediaPicker.permissionCallback for kind 1, or QuavoRioPlugin.parkHost for any other kind.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

public final class ChannelCallback implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public ChannelCallback(Object first, Object second, Object third, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; }
    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            // For this kind the argument is read as a Long native handle. The other kinds read it
            // as a Boolean.
            case 0: return EngineHost.sendEngineEvent((String) first, (String) second, (String) third, (Long) value);
            case 1: return MediaPicker.permissionCallback((kotlin.jvm.functions.Function0) second, (MethodChannel.Result) third, (String) first, (Boolean) value);
            default: return QuavoRioPlugin.parkHost((QuavoRioPlugin) first, (EngineHost) second, (MethodChannel.Result) third, (Boolean) value);
        }
    }
    /**
     * Shortcut constructor for kind 1, taking the Function0 value, the channel result and a string,
     * in that order.
     */
    public ChannelCallback(kotlin.jvm.functions.Function0 second, MethodChannel.Result third, String first) { this.kind = 1; this.second = second; this.third = third; this.first = first; }
}
