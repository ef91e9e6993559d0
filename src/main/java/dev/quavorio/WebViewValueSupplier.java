/*
 * Exposes one of three MiniWebGameView queries as a no-argument Action, chosen by the kind given
 * at construction.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

public final class WebViewValueSupplier implements Function0 {
    public final MiniWebGameView webView;

    public final int kind;

    public WebViewValueSupplier(MiniWebGameView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    public final Object invoke() {
        // Any kind other than 0 or 1 falls through to hasInputFocus rather than failing.
        switch(this.kind) {
            case 0:
                return MiniWebGameView.webGameState(this.webView);
            case 1:
                return MiniWebGameView.renderModeDescription(this.webView);
            default:
                return MiniWebGameView.hasInputFocus(this.webView);
        }
    }
}
