/* Stand-in for the pjsua2 class StringVector: a list of strings (e.g. the outbound proxies). */
package org.pjsip.pjsua2;

public class StringVector extends ItemVector<String> {}
