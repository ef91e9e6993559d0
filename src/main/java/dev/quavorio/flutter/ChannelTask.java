/*
 * Runnable holding an EngineHost and a MethodChannel.Result that are passed together to
 * startAndReply for kind 0, to pauseAndReply for kind 1, or to disposeAndReply for any other kind.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelTask implements Runnable {
    public final int kind;
    public final EngineHost host;
    public final MethodChannel.Result result;
    public ChannelTask(EngineHost host, MethodChannel.Result result, int kind) { this.kind = kind; this.host = host; this.result = result; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineHost.startAndReply(host, result); return;
            case 1: EngineHost.pauseAndReply(host, result); return;
            default: EngineHost.disposeAndReply(host, result); return;
        }
    }
}
