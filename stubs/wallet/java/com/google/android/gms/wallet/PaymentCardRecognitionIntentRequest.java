// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

/** A request for the card recognition intent; the library only uses the default one. */
public final class PaymentCardRecognitionIntentRequest {
    private static final PaymentCardRecognitionIntentRequest DEFAULT =
            new PaymentCardRecognitionIntentRequest();

    private PaymentCardRecognitionIntentRequest() {
    }

    public static PaymentCardRecognitionIntentRequest getDefaultInstance() {
        return DEFAULT;
    }
}
