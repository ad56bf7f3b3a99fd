// Stand-in for jcodec's MP4Packet under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.c.a;

import java.nio.ByteBuffer;

import org.jcodec.common.model.TapeTimecode;
import org.jcodec.containers.mp4.MP4Packet;

public class b_2 {

    /** The jcodec packet this one wraps; the muxer track stand-in passes it on. */
    public final MP4Packet packet;

    public b_2(ByteBuffer data, long pts, long timescale, long duration, long frameNo, boolean keyFrame,
               TapeTimecode tapeTimecode, long mediaPts, int entryNo) {
        packet = new MP4Packet(data, pts, timescale, duration, frameNo, keyFrame, tapeTimecode, mediaPts, entryNo);
    }
}
