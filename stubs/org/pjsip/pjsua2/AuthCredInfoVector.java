/* Stand-in for the pjsua2 class AuthCredInfoVector: the credentials of an account. */
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends ItemVector<AuthCredInfo> {}
