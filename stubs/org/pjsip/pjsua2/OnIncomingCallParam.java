/* Stand-in for the pjsua2 class OnIncomingCallParam: the argument of Account.onIncomingCall; the stand-in takes no incoming calls, so it is never sent. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
}
