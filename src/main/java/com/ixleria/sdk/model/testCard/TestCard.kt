/*
 * Describes a sample card with its expected Status and brands; properties defaults to an empty
 * list.
 */
package com.ixleria.sdk.model.testCard

import com.ixleria.sdk.model.Brand

data class TestCard (
    val pan : String,
    val expiryDate : String,
    val securityCode: String,
    var status : Status,
    val detail : String,
    val brands : List<Brand>,
    val properties: List<String> = mutableListOf()
)
