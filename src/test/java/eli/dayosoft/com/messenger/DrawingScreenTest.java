/*
 * Exercises the drawing screen through its own buttons and dialogs under Robolectric and checks
 * the results by reading pixels of the drawing view. Before each test, a fresh MainActivity is
 * idled for a second and its first dialog is dismissed with the positive button. Helpers draw
 * horizontal lines at a given drawing row, read pixels and poll running playback. Playback tests
 * pause the Choreographer so frames arrive only as UserActions.idle moves the clock, and some
 * tests read or set AppPrefs values directly: slot colours, line widths and the playback-seen
 * flag.
 */
package eli.dayosoft.com.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import eli.dayosoft.com.messenger.util.AppPrefs;
import eli.dayosoft.com.messenger.view.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * On the drawing screen: draw, colour slots, line widths, playback, pause recording,
 * clear stroke and erase, each through its own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawingScreenTest {
    private static final int WHITE = Color.WHITE;
    private static final int BLACK = Color.BLACK;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openTheDrawingScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Gives the first-time dialog time to show before its positive button dismisses it.
        UserActions.idle(1000);
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void drawAddsStrokesAndDotsThatComeBack() {
        // The send button stays hidden until something has been drawn.
        assertEquals(View.INVISIBLE, view(R.id.messenger_send_button).getVisibility());
        line(100);
        // The tap at activity (112, 212) lands on drawing (100, 200) after the 12 px offset and
        // leaves a dot there.
        UserActions.tap(activity, 112, 212);
        assertEquals(BLACK, at(150, 100));
        // The default line is thinner than 12 px around its row, so 12 rows below it stays white.
        assertEquals(WHITE, at(150, 112));
        assertEquals(BLACK, at(100, 200));
        assertEquals(View.VISIBLE, view(R.id.messenger_send_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.playback_controls_container).getVisibility());

        // A recreate keeps the strokes, and so does a full destroy followed by a new activity,
        // which reads them back from storage.
        controller.recreate();
        activity = controller.get();
        assertEquals(BLACK, at(150, 100));
        assertEquals(BLACK, at(100, 200));

        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserActions.idle(1000);
        assertEquals(BLACK, at(150, 100));
        assertEquals(BLACK, at(100, 200));
        assertEquals(View.VISIBLE, view(R.id.messenger_send_button).getVisibility());
    }

    @Test
    public void aViewWithNoControllerDrawsAndWhiteAfterAColourClearsIt() {
        // A DrawingView built by hand, with no screen controls around it, still draws from motion
        // events passed to handleMotionEvent.
        DrawingView loose = new DrawingView(activity, null);
        // Laying it out gives it a 300x300 area to draw into.
        loose.layout(0, 0, 300, 300);
        long down = SystemClock.uptimeMillis();
        loose.handleMotionEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 100, 0));
        loose.handleMotionEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 250, 100, 0));
        assertEquals(BLACK, UserActions.pixel(loose, 150, 100));

        DrawingView drawing = (DrawingView) view(R.id.drawing);
        drawing.setBackgroundColor(Color.RED);
        // Switching the background to white after another colour clears the strokes, so the line's
        // pixel reads white.
        drawing.setBackgroundColor(WHITE);
        assertEquals(WHITE, at(150, 100));
    }

    @Test
    public void colourSlotsSelectAndPickColours() {
        View slot2 = view(R.id.color_slot_2);
        // Slot 2 starts out red.
        slot2.performClick();
        line(100);
        assertEquals(Color.RED, at(150, 100));

        // Clicking the slot that is already selected opens the colour picker; positive stores the
        // colour under "slot2" and redraws the disc.
        slot2.performClick();
        pickColour(Color.BLUE, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, centre(slot2));
        assertEquals(Color.BLUE, AppPrefs.getColor(activity, "slot2", 0));
        line(200);
        assertEquals(Color.BLUE, at(150, 200));

        View slot3 = view(R.id.color_slot_3);
        // A long click also opens the picker; after the negative button the slot is stored as 0
        // and drawn white, not green.
        assertTrue(slot3.performLongClick());
        pickColour(Color.GREEN, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(WHITE, centre(slot3));
        assertEquals(0, AppPrefs.getColor(activity, "slot3", 0));
    }

    @Test
    public void lineWidthsSelectAndEditWidths() {
        line(100);
        View width8 = view(R.id.line_width_8dp);
        // At xhdpi, 8 dp is 16 px, 8 px either side of the row, so row 206 is inked while the
        // default line leaves row 106 white.
        width8.performClick();
        line(200);
        assertEquals(WHITE, at(150, 106));
        assertEquals(BLACK, at(150, 206));

        // Clicking the selected width opens its seek dialog; moving the bar to its end writes 25
        // to prefs at once.
        width8.performClick();
        ((SeekBar) UserActions.dialog().findViewById(R.id.seekerBar)).setProgress(100);
        assertEquals(25, AppPrefs.getLine(activity, "width8", 0));
        UserActions.press(AlertDialog.BUTTON_NEGATIVE);
        line(300);
        // After the negative button the next line covers row 306 but not row 315, so it is no
        // wider than the 8 dp line.
        assertEquals(BLACK, at(150, 306));
        assertEquals(WHITE, at(150, 315));

        assertTrue(view(R.id.line_width_2dp).performLongClick());
        // A long press shows the button's own width in dp on the dialog's indicator.
        assertEquals("2", ((TextView) UserActions.dialog().findViewById(R.id.indicator)).getText().toString());
    }

    @Test
    public void playbackPlaysStopsStepsAndScrubs() {
        // frames then come only as the clock moves on, so the playback can be watched
        ShadowChoreographer.setPaused(true);
        line(100);
        line(200);
        SeekBar seekBar = (SeekBar) view(R.id.seekerBar);
        // The first play brings a dialog; until it is accepted, the whole drawing stays on screen.
        view(R.id.button_play).performClick();
        UserActions.idle(500);
        assertEquals(BLACK, at(150, 200));
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        // Once the first line shows and the second does not, progress must sit strictly between
        // the ends.
        playUntilShown(100);
        assertEquals(WHITE, at(150, 200));
        int progress = seekBar.getProgress();
        assertTrue(progress > 0 && progress < 100);

        // A second press pauses: a further second changes neither the progress nor the picture.
        view(R.id.button_play).performClick();
        UserActions.idle(1000);
        assertEquals(progress, seekBar.getProgress());
        assertEquals(WHITE, at(150, 200));
        view(R.id.button_play).performClick();
        playUntilShown(200);
        UserActions.idle(500);
        assertEquals(100, seekBar.getProgress());
        // At the end the play button turns into replay.
        assertEquals(R.drawable.ic_replay_black_24dp, icon(R.id.button_play));

        // Scrubbing to 0 blanks the drawing, and 100 shows it whole; back hides the last stroke
        // and next brings it back.
        seekBar.setProgress(0);
        assertEquals(WHITE, at(150, 100));
        seekBar.setProgress(100);
        assertEquals(BLACK, at(150, 200));
        view(R.id.back_button).performClick();
        assertEquals(BLACK, at(150, 100));
        assertEquals(WHITE, at(150, 200));
        assertTrue(seekBar.getProgress() < 100);
        view(R.id.next_button).performClick();
        assertEquals(BLACK, at(150, 200));
        assertEquals(100, seekBar.getProgress());

        // Starting a replay and drawing during it: a second later neither the new line nor the
        // second stroke shows.
        view(R.id.button_play).performClick();
        UserActions.idle(50);
        line(300);
        UserActions.idle(1000);
        assertEquals(WHITE, at(150, 300));
        assertEquals(WHITE, at(150, 200));
    }

    @Test
    public void pauseRecordingFreezesTime() {
        line(100);
        View container = view(R.id.draw_container);
        // The container's corner pixel shows the recording frame colour, read here before pausing.
        int red = UserActions.pixel(container, 2, 2);
        view(R.id.button_pause_record).performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_checkbox_blank_circle_black_18dp, icon(R.id.button_pause_record));
        assertEquals(activity.getColor(R.color.primary_dark_material_light), UserActions.pixel(container, 2, 2));
        // Two seconds pass while recording is paused, and the line at 200 is drawn while time is
        // frozen.
        UserActions.idle(2000);
        line(200);
        view(R.id.button_pause_record).performClick();
        assertEquals(R.drawable.ic_checkbox_blank_circle, icon(R.id.button_pause_record));
        // Resuming restores the icon and the original frame colour.
        assertEquals(red, UserActions.pixel(container, 2, 2));

        // the frozen stroke adds nothing to the 200 ms of the first one
        AppPrefs.setPlaybackSeen(activity);
        ShadowChoreographer.setPaused(true);
        view(R.id.button_play).performClick();
        UserActions.idle(300);
        // Playback reaches its end within 300 ms, which a 2 s gap would prevent.
        assertEquals(R.drawable.ic_replay_black_24dp, icon(R.id.button_play));
    }

    @Test
    public void clearStrokeClearsTheScreenInPlayback() {
        line(100);
        // A clear stroke blanks the screen at once without removing the earlier line from the
        // recording.
        view(R.id.button_clear_stroke).performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WHITE, at(150, 100));
        line(200);

        // A long press opens the clear-duration dialog; 2000 is saved, while the non-numeric "two"
        // is rejected and 2000 stays.
        view(R.id.button_clear_stroke).performLongClick();
        durationField().setText("2000");
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        view(R.id.button_clear_stroke).performLongClick();
        assertEquals("2000", durationField().getText().toString());
        durationField().setText("two");
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        view(R.id.button_clear_stroke).performLongClick();
        assertEquals("2000", durationField().getText().toString());
        UserActions.press(AlertDialog.BUTTON_NEGATIVE);

        AppPrefs.setPlaybackSeen(activity);
        ShadowChoreographer.setPaused(true);
        view(R.id.button_play).performClick();
        // In playback the first line appears, the clear wipes it, and then the second line appears
        // on a blank screen.
        playUntilShown(100);
        assertEquals(WHITE, at(150, 200));
        playUntilShown(200);
        assertEquals(WHITE, at(150, 100));
    }

    @Test
    public void eraseClearsOnlyAfterTheDiscardDialog() {
        line(100);
        // Erase asks first: the negative button keeps the drawing and the send button.
        view(R.id.button_erase).performClick();
        UserActions.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(BLACK, at(150, 100));
        assertEquals(View.VISIBLE, view(R.id.messenger_send_button).getVisibility());

        view(R.id.button_erase).performClick();
        UserActions.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WHITE, at(150, 100));
        assertEquals(View.INVISIBLE, view(R.id.messenger_send_button).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.playback_controls_container).getVisibility());
    }

    @Test
    public void drawingWhileSteppedBackDropsTheLaterStrokes() {
        line(100);
        line(200);
        // Drawing after a step back drops the stepped-over stroke for good, so back then hides the
        // new line, and next brings it back at progress 100.
        view(R.id.back_button).performClick();
        line(300);
        assertEquals(WHITE, at(150, 200));
        view(R.id.back_button).performClick();
        assertEquals(WHITE, at(150, 300));
        view(R.id.next_button).performClick();
        assertEquals(BLACK, at(150, 300));
        assertEquals(100, ((SeekBar) view(R.id.seekerBar)).getProgress());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Drags a finger along row y of the drawing, which sits 6 dp (12 px) inside draw_container. */
    private void line(int y) {
        UserActions.stroke(activity, 50, y + 12, 250, y + 12);
    }

    /** Lets playback run on, 25 ms at a time, until row y of the drawing shows (2 s at most). */
    private void playUntilShown(int y) {
        // At most 80 steps of 25 ms, 2 s in all, and it stops as soon as the row is inked.
        for (int i = 0; i < 80 && at(150, y) == WHITE; i++) {
            UserActions.idle(25);
        }
    }

    private int at(int x, int y) {
        return UserActions.pixel(view(R.id.drawing), x, y);
    }

    private static int centre(View view) {
        return UserActions.pixel(view, view.getWidth() / 2, view.getHeight() / 2);
    }

    private int icon(int id) {
        // The icon is identified by the resource the drawable was created from, as recorded by its
        // Robolectric shadow.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static void pickColour(int colour, int button) {
        ((ColorPicker) UserActions.dialog().findViewById(R.id.picker)).setColor(colour);
        UserActions.press(button);
    }

    private static EditText durationField() {
        return (EditText) UserActions.dialog().findViewById(R.id.duration_field);
    }
}
