package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builder for crop Intents.
 */
public class a_2 {

    private Intent a;

    /**
     * Entry point; the source URI becomes the Intent data and the destination is stored under the
     * "output" extra.
     */
    public static a_2 a(Uri source, Uri dest) {
        return new a_2(source, dest);
    }

    private a_2(Uri source, Uri dest) {
        a = new Intent();
        a.setData(source);
        a.putExtra("output", dest);
    }

    /**
     * Stores the aspect ratio as the two int extras the crop activity reads and returns this
     * builder so calls can be chained.
     */
    public a_2 a(int aspectX, int aspectY) {
        a.putExtra("aspect_x", aspectX);
        a.putExtra("aspect_y", aspectY);
        return this;
    }

    /**
     * Start crop with the default request code
     */
    public void a(Activity activity) {
        // Uses request code 6709, so onActivityResult must check for that same code.
        a(activity, 6709);
    }

    /**
     * Start crop for result
     */
    public void a(Activity activity, int requestCode) {
        activity.startActivityForResult(a((Context) activity), requestCode);
    }

    /**
     * Get Intent to start crop activity.
     */
    public Intent a(Context context) {
        // Sets the target each call and returns the builder's own Intent, not a copy.
        this.a.setClass(context, CropImageActivity.class);
        return this.a;
    }
}
