// Stand-in for the Messenger platform (another program, not rebuilt here): it hands the file on as
// an ACTION_SEND, or answers the app that picked this one with the file.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MessengerUtils {

    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        ArrayList<String> participants = intent.getStringArrayListExtra("participants");
        return new MessengerThreadParams(intent.getStringExtra("metadata"),
                participants != null ? participants : new ArrayList<String>());
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(content.mimeType);
        send.putExtra(Intent.EXTRA_STREAM, content.uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(send, requestCode);
    }

    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams content) {
        Intent result = new Intent();
        result.setDataAndType(content.uri, content.mimeType);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
