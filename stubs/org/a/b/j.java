// Stand-in for jcodec's NIOUtils under the name the app calls; hands every call on to org.jcodec 0.1.9.
package org.a.b;

import java.io.File;
import java.io.FileNotFoundException;

import org.jcodec.common.NIOUtils;

public class j {

    /** Opens the file for writing, truncating it (writableFileChannel). */
    public static d_2 a(File file) throws FileNotFoundException {
        return new d_2(NIOUtils.writableFileChannel(file));
    }

    /** Closes the channel and ignores any error (closeQuietly). */
    public static void a(d_2 channel) {
        NIOUtils.closeQuietly(channel.channel);
    }
}
