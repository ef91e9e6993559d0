/* The callback registered for a key together with the contract that parses its results. */
package result;

import contract.ActivityResultContract;

public final class CallbackAndContract {
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public CallbackAndContract(ActivityResultContract contract, ActivityResultCallback callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
