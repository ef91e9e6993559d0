/*
 * Bridges the platform ValueCallback to a Kotlin Function1 by handing each received
 * value to MiniWebGameView.deliverScriptResult.
 */
package dev.quavorio;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class StringValueCallbackAdapter implements ValueCallback {
    public final Function1 callback;

    public StringValueCallbackAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The cast assumes the received value is a String or null.
        MiniWebGameView.deliverScriptResult((String) value, callback);
    }
}
