// Stand-in for jcodec's Brand under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.c.a;

import org.jcodec.containers.mp4.Brand;

public enum a_2 {
    MP4(Brand.MP4);

    /** The jcodec brand this constant stands for. */
    public final Brand brand;

    a_2(Brand brand) {
        this.brand = brand;
    }
}
