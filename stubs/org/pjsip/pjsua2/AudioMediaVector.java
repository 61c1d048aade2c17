/* Stand-in for the pjsua2 class AudioMediaVector: the ports of the conference bridge (Endpoint.mediaEnumPorts). */
package org.pjsip.pjsua2;

public class AudioMediaVector extends ItemVector<AudioMedia> {}
