/*
 * Bridges the platform ValueCallback to the program's own ValueCallback2 by handing each received
 * value to MiniWebGameView.deliverScriptResult.
 */
package dev.quavorio;

import android.webkit.ValueCallback;

import functions.ValueCallback2;

public final class StringValueCallbackAdapter implements ValueCallback {
    public final ValueCallback2 callback;

    public StringValueCallbackAdapter(ValueCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The cast assumes the received value is a String or null.
        MiniWebGameView.deliverScriptResult((String) value, callback);
    }
}
