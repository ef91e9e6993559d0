/*
 * Implements Function0 by capturing a MediaPicker, a File, a string and a MethodChannel.Result, then
 * returning the result of MediaPicker.saveToAlbumAsync on them when invoked.
 */
package dev.quavorio.flutter;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public final class MediaPickSupplier implements kotlin.jvm.functions.Function0 {
    public final MediaPicker picker;
    public final File file;
    public final String path;
    public final MethodChannel.Result result;
    public MediaPickSupplier(MediaPicker picker, File file, String path, MethodChannel.Result result) { this.picker = picker; this.file = file; this.path = path; this.result = result; }
    /**
     * invoke passes the path field as saveToAlbumAsync's type argument, with no other processing.
     */
    @Override
    public final Object invoke() { return MediaPicker.saveToAlbumAsync(picker, file, path, result); }
}
