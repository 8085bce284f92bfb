/*
 * Pairs a token identifier with the Card it stands for.
 */
package com.ixleria.sdk.model.dna

internal class Token(
    var tokenId: String,
    var card: Card
)
