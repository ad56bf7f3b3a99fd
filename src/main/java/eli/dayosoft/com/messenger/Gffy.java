/*
 * Application subclass that activates Facebook app-event logging each time the app process starts.
 */
package eli.dayosoft.com.messenger;

import android.app.Application;

import com.facebook.appevents.AppEventsLogger;

public class Gffy extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppEventsLogger.activateApp(this);
    }

}
