/* Stand-in for the pjsua2 class CodecInfoVector: the codecs listed by Endpoint.codecEnum. */
package org.pjsip.pjsua2;

public class CodecInfoVector extends ItemVector<CodecInfo> {}
