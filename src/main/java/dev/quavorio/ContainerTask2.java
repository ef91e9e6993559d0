/*
 * Runnable bound to a MiniGameContainer that, when run, calls hideSystemBarsOf for kind 0 or
 * relaunchFromEvent for every other kind, passing the stored container.
 */
package dev.quavorio;

public final class ContainerTask2 implements Runnable {
    public final int kind;
    public final MiniGameContainer container;
    public ContainerTask2(MiniGameContainer container, int kind) { this.kind = kind; this.container = container; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MiniGameContainer.hideSystemBarsOf(container); return;
            default: MiniGameContainer.relaunchFromEvent(container); return;
        }
    }
}
