/*
 * Stand-in for the pjsua2 class LogConfig: a plain holder. The stand-in library writes no log of
 * its own, so the writer is kept but never called.
 */
package org.pjsip.pjsua2;

public class LogConfig {
    private long level;
    private long consoleLevel;
    private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue();
    private LogWriter writer;

    public void setLevel(long level) { this.level = level; }
    public void setConsoleLevel(long consoleLevel) { this.consoleLevel = consoleLevel; }
    public long getDecor() { return decor; }
    public void setDecor(long decor) { this.decor = decor; }
    public void setWriter(LogWriter writer) { this.writer = writer; }
}
