/*
 * Runnable that performs one CameraPipe step chosen by kind: 0 reapplies the request, 1
 * initialises GL, 2 closes asynchronously, and any other value releases at once.
 */
package dev.quavorio;

public final class CameraPipeActionRunnable implements Runnable {
    public final CameraPipe pipe;

    public final int kind;

    public CameraPipeActionRunnable(CameraPipe pipe, int kind) {
        this.kind = kind;
        this.pipe = pipe;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                CameraPipe.reapplyRequest(this.pipe);
                break;
            case 1:
                CameraPipe.initGl(this.pipe);
                break;
            case 2:
                CameraPipe.closeAsync(this.pipe);
                break;
            // An unknown kind releases the pipe immediately instead of being ignored.
            default:
                CameraPipe.releaseNow(this.pipe);
        }

    }
}
