// Stand-in for the native Giffle GIF encoder (a JNI library, not rebuilt here); hands the encoding on to
// animated-gif-lib's AnimatedGifEncoder.
package org.jiggawatt.giffle;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Giffle {

    private AnimatedGifEncoder encoder;
    private ByteBuffer pixels;
    private BufferedImage image;
    private byte[] frame;
    /** Where the red, green and blue bytes stand within each pixel's four. */
    private final int[] channel = new int[3];

    /**
     * Starts a looping GIF in file. Returns a buffer of width * height * 4 bytes for the caller to
     * fill with Bitmap.copyPixelsToBuffer of an ARGB_8888 Bitmap before each AddFrame. That copy's
     * byte order is the platform's (R, G, B, A on a device), so Init finds it once from a one-pixel
     * Bitmap of a known colour. colors and quality are not used: the encoder always quantises to
     * 256 colours and samples every pixel, as a thin stroke covers too few pixels to keep its colour
     * when only every 10th or 30th is sampled. The delay is in hundredths of a second.
     */
    public Buffer Init(String file, int width, int height, int colors, int quality, int delayCentis) {
        encoder = new AnimatedGifEncoder();
        if (!encoder.start(file)) {
            throw new IllegalStateException("Cannot open " + file);
        }
        encoder.setSize(width, height);
        encoder.setDelay(delayCentis * 10);
        encoder.setRepeat(0);
        encoder.setQuality(1);
        pixels = ByteBuffer.allocateDirect(width * height * 4);
        image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        frame = new byte[width * height * 4];
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(Color.rgb(1, 2, 3));
        ByteBuffer bytes = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(bytes);
        for (int i = 0; i < 4; i++) {
            if (bytes.get(i) >= 1 && bytes.get(i) <= 3) {
                channel[bytes.get(i) - 1] = i;
            }
        }
        return pixels;
    }

    /** Adds one frame from the whole buffer, whatever its position; alpha is dropped. */
    public void AddFrame() {
        ByteBuffer all = pixels.duplicate();
        all.clear();
        all.get(frame);
        byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int s = 0, t = 0; s < frame.length; s += 4, t += 3) {
            bgr[t] = frame[s + channel[2]];
            bgr[t + 1] = frame[s + channel[1]];
            bgr[t + 2] = frame[s + channel[0]];
        }
        encoder.addFrame(image);
    }

    /** Writes the trailer and closes the file. */
    public void Close() {
        encoder.finish();
    }
}
