// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;

/** Activity result contracts for wallet tasks. */
public final class TaskResultContracts {
    private TaskResultContracts() {
    }

    /**
     * Turns a loadPaymentData task into its ApiTaskResult. A completed task (the stand-in's
     * PaymentsClient always hands out completed ones) is answered at once through
     * getSynchronousResult, so launch delivers the result without starting an activity.
     */
    public static final class GetPaymentDataResult
            extends ActivityResultContract<Task<PaymentData>, ApiTaskResult<PaymentData>> {
        private static final String EXTRA_PAYMENT_DATA =
                "com.google.android.gms.wallet.stub.EXTRA_PAYMENT_DATA";

        public GetPaymentDataResult() {
        }

        @Override
        public Intent createIntent(Context context, Task<PaymentData> input) {
            // No Play services activity exists here; only a task still running ends up launched.
            return new Intent();
        }

        @Override
        public ApiTaskResult<PaymentData> parseResult(int resultCode, Intent intent) {
            String json = intent == null ? null : intent.getStringExtra(EXTRA_PAYMENT_DATA);
            if (resultCode == Activity.RESULT_OK && json != null) {
                return new ApiTaskResult<>(PaymentData.fromJson(json), Status.RESULT_SUCCESS);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                return new ApiTaskResult<>(null, Status.RESULT_CANCELED);
            }
            return new ApiTaskResult<>(null, Status.RESULT_INTERNAL_ERROR);
        }

        @Override
        public SynchronousResult<ApiTaskResult<PaymentData>> getSynchronousResult(
                Context context, Task<PaymentData> input) {
            if (input == null || !input.isComplete()) {
                return null;
            }
            ApiTaskResult<PaymentData> result;
            if (input.isSuccessful()) {
                result = new ApiTaskResult<>(input.getResult(), Status.RESULT_SUCCESS);
            } else if (input.isCanceled()) {
                result = new ApiTaskResult<>(null, Status.RESULT_CANCELED);
            } else if (input.getException() instanceof ApiException) {
                result = new ApiTaskResult<>(null, ((ApiException) input.getException()).getStatus());
            } else {
                result = new ApiTaskResult<>(null, Status.RESULT_INTERNAL_ERROR);
            }
            return new SynchronousResult<>(result);
        }
    }
}
