/*
 * Groups child transitions so they act as one: target, epicenter, path-motion, interpolator and
 * propagation settings pushed to the set are copied to every child, and each capture, pause,
 * resume and cancel call is forwarded to them. Bits in flags record which settings were pushed, so
 * addTransition can apply them to children added later. When animators are created, the set's own
 * start delay is added to the children that start with it. runAnimators then starts every child at
 * once when playTogether is true, or chains them so each child starts the next when it ends.
 */
package transition;

import motion.PathMotion;

import values.TransitionValuesMaps;

import epicenter.EpicenterCallback;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionSet extends Transition {
    /**
     * Set by runAnimators to the number of children when they are started.
     */
    public int pendingCount;
    public ArrayList transitions = new ArrayList<>();
    /**
     * True starts all children together; false runs them one after another in list order.
     */
    public boolean playTogether = true;
    public boolean started = false;
    // Bits of settings that were pushed to this set and must reach every child.
    public int flags = 0;

    @Override
    public final void removeTarget(View view) {
        // Children are updated before the set's own target list, so a view removed here is removed
        // at every level below.
        for (int i = 0; i < this.transitions.size(); i++) {
            ((Transition) this.transitions.get(i)).removeTarget(view);
        }
        this.targets.remove(view);
    }

    @Override
    public final void setEpicenterCallback(EpicenterCallback epicenterCallback) {
        super.setEpicenterCallback(epicenterCallback);
        this.flags |= 4;
        // Guards against transitions still being null, which in Java is the case if this override
        // runs from a superclass constructor, before field initializers have run.
        if (this.transitions != null) {
            for (int i = 0; i < this.transitions.size(); i++) {
                ((Transition) this.transitions.get(i)).setEpicenterCallback(epicenterCallback);
            }
        }
    }

    /**
     * Flag bits map to settings as follows: 1 cleared interpolator, 2 cleared propagation, 4
     * epicenter callback, 8 path motion. A set with flags 6 gives each new child the cleared
     * propagation and the set's epicenter callback.
     */
    public final void addTransition(Transition transition) {
        this.transitions.add(transition);
        transition.parent = this;
        // Hand the settings already applied to this set on to the new child.
        if ((this.flags & 1) != 0) {
            transition.clearInterpolator();
        }
        if ((this.flags & 2) != 0) {
            transition.clearPropagation();
        }
        if ((this.flags & 4) != 0) {
            transition.setEpicenterCallback(this.epicenterCallback);
        }
        if ((this.flags & 8) != 0) {
            transition.setPathMotion(this.pathMotion);
        }
    }

    @Override
    public final void addTarget(View view) {
        for (int i = 0; i < this.transitions.size(); i++) {
            ((Transition) this.transitions.get(i)).addTarget(view);
        }
        this.targets.add(view);
    }

    @Override
    public final void capturePropagationValues(TransitionValues transitionValues) {
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).capturePropagationValues(transitionValues);
        }
    }

    @Override
    public final void setPathMotion(PathMotion pathMotion) {
        // Bit 8 is set so that children added later also get this path motion in addTransition.
        this.pathMotion = pathMotion;
        this.flags |= 8;
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).setPathMotion(pathMotion);
        }
    }

    @Override
    public final Transition clone() {
        TransitionSet transitionSet = (TransitionSet) super.clone();
        // super.clone() copies the field that refers to the list, so a new list is made; otherwise
        // the copy and the original would share, and change, one list of children.
        transitionSet.transitions = new ArrayList<>();
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            Transition clone = ((Transition) this.transitions.get(i)).clone();
            transitionSet.transitions.add(clone);
            // Each cloned child points back to the new set rather than to the original.
            clone.parent = transitionSet;
        }
        return transitionSet;
    }

    @Override
    public final void clearPropagation() {
        this.flags |= 2;
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).clearPropagation();
        }
    }

    @Override
    public final String toString(String indent) {
        String result = super.toString(indent);
        for (int i = 0; i < this.transitions.size(); i++) {
            // Each child is printed on its own line with two more spaces of indent, so nested sets
            // show as a tree.
            result = result + "\n" + ((Transition) this.transitions.get(i)).toString(indent + "  ");
        }
        return result;
    }

    @Override
    public final void clearInterpolator() {
        // Bit 1 makes transitions added later also clear their interpolator.
        this.flags |= 1;
        if (this.transitions != null) {
            int size = this.transitions.size();
            for (int i = 0; i < size; i++) {
                ((Transition) this.transitions.get(i)).clearInterpolator();
            }
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).cancel();
        }
    }

    @Override
    public final void captureStartValues(TransitionValues transitionValues) {
        // Nothing is captured for a view the set itself does not target; otherwise each child that
        // also accepts the view records into the same TransitionValues and is listed in
        // targetedTransitions.
        if (isValidTarget(transitionValues.view)) {
            int size = this.transitions.size();
            for (int i = 0; i < size; i++) {
                Transition transition = (Transition) this.transitions.get(i);
                if (transition.isValidTarget(transitionValues.view)) {
                    transition.captureStartValues(transitionValues);
                    transitionValues.targetedTransitions.add(transition);
                }
            }
        }
    }

    @Override
    public final void captureEndValues(TransitionValues transitionValues) {
        if (isValidTarget(transitionValues.view)) {
            int size = this.transitions.size();
            for (int i = 0; i < size; i++) {
                Transition transition = (Transition) this.transitions.get(i);
                if (transition.isValidTarget(transitionValues.view)) {
                    transition.captureEndValues(transitionValues);
                    transitionValues.targetedTransitions.add(transition);
                }
            }
        }
    }

    @Override
    public final void createAnimators(ViewGroup viewGroup, TransitionValuesMaps startValues, TransitionValuesMaps endValues, ArrayList startList, ArrayList endList) {
        // With a set delay of 100, a child with delay 50 gets 150 and a child with delay 0 gets
        // 100; a zero set delay leaves children untouched.
        long delay = this.startDelay;
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            Transition transition = (Transition) this.transitions.get(i);
            // The set's start delay is added to the children that start with it.
            if (delay > 0 && (this.playTogether || i == 0)) {
                long childDelay = transition.startDelay;
                if (childDelay > 0) {
                    transition.setStartDelay(childDelay + delay);
                } else {
                    transition.setStartDelay(delay);
                }
            }
            transition.createAnimators(viewGroup, startValues, endValues, startList, endList);
        }
    }

    @Override
    public final void pause(View view) {
        super.pause(view);
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).pause(view);
        }
    }

    @Override
    public final void resume(View view) {
        super.resume(view);
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).resume(view);
        }
    }

    @Override
    public final void runAnimators() {
        // An empty set still reports a start and an end, so its listeners see a whole cycle.
        if (this.transitions.isEmpty()) {
            start();
            end();
            return;
        }
        // One shared listener is added to every child and pendingCount holds how many children
        // there are.
        TransitionSetListener listener = new TransitionSetListener();
        listener.transitionSet = this;
        int size = this.transitions.size();
        for (int i = 0; i < size; i++) {
            ((Transition) this.transitions.get(i)).addListener(listener);
        }
        this.pendingCount = this.transitions.size();
        if (this.playTogether) {
            for (int i = 0; i < size; i++) {
                ((Transition) this.transitions.get(i)).runAnimators();
            }
            return;
        }
        // Sequential: each child starts the next one when it ends.
        for (int i = 1; i < this.transitions.size(); i++) {
            ((Transition) this.transitions.get(i - 1)).addListener(new TransitionSetListener(1, (Transition) this.transitions.get(i)));
        }
        Transition transition = (Transition) this.transitions.get(0);
        if (transition != null) {
            transition.runAnimators();
        }
    }

    @Override
    public final void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }
}
