/* Stand-in for the pjsua2 class CodecInfoVector: the codecs listed by Endpoint.codecEnum. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CodecInfoVector {
    private final List<CodecInfo> items = new ArrayList<>();

    public long size() { return items.size(); }
    public CodecInfo get(int i) { return items.get(i); }
    public void add(CodecInfo item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
