package com.velnoren.psapi;

/**
 * Request to log in a user; sent as JSON.
 */
public class LoginRequest {
    /**
     * The field names are the JSON keys sent, so renaming one changes the request.
     */
    private String userName;
    private String password;

    public LoginRequest(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
