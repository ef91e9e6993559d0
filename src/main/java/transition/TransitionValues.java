/*
 * Holds what was captured for one view: a map of named values and the transitions that recorded
 * into it. Two instances are equal when they refer to the same view object and hold equal value
 * maps; targetedTransitions takes part in neither equals nor hashCode. toString prints the view
 * and each key with its value.
 */
package transition;

import text.Strings;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TransitionValues {
    public final ArrayList targetedTransitions = new ArrayList<>();
    public final HashMap values = new HashMap<>();
    public final View view;

    public TransitionValues(View view) {
        this.view = view;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TransitionValues)) {
            return false;
        }
        TransitionValues transitionValues = (TransitionValues) obj;
        // The view is compared by identity, not with equals.
        return this.view == transitionValues.view && this.values.equals(transitionValues.values);
    }

    @Override
    public final int hashCode() {
        // Matches equals by using only the view and the map; a null view throws here.
        return this.values.hashCode() + (this.view.hashCode() * 31);
    }

    @Override
    public final String toString() {
        String header = "TransitionValues@" + Integer.toHexString(hashCode()) + ":\n";
        String result = Strings.concat(header + "    view = " + this.view + "\n", "    values:");
        for (String key : (Set<String>) this.values.keySet()) {
            result = result + "    " + key + ": " + this.values.get(key) + "\n";
        }
        return result;
    }
}
