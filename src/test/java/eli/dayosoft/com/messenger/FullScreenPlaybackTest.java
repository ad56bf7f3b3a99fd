/*
 * Checks full-screen playback in PlayActivity, started by a long press on play. longPressPlay
 * draws a diagonal stroke and returns the intent MainActivity started, and each test builds
 * PlayActivity from it. One test lets the saved strokes play until the activity finishes by
 * itself. The other passes a project as JSON with a length in milliseconds, then empties the saved
 * project so any ink must come from the extra, and closes the activity with a tap.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import eli.dayosoft.com.messenger.model.Project;
import eli.dayosoft.com.messenger.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A long press on play shows the drawing played full screen in PlayActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FullScreenPlaybackTest {

    /** Draws a stroke, long-presses play and returns the intent the app started. */
    private static Intent longPressPlay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.stroke(activity, 100, 100, 300, 300);
        activity.findViewById(R.id.button_play).performLongClick();
        // The start is asynchronous, so this polls before taking the intent.
        UserActions.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void longPressOnPlayPlaysTheSavedStrokesAndClosesAfterTheEnd() throws Exception {
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, longPressPlay()).setup().get();
        View drawing = play.findViewById(R.id.drawing);
        // Still running at 900 ms; by 1100 ms the stroke has been drawn.
        UserActions.idle(900);
        assertFalse(play.isFinishing());
        UserActions.idle(200);
        assertEquals(Color.BLACK, UserActions.pixel(drawing, 200, 200));
        UserActions.until(play::isFinishing);
        assertTrue(play.isFinishing());
    }

    @Test
    public void aProjectExtraPlaysForItsLengthAndATapClosesAtOnce() throws Exception {
        Intent intent = longPressPlay();
        Context app = RuntimeEnvironment.getApplication();
        intent.putExtra("project", AppPrefs.loadProject(app).toJson().toString()).putExtra("lengthInMillis", 4000);
        // Emptying the saved project means any ink must come from the extra.
        AppPrefs.saveProject(app, new Project());
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        View drawing = play.findViewById(R.id.drawing);
        UserActions.idle(2000);
        // Halfway through the 4 s, the start of the diagonal shows but its end does not yet.
        assertEquals(Color.BLACK, UserActions.pixel(drawing, 110, 110));
        assertEquals(Color.WHITE, UserActions.pixel(drawing, 290, 290));
        UserActions.tap(drawing, 200, 200);
        assertTrue(play.isFinishing());
    }
}
