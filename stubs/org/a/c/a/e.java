// Stand-in for jcodec's TrackType under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.c.a;

import org.jcodec.containers.mp4.TrackType;

public enum e {
    VIDEO(TrackType.VIDEO);

    /** The jcodec track type this constant stands for. */
    public final TrackType trackType;

    e(TrackType trackType) {
        this.trackType = trackType;
    }
}
