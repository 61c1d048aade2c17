/*
 * Receives a loaded list of UserProfile entries, with a Context and two boolean flags.
 */
package com.quanevel.mobrookfone.interfaces;

import android.content.Context;

import com.quanevel.mobrookfone.data.UserProfile;

import java.util.List;

public interface CallLogsCallback {
    void onLogsLoaded(Context context, boolean state, List<UserProfile> userProfiles, boolean value);
}
