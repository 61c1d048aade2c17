/* Stand-in for the pjsua2 class CodecInfo: one codec the library has, by id (e.g. "PCMU/8000/1"). */
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;

    CodecInfo(String codecId) { this.codecId = codecId; }
    public String getCodecId() { return codecId; }
    public void delete() {}
}
