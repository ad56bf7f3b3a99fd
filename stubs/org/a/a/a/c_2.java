// Stand-in for jcodec's H264Encoder under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.a.a;

import java.nio.ByteBuffer;

import org.a.b.c.d;
import org.jcodec.codecs.h264.H264Encoder;

public class c_2 {

    private final H264Encoder encoder = new H264Encoder();

    /** Encodes one YUV420 picture into out and returns the encoded frame (Annex B NAL units). */
    public ByteBuffer a(d pic, ByteBuffer out) {
        return encoder.encodeFrame(pic.picture, out);
    }
}
