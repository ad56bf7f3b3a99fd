// Stand-in for jcodec's MP4Muxer under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.c.a.b;

import java.io.IOException;

import org.a.b.d_2;
import org.a.c.a.a_2;
import org.a.c.a.e;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public class c {

    private final MP4Muxer muxer;

    /** Writes the ftyp box for the brand and opens the mdat box. */
    public c(d_2 out, a_2 brand) throws IOException {
        muxer = new MP4Muxer(out.channel, brand.brand);
    }

    public b a(e type, int timescale) {
        return new b(muxer.addTrack(type.trackType, timescale));
    }

    /** Finishes mdat and writes the moov box (writeHeader). */
    public void a() throws IOException {
        muxer.writeHeader();
    }
}
