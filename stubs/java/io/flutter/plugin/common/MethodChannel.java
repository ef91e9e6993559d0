/*
 * Stand-in for Flutter's MethodChannel over the stand-in BinaryMessenger. A call with no handler on
 * the other end answers notImplemented, as Flutter does.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // A handler that throws reaches the sender here, while Flutter catches a RuntimeException
        // and replies with an error coded "error".
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) { reply.reply(new Envelope(null, null, result)); }
                    public void error(String code, String errorMessage, Object details) {
                        reply.reply(new Envelope(code, errorMessage, details));
                    }
                    public void notImplemented() { reply.reply(null); }
                }));
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (callback == null) return;
            Envelope e = (Envelope) reply;
            if (e == null) callback.notImplemented();
            else if (e.code != null) callback.error(e.code, e.message, e.value);
            else callback.success(e.value);
        });
    }

    /** One reply: an error when code is set, else a success carrying value. */
    public static final class Envelope {
        public final String code;
        public final String message;
        public final Object value;

        Envelope(String code, String message, Object value) {
            this.code = code;
            this.message = message;
            this.value = value;
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
