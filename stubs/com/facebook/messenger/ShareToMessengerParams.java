// Stand-in for the Messenger platform's share content: a file uri and its mime type.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
    final Uri uri;
    final String mimeType;

    ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static ShareToMessengerParamsBuilder newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParamsBuilder(uri, mimeType);
    }
}
