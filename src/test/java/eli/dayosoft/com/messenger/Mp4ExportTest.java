/*
 * Exports a drawing made on MainActivity as an MP4 through MediaExporter.exportDrawing with format
 * 2, then reads the file back with jcodec. It checks the file type box, that there is a single
 * video track, and the frame count. It also checks that the first decoded frame's visible luma is
 * near white, which would fail if the scaled page left an unpainted band.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eli.dayosoft.com.export.MediaExporter;
import eli.dayosoft.com.messenger.view.DrawingView;

/**
 * MediaExporter.exportDrawing with format 2 writes an MP4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Mp4ExportTest {

    @Test
    public void format2WritesAnMp4OfSecondsTimesFpsFramesPlusTheLast() throws Exception {
        MainActivity activity = GifExportShareTest.drawOn(new Intent());
        MediaExporter.ExportSettings settings = new MediaExporter.ExportSettings();
        settings.format = 2;
        settings.frameCount = 1; // seconds
        settings.frameDuration = 12; // fps
        // Height limits the fit: 600 / 400 = 1.5 is below 800 / 301, so the width becomes about
        // 451.
        settings.width = 301; // fitted into 800 x 600: 451 x 600, an odd width
        settings.height = 400;
        settings.outWidth = 800;
        settings.outHeight = 600;
        File mp4 = new File(activity.getFilesDir(), "drawing.mp4");
        DrawingView drawing = activity.findViewById(R.id.drawing);
        MediaExporter.exportDrawing(activity, drawing.saveStrokes(), null, Color.WHITE, mp4, "", null, settings);

        // An MP4 starts with a box whose four-byte size comes before its type, so bytes 4 to 7
        // read ftyp.
        assertEquals("ftyp", new String(Files.readAllBytes(mp4.toPath()), 4, 4, StandardCharsets.US_ASCII));
        MP4Demuxer demuxer = new MP4Demuxer(NIOUtils.readableFileChannel(mp4));
        assertEquals(1, demuxer.getTracks().length);
        AbstractMP4DemuxerTrack track = demuxer.getVideoTrack();
        // One second at 12 fps gives 12 frames, and the closing frame adds one, for 13.
        assertEquals(12 + 1, track.getFrameCount());
        // The first frame shows only the white page, with no dark seam from a mismatched size.
        AVCMP4Adaptor adaptor = new AVCMP4Adaptor(track);
        Picture first = adaptor.decodeFrame(track.nextFrame(ByteBuffer.allocate(1 << 20)), adaptor.allocatePicture());
        int[] luma = first.getPlaneData(0);
        for (int y = 0; y < first.getCrop().getHeight(); y++) {
            for (int x = 0; x < first.getCrop().getWidth(); x++) {
                // Rows are indexed by the full picture width, which can exceed the crop width, and
                // only pixels inside the crop are checked; a luma above 200 counts as white.
                assertTrue(luma[y * first.getWidth() + x] > 200);
            }
        }
    }
}
