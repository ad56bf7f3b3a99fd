/*
 * Drives MainActivity through three kinds of launch: a plain start that restores the last drawing
 * from shared preferences, a VIEW of a gzip-compressed .gffz file, and a SEND of a PNG. The .gffz
 * file is made from the drawing string the first run saved, so its content is known to hold one
 * stroke. The launch helper first checks that the manifest routes each intent to MainActivity,
 * then starts it and idles the main looper so posted work finishes.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import eli.dayosoft.com.messenger.view.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A launch with no data restores the last drawing, a shared .gffz drawing opens, a shared
 * image goes to the scale dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OpenSharedFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Android's path glob .*\.gffz stops at the first dot, so the files sit where no folder has one.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> launch(Intent intent) {
        // Checking resolution first shows that the manifest's intent filters accept the intent,
        // since setClass below would start MainActivity whatever they say.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup();
        UserActions.idle(100);
        return controller;
    }

    private static int strokes(MainActivity activity) {
        return ((DrawingView) activity.findViewById(R.id.drawing)).saveStrokes().length();
    }

    @Test
    public void sharedDrawingsAndImagesOpen() throws Exception {
        ActivityController<MainActivity> first = launch(new Intent(Intent.ACTION_MAIN));
        UserActions.stroke(first.get(), 50, 50, 200, 200);
        // The preferences are read only after the activity is destroyed, once its drawing has been
        // saved there.
        first.pause().stop().destroy();
        SharedPreferences state = app.getSharedPreferences("drawing_v2", 0);
        File drawing = folder.newFile("one stroke.gffz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(drawing))) {
            out.write(state.getString("drawing", null).getBytes("UTF-8"));
        }

        ActivityController<MainActivity> second = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, strokes(second.get()));
        // A second stroke makes the saved state differ from the file, so one stroke after the VIEW
        // launch shows the file was loaded, not the saved state.
        UserActions.stroke(second.get(), 60, 250, 200, 300);
        second.pause().stop().destroy();

        ActivityController<MainActivity> viewed = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(drawing)));
        assertEquals(1, strokes(viewed.get()));
        viewed.pause();
        assertTrue(state.getString("currentFileName", "").contains("one stroke.gffz"));
        // The default of true makes a missing key fail the check.
        assertFalse(state.getBoolean("dirty", true));

        File image = folder.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(image)) {
            // A blank 40 x 30 PNG is enough to reach the scale dialog.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        assertNotNull(UserActions.dialog().findViewById(R.id.scale_options_group));
        assertTrue(UserActions.dialog().isShowing());
    }
}
