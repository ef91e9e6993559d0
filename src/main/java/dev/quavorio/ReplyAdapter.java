/*
 * Implements Function1 as one adapter over four one-argument callbacks. invoke(p) casts the three
 * stored objects and p to the types the selected kind needs, then returns the forwarded call's
 * result. The roles of subject, name and reply change with kind, so storing objects that do not
 * match the kind fails with ClassCastException only when invoke runs.
 */
package dev.quavorio;

import kotlin.Result;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

public final class ReplyAdapter implements Function1 {
    public final int kind;
    public final Object subject;
    public final Object name;
    public final Object reply;
    /**
     * Dedicated constructor for the MiniLivePusherView case. It fixes kind to 2, so these callers
     * do not pass a kind.
     */
    public ReplyAdapter(MiniLivePusherView view, String name, MiniHostReply reply) { kind = 2; this.subject = view; this.name = name; this.reply = reply; }
    @Override
    public final Object invoke(Object p) {
        switch (kind) {
            case 0: return EngineCore.sendViewEvent((String) name, (String) subject, (JSONObject) reply, (Long) p);
            case 1: return MiniAppContainer.onViewEvent((Function1) name, (MiniProgramView) subject, (MiniAppContainer) reply, (JSONObject) p);
            // p is cast to Boolean, so a null p passes the cast and reaches startCameraResult as
            // null.
            case 2: { MiniLivePusherView view = (MiniLivePusherView) subject; String name = (String) this.name; return MiniLivePusherView.startCameraResult(view, (MiniHostReply) reply, (Boolean) p, name); }
            default: return MiniMediaApis.handleReply((MiniHostReply) name, (MiniHostCall) subject, (MiniMediaApis) reply, (Result) p);
        }
    }
    /**
     * Generic constructor, taking arguments in the order name, subject, reply. For kind 1 this
     * means name holds the Function1 and reply holds the MiniAppContainer.
     */
    public ReplyAdapter(Object name, Object subject, Object reply, int kind) { this.kind = kind; this.name = name; this.subject = subject; this.reply = reply; }
}
