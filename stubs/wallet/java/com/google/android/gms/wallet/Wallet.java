// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

import android.content.Context;

/** Entry point: hands out a PaymentsClient bound to a context and an environment. */
public final class Wallet {
    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        if (context == null || options == null) {
            throw new NullPointerException(context == null ? "context" : "options");
        }
        return new PaymentsClient(context, options.environment);
    }

    /** Options of a PaymentsClient: only the environment is used here. */
    public static final class WalletOptions {
        final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_TEST;

            public Builder() {
            }

            public Builder setEnvironment(int environment) {
                if (environment != WalletConstants.ENVIRONMENT_TEST
                        && environment != WalletConstants.ENVIRONMENT_PRODUCTION) {
                    throw new IllegalArgumentException("Invalid environment value " + environment);
                }
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
