/*
 * Gson target for a reply carrying message and balance; balance stays a String, and an absent key
 * leaves its field null.
 */
package com.quanevel.mobrookfone.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BalanceResponse {
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("balance")
    private String balance;

    public String getMessage() {
        return message;
    }

    public String getBalance() {
        return balance;
    }
}
