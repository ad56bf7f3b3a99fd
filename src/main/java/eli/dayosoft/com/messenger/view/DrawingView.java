/*
 * Records finger strokes as a list of Stroke objects and renders them into an offscreen bitmap
 * that onDraw copies to the screen. Each Stroke holds a start point, its later points as children,
 * and a delay before each in playback. Input arrives through handleMotionEvent, which builds the
 * live path, commits it to the bitmap on finger up and informs the controller. The history
 * position limits how many units (a stroke or one of its points) are drawn, so stepping and
 * playback redraw a prefix of the recording. Playback animates that position with this view as the
 * interpolator, using lookup tables built from the recorded delays; strokes also round-trip
 * through JSON.
 */
package eli.dayosoft.com.messenger.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import eli.dayosoft.com.export.MediaExporter;
import eli.dayosoft.com.messenger.callbacks.DrawingController;
import eli.dayosoft.com.messenger.callbacks.UnitConverter;
import eli.dayosoft.com.messenger.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingView extends View implements Interpolator {
	private static final String TAG = DrawingView.class.getName();
	/**
	 * The stroke being drawn, or after loading the last loaded stroke; beginStroke checks its type
	 * to avoid two background markers in a row.
	 */
	Stroke currentStroke;
	private Paint strokePaint = new Paint();
	/**
	 * Paint for currentPath; startPath replaces it when a stroke starts with a different width,
	 * color or alpha.
	 */
	Paint currentPaint;
	Path currentPath;
	/**
	 * Offscreen image holding everything committed so far; drawingCanvas draws into it and onDraw
	 * copies it to the screen. Both are created in onSizeChanged, so the drawing methods need a
	 * laid-out view.
	 */
	private Bitmap drawingBitmap;
	private Canvas drawingCanvas;
	/**
	 * Copy of the last playback frame, so each frame only draws the strokes after the playback
	 * cursor.
	 */
	private Bitmap playbackBitmap;
	List<Stroke> strokes = new ArrayList<DrawingView.Stroke>();
	boolean modified = false;
	private int strokeColor = Color.BLACK;
	/**
	 * Number of units recorded: one per stroke, including background markers, plus one per child
	 * point. Positions and interpolation tables are indexed in these units.
	 */
	private int strokeCount = 0;
	/**
	 * Playback cursor: index in strokes and the unit offset where that stroke starts, as returned
	 * by drawStrokes for the last frame.
	 */
	private int playbackIndex = 0;
	private int playbackOffset = 0;
	private boolean readOnly = false;
	/**
	 * Fit type passed to AppPrefs.computeFitSize; in onSizeChanged the value 1 also makes the view
	 * resize to the scaled image.
	 */
	private int fitMode = 2;
	private float strokeWidth = 3.0f;
	/**
	 * Sums of recorded delays in milliseconds, without and with time-frozen units, set by
	 * computeInterpolators.
	 */
	private int unfrozenDuration;
	private int totalDuration;
	
	private boolean timeFrozen;
	/**
	 * Set when time is unfrozen; the next timed stroke start clears it, and that stroke is not
	 * marked frozen while it is set.
	 */
	private boolean resumeAfterFreeze;
	/**
	 * Bounds of the recorded points; a minimum of 0 counts as unset, see updateBounds.
	 */
	private float minEventX = 0;
	private float minEventY = 0;
	float maxEventX = 0;
	float maxEventY = 0;
	private ValueAnimator playbackAnimator;
	private int overrideColor = Color.TRANSPARENT;
	private boolean useOverrideColor = false;
	private int backgroundColor = Color.WHITE;
	private boolean canvasSizeKnown = false;
	private DrawingController controller;
	/**
	 * History position: -1 shows every unit, otherwise only the first position units are drawn,
	 * and a new stroke first truncates the history there.
	 */
	private int position = -1;
	private float lastX;
	private float lastY;
	/**
	 * Area touched by the current move event, so only that region is invalidated.
	 */
	private final RectF dirtyRect = new RectF();
	/**
	 * Tables of 3600 entries mapping a time fraction to a fraction of units; the forward one skips
	 * time-frozen delays, the reverse one includes them.
	 */
	private float[] forwardInterpolation;
	private float[] reverseInterpolation;
	private int knownWidth;
	private int knownHeight;
	private Bitmap backgroundImage;
	private Bitmap savedBitmap;
	private String backgroundImagePath;
	/**
	 * Uptime in milliseconds of the last timed event, used to compute each unit's delay.
	 */
	private long lastEventTime;
	/**
	 * View size captured at the first stroke start; later size changes do not update it.
	 */
	int canvasWidth;
	int canvasHeight;


    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public int getKnownWidth(){
		return knownWidth;
	}

	public void setKnownWidth(int knownWidth) {
		this.knownWidth = knownWidth;
	}
	
	public int getKnownHeight() {
		return knownHeight;
	}
	public void setKnownHeight(int knownHeight) {
		this.knownHeight = knownHeight;
	}
	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}
	public int getFitmode() {
		return fitMode;
	}
	public void setFitmode(int mode) {
		this.fitMode = mode;
	}
	public float getStrokeWidth() {
		return strokeWidth;
	}
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	public float getMinEventX() {
		return minEventX;
	}
	public float getMinEventY() {
		return minEventY;
	}
	public float getMaxEventX() {
		return maxEventX;
	}
	public float getMaxEventY() {
		return maxEventY;
	}
	/**
	 * Rebuilds the bitmap from scratch for the new position, since the current image may show more
	 * units than it allows; before the first layout only the position is stored.
	 */
	public void setPos(int position) {
		this.position = position;
		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
			redraw();
			invalidate();
		}
	}
	/**
	 * Moves to the start of the stroke containing the current end point, hiding that stroke. With
	 * strokes of 3 and 4 units and position -1, step is 7; the second stroke ends at 7, so the
	 * result is 3, and a second call returns 0. At position 0 nothing changes.
	 */
	public int stepBackward() {
		if (position != 0) {
			int step = position == -1?strokeCount:position;
			int count = 0;
			int previous = 0;
			boolean found = false;
			for (int i=0; i<strokes.size(); i++) {
				Stroke s = strokes.get(i);
				// count is the unit offset where stroke i starts; that stroke ends at count plus
				// its children plus one.
				if (count+s.children.size()+1 >= step) {
					found = true;
					break;
				}
				else {
					previous = count;
					count += s.children.size()+1;
				}
			}
			// when no stroke reaches the step, go back to the start of the last stroke
			int result = found ? count : previous;
			setPos(result);
			return result;
		}
		return 0;
	}
	
	/**
	 * Moves to the end of the next stroke, or to -1 when that end reaches strokeCount. With
	 * strokes of 3 and 4 units, position 0 gives 3, and position 3 reaches 7 so everything is
	 * shown again. At -1 it stays at -1.
	 */
	public int stepForward() {
		if (position != -1) {
			// Shadows the field so the loop reads a fixed value.
			int position = this.position;
			int count = 0;
			int current = 0;
			boolean finished = false;
			for (int i=0; i<strokes.size(); i++) {
				Stroke s = strokes.get(i);
				current = count+s.children.size()+1;
				// The loop stops one stroke after the one whose end reaches position, so current
				// holds that later stroke's end.
				if (position == 0 || finished)
					break;
				else {
					count += s.children.size()+1;
					if (count >= position)
						finished = true;
				}
			}
			if (current >= strokeCount) {
				setPos(-1);
				return -1;
			}
			else {
				setPos(current);
				return current;
			}
		}
		return -1;
	}
	
	/**
	 * Draws one playback frame incrementally: the previous frame comes from playbackBitmap, or the
	 * bare background at 0 and -1, then drawStrokes adds strokes from the saved cursor up to pos.
	 * The result is copied back to playbackBitmap and the cursor moves to the stroke where drawing
	 * stopped, which the next frame redraws whole. A null result, as at position 0, keeps the
	 * cursor.
	 */
	public void setPosPlayback(int pos) {
		this.position = pos;
		if (drawingBitmap != null) {
			drawingBitmap.eraseColor(Color.TRANSPARENT);
			if (pos == 0 || pos == -1) { 
				if (backgroundImage != null)
					drawingCanvas.drawBitmap(backgroundImage, 0, 0, null);
				else if (backgroundColor != Color.WHITE)
					fillBackground();
			}
			else {
				drawingCanvas.drawBitmap(playbackBitmap, 0, 0, null);
			}
			Pair<Integer, Integer> lastBrush = drawStrokesFrom(drawingCanvas, playbackIndex, playbackOffset);
			playbackBitmap.eraseColor(Color.TRANSPARENT);
			new Canvas(playbackBitmap).drawBitmap(drawingBitmap, 0, 0, null);
			if (lastBrush != null) {
				playbackIndex = lastBrush.first;
				playbackOffset = lastBrush.second;
			}
			invalidate();
		}
	}

	/**
	 * Maps the animator's time fraction to a fraction of units through the forward table; input is
	 * scaled to 0..3599 and clamped, so 0.5 reads entry 1800 and 1.0 reads 3599. Returns 0 until
	 * the tables exist.
	 */
	@Override
	public float getInterpolation(float input) {
		float result = 0;
		if (forwardInterpolation != null) {
			int scale = 3600;
			int index = (int) (input * scale);
			if (index >= scale-1)
				index = scale - 1;
			if (index < 0)
				index = 0;
			result = forwardInterpolation[index];
		}
		return result;
	}

	/**
	 * Same lookup on the reverse table, whose times include time-frozen delays.
	 */
	public float getReverseInterpolation(float input) {
		float result = 0;
		if (reverseInterpolation != null) {
			int scale = 3600;
			int index = (int) (input * scale);
			if (index >= scale-1)
				index = scale - 1;
			if (index < 0)
				index = 0;
			result = reverseInterpolation[index];
		}
		return result;
	}
	
	/**
	 * Inverse lookup: returns the time fraction i/3600 of the first entry whose unit fraction
	 * exceeds input, or 0 when none does, building both tables if either is missing.
	 */
	public float findProgressForValue(boolean forward, float input) {
		if (reverseInterpolation == null || forwardInterpolation == null) {
			computeInterpolators();
		}
		for (int i=0; i<3600; i++) {
			if (forward) {
				if (forwardInterpolation[i] > input)
					return i/3600f;
			}
			else {
				if (reverseInterpolation[i] > input)
					return i/3600f;
			}
		}
		return 0;
	}
	
	/**
	 * Sums delays over every stroke and child; with excludeTimeFrozen, frozen units add nothing.
	 */
	public int computeTotalDuration(boolean excludeTimeFrozen) {
		int total = 0;
		for (int i=0; i<strokes.size(); i++) {
			Stroke s = strokes.get(i);
			if (!excludeTimeFrozen || !s.isTimeFrozen())
				total += s.delay;
			for (Stroke child: s.children) {
				if (excludeTimeFrozen && child.isTimeFrozen())
					continue;
				total += child.delay;
			}
		}
		return total;
	}

	/**
	 * Shifts every recorded point by dx, dy; bounds and the bitmap are not updated here.
	 */
	public void translate(float dx, float dy) {
		for (Stroke st: strokes) {
			st.setStartX(st.getStartX() + dx);
			st.setStartY(st.getStartY() + dy);
			for (Stroke child: st.children) {
				child.setStartX(child.getStartX() + dx);
				child.setStartY(child.getStartY() + dy);
			}
		}
	}

	/**
	 * Passes each point through the converter and rebuilds the bounds from zero with the converted
	 * points; only top-level strokes' paints get their width converted.
	 */
	public void applyTransform(UnitConverter converter) {
		minEventX = 0;
		minEventY = 0;
		maxEventX = 0;
		maxEventY = 0;
		for (Stroke st: strokes) {
			st.setStartX(converter.dpToPx(st.getStartX()));
			st.setStartY(converter.pxToDp(st.getStartY()));
			if (st.paint != null)
				st.paint.setStrokeWidth(converter.dpToPx(st.paint.getStrokeWidth()));
			updateBounds(st);
			for (Stroke child: st.children) {
				child.setStartX(converter.dpToPx(child.getStartX()));
				child.setStartY(converter.pxToDp(child.getStartY()));
				updateBounds(child);
			}
		}
	}

	public boolean isTimeFrozen() {
		return timeFrozen;
	}

	/**
	 * A change from frozen to unfrozen sets resumeAfterFreeze, which beginStrokeAt reads.
	 */
	public void setTimeFreeze(boolean timeFrozen) {
		if (this.timeFrozen && !timeFrozen)
			resumeAfterFreeze = true;
		this.timeFrozen = timeFrozen;

	}

	/**
	 * strokeWidth is already 3 here because field initializers run before the constructor body, so
	 * the default paint gets 3dp in pixels.
	 */
	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeWidth(getStrokeWidthInPixels());
		currentPaint = strokePaint;
	}

	/**
	 * Appends a background marker stroke, one unit with no paint, unless the current stroke
	 * already is one. With time frozen the bitmap is covered with translucent white (alpha 200),
	 * leaving earlier strokes faintly visible; otherwise it is wiped to the background. Needs the
	 * bitmaps from onSizeChanged.
	 */
	public void beginStroke(int delay) {
		if (currentStroke == null || currentStroke.getType() != Stroke.TYPE_BACKGROUND) {
			currentPath = null;
			Stroke stroke = new Stroke(0, 0, null);
			stroke.setType(Stroke.TYPE_BACKGROUND);
			stroke.setDelay(delay);
			
			currentStroke = stroke;
			strokes.add(stroke);
			lastEventTime = SystemClock.uptimeMillis();
			if (timeFrozen) {
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setAlpha(200);
				paint.setStyle(Style.FILL);
				drawingCanvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			}
			else {
				drawingBitmap.eraseColor(Color.TRANSPARENT);
				if (backgroundImage != null)
					drawingCanvas.drawBitmap(backgroundImage, 0, 0, null);
				else if (backgroundColor != Color.WHITE)
					fillBackground();
			}
			strokeCount++;
			invalidate();
		}
	}

	public void setColor(int color) {
		strokeColor = color;
	}
	/**
	 * Replaces the background image and resets the color to white without redrawing.
	 */
	public void setImage(Bitmap image) {
		backgroundImage = image;
		backgroundColor = Color.WHITE;
	}

	/**
	 * Does not call the View implementation; the color is painted into the drawing bitmap by the
	 * full redraw instead.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		if (drawingBitmap != null)
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		redraw();
		invalidate();
	}
	
	/**
	 * Returns the background image now in use: null for a null path, or the previous image when
	 * the file cannot be decoded or the view has no width yet, in which case onSizeChanged
	 * rescales it later.
	 */
	public Bitmap setBackgroundImagePath(String path, int fitType) {
		Log.d(TAG, "Setting background Image from "+path);
		fitMode = fitType;
		if (path == null) {
			backgroundImagePath = null;
			backgroundImage = null;
			backgroundColor = Color.WHITE;
			MediaExporter.drawBackground(drawingCanvas, null, backgroundColor, getWidth(), getHeight());
			redraw();
		}
		else {
			backgroundImagePath = path;
			backgroundColor = Color.WHITE;
			rescaleBackgroundImage(fitType, getWidth(), getHeight());
			MediaExporter.drawBackground(drawingCanvas, null, backgroundColor, getWidth(), getHeight());
			redraw();
		}
		invalidate();
		return backgroundImage;
	}
	/**
	 * Decodes the stored path, scales it to the size AppPrefs.computeFitSize picks for the target
	 * and fit type, and recycles the decoded original. A zero width, a null path or an undecodable
	 * file keeps the current image.
	 */
	public void rescaleBackgroundImage(int fitType, int forceWidth, int forceHeight) {
		if (forceWidth != 0) {
			if (backgroundImagePath != null) {
				Bitmap bmp = BitmapFactory.decodeFile(backgroundImagePath);
				if (bmp != null) {
					Pair<Pair<Integer, Integer>, Float> size = AppPrefs.computeFitSize(bmp.getWidth(), bmp.getHeight(),forceWidth, forceHeight, fitType);
					Pair<Integer, Integer> newSize = size.first;
					Log.d(TAG, "final new width = "+newSize.first + " new height = "+newSize.second); 
					backgroundImage = AppPrefs.scaleBitmap(bmp, newSize.first, newSize.second);
					bmp.recycle();
				}
			
			}
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setController(
			DrawingController controller) {
		this.controller = controller;

	}

	/**
	 * Also resets the bounds and the history position and calls the controller's onStartSign.
	 */
	public void clear() {
		strokes.clear();
		currentPath = null;
		currentStroke = null;
		savedBitmap = null;
		position = -1;
		strokeCount = 0;
		invalidate();
		modified = false;
		minEventX = 0;
		minEventY = 0;
		maxEventY = 0;
		maxEventX = 0;
		// The bitmap is wiped and only the background repainted, since no strokes remain.
		if (drawingBitmap != null)
			drawingBitmap.eraseColor(Color.TRANSPARENT);
		if (backgroundImage != null)
			drawingCanvas.drawBitmap(backgroundImage, 0, 0, null);
		else if (backgroundColor != Color.WHITE)
			fillBackground();
		if (controller != null)
			controller.onStartSign();
	}

	/**
	 * Covers the whole view with backgroundColor; skipped before the first layout. Callers shown
	 * here never fill a white background and leave the bitmap transparent instead.
	 */
	private void fillBackground() {
		if (drawingCanvas == null)
			return;
		Paint paint = new Paint();
		paint.setColor(backgroundColor);
		paint.setStyle(Style.FILL);
		drawingCanvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	/**
	 * Converts strokeWidth from dp to pixels with the display density.
	 */
	private float getStrokeWidthInPixels() {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				strokeWidth, 
				r.getDisplayMetrics());
		return px;
	}
	/**
	 * The stroke in progress lives only in currentPath until finger up, so it is drawn here over
	 * the committed bitmap on each frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(drawingBitmap, 0, 0, paint);
		if (currentPath != null) {
			if (currentStroke.getType() == Stroke.TYPE_DOT) {
				Paint p = new Paint();
				p.setColor(currentPaint.getColor());
				p.setStyle(Style.FILL);
				canvas.drawCircle(currentStroke.getStartX(), currentStroke.getStartY(), currentStroke.paint.getStrokeWidth(), currentStroke.paint);
			}
			else
				canvas.drawPath(currentPath, currentPaint);
		}
	}
	// Draws the strokes from iStartIndex on and returns the stroke index and offset where drawing stopped,
	// or null when there is no canvas or the position is at the start.
	public Pair<Integer, Integer> drawStrokes(Canvas canvas, int iStartIndex, int iStartOffset,  int width, int height) {
		if (canvas == null)
			return null;
		// endIndex is the last unit to draw: the history position, or every unit when it is -1.
		int endIndex = strokeCount;
		if (position != -1)
			endIndex = position;
		
		// The background is painted only when drawing starts from the first stroke; incremental
		// playback frames already carry it.
		if (iStartIndex == 0) {
			if (backgroundImage != null)
				canvas.drawBitmap(backgroundImage, 0, 0, null);
			else if (backgroundColor != Color.WHITE) {
				Paint paint = new Paint();
				paint.setColor(backgroundColor);
				paint.setStyle(Style.FILL);
				canvas.drawRect(0, 0, width, height, paint);
			}
		}
		if (position == 0)
			return null;
		int lastIndex = 0;
		int lastOffset = 0;
		for (int i=iStartIndex; i<strokes.size(); i++) {
			Stroke stroke = strokes.get(i);
			// A marker repaints the background over everything drawn before it.
			if (stroke.getType()  == Stroke.TYPE_BACKGROUND) {
				MediaExporter.drawBackground(canvas, backgroundImage, backgroundColor, width, height);
			}
			else if (stroke.getType() == Stroke.TYPE_DOT) {
				Paint paint = new Paint();
				if (useOverrideColor) {
					paint.setColor(overrideColor);
				}
				else
					paint.setColor(stroke.paint.getColor());
				paint.setStyle(Style.FILL);
				canvas.drawCircle(stroke.getStartX(), stroke.getStartY(), stroke.paint.getStrokeWidth()/2, paint);
			}
			else {
				// A pressure-0 stroke at the origin is also handled as a background marker.
				if (stroke.getPressure() == 0 && stroke.startX == 0 && stroke.startY == 0) {
					MediaExporter.drawBackground(canvas, backgroundImage, backgroundColor, width, height);
				}
				else {
					// The override color is written into the stroke's own paint, so it remains
					// after drawing.
					if (useOverrideColor)
						stroke.paint.setColor(overrideColor);
					// iStartOffset is the unit offset of this stroke's start point, so buildPath
					// can stop at endIndex mid-stroke.
					canvas.drawPath(stroke.buildPath(iStartOffset, endIndex), stroke.paint);
				}
			}
			
			// Once this stroke reaches endIndex its own start is returned, so the next playback
			// frame redraws it whole with more points.
			int nextOffset = iStartOffset + stroke.children.size()+1;
			if (position != -1 && nextOffset >= endIndex)
				return new Pair<Integer, Integer>(i, iStartOffset);
			lastIndex = i;
			lastOffset = iStartOffset;
			iStartOffset = nextOffset;
		}
		// When no limit is reached, returns the last stroke drawn, or (0, 0) when none was drawn.
		return new Pair<Integer, Integer>(lastIndex, lastOffset);
	}
	private Pair<Integer, Integer> drawStrokesFrom(Canvas canvas, int startIndex, int subIndex) {
		return drawStrokes(canvas, startIndex, subIndex, getWidth(), getHeight());
	}

	/**
	 * Recreates both bitmaps at the new size and replays the whole recording into them, so the
	 * drawing survives layout changes. Zero width and the layout editor are skipped, keeping the
	 * old bitmaps.
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
		super.onSizeChanged(newWidth, newHeight, oldw, oldh);
		Log.d(TAG, "onSizeChanged w = "+newWidth + " h = "+newHeight + " ow = "+oldw + " oldh = "+oldh);
		if (isInEditMode())
			return;
		if (newWidth == 0)
			return;
		if (drawingBitmap != null)
			drawingBitmap.recycle();
		knownWidth = newWidth;
		knownHeight = newHeight;
		drawingBitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
		playbackBitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
		playbackBitmap.eraseColor(Color.TRANSPARENT);
		drawingBitmap.eraseColor(Color.TRANSPARENT);
		drawingCanvas = new Canvas(drawingBitmap);
		// The image is decoded and scaled again from its file for each new size.
		rescaleBackgroundImage(fitMode, newWidth, newHeight);
		if (backgroundImage != null) {
			// adjust the view to match this bitmap if necessary
			if (fitMode == 1 && 
					(newWidth != backgroundImage.getWidth() || newHeight != backgroundImage.getHeight())) {
				AppPrefs.fitViewToBitmap(this, backgroundImage);
			}
		}
		redraw();
	}
	/**
	 * super.onTouchEvent runs only in read-only mode; otherwise the event is reported unhandled
	 * here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return readOnly && super.onTouchEvent(event);
	}
	/**
	 * Strokes reach the view only through this method; onTouchEvent takes only read-only taps. Events
	 * ignored in read-only mode or while the controller refuses edits still count as consumed.
	 */
	public boolean handleMotionEvent(MotionEvent event) {
		if (readOnly)
			return true;
		float eventX = event.getX();
		float eventY = event.getY();

		if (controller != null) {
			if (!controller.cancelPlayback())
				return true;
		}
		// Starting a stroke while an earlier position is shown drops the hidden units first, so
		// the new stroke follows what is on screen.
		if (position != -1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				commitEdit();
			}
		}
        // The first event seeds the clock so the first delay is not measured from zero.
        if (lastEventTime == 0)
            lastEventTime = event.getEventTime();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			beginStrokeAt(eventX, eventY, event.getPressure(), event.getEventTime());
			lastX = eventX;
			lastY = eventY;
			if (controller != null)
				controller.onStroke(currentStroke);
			return true;
		// MOVE and UP both append points; an event with no open path, as after an UP, is ignored.
		case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
			if (currentPath == null)
				return true;
            // The dirty area starts as the segment from the previous event and grows over the
            // batched historical samples, each stored as its own child point with its own time and
            // pressure.
            resetDirty(eventX, eventY);
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
			    float historicalX = event.getHistoricalX(i);
				float historicalY = event.getHistoricalY(i);
                long historicalTime = event.getHistoricalEventTime(i);
                float pressure = event.getHistoricalPressure(i);
				expandDirty(historicalX, historicalY);
				addPoint(historicalX, historicalY, historicalTime, pressure);
			}
            addPoint(eventX, eventY, event.getEventTime(), event.getPressure());
            // On finger up the stroke is classified: if every point lies within 1dp of its start
            // it becomes a dot, a filled circle of half the stroke width rounded up; otherwise the
            // path is drawn into the bitmap. Clearing currentPath stops onDraw from drawing it
            // live.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isNearlyPoint(currentStroke)) {
                    currentStroke.setType(Stroke.TYPE_DOT);
                    Paint p = new Paint();
                    p.setStyle(Style.FILL);
                    p.setColor(currentPaint.getColor());
                    drawingCanvas.drawCircle(currentStroke.getStartX(), currentStroke.getStartY(), (float)Math.ceil(currentPaint.getStrokeWidth()/2f), p);
                } else {
                    currentStroke.setType(Stroke.TYPE_STROKE);
                    drawingCanvas.drawPath(currentPath, currentPaint);
                }
                currentPath = null;
                if (controller != null)
                    controller.onStrokeEnd(currentStroke);
            }
            // The dirty rectangle grows by half the stroke width so the line's edges are
            // repainted.
            float radius = getStrokeWidthInPixels()/2;
			invalidate((int) (dirtyRect.left-radius),
						(int) (dirtyRect.top - radius),
						(int) (dirtyRect.right + radius),
						(int) (dirtyRect.bottom + radius));
			lastX = eventX;
			lastY = eventY;
			return true;
		}
		// Other actions, such as cancel, are not handled and leave the stroke open.
		return false;
	}
	
	private double distance(float x1, float y1, float x2, float y2) {
	    return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}
	/**
	 * True when no child point lies farther than 1dp from the start, including a stroke with no
	 * children.
	 */
	private boolean isNearlyPoint(Stroke st) {
	    float x = st.getStartX();
	    float y = st.getStartY();
	    float margin = AppPrefs.dpToPx(1f, getContext());
	    for (Stroke child: st.children) {
	        double distance = distance(x, y, child.getStartX(), child.getStartY());
	        if (distance > margin)
	            return false;
	    }
	        
	    return true;
	}

	/**
	 * Cuts the history at position, recounts the units and redraws; the redraw runs while position
	 * still limits drawing, then position returns to -1 so new units are shown.
	 */
	private void commitEdit() {
		truncateToPosition();
		strokeCount = getTotalStrokes();
		currentPath = null;
		drawingBitmap.eraseColor(Color.TRANSPARENT);
		redraw();
		position = -1;
		if (controller != null)
			controller.onStrokesChanged();
		invalidate();
	}

	/**
	 * Keeps strokes up to the one reaching position: a stroke starting at or after position keeps
	 * no children, and a stroke that truncateAfter cuts ends the list. When neither happens the
	 * list stays as it was.
	 */
	private void truncateToPosition() {
		List<Stroke> tmp = new ArrayList<Stroke>();
		int count = 0;
		boolean truncated = false;
		for (Stroke st : strokes) {
			tmp.add(st);
			if (count >= position) {
				st.children = new ArrayList<DrawingView.Stroke>();
				strokes = tmp;
				break;
			}
			else {
				truncated = st.truncateAfter(count, position);
				if (truncated) {
					strokes = tmp;
					break;
				}
				else
					count += st.children.size()+1;
			}
		}
	}

	/**
	 * Counts units: each stroke plus its children.
	 */
	private int getTotalStrokes() {
		int count = 0;
		for (Stroke st : strokes) {
			count++;
			count += st.children.size();
		}
		return count;
	}

	/**
	 * Starts a stroke with a fresh paint in the current color and width, records its delay and
	 * frozen flag, and adds it as one unit.
	 */
	private void beginStrokeAt(float eventX, float eventY, float pressure, long eventTime) {
		if (!canvasSizeKnown)
		{
			canvasHeight = getHeight();
			canvasWidth = getWidth();
			canvasSizeKnown = true;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(getStrokeWidthInPixels());		
		startPath(eventX, eventY, paint);
        Path p = new Path();
		p.moveTo(eventX, eventY);

		Log.d(TAG, "Setting up stroke " );
		currentStroke = new Stroke(eventX, eventY, paint);
		// A point at the origin gets no delay and leaves the clock unchanged; otherwise the delay
		// is the time since the last event capped at 500ms, so a long pause plays back as half a
		// second.
		if (eventX == 0 && eventY == 0) {
			currentStroke.setDelay(0);
		} else {
            long millis = eventTime - lastEventTime;
            lastEventTime = eventTime;
            currentStroke.setDelay(Math.min(millis, 500));
            // The stroke is frozen only while time is frozen and resumeAfterFreeze is unset; the
            // flag is consumed here.
            if (timeFrozen && !resumeAfterFreeze)
                currentStroke.setTimeFrozen(true);
            else
                currentStroke.setTimeFrozen(false);
            resumeAfterFreeze = false;
		}
		strokeCount++;
		strokes.add(currentStroke);
		updateBounds(currentStroke);
	}

	/**
	 * A new path is started when none is open or the paint differs in width, color or alpha;
	 * otherwise the stroke continues the open path with a moveTo.
	 */
	private void startPath(float eventX, float eventY, Paint paint) {
		if (currentPath == null) {
			currentPath = new Path();
			currentPaint = paint;
		}
		if (currentPaint.getStrokeWidth() != getStrokeWidthInPixels() ||
				currentPaint.getColor() != paint.getColor() ||
				currentPaint.getAlpha() != paint.getAlpha()) {
			currentPath = new Path();
			currentPaint = paint;
		}
		currentPath.moveTo(eventX, eventY);
	}

	/**
	 * Same timing rule as beginStrokeAt: origin points get 0 and keep the clock, others get the
	 * elapsed time capped at 500ms. Each point is one unit and extends both the stored stroke and
	 * the live path.
	 */
	private void addPoint(float eventX, float eventY, long eventTime, float pressure) {
		long deltat = eventTime - lastEventTime;
		if (eventX == 0 && eventY == 0)
			deltat = 0;
        else {
            lastEventTime = eventTime;
            deltat = Math.min(deltat, 500);
        }
		strokeCount++;
		currentStroke.addLine(eventX, eventY, timeFrozen,deltat, pressure);

		currentPath.lineTo(eventX, eventY);
		updateBounds(currentStroke);
	}

	/**
	 * Grows the dirty rectangle to include the point; else branches suffice because the rectangle
	 * is never inverted.
	 */
	private void expandDirty(float x, float y) {
		if (x < dirtyRect.left)
			dirtyRect.left = x;
		else if (x > dirtyRect.right)
			dirtyRect.right = x;
		if (y < dirtyRect.top)
			dirtyRect.top = y;
		else if (y > dirtyRect.bottom)
			dirtyRect.bottom = y;
	}
	/**
	 * Starts the dirty rectangle as the box spanned by the previous and current event points.
	 */
	private void resetDirty(float x, float y) {
		dirtyRect.left = Math.min(lastX, x);
		dirtyRect.right = Math.max(lastX, x);
		dirtyRect.top = Math.min(lastY, y);
		dirtyRect.bottom = Math.max(lastY, y);	    
	}
	/**
	 * clear() also calls the controller's onStartSign. strokeCount is rebuilt as one unit per stroke plus
	 * one per child, matching the tables built below.
	 */
	public void loadStrokes(JSONArray strokeArray) throws JSONException {
		clear();
		for (int i=0; i<strokeArray.length(); i++) {
			JSONObject item = strokeArray.getJSONObject(i);
			Stroke stroke = Stroke.fromJson(getContext(), item);
			updateBounds(stroke);
			strokeCount+=stroke.children.size()+1;
			strokes.add(stroke);
			// currentStroke ends as the last loaded stroke, so beginStroke can tell whether it was
			// a background marker.
			currentStroke = stroke;
		}
		// Tables are rebuilt for the loaded delays before any playback.
		computeInterpolators();
		if (drawingCanvas != null)
			redraw();
		invalidate();
	}

	/**
	 * Draws all units up to position over the current bitmap content; callers that need a clean
	 * image erase it first. Without a canvas nothing happens.
	 */
	public void redraw() {
		drawStrokesFrom(drawingCanvas, 0, 0);
	}

	/**
	 * Extends the bounds by the stroke's start and children. A zero minimum counts as unset for
	 * the start point, so with minEventX 0 a start at x 50 sets it to 50; children compare
	 * normally.
	 */
	private void updateBounds(Stroke currentStroke) {
		float startX = currentStroke.getStartX();
		float startY = currentStroke.getStartY();
		if (startX < minEventX || minEventX == 0)
			minEventX = startX;
		if (startY < minEventY || minEventY == 0)
			minEventY = startY;
		if (startX > maxEventX)
			maxEventX = startX;
		if (startY > maxEventY)
			maxEventY = startY;
		for (Stroke child: currentStroke.children) {
			if (child.startX > maxEventX)
				maxEventX = child.startX;
			if (child.startY > maxEventY)
				maxEventY = child.startY;
			if (child.startX < minEventX)
				minEventX = child.startX;
			if (child.startY < minEventY)
				minEventY = child.startY;

		}
	}

	/**
	 * Serializes each stroke with its children; on any exception the array holds the strokes
	 * written so far.
	 */
	public JSONArray saveStrokes() {
		JSONArray strokeArray = new JSONArray();
		try {
			for (int i = 0; i < strokes.size(); i++) {
				Stroke stroke = strokes.get(i);
				JSONObject jsonStroke = stroke.toJson(getContext());
				strokeArray.put(jsonStroke);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strokeArray;
	}

	/**
	 * Builds cumulative time fractions per unit, listing each stroke's children before the stroke
	 * itself, then turns them into lookup tables. Forward times skip frozen delays and are divided
	 * by unfrozenDuration; reverse times include them over totalDuration. Two unfrozen strokes
	 * with delays 100 and 300 and no children give forward times 0 and 0.25.
	 */
	private void computeInterpolators() {
		Log.d(TAG, ">>>> computeInterpolator()");
		float duration = 0;
		float adjDuration = 0;
		unfrozenDuration = computeTotalDuration(true);
		totalDuration = computeTotalDuration(false);
		
		float forwardTimes[] = new float[getStrokeCount()];
		float reverseTimes[] = new float[getStrokeCount()];
		int i=0;
		for (int j=0; j<strokes.size(); j++) {
			Stroke st = strokes.get(j);
			for (Stroke child: st.children) {
				// Each unit's entry is the time before its own delay is added.
				forwardTimes[i] = duration / unfrozenDuration;
				reverseTimes[i] = adjDuration / totalDuration;
				if (child.isTimeFrozen()) {
					adjDuration += child.delay;
				} else {
					duration += child.delay;
					adjDuration += child.delay;
				}
				i++;
			}
			forwardTimes[i] = duration / unfrozenDuration;
			reverseTimes[i] = adjDuration / totalDuration;
			if (st.isTimeFrozen()) {
				adjDuration += st.delay;
			} else {
				duration += st.delay;
				adjDuration += st.delay;
			}
			
			i++;
		}
		forwardInterpolation = buildInterpolation(forwardTimes);
		reverseInterpolation = buildInterpolation(reverseTimes);
	}

	/**
	 * For each of 3600 time steps, finds the first unit whose time reaches the step, skipping
	 * units that share the next unit's time, and stores its index as a fraction of the count;
	 * steps past the last time map to 1. With times 0 and 0.25, step 0 maps to 0, step 0.1 to 0.5
	 * and step 0.3 to 1.
	 */
	float[] buildInterpolation(float[] timeList) {
		float[] result = new float[3600];
		for (int k=0; k<3600; k++){
			result[k] = 0;
			boolean set = false;
			float target = k/(float)3600;
			for (int l=0; l<timeList.length; l++) {
				if (timeList[l] >= target && (l >= timeList.length-1 || (timeList[l+1] != timeList[l]))) {
					result[k] = l/(float)timeList.length;
					set = true;
					break;
				}
			}
			if (!set)
				result[k] = 1;
		}
		return result;
	}

	/**
	 * One recorded stroke or, as a child, one point of a stroke; delay is the milliseconds before
	 * it in playback. A top-level stroke's children hold its later points in order.
	 */
	public static class Stroke {

		long delay;
		private int type;
		public void setType(int type) {
			this.type = type;
		}
		public int getType() {
			return type;
		}
		private boolean timeFrozen;
		List<Stroke> children = new ArrayList<DrawingView.Stroke>();
		private float pressure;

		public float getPressure() {
			return pressure;
		}
		public void setPressure(float pressure) {
			this.pressure = pressure;
		}
		private float startX;
		private float startY;
		private Paint paint;
		public static final int TYPE_STROKE = 0;
		public static final int TYPE_BACKGROUND = 3;
		public static final int TYPE_DOT = 2;
		public Stroke(float x, float y, Paint paint) {
			startX = x;
			startY = y;
			this.paint = paint;
		}

		/**
		 * Joins the start with the children in order; count is each child's unit index, starting
		 * one past startStrokeIndex, and the child whose count reaches stopStrokeIndex is the last
		 * added. From offset 3 with stop 5 two children are joined; -1 joins all.
		 */
		public Path buildPath(int startStrokeIndex,int stopStrokeIndex) {
			Path path = new Path();
			path.moveTo(startX, startY);
			int count = 1+startStrokeIndex;
			for (Stroke child: children) {
				path.lineTo(child.startX, child.startY);
				if (stopStrokeIndex != -1 && count >= stopStrokeIndex)
					break;
				count++;
			}
			return path;
		}
		
		/**
		 * returns true if it actually truncated. 
		 */
		public boolean truncateAfter(int index, int truncateAfter) {
			List<Stroke> tmp = new ArrayList<Stroke>();
			// count is each child's unit index; children are kept through the first whose index
			// exceeds truncateAfter, so from index 0 with truncateAfter 2 the first three stay.
			// truncateAfter 0 never cuts.
			int count = index+1;
			for (Stroke st: children) {
				tmp.add(st);
				if (truncateAfter != 0 && count > truncateAfter) {
					children = tmp;
					return true;
				}
				count++;
			}
			return false;
			
		}
		public void setDelay(long millis) {
			delay = millis;
		}


		/**
		 * Writes the stroke and its children recursively under line_strokes; paint keys are
		 * written only when there is a paint, which background markers lack, and the width goes
		 * through AppPrefs.pxToDp.
		 */
		public JSONObject toJson(Context context) throws JSONException{
			JSONObject json = new JSONObject();
			json.put("delay", delay);

			if (paint != null) {
				json.put("paint_color", paint.getColor());
				json.put("paint_alpha", paint.getAlpha());
				json.put("stroke_width", AppPrefs.pxToDp(paint.getStrokeWidth(), context));
			}
			json.put("pressure", pressure);
			json.put("type", type);
			json.put("startX", startX);
			json.put("startY", startY);
			json.put("time_freeze", timeFrozen);
			JSONArray children = new JSONArray();
			for (int i=0; i<this.children.size(); i++) {
				children.put(this.children.get(i).toJson(context));
			}
			json.put("line_strokes", children);
			return json;
		}

		public void setStartX(float x) {
			startX = x;
		}


		public float getStartX() {
			return startX;
		}

		public void setStartY(float y) {
			startY = y;
		}

		public float getStartY() {
			return startY;
		}

		/**
		 * Reverse of toJson: startX, startY, delay and line_strokes are required, and the paint
		 * keys too unless the type is background; type, pressure and time_freeze default to
		 * stroke, 1 and false. Each child gets its own paint from its own keys, with the width
		 * turned back into pixels by the display density.
		 */
		public static Stroke fromJson(Context context, JSONObject json) throws JSONException {

			float startX = (float)json.getDouble("startX");
			float startY = (float)json.getDouble("startY");
			int type = json.optInt("type", Stroke.TYPE_STROKE);
			Paint paint = null;
			paint = new Paint();
			if (type != Stroke.TYPE_BACKGROUND) {
				paint.setAntiAlias(true);
				paint.setColor(json.getInt("paint_color"));
				paint.setAlpha(json.getInt("paint_alpha"));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				Resources r = context.getResources();
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						(float)json.getDouble("stroke_width"),
						r.getDisplayMetrics());
				paint.setStrokeWidth(px);
			}
			Stroke stroke = new Stroke(startX, startY, paint);
			stroke.setPressure((float)json.optDouble("pressure", 1));
			stroke.setTimeFrozen(json.optBoolean("time_freeze", false));
			stroke.setDelay(json.getLong("delay"));
			stroke.setType(type);
			JSONArray children = json.getJSONArray("line_strokes");
			for (int i=0; i<children.length(); i++) {
				stroke.children.add(Stroke.fromJson(context, children.getJSONObject(i)));
			}
			return stroke;

		}

		/**
		 * Adds a child point that shares this stroke's paint; the pressure is not stored.
		 * @param millis the duration
		 */
		public void addLine(float eventX, float eventY, boolean timeFrozen, long millis, float pressure) {
			Stroke s = new Stroke(eventX, eventY,paint);
			if (timeFrozen)
				s.setTimeFrozen(true);
			else
				s.setTimeFrozen(false);
			s.setDelay(millis);
			children.add(s);

		}

		public void setTimeFrozen(boolean frozen) {
			this.timeFrozen = frozen;

		}
		public boolean isTimeFrozen() {
			return timeFrozen;
		}
	}
	public int getStrokeCount() {
		return strokeCount;
	}
	/**
	 * Animates the position from the current one, or 0 when all is shown, to the last unit, with
	 * this view as interpolator so progress follows the recorded delays. Duration is the remaining
	 * share of totalTime: 200 units from position 50 with 10000ms give 7500ms. Each frame draws
	 * through setPosPlayback from a reset cursor, then reports the position to the controller.
	 */
	public ValueAnimator startPlayback(int totalTime) {
		updateInterpolation(false);
		if (position == -1)
			position = 0;
		playbackAnimator = ValueAnimator.ofInt(position, strokeCount-1);
		playbackAnimator.setInterpolator(this);
		playbackIndex = 0;
		playbackOffset = 0;
		playbackBitmap.eraseColor(Color.WHITE);
		playbackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				setPosPlayback(value);
				if (controller != null) {
					controller.onPositionChanged(value);
				}
			}
		});
		int duration = (int) (((strokeCount - position)/(float)strokeCount )* totalTime);
		playbackAnimator.setDuration(duration);
		playbackAnimator.start();
		return playbackAnimator;
	}
	/**
	 * Rebuilds the tables only when strokes exist, and requests a repaint when asked.
	 */
	public void updateInterpolation(boolean redraw) {
		if (strokes.size() > 0) {
			computeInterpolators();
			if (redraw)
				invalidate();
		}
	}
}
