// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

/** The payer's answer to a PaymentDataRequest, kept as its JSON. */
public final class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        if (json == null) {
            throw new NullPointerException("paymentDataJson cannot be null!");
        }
        return new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
