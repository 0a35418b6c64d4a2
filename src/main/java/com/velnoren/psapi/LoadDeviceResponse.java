package com.velnoren.psapi;

/**
 * Response to the load device request: the id under which the device was stored.
 */
public class LoadDeviceResponse extends ErrorResponse {
    /**
     * There is no setter here, so this stays null unless the response fills it.
     */
    private String id;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "LoadDeviceResponse: id(" + id + ")";
    }
}
