// Stand-in for AndroidX's base Transition (not served by Maven): only the members this project calls.
package transition;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;

import epicenter.EpicenterCallback;
import motion.PathMotion;
import values.TransitionValuesMaps;

import java.util.ArrayList;

public abstract class Transition implements Cloneable {
    /** Told when a transition starts and ends. */
    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }

    public ArrayList<View> targets = new ArrayList<>();
    public ArrayList<TransitionListener> listeners = new ArrayList<>();
    public TransitionSet parent;
    public EpicenterCallback epicenterCallback;
    public PathMotion pathMotion;
    public TimeInterpolator interpolator;
    public Object propagation;
    public long startDelay;

    public abstract void captureStartValues(TransitionValues transitionValues);

    public abstract void captureEndValues(TransitionValues transitionValues);

    public void capturePropagationValues(TransitionValues transitionValues) {
    }

    /** With no targets every view is taken; otherwise only the listed ones. */
    public boolean isValidTarget(View view) {
        // AndroidX also checks target ids, names, types and exclusions, but here only the view
        // list counts.
        return targets.isEmpty() || targets.contains(view);
    }

    public void addTarget(View view) {
        targets.add(view);
    }

    public void removeTarget(View view) {
        targets.remove(view);
    }

    public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
        this.epicenterCallback = epicenterCallback;
    }

    public void setPathMotion(PathMotion pathMotion) {
        this.pathMotion = pathMotion;
    }

    public void clearInterpolator() {
        interpolator = null;
    }

    public void clearPropagation() {
        propagation = null;
    }

    public void setStartDelay(long startDelay) {
        this.startDelay = startDelay;
    }

    public void addListener(TransitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TransitionListener listener) {
        listeners.remove(listener);
    }

    /** Makes no animators: subclasses that animate override this and runAnimators. */
    public void createAnimators(ViewGroup viewGroup, TransitionValuesMaps startValues, TransitionValuesMaps endValues, ArrayList startList, ArrayList endList) {
    }

    /** Has no animators of its own, so it starts and ends at once. */
    public void runAnimators() {
        start();
        end();
    }

    public void start() {
        // Notifies on every call, while AndroidX counts running instances and notifies only on the
        // first start and the last end.
        for (TransitionListener listener : new ArrayList<>(listeners)) {
            listener.onTransitionStart(this);
        }
    }

    public void end() {
        for (TransitionListener listener : new ArrayList<>(listeners)) {
            listener.onTransitionEnd(this);
        }
    }

    /**
     * Empty here, while AndroidX cancels running animators and tells listeners of the cancel.
     */
    public void cancel() {
    }

    /**
     * Empty here, while AndroidX pauses running animators and tells listeners.
     */
    public void pause(View view) {
    }

    public void resume(View view) {
    }

    @Override
    public Transition clone() {
        try {
            Transition clone = (Transition) super.clone();
            clone.targets = new ArrayList<>(targets);
            clone.listeners = new ArrayList<>(listeners);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String toString(String indent) {
        return indent + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public String toString() {
        return toString("");
    }
}
