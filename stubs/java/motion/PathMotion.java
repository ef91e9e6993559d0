// Stand-in for AndroidX's transition path motion (not served by Maven): only the members this project calls.
package motion;

public abstract class PathMotion {
}
