/*
 * Stand-in for the pjsua2 class AuthCredInfo: one digest credential. Realm "*" answers any realm;
 * data type 0 means data is the plain password.
 */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String scheme;
    private final String realm;
    private final String username;
    private final int dataType;
    private final String data;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getRealm() { return realm; }
    public String getUsername() { return username; }
    public String getData() { return data; }
}
