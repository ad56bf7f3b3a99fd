// Stand-in for the analytics service (not rebuilt here): it logs each event.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = AppEventsLogger.class.getName();

    public static void activateApp(Application application) {
        Log.d(TAG, "analytics started for " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }
}
