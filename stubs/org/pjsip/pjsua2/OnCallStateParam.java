/* Stand-in for the pjsua2 class OnCallStateParam: the argument of Call.onCallState; the new state is read with Call.getInfo(). */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
