// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet.contract;

import com.google.android.gms.common.api.Status;

/** The outcome of a wallet task: its result (null unless the status is a success) and its status. */
public final class ApiTaskResult<T> {
    private final T result;
    private final Status status;

    ApiTaskResult(T result, Status status) {
        this.result = result;
        this.status = status;
    }

    public T getResult() {
        return result;
    }

    public Status getStatus() {
        return status;
    }
}
