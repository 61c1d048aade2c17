/*
 * Mutable holder passing an intent action, a registration status and a value between callers;
 * nothing is validated and any field may stay null.
 */
package com.quanevel.mobrookfone.data;

public class ServiceMessage {
    private String intentAction;
    private String regStatus;
    private String swigValue;

    public String getRegStatus() {
        return regStatus;
    }

    public void setIntentAction(String intentAction) {
        this.intentAction = intentAction;
    }

    public void setRegStatus(String regStatus) {
        this.regStatus = regStatus;
    }

    public String getSwigValue() {
        return swigValue;
    }

    public void setSwigValue(String swigValue) {
        this.swigValue = swigValue;
    }

    /**
     * intentAction has no getter, so this string is the only place its value shows; null fields
     * print as null.
     */
    @Override
    public String toString() {
        return "ServiceMsg{" +
                "intentAction='" + intentAction + '\'' +
                ", regStatus='" + regStatus + '\'' +
                ", swigValue='" + swigValue + '\'' +
                '}';
    }
}
