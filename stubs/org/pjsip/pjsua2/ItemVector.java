/* Part of the pjsua2 stand-in: what its vector classes share, a list of items. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemVector<T> {
    private final List<T> items = new ArrayList<>();

    public long size() { return items.size(); }
    public T get(int i) { return items.get(i); }
    public void add(T item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
