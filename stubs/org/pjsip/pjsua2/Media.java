/* Stand-in for the pjsua2 class Media: a media port of the conference bridge. */
package org.pjsip.pjsua2;

public class Media {
    public void delete() {}
}
