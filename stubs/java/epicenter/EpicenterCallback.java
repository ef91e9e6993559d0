// Stand-in for AndroidX's transition epicenter callback (not served by Maven): only the members this project calls.
package epicenter;

public abstract class EpicenterCallback {
}
