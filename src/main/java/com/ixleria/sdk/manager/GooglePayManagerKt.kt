@file:JvmName("GooglePayManagerKt")

package com.ixleria.sdk.manager

import android.content.Context
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants

val SUPPORTED_NETWORKS_BY_GOOGLE = arrayListOf( "AMEX", "DISCOVER", "INTERAC", "JCB", "MASTERCARD", "VISA")
val SUPPORTED_METHODS = listOf("PAN_ONLY", "CRYPTOGRAM_3DS")

fun createPaymentsClient(context: Context, paymentMode: String): PaymentsClient {
    val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(
        if (paymentMode == "TEST") { WalletConstants.ENVIRONMENT_TEST } else WalletConstants.ENVIRONMENT_PRODUCTION
    ).build()
    return Wallet.getPaymentsClient(context, walletOptions)
}
