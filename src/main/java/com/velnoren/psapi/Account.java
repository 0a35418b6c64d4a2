package com.velnoren.psapi;

import java.io.Serializable;

/**
 * An account of the logged in user: a site number and its name.
 */
public class Account implements Serializable {
    /**
     * A primitive int, so an account without a number reads as 0.
     */
    private int number;
    private String name;

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
