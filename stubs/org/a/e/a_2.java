// Stand-in for jcodec's RgbToYuv420p under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.e;

import org.a.b.c.d;
import org.jcodec.scale.RgbToYuv420p;

public class a_2 {

    private final RgbToYuv420p transform;

    /** The shifts scale the samples: value << upShift >> downShift; (0, 0) keeps 8 bits. */
    public a_2(int upShift, int downShift) {
        transform = new RgbToYuv420p(upShift, downShift);
    }

    public void a(d src, d dst) {
        transform.transform(src.picture, dst.picture);
    }
}
