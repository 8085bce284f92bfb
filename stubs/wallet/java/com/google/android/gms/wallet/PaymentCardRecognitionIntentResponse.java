// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

import android.app.PendingIntent;

/** Carries the PendingIntent that starts card recognition. */
public final class PaymentCardRecognitionIntentResponse {
    private final PendingIntent pendingIntent;

    PaymentCardRecognitionIntentResponse(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPaymentCardRecognitionPendingIntent() {
        return pendingIntent;
    }
}
