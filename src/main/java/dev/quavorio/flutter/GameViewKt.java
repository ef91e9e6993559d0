/*
 * Converts an untyped value into a list of MiniCapsuleButton objects, reading each entry as a map
 * with id, icon, tint and label keys. Entries that are not maps, or that lack a string id, are
 * skipped, and the other keys fall back to defaults. The result is null both when the input is not
 * a List and when no entry yields a button, so callers see a single absent state instead of an
 * empty list.
 */
package dev.quavorio.flutter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dev.quavorio.MiniCapsuleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GameViewKt {
    /**
     * Example: [{id: "share"}, 5] gives one button with id and label "share", a null icon and tint
     * true, while the 5 is dropped because it is not a Map.
     */
    static final List<MiniCapsuleButton> capsuleButtons(Object value) {
        Iterable<Object> list = null;
        if (value instanceof List) {
            list = (List<Object>) value;
        }
        ArrayList<MiniCapsuleButton> result = null;
        if (list != null) {
            result = new ArrayList<MiniCapsuleButton>();
            for (Object obj : list) {
                Map<String, Object> map = null;
                if (obj instanceof Map) {
                    map = (Map<String, Object>) obj;
                }
                MiniCapsuleButton btn = null;
                if (map != null) {
                    Object idV = map.get("id");
                    String id = null;
                    if (idV instanceof String) {
                        id = (String) idV;
                    }
                    if (id != null) {
                        Object iconV = map.get("icon");
                        String path = null;
                        if (iconV instanceof String) {
                            path = (String) iconV;
                        }
                        Bitmap icon = null;
                        // icon is read as a file path. Any Throwable from decodeFile is turned
                        // into a null icon, so an unreadable file never aborts the whole list.
                        if (path != null) {
                            Object r;
                            try {
                                r = BitmapFactory.decodeFile(path);
                            } catch (Throwable e) {
                                r = null;
                            }
                            icon = (Bitmap) r;
                        }
                        Object tintV = map.get("tint");
                        Boolean tint = null;
                        if (tintV instanceof Boolean) {
                            tint = (Boolean) tintV;
                        }
                        // tint defaults to true when the key is missing or its value is not a
                        // Boolean.
                        boolean tintVal = true;
                        if (tint != null) {
                            tintVal = tint;
                        }
                        Object labelV = map.get("label");
                        String label = null;
                        if (labelV instanceof String) {
                            label = (String) labelV;
                        }
                        // A missing or non-string label falls back to the id, so every button gets
                        // some label.
                        if (label == null) {
                            label = id;
                        }
                        btn = new MiniCapsuleButton(id, icon, tintVal, label);
                    }
                }
                if (btn != null) {
                    result.add(btn);
                }
            }
        }
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return null;
    }
}
