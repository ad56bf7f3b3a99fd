/*
 * Opens the settings screen from MainActivity's button and changes the resolution spinner. It then
 * checks that the change is already stored in AppPrefs and shapes the next GIF send, even though
 * settings returns RESULT_CANCELED.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import eli.dayosoft.com.messenger.util.AppPrefs;

/**
 * The settings screen shows the project's values, writes a change at once, and the next
 * send uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenTest {

    @Test
    public void aChangedResolutionIsWrittenAndUsedByTheNextSend() throws Exception {
        MainActivity main = GifExportShareTest.drawOn(new Intent());
        main.findViewById(R.id.button_settings).performClick();
        // Robolectric only records started activities, so the test builds SettingsActivity itself
        // from the captured intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        UserActions.idle(0);
        Spinner resolution = settings.findViewById(R.id.resolution_spinner);
        // These compare the selected OptionItem's value, not the spinner position.
        assertEquals(5, value(settings.findViewById(R.id.duration_spinner)));
        assertEquals(0, value(resolution));

        resolution.setSelection(1); // 640 x 480
        UserActions.idle(0);
        assertEquals(1, AppPrefs.loadProject(settings).getResolution());
        settings.onBackPressed();
        // Returning a cancelled result with no data shows that the send depends on the stored
        // setting, not on anything handed back.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        GifExportShareTest.export(main.findViewById(R.id.messenger_send_button)::performClick);
        BufferedImage frame = GifExportShareTest.frames(GifExportShareTest.gif(main)).get(0);
        // The longer side of the first exported frame is checked, so the drawing's orientation
        // does not matter.
        assertEquals(480, Math.max(frame.getWidth(), frame.getHeight()));
    }

    private static int value(Spinner spinner) {
        return ((MainActivity.OptionItem) spinner.getSelectedItem()).getValue();
    }
}
