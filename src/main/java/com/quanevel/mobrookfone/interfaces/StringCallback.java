/*
 * Delivers a string message with a Context and a state flag.
 */
package com.quanevel.mobrookfone.interfaces;

import android.content.Context;

public interface StringCallback {
    void onStringResult(Context context, boolean state, String msg);
}
