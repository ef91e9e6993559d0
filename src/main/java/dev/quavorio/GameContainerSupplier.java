/*
 * Implements Function0 over a MiniGameContainer. invoke() returns the result of resumeGame,
 * pauseGame, closeFromWindow or relaunchFromMenu for kinds 0 to 3, and the result of exitGame for
 * any other kind.
 */
package dev.quavorio;

public final class GameContainerSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MiniGameContainer container;
    public GameContainerSupplier(MiniGameContainer container, int kind) { this.kind = kind; this.container = container; }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return MiniGameContainer.resumeGame(container);
            case 1: return MiniGameContainer.pauseGame(container);
            case 2: return MiniGameContainer.closeFromWindow(container);
            case 3: return MiniGameContainer.relaunchFromMenu(container);
            // Because this is the default branch, a kind of 4 and any out-of-range kind both exit
            // the game.
            default: return MiniGameContainer.exitGame(container);
        }
    }
}
