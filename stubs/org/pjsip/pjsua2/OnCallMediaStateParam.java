/* Stand-in for the pjsua2 class OnCallMediaStateParam: the argument of Call.onCallMediaState; the media state is read with Call.getInfo(). */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
