/* Stand-in for the pjsua2 class OnInstantMessageParam: the argument of Account.onInstantMessage; the stand-in takes no MESSAGE, so it is never sent. */
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
}
