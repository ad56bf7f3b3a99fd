/*
 * Checks GIF export. Send encodes frames on a background task into share.gif in the external
 * "gifs" directory and writes share.json beside it. It then either starts an ACTION_SEND share or,
 * when the activity was opened by ACTION_PICK, finishes with the GIF as its result. export()
 * routes AsyncTask work to its own single-thread executor and waits for it before idling the main
 * looper, so the file is complete when read. Frames are decoded with javax.imageio and compared by
 * the centre of their dark pixels or by colour ranges.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eli.dayosoft.com.messenger.view.DrawingView;

/**
 * Send encodes the drawing into gifs/share.gif and shares it; long press picks the options.
 * Opened by a PICK intent, send gives the GIF back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GifExportShareTest {

    @Test
    public void sendSharesTheDrawingAsAnAnimatedGifAndOffersItAgain() throws Exception {
        MainActivity activity = drawOn(new Intent());
        activity.findViewById(R.id.color_slot_2).performClick(); // red
        UserActions.stroke(activity, 100, 300, 300, 450);
        View send = activity.findViewById(R.id.messenger_send_button);
        export(send::performClick);

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/gif", share.getType());
        File gif = gif(activity);
        assertEquals(Uri.fromFile(gif), share.getParcelableExtra(Intent.EXTRA_STREAM));
        DrawingView drawing = activity.findViewById(R.id.drawing);
        // share.json must hold exactly the JSON that saveStrokes returns.
        assertEquals(drawing.saveStrokes().toString(),
                new String(Files.readAllBytes(new File(gif.getParent(), "share.json").toPath())));
        // The project's 5 s at 12 fps, cut to the drawing's 1 s, at 320 x 320 fitted to its aspect
        List<BufferedImage> frames = frames(gif);
        // One second at 12 fps gives 12 frames plus the starting one.
        assertEquals(12 + 1, frames.size());
        BufferedImage last = frames.get(12);
        assertEquals(320, Math.max(last.getWidth(), last.getHeight()));
        assertEquals((float) drawing.getWidth() / drawing.getHeight(), (float) last.getWidth() / last.getHeight(), 0.01f);
        ink(last);
        assertTrue(anyPixel(last, (r, g, b) -> r < 80 && g < 80 && b < 80)); // black
        assertTrue(anyPixel(last, (r, g, b) -> r > 180 && g < 80 && b < 80)); // red

        // A second send offers the existing file; positive shares the same GIF again.
        send.performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(gif), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachRotationOptionTurnsOrMirrorsTheFrames() throws Exception {
        MainActivity activity = drawOn(new Intent());
        BufferedImage[] last = new BufferedImage[4];
        // Each option is exported in turn and overwrites share.gif, so the last frame is taken
        // before the next run.
        for (int option = 0; option < 4; option++) {
            final int selected = option;
            export(() -> {
                activity.findViewById(R.id.messenger_send_button).performLongClick();
                ((Spinner) UserActions.dialog().findViewById(R.id.output_rotation)).setSelection(selected);
                UserActions.press(AlertDialog.BUTTON_POSITIVE);
            });
            List<BufferedImage> frames = frames(gif(activity));
            last[option] = frames.get(frames.size() - 1);
        }
        int w = last[0].getWidth();
        int h = last[0].getHeight();
        double[] ink = ink(last[0]);
        // Rotating 90 degrees clockwise swaps width and height and sends (x, y) to (h-1-y, x); in
        // a 320x240 frame, ink at (100, 50) moves to (189, 100).
        assertInk(last[1], h, w, h - 1 - ink[1], ink[0]); // 90 Clockwise
        // 180 degrees keeps the size and sends (x, y) to (w-1-x, h-1-y).
        assertInk(last[2], w, h, w - 1 - ink[0], h - 1 - ink[1]); // 180 Clockwise
        // Mirroring keeps the size and flips x only.
        assertInk(last[3], w, h, w - 1 - ink[0], ink[1]); // Mirror
    }

    @Test
    public void cancelInTheProgressDialogStopsTheExportAndSharesNothing() throws Exception {
        MainActivity activity = drawOn(new Intent());
        export(() -> {
            activity.findViewById(R.id.messenger_send_button).performLongClick();
            ((Spinner) UserActions.dialog().findViewById(R.id.fps_spinner)).setSelection(2); // 60 fps
            ((Spinner) UserActions.dialog().findViewById(R.id.resolution_spinner)).setSelection(3); // 1280 x 720
            UserActions.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // One task at a time: an idle would run on through the whole export.
            while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
                // A short sleep between tasks gives the background thread time to post the
                // progress dialog.
                LockSupport.parkNanos(1000000);
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            UserActions.press(AlertDialog.BUTTON_NEGATIVE);
        });
        // Nothing is shared, and the file holds fewer frames than a full 60 fps second would, 61.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(frames(gif(activity)).size() < 60 + 1);
    }

    @Test
    public void sendAnswersAPickCallerWithTheGif() throws Exception {
        // Opened by ACTION_PICK, the activity must return the GIF instead of starting a share.
        MainActivity activity = drawOn(new Intent(Intent.ACTION_PICK));
        export(activity.findViewById(R.id.messenger_send_button)::performClick);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.fromFile(gif(activity)), result.getData());
        assertEquals("image/gif", result.getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the drawing screen with the intent, past the first-time instructions, and draws a stroke. */
    static MainActivity drawOn(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        UserActions.idle(0);
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        UserActions.stroke(activity, 100, 150, 300, 200);
        return activity;
    }

    /** Does what the user does and waits until the export it starts has finished. */
    static void export(Runnable userAction) throws InterruptedException {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks then run on this executor, which the test can shut down and wait on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        userAction.run();
        // Shutdown lets queued tasks finish; the wait fails the test after 2 minutes, and the idle
        // then runs the main-thread callbacks the task posted.
        background.shutdown();
        assertTrue(background.awaitTermination(2, TimeUnit.MINUTES));
        UserActions.idle(0);
    }

    static File gif(MainActivity activity) throws IOException {
        // Canonical, so it compares equal with the URI the app builds.
        return new File(activity.getExternalFilesDir("gifs"), "share.gif").getCanonicalFile();
    }

    /** The frames of a GIF89a file. */
    static List<BufferedImage> frames(File gif) throws IOException {
        // The first six bytes must be the GIF89a signature.
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, StandardCharsets.US_ASCII));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        List<BufferedImage> frames = new ArrayList<>();
        // getNumImages(true) scans the whole file to count its frames.
        for (int i = 0; i < reader.getNumImages(true); i++) {
            frames.add(reader.read(i));
        }
        return frames;
    }

    /** The centre {x, y} of the dark pixels, of which there must be some. */
    private static double[] ink(BufferedImage image) {
        double x = 0, y = 0;
        int n = 0;
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                // Only the blue channel is tested, so red ink counts as dark as well as black.
                if ((image.getRGB(i, j) & 0xff) < 128) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        // A frame with no dark pixel fails here rather than dividing by zero.
        assertTrue(n > 0);
        return new double[] {x / n, y / n};
    }

    private interface Rgb {
        boolean test(int r, int g, int b);
    }

    private static boolean anyPixel(BufferedImage image, Rgb colour) {
        for (int j = 0; j < image.getHeight(); j++) {
            for (int i = 0; i < image.getWidth(); i++) {
                int rgb = image.getRGB(i, j);
                // Unpacks the ARGB int into its red, green and blue bytes.
                if (colour.test(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertInk(BufferedImage image, int width, int height, double x, double y) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        double[] ink = ink(image);
        // The ink centre must land within 2 px of where the transform predicts.
        assertEquals(x, ink[0], 2);
        assertEquals(y, ink[1], 2);
    }
}
