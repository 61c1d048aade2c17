/* Stand-in for the pjsua2 class AudioMediaVector: the ports of the conference bridge (Endpoint.mediaEnumPorts). */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMediaVector {
    private final List<AudioMedia> items = new ArrayList<>();

    public long size() { return items.size(); }
    public AudioMedia get(int i) { return items.get(i); }
    public void add(AudioMedia item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
