/*
 * Runnable carrying only a MethodChannel.Result, which is handed to EngineHost.replyDone for kind
 * 0 and to MediaPicker.replySuccess for any other kind.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

public final class ResultTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public ResultTask(MethodChannel.Result result, int kind) { this.kind = kind; this.result = result; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineHost.replyDone(result); return;
            default: MediaPicker.replySuccess(result); return;
        }
    }
}
