// Stand-in for the webview_flutter plug-in's ResultCompat (not served by Maven): the value a call ended with.
package io.flutter.plugins.webviewflutter;

public class ResultCompat<T> {
    private final T value;

    public ResultCompat(T value) {
        this.value = value;
    }

    public T getOrNull() {
        return value;
    }
}
