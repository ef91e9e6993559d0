/*
 * Implements Function1 around a MethodChannel.Result. Kind 0 unboxes the argument to a boolean for
 * EngineHost.replyGranted, and any other kind casts it to a String for GameView.replySuccess.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1 {
    public final int kind;
    public final MethodChannel.Result result;
    public ResultCallback(MethodChannel.Result result, int kind) { this.kind = kind; this.result = result; }
    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            // Unboxing means a null argument throws NullPointerException here. The String cast in
            // the other branch lets null through.
            case 0: return EngineHost.replyGranted(result, (Boolean) value);
            default: return GameView.replySuccess(result, (String) value);
        }
    }
}
