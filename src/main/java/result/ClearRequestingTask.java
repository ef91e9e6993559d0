/* The callback registered for a key together with the contract that parses its results. */
package result;

import contract.ActivityResultContract;

public final class ClearRequestingTask {
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public ClearRequestingTask(ActivityResultContract contract, ActivityResultCallback callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
