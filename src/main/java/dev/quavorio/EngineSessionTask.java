/*
 * Posts a pixel-size update for an EngineSession as a Runnable: kind 0 calls
 * notifyPixelSizeIfAlive, and any other kind calls notifyPixelSize with the same width and height.
 */
package dev.quavorio;

public final class EngineSessionTask implements Runnable {
    public final int kind;
    public final int width;
    public final int height;
    public final EngineSession session;

    public EngineSessionTask(EngineSession session, int width, int height, int kind) {
        this.kind = kind;
        this.session = session;
        this.width = width;
        this.height = height;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                EngineSession.notifyPixelSizeIfAlive(this.session, this.width, this.height);
                break;
            default:
                EngineSession.notifyPixelSize(this.session, this.width, this.height);
                break;
        }
    }
}
