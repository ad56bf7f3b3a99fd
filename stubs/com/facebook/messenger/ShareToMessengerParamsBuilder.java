// Stand-in for the Messenger platform's builder of share content.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParamsBuilder {
    private final Uri uri;
    private final String mimeType;

    ShareToMessengerParamsBuilder(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public ShareToMessengerParams build() {
        return new ShareToMessengerParams(uri, mimeType);
    }
}
