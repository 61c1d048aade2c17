/*
 * Sends each pjsua2 log entry's message to Android's verbose log under one fixed tag.
 */
package com.quanevel.mobrookfone.sip;

import android.util.Log;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class PjsuaLogWriter extends LogWriter {

    @Override
    public void write(LogEntry entry) {
        Log.v("Pjsua Log:-->", entry.getMsg());

    }
}
