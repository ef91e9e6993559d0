// Stand-in for AndroidX's captured-values maps of a transition (not served by Maven): only the members this project calls.
package values;

public class TransitionValuesMaps {
}
