/*
 * Exposes two MiniAppContainer exits as a no-argument callback: mode 0 exits on cover close, and
 * every other mode exits the container.
 */
package dev.quavorio;

import kotlin.jvm.functions.Function0;

public final class ContainerSupplier implements Function0 {
    public final int mode;
    public final MiniAppContainer container;

    public ContainerSupplier(MiniAppContainer container, int mode) {
        this.mode = mode;
        this.container = container;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: return MiniAppContainer.exitOnCoverClose(container);
            default: return MiniAppContainer.exitContainer(container);
        }
    }
}
