/*
 * Drives the background-image flow end to end under Robolectric. A test ContentProvider at
 * authority media.test stands in for the gallery. pick() answers the app's ACTION_PICK request
 * with a content URI and waits for the scale-options dialog. Each test then chooses fit, centre
 * crop or custom crop and checks the drawing's size, the stored background path and its pixels.
 * The provider's static fields are set before the app queries it and decide whether the data query
 * returns a path, a null path, or no cursor at all.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A picked image becomes the background, fitted, centre-cropped or custom-cropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi") // a tall phone: its drawing view is far from square
public class BackgroundImageTest {

    /** The host's media provider: answers the DATA column with the picked file's path, or none. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test can decide what the provider answers before the app queries it; pick
         * sets path and noCursor again on every call.
         */
        static File image;
        static String path;
        static boolean noCursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A null cursor is the case the error test drives, with a file that is not an image.
            if (noCursor)
                return null;
            // MatrixCursor rejects a row whose length differs from the column count, so this
            // single-value row answers a one-column query only; a null path stands for an item
            // with no file path.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Content reads always get the picked file itself, which is how a pick with no path
            // can still be copied into app storage.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the app, presses the background button and picks a blue 400x200 image. */
    private static MainActivity pick(boolean withPath) throws Exception {
        // Registered again for each test, since each test builds a new application.
        Robolectric.setupContentProvider(Media.class, "media.test");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The diagonal stroke gives the fit test a black pixel that must stay above the image.
        UserActions.stroke(activity, 100, 100, 300, 300);
        Media.image = new File(activity.getCacheDir(), "picked.png");
        // A 2:1 image, so fitting the drawing to it must make the height half the width.
        Bitmap blue = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(Media.image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = withPath ? Media.image.getPath() : null;
        Media.noCursor = false;

        activity.findViewById(R.id.button_background).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(3, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));
        // The options dialog appears only after the pick result is handled, so this polls until it
        // holds the scale options.
        UserActions.until(() -> UserActions.dialog().findViewById(R.id.scale_options_group) != null);
        return activity;
    }

    @Test
    public void fitSizesTheDrawingToThePickedImageAndTheButtonClearsIt() throws Exception {
        MainActivity activity = pick(true);
        View drawing = activity.findViewById(R.id.drawing);
        // Kept so that clearing the background can be checked to restore the original height.
        int height = drawing.getHeight();
        UserActions.dialog().findViewById(R.id.fit_image_option).performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(Media.image.getPath(), activity.getBackgroundImage());
        // Fit sizes the view to the image's 400x200 aspect, so the height is exactly half the
        // width.
        assertEquals(drawing.getWidth() / 2, drawing.getHeight());
        assertEquals(Color.BLUE, UserActions.pixel(drawing, 350, 300));
        // Row 200 lies on the diagonal stroke, which is still drawn over the background.
        assertEquals(Color.BLACK, UserActions.pixel(drawing, 200, 200));

        // With a background set, the same button clears it instead of opening a new pick.
        activity.findViewById(R.id.button_background).performClick();
        UserActions.idle(0);
        assertNull(activity.getBackgroundImage());
        assertEquals(height, drawing.getHeight());
        assertEquals(Color.WHITE, UserActions.pixel(drawing, 350, 300));
    }

    @Test
    public void anImageWithNoPathIsCopiedAndCentreCropKeepsTheViewSize() throws Exception {
        // With a null path, the app can read the image only through openFile, and the result must
        // be a copy under its files directory.
        MainActivity activity = pick(false);
        View drawing = activity.findViewById(R.id.drawing);
        int width = drawing.getWidth();
        int height = drawing.getHeight();
        // OK is pressed without touching any option; afterwards the view must keep the size it
        // had.
        UserActions.press(AlertDialog.BUTTON_POSITIVE);

        // Compared against the canonical form of the files directory, used as a prefix of the
        // stored path.
        assertTrue(activity.getBackgroundImage().startsWith(activity.getFilesDir().getCanonicalPath()));
        assertEquals(width, drawing.getWidth());
        assertEquals(height, drawing.getHeight());
        assertEquals(Color.BLUE, UserActions.pixel(drawing, 350, 300));
    }

    @Test
    public void anItemWithNoCursorThatIsNoImageShowsAnErrorAndClosesTheProgress() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media.test");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A text file, so the picked item can't be decoded as an image.
        Media.image = new File(activity.getCacheDir(), "notes.txt");
        Files.write(Media.image.toPath(), "no image".getBytes());
        Media.noCursor = true;

        activity.findViewById(R.id.button_background).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/notes/1")));
        UserActions.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_load_file), ShadowToast.getTextOfLatestToast());
        // No progress dialog may still be showing after the failure.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void customCropCutsTheDrawingsAspectAndBecomesTheBackground() throws Exception {
        MainActivity activity = pick(true);
        View drawing = activity.findViewById(R.id.drawing);
        UserActions.dialog().findViewById(R.id.crop_custom_option).performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6709, started.requestCode);

        // Runs the crop library's activity directly on the intent the app started, since
        // Robolectric does not launch it.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // The crop view field is set only once the image has loaded, so the Done button is pressed
        // after that.
        UserActions.until(() -> ReflectionHelpers.getField(crop, "cropView") != null);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        UserActions.until(crop::isFinishing);
        // The app passes the crop's destination as the "output" extra; its path is where the
        // cropped file lands.
        String cropped = ((Uri) started.intent.getParcelableExtra("output")).getPath();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped, size);
        // The crop must match the drawing's aspect within 0.02, not the 2:1 image.
        assertEquals(drawing.getWidth() / (float) drawing.getHeight(), size.outWidth / (float) size.outHeight, 0.02f);

        // Hands the crop activity's own result back to MainActivity as if it had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        UserActions.idle(0);
        assertEquals(cropped, activity.getBackgroundImage());
        // A positive layout width means the view was given an explicit size.
        assertTrue(drawing.getLayoutParams().width > 0);
        int jpeg = UserActions.pixel(drawing, 350, 300);
        // Compared with margins rather than exactly, to allow for lossy compression of the cropped
        // file.
        assertTrue(Color.blue(jpeg) > 240 && Color.red(jpeg) < 16);
    }
}
