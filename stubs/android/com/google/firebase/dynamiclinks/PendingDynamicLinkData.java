// Stand-in for firebase-dynamic-links (com.google.firebase:firebase-dynamic-links), which is not
// served here. Only the members the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    /**
     * The deep link carried by the dynamic link.
     */
    public Uri getLink() {
        return link;
    }
}
