/*
 * Runnable bound to a MiniGameContainer that, when run, calls hideSystemBarsOf for kind 0 or
 * relaunchFromEvent for every other kind, passing the stored container.
 */
package dev.quavorio;

public final class GameContainerTask implements Runnable {
    public final int kind;
    public final MiniGameContainer container;
    public GameContainerTask(MiniGameContainer container, int kind) { this.kind = kind; this.container = container; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MiniGameContainer.hideSystemBarsOf(container); return;
            default: MiniGameContainer.relaunchFromEvent(container); return;
        }
    }
}
