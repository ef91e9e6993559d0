// Stand-in for the webview_flutter plug-in's WebChromeClientProxyApi (not served by Maven): only what ReplyInvoker calls.
package io.flutter.plugins.webviewflutter;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class WebChromeClientProxyApi {
    public static class WebChromeClientImpl extends WebChromeClient {
        /** Hands a finished result to the page's callback when {@code answer} is set. */
        @SuppressWarnings("unchecked")
        public static Object deliverResult(WebChromeClientImpl client, boolean answer, ValueCallback callback, ResultCompat result) {
            if (answer) callback.onReceiveValue(result.getOrNull());
            return kotlin.Unit.INSTANCE;
        }
    }
}
