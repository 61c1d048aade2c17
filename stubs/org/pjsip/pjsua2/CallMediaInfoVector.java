/* Stand-in for the pjsua2 class CallMediaInfoVector: the media of a call, in CallInfo. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
    private final List<CallMediaInfo> items = new ArrayList<>();

    public long size() { return items.size(); }
    public CallMediaInfo get(int i) { return items.get(i); }
    public void add(CallMediaInfo item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
