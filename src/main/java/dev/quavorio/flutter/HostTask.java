/*
 * Runnable that defers one call on an EngineHost. Kind 0 runs runStartTask, 1 runs runPauseTask, 2
 * runs runReleaseTask, and any other kind runs EngineHostCoreHooks.onGpuAttachedTask, each with the
 * stored host.
 */
package dev.quavorio.flutter;

public final class HostTask implements Runnable {
    public final int kind;
    public final EngineHost host;
    public HostTask(EngineHost host, int kind) { this.kind = kind; this.host = host; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: EngineHost.runStartTask(host); return;
            case 1: EngineHost.runPauseTask(host); return;
            case 2: EngineHost.runReleaseTask(host); return;
            default: EngineHostCoreHooks.onGpuAttachedTask(host); return;
        }
    }
}
