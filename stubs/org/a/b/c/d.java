// Stand-in for jcodec's Picture under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.b.c;

import org.jcodec.common.model.Picture;

public class d {

    /** The jcodec picture this one wraps; the other stand-ins pass it on. */
    public final Picture picture;

    private d(Picture picture) {
        this.picture = picture;
    }

    public static d a(int width, int height, b color) {
        return new d(Picture.create(width, height, color.colorSpace));
    }

    /** The data of one plane; for RGB, plane 0 holds R, G, B triples row by row. */
    public int[] a(int plane) {
        return picture.getPlaneData(plane);
    }
}
