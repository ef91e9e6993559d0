/*
 * Runnable that runs one VideoHost task chosen by kind: 0 runs initTask, 1 runs releaseTask, and
 * any other value runs pauseAllTask.
 */
package dev.quavorio;

public final class VideoHostActionRunnable implements Runnable {
    public final VideoHost host;

    public final int kind;

    public VideoHostActionRunnable(VideoHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    public final void run() {
        switch(this.kind) {
            case 0:
                VideoHost.initTask(this.host);
                break;
            case 1:
                VideoHost.releaseTask(this.host);
                break;
            default:
                VideoHost.pauseAllTask(this.host);
        }

    }
}
