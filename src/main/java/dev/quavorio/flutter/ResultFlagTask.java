/*
 * Runnable that pairs a MethodChannel.Result with a boolean captured at construction. Kind 0
 * passes both to EngineHost.replyFlag, and any other kind passes them to EngineHost.replyState.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

public final class ResultFlagTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final boolean flag;
    public ResultFlagTask(MethodChannel.Result result, boolean flag, int kind) { this.kind = kind; this.result = result; this.flag = flag; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineHost.replyFlag(result, flag); return;
            default: EngineHost.replyState(result, flag); return;
        }
    }
}
