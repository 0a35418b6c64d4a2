/*
 * Carries a numeric error code and a text description shared by API responses, and maps the code
 * onto LTApiError.
 */
package com.velnoren.psapi;

import java.io.Serializable;

/**
 * Base class for API responses.
 */
public class ErrorResponse implements Serializable {
    private Integer ErrorCode;
    private String ErrorDescription;

    public Integer getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(Integer errorCode) {
        ErrorCode = errorCode;
    }

    /**
     * Both a null code and a code with no matching enum value give Unknown, so callers cannot tell
     * those two cases apart.
     */
    public LTApiError getLTApiError() {
        LTApiError e = LTApiError.Unknown;
        if (ErrorCode != null) {
            e = LTApiError.getValueOf(ErrorCode);
        }
        return e;
    }

    public String getErrorDescription() {
        return ErrorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        ErrorDescription = errorDescription;
    }

    public ErrorResponse() {
    }

    /**
     * Stores the enum's numeric value rather than the enum itself; a null error throws
     * NullPointerException.
     */
    public ErrorResponse(LTApiError error, String message) {
        this.ErrorCode = error.getValue();
        this.ErrorDescription = message;
    }
}
