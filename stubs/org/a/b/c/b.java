// Stand-in for jcodec's ColorSpace under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.b.c;

import org.jcodec.common.model.ColorSpace;

public enum b {
    a(ColorSpace.RGB),
    b(ColorSpace.YUV420);

    /** The jcodec colour space this constant stands for. */
    public final ColorSpace colorSpace;

    b(ColorSpace colorSpace) {
        this.colorSpace = colorSpace;
    }
}
