// Stand-in for the native Giffle GIF encoder (a JNI library, not rebuilt here); hands the encoding on to
// animated-gif-lib's AnimatedGifEncoder.
package org.jiggawatt.giffle;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Giffle {

    private AnimatedGifEncoder encoder;
    private ByteBuffer pixels;
    private BufferedImage image;
    private byte[] rgba;

    /**
     * Starts a looping GIF in file. Returns a buffer of width * height * 4 bytes for the caller to
     * fill with R, G, B, A bytes before each AddFrame. colors is not used: the encoder always
     * quantises to 256 colours. quality is the sampling step (1 is best, 10 the default); the
     * delay is in hundredths of a second.
     */
    public Buffer Init(String file, int width, int height, int colors, int quality, int delayCentis) {
        encoder = new AnimatedGifEncoder();
        if (!encoder.start(file)) {
            throw new IllegalStateException("Cannot open " + file);
        }
        encoder.setSize(width, height);
        encoder.setDelay(delayCentis * 10);
        encoder.setRepeat(0);
        encoder.setQuality(quality);
        pixels = ByteBuffer.allocateDirect(width * height * 4);
        image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        rgba = new byte[width * height * 4];
        return pixels;
    }

    /** Adds one frame from the whole buffer, whatever its position; alpha is dropped. */
    public void AddFrame() {
        ByteBuffer all = pixels.duplicate();
        all.clear();
        all.get(rgba);
        byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int s = 0, t = 0; s < rgba.length; s += 4, t += 3) {
            bgr[t] = rgba[s + 2];
            bgr[t + 1] = rgba[s + 1];
            bgr[t + 2] = rgba[s];
        }
        encoder.addFrame(image);
    }

    /** Writes the trailer and closes the file. */
    public void Close() {
        encoder.finish();
    }
}
