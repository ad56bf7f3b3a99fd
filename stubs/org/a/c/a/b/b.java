// Stand-in for jcodec's FramesMP4MuxerTrack under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.c.a.b;

import java.io.IOException;

import org.a.c.a.b_2;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;

public class b {

    private final FramesMP4MuxerTrack track;

    b(FramesMP4MuxerTrack track) {
        this.track = track;
    }

    public void a(b_2 packet) throws IOException {
        track.addFrame(packet.packet);
    }

    public void a(SampleEntry entry) {
        track.addSampleEntry(entry);
    }
}
