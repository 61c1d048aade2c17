/* Stand-in for the pjsua2 class CallMediaInfoVector: the media of a call, in CallInfo. */
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends ItemVector<CallMediaInfo> {}
