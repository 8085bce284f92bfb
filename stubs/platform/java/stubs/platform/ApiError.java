/*
 * Stand-in for the payment platform, for local runs and tests (not the real service).
 * An error the stand-in answers as a WebServiceError: errorCode, errorMessage,
 * detailedErrorCode, detailedErrorMessage (the fields VADClient reads).
 */
package stubs.platform;

import com.google.gson.JsonObject;

final class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;
    final String detailedCode;
    final String detailedMessage;

    ApiError(String code, String message, String detailedCode, String detailedMessage) {
        super(message);
        this.code = code;
        this.detailedCode = detailedCode;
        this.detailedMessage = detailedMessage;
    }

    /** PSP_002 naming the field after ": ", which the library highlights on the form. */
    static ApiError badField(String field) {
        return new ApiError("PSP_002", "invalid input parameter", "INVALID_PARAMETER", "invalid or missing parameter: " + field);
    }

    JsonObject toAnswer() {
        return Payments.o("_type", "V4/WebServiceError", "errorCode", code, "errorMessage", getMessage(),
            "detailedErrorCode", detailedCode, "detailedErrorMessage", detailedMessage);
    }
}
