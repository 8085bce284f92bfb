/*
 * Environment modes, each carrying the lowercase string form stored in mode.
 */
package com.ixleria.sdk.model.enums

enum class EnvMode(val mode: String) {
    DEV("dev"),
    PROD("prod")
}
