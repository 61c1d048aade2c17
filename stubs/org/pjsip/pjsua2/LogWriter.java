/* Stand-in for the pjsua2 class LogWriter: the app's receiver of log entries. */
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
