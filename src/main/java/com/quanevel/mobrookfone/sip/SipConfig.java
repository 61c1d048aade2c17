package com.quanevel.mobrookfone.sip;

/**
 * Mutable holder with no defaults: strings start null, ints 0 and enabled false until set.
 */
public class SipConfig {

    private String username;
    private String password;
    private String realm;
    private String proxy;
    private String transport;
    private String codec;
    private String userAgent;
    private String domain;
    private String displayName;
    private boolean enabled;
    private int port;
    private int expiry;
    private int retryCount;
    private int keepAliveInterval;
    private int maxCalls;
    private int srtpMode;
    private int videoMode;
    private int sampleRate;
    private int packetTime;
    private int jitterBuffer;
    private int echoCancel;
    private int volume;

    /**
     * No setter validates its value, so port, expiry, retryCount and the other ints accept zero or
     * negatives unchanged.
     */
    public SipConfig() {}

    public String getUsername() {return username;}

    public void setUsername(String username) {this.username = username;}

    public String getPassword() {return password;}

    public void setPassword(String password) {this.password = password;}

    public String getRealm() {return realm;}

    public void setRealm(String realm) {this.realm = realm;}

    public String getProxy() {return proxy;}

    /**
     * The value is stored in proxy. The parameter is named outboundProxy.
     */
    public void setProxy(String outboundProxy) {this.proxy = outboundProxy;}

    public String getTransport() {return transport;}

    public void setTransport(String transport) {this.transport = transport;}

    public String getCodec() {return codec;}

    public void setCodec(String codec) {this.codec = codec;}

    public int getExpiry() {return expiry;}

    public void setExpiry(int expiry) {this.expiry = expiry;}

    public int getRetryCount() {return retryCount;}

    public void setRetryCount(int retryCount) {this.retryCount = retryCount;}

    public int getKeepAliveInterval() {return keepAliveInterval;}

    public void setKeepAliveInterval(int keepAliveInterval) {this.keepAliveInterval = keepAliveInterval;}

    public int getMaxCalls() {return maxCalls;}

    public void setMaxCalls(int maxCalls) {this.maxCalls = maxCalls;}

    public int getSrtpMode() {return srtpMode;}

    public void setSrtpMode(int srtpMode) {this.srtpMode = srtpMode;}

    public int getVideoMode() {return videoMode;}

    public void setVideoMode(int videoMode) {this.videoMode = videoMode;}

    public int getSampleRate() {return sampleRate;}

    public void setSampleRate(int sampleRate) {this.sampleRate = sampleRate;}

    public int getPacketTime() {return packetTime;}

    public void setPacketTime(int packetTime) {this.packetTime = packetTime;}

    public int getJitterBuffer() {return jitterBuffer;}

    public void setJitterBuffer(int jitterBuffer) {this.jitterBuffer = jitterBuffer;}

    public int getEchoCancel() {return echoCancel;}

    public void setEchoCancel(int echoCancel) {this.echoCancel = echoCancel;}

    public int getVolume() {return volume;}

    public void setVolume(int volume) {this.volume = volume;}

    public int getPort() {return port;}

    public void setPort(int port) {this.port = port;}

    public String getDomain() {return domain;}

    public void setDomain(String domain) {this.domain = domain;}

    public String getDisplayName() {return displayName;}

    public void setDisplayName(String displayName) {this.displayName = displayName;}

    /**
     * userAgent and enabled have setters but no getter in this class.
     */
    public void setUserAgent(String userAgent) {this.userAgent = userAgent;}

    public void setEnabled(boolean enabled) {this.enabled = enabled;}
}
