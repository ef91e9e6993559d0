/*
 * Runnable with two untyped slots that run() casts according to kind before forwarding. A List and
 * a Pending go to MediaPicker.replyPicked (kind 0), a Pending and an Exception to replyIoError
 * (1), a result and text to EngineHost.replyText (2), an ImageView and a Bitmap to
 * HostSheets.setIconBitmap (3), and anything else to MediaPicker.replyWithError.
 */
package dev.quavorio.flutter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class PendingTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * Generic constructor, with kind first. The caller must put objects in first and second that
     * match the casts of that kind.
     */
    public PendingTask(int kind, Object first, Object second) { this.kind = kind; this.first = first; this.second = second; }
    /**
     * Error constructor fixes kind 1. It stores the exception in first and the pending request in
     * second, the reverse of its parameter order.
     */
    public PendingTask(MediaPicker.Pending pending, Exception exception) { this.kind = 1; this.second = pending; this.first = exception; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MediaPicker.replyPicked((List) first, (MediaPicker.Pending) second); return;
            case 1: MediaPicker.replyIoError((MediaPicker.Pending) second, (Exception) first); return;
            case 2: EngineHost.replyText((MethodChannel.Result) first, (String) second); return;
            case 3: HostSheets.setIconBitmap((ImageView) first, (Bitmap) second); return;
            default: MediaPicker.replyWithError((MethodChannel.Result) first, (Exception) second); return;
        }
    }
}
