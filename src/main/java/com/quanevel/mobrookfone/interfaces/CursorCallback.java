/*
 * Offers two events: a Cursor with a state flag, or a state change alone.
 */
package com.quanevel.mobrookfone.interfaces;

import android.content.Context;
import android.database.Cursor;

public interface CursorCallback {
    void onCursorLoaded(Context context, boolean state, Cursor cursor);
    void onStateChanged(Context context, boolean state);
}
