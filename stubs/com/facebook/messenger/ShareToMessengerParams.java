// Stand-in for the Messenger platform's share content: a file uri and its mime type.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
    final Uri uri;
    final String mimeType;

    private ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    /** The content is whole once made, so it is its own builder. */
    public static ShareToMessengerParams newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParams(uri, mimeType);
    }

    public ShareToMessengerParams build() {
        return this;
    }
}
