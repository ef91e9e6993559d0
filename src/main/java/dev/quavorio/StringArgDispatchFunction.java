/*
 * Pairs a captured String with the callback's value. Kinds 0 and 1 test a MiniMenuItem against the
 * string as an id, and kinds 2 to 4 send it to the engine identified by a Long. Any other kind
 * dispatches it as a context event through SameLayerViews.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function1;

public final class StringArgDispatchFunction implements Function1 {
    public final int kind;

    /**
     * Fixed per instance, so one object is built for each id or text to be used.
     */
    public final String text;

    public StringArgDispatchFunction(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    public final Object invoke(Object value) {
        switch(this.kind) {
            case 0:
                return MiniCapsuleMenu.isItemWithIdAlt(this.text, (MiniMenuItem)value);
            case 1:
                return MiniCapsuleMenu.isItemWithId(this.text, (MiniMenuItem)value);
            case 2:
                return MiniProgramView.sendKeyToEngine(this.text, (Long)value);
            case 3:
                return MiniProgramView.navigateEngine(this.text, (Long)value);
            case 4:
                return MiniProgramView.sendTextToEngine(this.text, (Long)value);
            default:
                return SameLayerViews.dispatchContextEvent(this.text, (Long)value);
        }
    }
}
