// Stand-in for jcodec's H264Utils under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.a.a;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.containers.mp4.boxes.SampleEntry;

public class d_2 {

    /** Moves the SPS and PPS NAL units out of the frame into the two lists (wipePS). */
    public static void a(ByteBuffer frame, List<ByteBuffer> spsList, List<ByteBuffer> ppsList) {
        H264Utils.wipePS(frame, spsList, ppsList);
    }

    /** Rewrites Annex B start codes as 4-byte NAL lengths, as MP4 samples need (encodeMOVPacket). */
    public static void e(ByteBuffer frame) {
        H264Utils.encodeMOVPacket(frame);
    }

    /** Builds the avc1 sample entry from the parameter sets (createMOVSampleEntry). */
    public static SampleEntry a(List<ByteBuffer> spsList, List<ByteBuffer> ppsList, int nalLengthSize) {
        return H264Utils.createMOVSampleEntry(spsList, ppsList, nalLengthSize);
    }
}
