// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

/** Holds the JSON of an isReadyToPay request; PaymentsClient reads it when asked. */
public final class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        if (json == null) {
            throw new NullPointerException("isReadyToPayRequestJson cannot be null!");
        }
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return json;
    }
}
