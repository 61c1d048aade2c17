/* Stand-in for the pjsua2 class AuthCredInfoVector: the credentials of an account. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    private final List<AuthCredInfo> items = new ArrayList<>();

    public long size() { return items.size(); }
    public AuthCredInfo get(int i) { return items.get(i); }
    public void add(AuthCredInfo item) { items.add(item); }
    public void clear() { items.clear(); }

    /** Releases the wrapper; a vector held by a config keeps its items. */
    public void delete() {}
}
