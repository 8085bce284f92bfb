/*
 * Builds LyraException instances from fixed catalogues of error kinds. Each constructor takes an
 * ErrorType, which supplies the code, the message and the technical flag. It may also take a
 * DetailErrorType, which supplies the detail code and message, a free-text detail message, or a
 * cause. Fields that a constructor does not set keep the base defaults: empty strings, a null
 * cause and a null lyraResponse.
 */
package com.ixleria.sdk.exception

class LyraMobException : LyraException {
    /**
     * isTechnicalError defaults to true. Only PAYMENT_REFUSED and PAYMENT_CANCELLED set it to
     * false, marking those two as outcomes of the payment and not as technical failures.
     */
    enum class ErrorType(val errorCode: String, val errorMessage: String, val isTechnicalError: Boolean = true) {
        INVALID_KEY("MOB_001", "Invalid public key"),
        INITIALIZATION_REQUIRED("MOB_002", "SDK initialization is required before calling process"),
        INVALID_FORMTOKEN("MOB_003", "Invalid formToken"),
        INVALID_FORMTOKEN_VERSION("MOB_004", "Invalid formToken version"),
        NO_SERVER_COMMUNICATION("MOB_005", "The connection was lost during the creation of the payment. The status of the transaction is unknown."),
        NO_NETWORK("MOB_006", "Network is not available"),
        INVALID_SERVER_RESPONSE("MOB_007", "Invalid response of Lyra Rest API"),
        PAYMENT_REFUSED("MOB_008", "Payment refused", false),
        PAYMENT_CANCELLED("MOB_009", "Payment cancelled", false),
        SERVER_TIMEOUT_ERROR("MOB_010", "Server timeout error, check IPN"),
        UNKNOWN_API_SERVER_NAME("MOB_011", "Unknown API Server Name"),
        UNKNOWN_ORDER_STATUS("MOB_012", "Unknown Order Status"),
        PAYMENT_CANNOT_BE_CANCELLED("MOB_013", "Payment cannot be cancelled"),
        GOOGLE_PAY_DNA_METADATA_MALFORMED("MOB_014", "Invalid GooglePay metadata from formToken"),
        CARD_PAYLOAD_INFO_ERROR("MOB_015", "Can't access the card info"),
        GOOGLE_MISSING_IN_DNA("MOB_016", "This shop doesn't have the Google Pay feature."),
        GOOGLE_PAY_BUTTON_INIT_ERROR("MOB_017", "The Google Pay Button can't be initialized."),

        /**
         * UNEXPECTED_ERROR is the catch-all entry.
         */
        UNEXPECTED_ERROR("MOB_999", "Unexpected error")
    }

    /**
     * These codes fill detailErrorCode and detailErrorMessage. INVALID_FORMTOKEN_VERSION also
     * exists in ErrorType with a different code, so the two enums are separate namespaces.
     */
    enum class DetailErrorType(val detailErrorCode: String, val detailErrorMessage: String) {
        CHECKSUM_INVALID("MOB_DETAIL_001", "Checksum is invalid"),
        FORMTOKEN_MALFORMED("MOB_DETAIL_002", "FormToken is malformed"),
        DNA_BASE64("MOB_DETAIL_003", "DNA base64 decoding failed"),
        INVALID_JSON("MOB_DETAIL_004", "Invalid JSON"),
        INVALID_CREATE_PAYMENT_RESPONSE("MOB_DETAIL_005", "Invalid CreatePaymentResponse"),
        INVALID_FORMTOKEN_VERSION("MOB_DETAIL_006", "Please use the version get with getFormToken version in createPayment WS"),
        DOMAIN_HOST_NOT_EXIST("MOB_DETAIL_007", "The domain for this platform does not exist. Please contact the support."),
        DOMAIN_HOST_NOT_SECURE("MOB_DETAIL_008", "The domain for this platform does not use HTTPS. Please contact the support.")
    }

    /**
     * Positional arguments map to errorCode and errorMessage, and the detail fields stay empty.
     */
    constructor(errorType: ErrorType) : super(
        errorType.errorCode,
        errorType.errorMessage,
        technicalError = errorType.isTechnicalError
    )
    constructor(errorType: ErrorType, detailErrorType: DetailErrorType) :
            super(
                errorCode = errorType.errorCode,
                errorMessage = errorType.errorMessage,
                detailErrorCode = detailErrorType.detailErrorCode,
                detailErrorMessage = detailErrorType.detailErrorMessage,
                technicalError = errorType.isTechnicalError
            )
    /**
     * This constructor sets a free-text detail message while detailErrorCode stays empty, so
     * callers cannot rely on the code alone to tell detail cases apart.
     */
    constructor(errorType: ErrorType, detailErrorMessage: String) :
            super(
                errorCode = errorType.errorCode,
                errorMessage = errorType.errorMessage,
                detailErrorMessage = detailErrorMessage,
                technicalError = errorType.isTechnicalError
            )
    /**
     * Passing a null cause gives the same result as the ErrorType-only constructor.
     */
    constructor(errorType: ErrorType, cause: Throwable?) :
            super(
                errorCode = errorType.errorCode,
                errorMessage = errorType.errorMessage,
                cause = cause,
                technicalError = errorType.isTechnicalError
            )
    /**
     * Fills every field except lyraResponse, which the caller can assign afterwards because it is
     * a var.
     */
    constructor(
        errorType: ErrorType, detailErrorType: DetailErrorType,
        cause: Throwable?
    ) : super(
        errorCode = errorType.errorCode,
        errorMessage = errorType.errorMessage,
        detailErrorCode = detailErrorType.detailErrorCode,
        detailErrorMessage = detailErrorType.detailErrorMessage,
        cause = cause,
        technicalError = errorType.isTechnicalError
    )

}
