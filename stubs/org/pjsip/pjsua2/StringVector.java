/* Stand-in for the pjsua2 class StringVector: a list of strings (e.g. the outbound proxies). */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    private final List<String> items = new ArrayList<>();

    public long size() { return items.size(); }
    public String get(int i) { return items.get(i); }
    public void add(String item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
