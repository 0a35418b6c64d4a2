package com.velnoren.psapi;

/**
 * LTApi errors.
 */
public enum LTApiError {
    /**
     * Returned by getValueOf for any code not listed.
     */
    Unknown(-1),

    Success(0),

    // A general system error
    InternalError(100),


    // Tracker Messages 1000-1999

    InvalidApiKey(1001),
    TrackerIdNotFound(1004),

    MissingApiKey(1008),
    NoMatchingResults(1009),
    InvalidParameter(1010),

    // Customer Messages 2000-2999

    // The user name was not provided
    MissingUserName(2000),

    // The password was not provided
    MissingPassword(2001),

    // The credentials are not valid
    InvalidCredentials(2002),

    // The access token was not provided
    MissingAccessToken(2003),

    // The request is too old
    InvalidRequestTimestamp(2004),

    // The access token is not valid
    InvalidAccessToken(2005),

    // Access is denied
    AccessDenied(2006),

    // Access by unauthenticated clients is denied
    UnauthenticatedAccessDenied(2007),

    // The request should only access data under single customer
    DifferentCustomers(2008),

    // The request is locked out, try again after sometime
    IsLockedOut(2009),

    /**
     * Code 20009 is five digits, outside the 2000-2999 customer range above.
     */
    InvalidPassword(20009);
    

    private final int value;

    LTApiError(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search over values(); an unmatched code returns Unknown rather than throwing.
     */
    public static LTApiError getValueOf(int value) {
        for (LTApiError v : values()) {
            if (v.getValue() == value) {
                return v;
            }
        }
        return Unknown;
    }
}
