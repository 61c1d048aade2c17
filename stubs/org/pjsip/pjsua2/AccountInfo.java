/* Stand-in for the pjsua2 class AccountInfo: the snapshot Account.getInfo() gives; the app reads none of it. */
package org.pjsip.pjsua2;

public class AccountInfo {
}
