package eli.dayosoft.com.messenger;

import android.app.Application;

import com.facebook.a.g;

public class Gffy extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process start, after the base Application setup has finished.
        g.a(this);
    }

}
