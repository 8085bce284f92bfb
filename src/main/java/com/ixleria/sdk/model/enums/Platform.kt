/*
 * The two platform groups that Domain maps server names onto.
 */
package com.ixleria.sdk.model.enums

enum class Platform {
    FR,
    WORLD
}
