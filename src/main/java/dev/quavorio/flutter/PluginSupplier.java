/*
 * Implements Function0 over a QuavoRioPlugin. invoke returns the result of readActivity for kind 0,
 * getHost for kind 1, and getActivity for any other kind.
 */
package dev.quavorio.flutter;

public final class PluginSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final QuavoRioPlugin plugin;
    public PluginSupplier(QuavoRioPlugin plugin, int kind) { this.kind = kind; this.plugin = plugin; }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return QuavoRioPlugin.readActivity(plugin);
            case 1: return QuavoRioPlugin.getHost(plugin);
            default: return QuavoRioPlugin.getActivity(plugin);
        }
    }
}
