package eli.dayosoft.com.messenger.callbacks;

import eli.dayosoft.com.messenger.view.DrawingView;

/**
 * Stroke editing on a drawing, with undo, redo and colour.
 */
public interface DrawingController {
    public void undo();

    public void setColor(Integer colorValue);

    public void addStroke(DrawingView.Stroke stroke);

    public void redo();

    public void removeStroke(DrawingView.Stroke stroke);

    public boolean canUndo();
}
