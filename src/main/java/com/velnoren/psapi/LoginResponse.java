package com.velnoren.psapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to the login request. It is stored as the credentials of the session.
 */
public class LoginResponse extends ErrorResponse {
    private String _id;
    private String userName;
    private String apiToken;
    /**
     * Held as Integers, so that contains() finds a saved site number.
     */
    private List<Integer> uploadableSites = new ArrayList<>();
    private List<Account> accounts = new ArrayList<>();

    public String get_id() {
        return _id;
    }

    public String getUserName() {
        return userName;
    }

    public String getApiToken() {
        return apiToken;
    }

    /**
     * Returns a copy, so callers cannot change the stored list. contains(102) still matches
     * because the elements stay Integers.
     */
    public List<Number> getUploadableSites() {
        return new ArrayList<>(uploadableSites);
    }

    /**
     * Unlike getUploadableSites, this returns the stored list itself.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return "LoginResponse: _id(" + _id + ") userName(" + userName + ") uploadableSites(" + uploadableSites + ")";
    }
}
