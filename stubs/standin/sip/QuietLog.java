/*
 * Part of the SIP stand-ins (the pjsua2 library and the operator's switch): a JAIN-SIP stack
 * logger that drops everything. Named by SipStacks in each stack's properties, it keeps JAIN-SIP
 * quiet and spares it its default logger, which needs log4j.
 */
package standin.sip;

import gov.nist.core.StackLogger;

import java.util.Properties;

public class QuietLog implements StackLogger {
    public void logStackTrace() {}
    public void logStackTrace(int traceLevel) {}
    public int getLineCount() { return 0; }
    public void logException(Throwable ex) {}
    public void logDebug(String message) {}
    public void logDebug(String message, Exception ex) {}
    public void logTrace(String message) {}
    public void logFatalError(String message) {}
    public void logError(String message) {}
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int logLevel) { return false; }
    public void logError(String message, Exception ex) {}
    public void logWarning(String message) {}
    public void logInfo(String message) {}
    public void disableLogging() {}
    public void enableLogging() {}
    public void setBuildTimeStamp(String buildTimeStamp) {}
    public void setStackProperties(Properties properties) {}
    public String getLoggerName() { return "quiet"; }
}
