/*
 * Holds the old and new name and age from an echo test call, on top of the error code and
 * description inherited from ErrorResponse.
 */
package com.velnoren.psapi;

/**
 * Response to EchoTest request. Contains LTApi response.
 */
public class EchoTestResponse extends ErrorResponse {
    /**
     * The fields are boxed, so each stays null until its setter runs, and toString prints the text
     * null for it.
     */
    private Integer OldAge;
    private String OldName;
    private Integer NewAge;
    private String NewName;

    public Integer getOldAge() {
        return OldAge;
    }

    public void setOldAge(Integer oldAge) {
        OldAge = oldAge;
    }

    public String getOldName() {
        return OldName;
    }

    public void setOldName(String oldName) {
        OldName = oldName;
    }

    public Integer getNewAge() {
        return NewAge;
    }

    public void setNewAge(Integer newAge) {
        NewAge = newAge;
    }

    public String getNewName() {
        return NewName;
    }

    public void setNewName(String newName) {
        NewName = newName;
    }

    @Override
    public String toString() {
        return "EchoTestResponse: OldName(" + OldName + ") OldAge(" + OldAge + ") NewName(" + NewName + ") NewAge(" + NewAge + ")";
    }
}
