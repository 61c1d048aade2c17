/*
 * Reports a boolean state change together with a Context.
 */
package com.quanevel.mobrookfone.interfaces;

import android.content.Context;

public interface ToggleCallback {
    void onStateChanged(Context context, boolean state);
}
