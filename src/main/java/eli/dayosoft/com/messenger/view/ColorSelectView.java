/*
 * Draws a colour slot as a filled disc with a thin grey outline, inset so every stroke stays
 * inside the view. When the view is selected, a dark grey ring is drawn first and the disc shrinks
 * inside it. setCurrentColor stores the colour and invalidates, so the next onDraw paints it.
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
 * A colour slot: a disc of its colour, ringed when it is the selected slot.
 */
public class ColorSelectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentColor = Color.BLACK;

    public ColorSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Goes through View.setSelected, whose state onDraw reads back with isSelected() to decide on
     * the ring.
     */
    public void setIsSelected(boolean selected) {
        setSelected(selected);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(int color) {
        currentColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ring = AppPrefs.dpToPx(3, getContext());
        // A stroke is centred on its circle, so leaving one ring width free keeps the whole ring
        // inside the view; with a 6 px ring, a 48 px square gives radius 24 - 6 = 18.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ring;
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            // The ring's inner edge sits at radius - ring/2, so pulling the disc in by 1.5 rings
            // leaves a gap exactly one ring wide between them.
            radius -= ring * 1.5f;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(currentColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        // an outline keeps a white or transparent colour visible
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
