package eli.dayosoft.com.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the drawing screen: touches on draw_container and presses on dialog buttons.
 */
final class UserActions {
    private UserActions() {
    }

    /** Drags a finger across draw_container in five moves, 40 ms apart. */
    static void stroke(Activity activity, float x1, float y1, float x2, float y2) {
        View container = activity.findViewById(R.id.draw_container);
        long down = SystemClock.uptimeMillis();
        touch(container, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            idle(40);
            touch(container, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(container, down, MotionEvent.ACTION_UP, x2, y2);
        idle(100);
    }

    /** Touches draw_container at one point and lifts the finger. */
    static void tap(Activity activity, float x, float y) {
        tap(activity.findViewById(R.id.draw_container), x, y);
    }

    /** Touches a view at one point and lifts the finger. */
    static void tap(View container, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(container, down, MotionEvent.ACTION_DOWN, x, y);
        idle(30);
        touch(container, down, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    private static void touch(View container, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The dialog shown last, as the user sees it. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog shown last. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle(0);
    }

    /** The colour the user sees at (x, y) of a view. */
    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Lets the main looper run what is due, moving the clock on by millis. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while other threads work, until done holds or five seconds pass. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
    }
}
