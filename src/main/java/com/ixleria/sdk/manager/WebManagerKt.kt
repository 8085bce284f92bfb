@file:JvmName("WebManagerKt")

package com.ixleria.sdk.manager

internal const val THREEDS_URL = "file:///android_asset/3ds.html"
internal const val REDIRECT_URL = "file:///android_asset/redirect.html"
internal const val RECEIPT_URL = "file:///android_asset/receipt.html"
