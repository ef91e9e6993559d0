/*
 * Runnable that passes a captured int to one of four consumers. These are EngineCore lifecycle
 * handling, a MiniGameView's memory trim, a Function1 callback, or a Flutter
 * MethodChannel.Result through EngineHost.
 */
package dev.quavorio;

import dev.quavorio.flutter.EngineHost;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

public final class IntArgRunnable implements Runnable {
    public final Object target;

    public final int kind;

    public final int value;

    public IntArgRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                EngineCore.applyLifecycle((EngineCore)this.target, this.value);
                break;
            case 1:
                MiniGameView.trimMemoryOnEngine((MiniGameView)this.target, this.value);
                break;
            case 2:
                MiniProgramView.invokeCallback((Function1)this.target, this.value);
                break;
            default:
                // A Flutter MethodChannel.Result accepts only one reply, so running this instance
                // twice would reply twice.
                EngineHost.deliverIntResult((MethodChannel.Result)this.target, this.value);
        }

    }
}
