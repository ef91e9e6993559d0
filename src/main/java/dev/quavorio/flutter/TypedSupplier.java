/*
 * Implements Function0 with two untyped slots whose meaning depends on kind. Kind 0 reads an
 * IdCallback and a String for HostSheets.notifyItemPicked, and any other kind reads a plugin and a
 * host for QuavoRioPlugin.releaseHost.
 */
package dev.quavorio.flutter;

public final class TypedSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * Unlike most of these classes, this constructor takes kind as its first argument.
     */
    public TypedSupplier(int kind, Object first, Object second) { this.kind = kind; this.first = first; this.second = second; }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return HostSheets.notifyItemPicked((IdCallback) first, (String) second);
            default: return QuavoRioPlugin.releaseHost((QuavoRioPlugin) first, (EngineHost) second);
        }
    }
}
