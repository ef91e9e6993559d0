/*
 * Implements the one-argument invoke of Function1 as a switch over mode. Each branch casts the stored
 * target and extra to the types that mode expects, then hands them, with flag and the invocation
 * argument, to a reply sender.
 */
package dev.quavorio;

import android.webkit.ValueCallback;

import io.flutter.plugins.webviewflutter.ResultCompat;
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

/** Delivers a reply through one of several paths selected by {@code mode}. */
public final class ReplyInvoker implements Function1 {
    public final int mode;
    public final Object target;
    public final boolean flag;
    public final Object extra;

    /**
     * Note the parameter order: extra comes before flag, unlike the field order.
     */
    public ReplyInvoker(int mode, Object target, Object extra, boolean flag) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0: {
                MiniHostCall call = (MiniHostCall) target;
                final JSONObject req = (JSONObject) extra;
                // The argument is unboxed as the engine handle, so a null or non-Long argument throws
                // instead of sending a reply.
                final long idNum = (Long) value;

                return MiniEngine.nativeHostReply(idNum, call.getId(), flag, req.toString());
            }
            case 1: {
                MiniHostCall call = (MiniHostCall) target;
                final String url = (String) extra;
                final long idNum = (Long) value;

                return MiniEngine.nativeHostReply(idNum, call.getId(), flag, url);
            }
            // Every mode other than 0 and 1 lands here and expects a ResultCompat argument.
            default: {
                WebChromeClientProxyApi.WebChromeClientImpl client = (WebChromeClientProxyApi.WebChromeClientImpl) target;
                ValueCallback callback = (ValueCallback) extra;

                return WebChromeClientProxyApi.WebChromeClientImpl.deliverResult(client, flag, callback, (ResultCompat) value);
            }
        }
    }
}
