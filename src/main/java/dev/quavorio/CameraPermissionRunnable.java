/*
 * Wraps CameraPermissions.clearRequesting as a Runnable so it can be scheduled for later.
 */
package dev.quavorio;

public final class CameraPermissionRunnable implements Runnable {
    public final void run() {
        CameraPermissions.clearRequesting();
    }
}
