// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * What card recognition read: the PAN and, when it could be read, the expiry. It travels in the
 * result Intent's extras; toIntent builds such an Intent (the test or run plays the camera).
 */
public final class PaymentCardRecognitionResult {
    private static final String EXTRA_PAN = "com.google.android.gms.wallet.stub.EXTRA_PAN";
    private static final String EXTRA_MONTH = "com.google.android.gms.wallet.stub.EXTRA_EXPIRY_MONTH";
    private static final String EXTRA_YEAR = "com.google.android.gms.wallet.stub.EXTRA_EXPIRY_YEAR";

    private final String pan;
    private final CreditCardExpirationDate expirationDate;

    private PaymentCardRecognitionResult(String pan, CreditCardExpirationDate expirationDate) {
        this.pan = pan;
        this.expirationDate = expirationDate;
    }

    /** The result carried by data, or null when it carries none. */
    public static PaymentCardRecognitionResult getFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PAN)) {
            return null;
        }
        String pan = data.getStringExtra(EXTRA_PAN);
        if (pan == null) {
            return null;
        }
        CreditCardExpirationDate expiry = null;
        if (data.hasExtra(EXTRA_MONTH) && data.hasExtra(EXTRA_YEAR)) {
            expiry = new CreditCardExpirationDate(
                    data.getIntExtra(EXTRA_MONTH, 0), data.getIntExtra(EXTRA_YEAR, 0));
        }
        return new PaymentCardRecognitionResult(pan, expiry);
    }

    public String getPan() {
        return pan;
    }

    /** Null when the expiry was not read. */
    public CreditCardExpirationDate getCreditCardExpirationDate() {
        return expirationDate;
    }

    /** Test hook: the result Intent of a scan that read pan and the expiry month/year. */
    public static Intent toIntent(String pan, int month, int year) {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month must be 1..12: " + month);
        }
        return toIntent(pan).putExtra(EXTRA_MONTH, month).putExtra(EXTRA_YEAR, year);
    }

    /** Test hook: the result Intent of a scan that read pan but no expiry. */
    public static Intent toIntent(String pan) {
        if (pan == null) {
            throw new NullPointerException("pan");
        }
        return new Intent().putExtra(EXTRA_PAN, pan.replaceAll("\\s", ""));
    }
}
