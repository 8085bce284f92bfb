// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

/** Expiry read from a recognised card: month 1-12 and four-digit year. */
public final class CreditCardExpirationDate {
    private final int month;
    private final int year;

    CreditCardExpirationDate(int month, int year) {
        this.month = month;
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
