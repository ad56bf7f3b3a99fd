// Stand-in for jcodec's SeekableByteChannel under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.b;

import org.jcodec.common.SeekableByteChannel;

public class d_2 {

    /** The jcodec channel this one wraps; the other stand-ins pass it on. */
    public final SeekableByteChannel channel;

    public d_2(SeekableByteChannel channel) {
        this.channel = channel;
    }
}
