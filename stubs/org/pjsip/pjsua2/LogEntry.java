/* Stand-in for the pjsua2 class LogEntry: one log message handed to a LogWriter. */
package org.pjsip.pjsua2;

public class LogEntry {
    private String msg;

    public String getMsg() { return msg; }
}
