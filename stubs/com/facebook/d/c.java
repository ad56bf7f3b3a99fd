// Stand-in for the Messenger platform's share content: a file uri and its mime type.
package com.facebook.d;

import android.net.Uri;

public class c {
    final Uri uri;
    final String mimeType;

    private c(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static c a(Uri uri, String mimeType) {
        return new c(uri, mimeType);
    }

    /** Finishes building the content. */
    public c e() {
        return this;
    }
}
