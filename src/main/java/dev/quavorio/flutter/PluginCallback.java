/*
 * Implements Function1 over a QuavoRioPlugin. invoke casts its argument to a List for sendEvents
 * when kind is 0, or to a Map for sendTexture otherwise, and a value of the wrong type throws
 * ClassCastException.
 */
package dev.quavorio.flutter;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class PluginCallback implements Function1 {
    public final int kind;
    public final QuavoRioPlugin plugin;
    public PluginCallback(QuavoRioPlugin plugin, int kind) { this.kind = kind; this.plugin = plugin; }
    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0: return QuavoRioPlugin.sendEvents(plugin, (List) value);
            default: return QuavoRioPlugin.sendTexture(plugin, (Map) value);
        }
    }
}
