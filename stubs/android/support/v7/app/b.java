// Stand-in for the support library's compat activity, which is not served here: a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class b extends Activity {
}
