/*
 * Plain carrier of SIP connection settings: switch and bridge addresses, login credentials, and
 * numeric options for timing, ports, encryption and two parallel ep/rep groups. Each getter
 * returns exactly what its setter stored, and nothing links or checks fields against each other.
 */
package com.quanevel.mobrookfone.sip;

/**
 * Mutable holder with no defaults: strings start null, ints 0 and saveLogin false until set.
 */
public class SipConfig {

    private String opcode;
    /**
     * Switch and bridge ports are Strings, while rtpPort and localPort below are ints, so callers
     * convert between the two forms themselves.
     */
    private String switchPort;
    private String password;
    private String username;
    private String bridgeIp;
    private String bridgePort;
    private String callerId;
    private String switchIp;
    /**
     * bridgeStatus is free text; no value is checked or mapped here.
     */
    private String bridgeStatus;
    private boolean saveLogin;
    /**
     * ptime is stored as any int, with no unit or range applied in this class.
     */
    private int ptime;
    /**
     * sipEncryption and rtpEncryption are ints, not booleans; every value, not just 0 and 1, is
     * kept as passed.
     */
    private int sipEncryption;
    /**
     * epDll, epDlt and epDtmf form one group and repDll, repDlt and repDtmf a matching one;
     * setting one group leaves the other untouched.
     */
    private int epDll;
    private int epDlt;
    private int epDtmf;
    private int rtpPort;
    private int localPort;
    private int rtpEncryption;
    private int repDll;
    private int repDlt;
    private int repDtmf;
    /**
     * keepAliveInterval defaults to 0 like the other ints until setKeepAliveInterval is called.
     */
    private int keepAliveInterval;

    /**
     * No setter validates its value, so ptime, the ports and the other ints accept zero or
     * negatives unchanged.
     */
    public SipConfig() {}

    public String getOpcode() {return opcode;}

    public void setOpcode(String opcode) {this.opcode = opcode;}

    public String getSwitchPort() {return switchPort;}

    public void setSwitchPort(String switchPort) {this.switchPort = switchPort;}

    /**
     * getPassword hands back the same String set by setPassword, with no transform.
     */
    public String getPassword() {return password;}

    public void setPassword(String password) {this.password = password;}

    public String getUsername() {return username;}

    public void setUsername(String username) {this.username = username;}

    public String getBridgeIp() {return bridgeIp;}

    public void setBridgeIp(String bridgeIp) {this.bridgeIp = bridgeIp;}

    public String getBridgePort() {return bridgePort;}

    public void setBridgePort(String bridgePort) {this.bridgePort = bridgePort;}

    public int getSipEncryption() {return sipEncryption;}

    public void setSipEncryption(int sipEncryption) {this.sipEncryption = sipEncryption;}

    public int getEpDll() {return epDll;}

    public void setEpDll(int epDll) {this.epDll = epDll;}

    public int getEpDlt() {return epDlt;}

    public void setEpDlt(int epDlt) {this.epDlt = epDlt;}

    public int getEpDtmf() {return epDtmf;}

    public void setEpDtmf(int epDtmf) {this.epDtmf = epDtmf;}

    public int getRtpPort() {return rtpPort;}

    public void setRtpPort(int rtpPort) {this.rtpPort = rtpPort;}

    public int getLocalPort() {return localPort;}

    public void setLocalPort(int localPort) {this.localPort = localPort;}

    public int getRtpEncryption() {return rtpEncryption;}

    public void setRtpEncryption(int rtpEncryption) {this.rtpEncryption = rtpEncryption;}

    public int getRepDll() {return repDll;}

    public void setRepDll(int repDll) {this.repDll = repDll;}

    public int getRepDlt() {return repDlt;}

    public void setRepDlt(int repDlt) {this.repDlt = repDlt;}

    public int getRepDtmf() {return repDtmf;}

    public void setRepDtmf(int repDtmf) {this.repDtmf = repDtmf;}

    public int getKeepAliveInterval() {return keepAliveInterval;}

    public void setKeepAliveInterval(int keepAliveInterval) {this.keepAliveInterval = keepAliveInterval;}

    public int getPtime() {return ptime;}

    public void setPtime(int ptime) {this.ptime = ptime;}

    /**
     * getSwitchIp returns null until setSwitchIp is called.
     */
    public String getSwitchIp() {return switchIp;}

    public void setSwitchIp(String switchIp) {this.switchIp = switchIp;}

    public String getBridgeStatus() {return bridgeStatus;}

    public void setBridgeStatus(String bridgeStatus) {this.bridgeStatus = bridgeStatus;}

    /**
     * callerId and saveLogin have setters but no getter in this class.
     */
    public void setCallerId(String callerId) {this.callerId = callerId;}

    public void setSaveLogin(boolean saveLogin) {this.saveLogin = saveLogin;}
}
