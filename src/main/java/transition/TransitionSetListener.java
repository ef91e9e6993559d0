/*
 * Listener that TransitionSet adds to its children. Made with no arguments it is the set's shared
 * listener: the first child to start starts the set, and the set ends when pendingCount reaches
 * zero. Made with mode 1 and a transition, it runs that transition when the child it listens to ends.
 */
package transition;

final class TransitionSetListener implements Transition.TransitionListener {
    public TransitionSet transitionSet;
    private final int mode;
    private final Transition next;

    TransitionSetListener() {
        this(0, null);
    }

    TransitionSetListener(int mode, Transition next) {
        this.mode = mode;
        this.next = next;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        if (mode == 0 && !transitionSet.started) {
            transitionSet.started = true;
            transitionSet.start();
        }
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        transition.removeListener(this);
        if (mode == 1) {
            next.runAnimators();
            return;
        }
        if (--transitionSet.pendingCount == 0) {
            transitionSet.started = false;
            transitionSet.end();
        }
    }
}
