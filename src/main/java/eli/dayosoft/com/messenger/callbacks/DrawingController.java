package eli.dayosoft.com.messenger.callbacks;

import eli.dayosoft.com.messenger.view.DrawingView;

/**
 * Hears from a drawing view: cleared, strokes begun, ended and cut back, playback position, and
 * touches during playback.
 */
public interface DrawingController {
    public void onStartSign();

    public void onPositionChanged(Integer position);

    public void onStrokeEnd(DrawingView.Stroke stroke);

    public void onStrokesChanged();

    public void onStroke(DrawingView.Stroke stroke);

    public boolean cancelPlayback();
}
