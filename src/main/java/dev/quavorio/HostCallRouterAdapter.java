/*
 * Bridges the two-argument invoke of Function2 to HostCallRouter.handle. Arguments of any other type
 * make the casts throw ClassCastException.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function2;

/** Forwards a host call and its reply to {@link HostCallRouter}. */
public final class HostCallRouterAdapter implements Function2 {
    @Override
    public final Object invoke(Object call, Object reply) {
        return HostCallRouter.handle((MiniHostCall) call, (MiniHostReply) reply);
    }
}
