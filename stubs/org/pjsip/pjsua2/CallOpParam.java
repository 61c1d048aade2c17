/*
 * Stand-in for the pjsua2 class CallOpParam: the argument of call operations. The status code is
 * what pjsua answers an incoming call with; calls made here are outgoing, so it is only kept.
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;

    public CallOpParam() {}

    /** pjsua fills opt with its default call setting when asked; the default here is the same. */
    public CallOpParam(boolean useDefaultCallSetting) {}
    public CallSetting getOpt() { return opt; }
    public void setStatusCode(pjsip_status_code statusCode) { this.statusCode = statusCode; }
}
