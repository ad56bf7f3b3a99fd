/*
 * Shows one line width as a black, round-capped horizontal line across the middle of the view, on
 * a light grey fill when the view is selected. The width is kept in pixels. The dp accessors
 * convert through AppPrefs, and getStrokeWidthInDip rounds to the nearest whole dp.
 */
package eli.dayosoft.com.messenger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eli.dayosoft.com.messenger.util.AppPrefs;

/**
 * A line width button: a line of its width, on a grey ground when it is the selected width.
 */
public class LineWidthView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeWidth;

    public LineWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float px) {
        strokeWidth = px;
        invalidate();
    }

    public int getStrokeWidthInDip() {
        // Rounds the converted value, so a width that converts to 7.6 dp reports 8.
        return Math.round(AppPrefs.pxToDp(strokeWidth, getContext()));
    }

    public void setStrokeWidthInDp(int dp) {
        setStrokeWidth(AppPrefs.dpToPx(dp, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isSelected()) {
            canvas.drawColor(Color.LTGRAY);
        }
        paint.setStrokeWidth(strokeWidth);
        // Round caps reach half a stroke width past each end, so a quarter-height margin keeps a
        // stroke up to half the height inside the view; at height 40 the line runs from x = 10 to
        // width - 10.
        float margin = getHeight() / 4f;
        canvas.drawLine(margin, getHeight() / 2f, getWidth() - margin, getHeight() / 2f, paint);
    }
}
