/*
 * Receives the resolved file uri and its mime type, or null for both.
 */
package eli.dayosoft.com.messenger.util;

import android.net.Uri;

public interface IntentCallback {
    void onUriReady(Uri contentUri, String type);
}
