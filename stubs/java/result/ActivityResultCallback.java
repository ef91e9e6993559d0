// Stand-in for AndroidX's ActivityResultCallback (not served by Maven): only the members this project calls.
package result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
