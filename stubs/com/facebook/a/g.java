// Stand-in for the analytics service (not rebuilt here): it logs each event.
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public class g {
    private static final String TAG = g.class.getName();

    public static g a(Context context) {
        Log.d(TAG, "analytics started for " + context.getPackageName());
        return new g();
    }

    public void a(String event) {
        Log.d(TAG, "event " + event);
    }
}
