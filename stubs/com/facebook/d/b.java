// Stand-in for the Messenger platform (another program, not rebuilt here): it hands the file on as
// an ACTION_SEND, or answers the app that picked this one with the file.
package com.facebook.d;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class b {

    public static a_2 a(Intent intent) {
        ArrayList<String> participants = intent.getStringArrayListExtra("participants");
        return new a_2(intent.getStringExtra("thread_token"),
                participants != null ? participants : new ArrayList<String>());
    }

    public static void a(Activity activity, int requestCode, c content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(content.mimeType);
        send.putExtra(Intent.EXTRA_STREAM, content.uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(send, requestCode);
    }

    public static void a(Activity activity, c content) {
        Intent result = new Intent();
        result.setDataAndType(content.uri, content.mimeType);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
