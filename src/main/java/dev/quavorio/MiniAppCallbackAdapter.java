/*
 * Adapts one of two result handlers to the Function1 shape. It captures their extra arguments
 * at construction and supplies the callback's value as the last argument. The constructor used
 * fixes kind, and invoke casts the untyped fields back to the types that constructor accepted.
 */
package dev.quavorio;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public final class MiniAppCallbackAdapter implements Function1 {
    /**
     * Set only by the constructors: 0 for the MiniAppContainer path and 1 for the MiniMediaApis
     * path.
     */
    public final int kind;

    public final Object container;

    public final int index;

    public final Object entry;

    public final Object request;

    public final String path;

    public MiniAppCallbackAdapter(int index, MiniAppContainer container, MiniAppContainer.Entry entry, MiniAppRequest request, String path) {
        this.kind = 0;
        this.index = index;
        this.container = container;
        this.entry = entry;
        this.request = request;
        this.path = path;
    }

    /**
     * For this kind, entry holds the File and request holds the ArrayList, so the field names do
     * not describe their contents.
     */
    public MiniAppCallbackAdapter(MiniMediaApis container, int index, File entry, String path, ArrayList request) {
        this.kind = 1;
        this.index = index;
        this.container = container;
        this.entry = entry;
        this.path = path;
        this.request = request;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 0 is served by the default branch. Only there are the fields cast back to the
        // MiniAppContainer types, and the value is expected to be a Bitmap.
        switch (kind) {
            default:
                return MiniAppContainer.loadAfterPush(index, (MiniAppContainer) container, (MiniAppContainer.Entry) entry, (MiniAppRequest) request, path, (Bitmap) value);
            case 1:
                return MiniMediaApis.handleMediaResult((MiniMediaApis) container, index, (File) entry, path, (ArrayList) request, (Intent) value);
        }
    }
}
