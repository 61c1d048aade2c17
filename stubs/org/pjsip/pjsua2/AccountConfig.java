/*
 * Stand-in for the pjsua2 class AccountConfig: an account's identity and its sub-configs. The
 * getters hand out the held sub-configs, so changes made through them stay in this config.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public String getIdUri() { return idUri; }
    public void setIdUri(String idUri) { this.idUri = idUri; }
    public AccountSipConfig getSipConfig() { return sipConfig; }
    public AccountRegConfig getRegConfig() { return regConfig; }
    public AccountMediaConfig getMediaConfig() { return mediaConfig; }
    public AccountNatConfig getNatConfig() { return natConfig; }
}
