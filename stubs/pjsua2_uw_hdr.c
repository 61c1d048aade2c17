/* Stand-in for the native SIP library "pjsua2_uw_hdr" that SipManager loads with
   System.loadLibrary: an empty shared library. The SIP work itself is done in Java by the
   org.pjsip.pjsua2 replacement in stubs/. */
