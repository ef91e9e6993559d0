/*
 * Runnable with four untyped slots (host, first, second, third) that run() casts per kind and
 * passes to one of five statics in MediaPicker, EngineHost and HostSheets. The slot meanings
 * differ by kind. For kind 4 the fields do not match their names: host holds the type string,
 * first the picker, second the result and third the file.
 */
package dev.quavorio.flutter;

import android.app.Activity;
import android.view.Surface;
import android.widget.ImageView;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.List;

public final class FileTask implements Runnable {
    public final int kind;
    public final Object host;
    public final Object first;
    public final Object second;
    public final Object third;
    public FileTask(Object host, Object first, Object second, Object third, int kind) { this.kind = kind; this.host = host; this.first = first; this.second = second; this.third = third; }
    /**
     * Album-save constructor that fixes kind to 4. Its parameter order (picker, file, type,
     * result) differs from the field layout that the default branch reads back.
     */
    public FileTask(MediaPicker picker, File file, String type, MethodChannel.Result result) { this.kind = 4; this.first = picker; this.third = file; this.host = type; this.second = result; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: MediaPicker.processPicked((MediaPicker.Pending) host, (MediaPicker) first, (List) second, (File) third); return;
            case 1: EngineHost.startGameAndReply((EngineHost) host, (String) first, (String) second, (MethodChannel.Result) third); return;
            case 2: EngineHost.bindProducerAndReply((EngineHost) host, (Surface) first, (MethodChannel.Result) second, (TextureRegistry.SurfaceProducer) third); return;
            case 3: HostSheets.loadIconFromUrl((HostSheets) host, (Activity) first, (String) second, (ImageView) third); return;
            default: MediaPicker.saveToAlbumNow((MediaPicker) first, (File) third, (String) host, (MethodChannel.Result) second); return;
        }
    }
}
