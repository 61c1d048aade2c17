/* Stand-in for the pjsua2 class EpConfig: the endpoint's configuration, a plain holder. */
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();
    private MediaConfig medConfig = new MediaConfig();

    public LogConfig getLogConfig() { return logConfig; }
    public UaConfig getUaConfig() { return uaConfig; }
    public void setMedConfig(MediaConfig medConfig) { this.medConfig = medConfig; }
}
