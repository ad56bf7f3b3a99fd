/*
 * Hosts a drawing screen. Touches on a container are shifted into the drawing view's coordinates
 * and recorded as timed strokes. Those strokes can be scrubbed with a seek bar, replayed with an
 * animator, saved to and loaded from JSON files (gzipped when the name ends in .gffz), and encoded
 * into a GIF that is handed to the Messenger SDK. The drawing and its settings live in one Project
 * object, drawingSettings, which is rebuilt from saved instance state, from AppPrefs or from an
 * opened file, then pushed into the view by restoreDrawing. The code's own seek bar updates detach
 * the bar's listener first, so onProgressChanged reacts only to the user. Results from other
 * activities arrive in onActivityResult by request code: 1 and 5 open a file, 2 saves, 3 picks a
 * background image, 4 returns from settings, and the crop library's own code delivers a cropped
 * background.
 */
package eli.dayosoft.com.messenger;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.soundcloud.android.crop.Crop;

import eli.dayosoft.com.callbacks.ProgressListener;
import eli.dayosoft.com.export.MediaExporter;
import eli.dayosoft.com.messenger.callbacks.DrawingController;
import eli.dayosoft.com.messenger.callbacks.Playable;
import eli.dayosoft.com.messenger.model.Project;
import eli.dayosoft.com.messenger.util.AppPrefs;
import eli.dayosoft.com.messenger.util.IntentCallback;
import eli.dayosoft.com.messenger.util.IntentHandler;
import eli.dayosoft.com.messenger.view.ColorSelectView;
import eli.dayosoft.com.messenger.view.DrawingView;
import eli.dayosoft.com.messenger.view.LineWidthView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, long-click and seek bar listeners for its own views, DrawingController for
 * the drawing view, and IntentCallback so IntentHandler can report a resolved Uri back to
 * onUriReady.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, DrawingController, IntentCallback {
    private static final String TAG = MainActivity.class.getName();
    public boolean initialized = false;
    /**
     * Uri of the last exported GIF. The send button offers to reuse it while it is set. A new
     * stroke, a change to the strokes and resetDrawing all set it back to null, so a GIF that no
     * longer matches the drawing is not offered again.
     */
    public Uri imageUri;
    /**
     * Canonical path of the file last loaded or saved. The save handler compares it with the
     * chosen target to decide whether overwriting needs a confirmation, and it is kept in instance
     * state and passed to AppPrefs.saveDrawingState.
     */
    private String currentFileName;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton backButton;


    private ImageButton nextButton;
    private ImageButton pickImageButton;
    private ImageButton showControlsButton;
    private ImageButton clearStrokeButton;
    /**
     * Animator of the running playback, or null when nothing plays. Its cancel listener sets it
     * back to null, which is how the play button, the seek bar and cancelPlayback tell a running
     * playback from an idle one.
     */
    private ValueAnimator playbackAnimator;
    private ImageButton pauseRecordButton;
    /**
     * Container of the playback controls. It is shown after a stroke or a restore and hidden by
     * resetDrawing, together with the send button.
     */
    private View playbackControls;



    /**
     * Unsaved-changes flag. Stroke events set it, a successful load or save clears it, and it is
     * carried through instance state and AppPrefs.saveDrawingState.
     */
    private boolean dirty = false;
    /**
     * Destination Uri for the crop library's output. cropFilePath names the same file as a plain
     * path, which is read back when the crop result arrives.
     */
    private Uri cropUri;
    private String cropFilePath;
    /**
     * Single model of the open drawing: strokes, canvas size, background image and color, fit mode
     * and export options. Restore, file load and the return from settings replace the whole
     * object, so any reference to an older instance is not updated.
     */
    private Project drawingSettings = new Project();

    private View backgroundButton;
    private View settingsButton;
    /**
     * True when the activity was started with ACTION_PICK from Messenger. In that case shareResult
     * returns the GIF to that conversation instead of starting a new share.
     */
    private boolean fromPickIntent;
    private boolean exporting = false;
    private DrawingView drawingView;
    /**
     * Five color slots. Selecting a slot first deselects all five, so one slot is marked at a time
     * and supplies the drawing color. Each slot's tag is its AppPrefs key, so a changed color is
     * kept across launches.
     */
    private ColorSelectView colorSlot1;
    private ColorSelectView colorSlot2;
    private ColorSelectView colorSlot3;
    private ColorSelectView colorSlot4;
    private ColorSelectView colorSlot5;
    /**
     * Four stroke width presets. The selected one sets the drawing width. Each tag is the AppPrefs
     * key of the stored width in dp, and the number in the field name is only the fallback
     * default.
     */
    private LineWidthView lineWidth2dp;
    private LineWidthView lineWidth3dp;
    private LineWidthView lineWidth5dp;
    private LineWidthView lineWidth8dp;
    /**
     * Set by the progress dialog's Cancel button and read by the export's drawFrame callback and
     * by onPostExecute. It is reset to false at the start of each encodeGif.
     */
    private boolean exportCancelled = false;
    /**
     * Duration handed to drawingView.beginStroke by the clear-stroke button. It is 100 by default
     * and can be changed through a long press on that button.
     */
    private int clearDuration = 100;
    /**
     * Scroll view of the tool controls. It is scrolled to its bottom on the first layout and
     * smoothly back to the top 800 ms after each resume.
     */
    private HorizontalScrollView controlsScrollView;
    private boolean prefsLoaded = false;
    private Handler handler;
    /**
     * Event logger from the Facebook SDK; shareResult logs a "shared" event with it.
     */
    private AppEventsLogger analytics;
    private View eraseButton;
    private View contentView;
    private View sendButton;
    /**
     * Parent that receives the drawing's touches. Its background shows the recording state: red
     * while recording, a dark color while time is frozen.
     */
    private View drawContainer;
    private View settingsView;
    private boolean busy = false;
    private int defaultRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.activity_main);

        contentView = findViewById(android.R.id.content);

        playbackControls = findViewById(R.id.playback_controls_container);
        drawContainer = findViewById(R.id.draw_container);
        // Touches land on the container, which can be larger than the drawing view, so each event
        // is shifted into drawing view coordinates before the view handles it. Returning true
        // consumes the event, which keeps the rest of the gesture coming to this listener.
        drawContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent event = translateTouchEvent(view, motionEvent);
                drawingView.handleMotionEvent(event);
                return true;
            }
        });

        pauseRecordButton = findViewById(R.id.button_pause_record);
        pauseRecordButton.setOnClickListener(this);

        showControlsButton = findViewById(R.id.button_show_controls);
        showControlsButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        backButton.setOnLongClickListener(this);

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        nextButton.setOnLongClickListener(this);


        settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(this);

        backgroundButton = findViewById(R.id.button_background);
        backgroundButton.setOnClickListener(this);

        eraseButton = findViewById(R.id.button_erase);
        eraseButton.setOnClickListener(this);

        settingsView = findViewById(R.id.button_settings);
        settingsView.setOnClickListener(this);

        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(this);
        playButton.setOnLongClickListener(this);

        sendButton = findViewById(R.id.messenger_send_button);
        sendButton.setOnClickListener(this);
        sendButton.setOnLongClickListener(this);



        // The activity registers itself as the view's DrawingController, the interface whose
        // stroke and playback methods are implemented further down.
        drawingView = findViewById(R.id.drawing);
        drawingView.setController(this);

        lineWidth2dp = findViewById(R.id.line_width_2dp);
        setupLineWidthView(lineWidth2dp, 2);

        lineWidth3dp = findViewById(R.id.line_width_3dp);
        setupLineWidthView(lineWidth3dp, 3);
        // The 3 dp preset starts selected and sets the initial stroke width. Its stored value may
        // differ from 3 if the user changed it through the width picker.
        lineWidth3dp.setSelected(true);
        drawingView.setStrokeWidth(lineWidth3dp.getStrokeWidthInDip());

        lineWidth5dp = findViewById(R.id.line_width_5dp);
        setupLineWidthView(lineWidth5dp, 5);

        lineWidth8dp = findViewById(R.id.line_width_8dp);
        setupLineWidthView(lineWidth8dp, 8);

        clearStrokeButton = findViewById(R.id.button_clear_stroke);
        clearStrokeButton.setOnClickListener(this);
        clearStrokeButton.setOnLongClickListener(this);

        // Slot 1 starts selected, so its stored color, or black when none is stored, becomes the
        // initial drawing color. The other slots fall back to red, white, green and gray.
        colorSlot1 = findViewById(R.id.color_slot_1);
        colorSlot1.setIsSelected(true);
        colorSlot1.setCurrentColor(AppPrefs.getColor(this, (String) colorSlot1.getTag(), Color.BLACK));
        drawingView.setColor(colorSlot1.getCurrentColor());
        colorSlot1.setOnClickListener(this);
        colorSlot1.setOnLongClickListener(this);

        colorSlot2 = findViewById(R.id.color_slot_2);
        colorSlot2.setOnClickListener(this);
        colorSlot2.setCurrentColor(AppPrefs.getColor(this, (String) colorSlot2.getTag(), Color.RED));
        colorSlot2.setOnLongClickListener(this);

        colorSlot3 = findViewById(R.id.color_slot_3);
        colorSlot3.setOnClickListener(this);
        colorSlot3.setCurrentColor(AppPrefs.getColor(this, (String) colorSlot3.getTag(), Color.WHITE));
        colorSlot3.setOnLongClickListener(this);

        colorSlot4 = findViewById(R.id.color_slot_4);
        colorSlot4.setOnClickListener(this);
        colorSlot4.setCurrentColor(AppPrefs.getColor(this, (String) colorSlot4.getTag(), Color.GREEN));
        colorSlot4.setOnLongClickListener(this);

        colorSlot5 = findViewById(R.id.color_slot_5);
        colorSlot5.setOnClickListener(this);
        colorSlot5.setCurrentColor(AppPrefs.getColor(this, (String) colorSlot5.getTag(), Color.GRAY));
        colorSlot5.setOnLongClickListener(this);

        // The bar runs from 0 to 100 as a share of the playback. onProgressChanged maps 0 to the
        // start and 100 to position -1, the end of the drawing.
        seekBar = findViewById(R.id.seekerBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);

        drawingView.setStrokeWidth(lineWidth3dp.getStrokeWidthInDip());
        drawingView.setColor(colorSlot1.getCurrentColor());

        analytics = AppEventsLogger.newLogger(this);
        handler = new Handler();

        controlsScrollView = findViewById(R.id.controls_scroll_view);
        // On the first layout the listener removes itself and scrolls the controls to their bottom
        // edge, using the measured height of the first child. onResume later scrolls them smoothly
        // back to the top.
        controlsScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                controlsScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = controlsScrollView.getChildAt(0).getMeasuredHeight();
                controlsScrollView.scrollTo(0, height);

            }
        });

        // A recreated activity restores from the bundle written by onSaveInstanceState, using the
        // same keys. A fresh start falls back to the project kept in AppPrefs, or to a new empty
        // Project when none is stored.
        if (savedInstanceState != null) {
            Log.d(TAG, "loading savedInstanceState ... ");
            try {
                setDirty(savedInstanceState.getBoolean("dirty"));
                if (savedInstanceState.getString("drawing") != null) {
                    // If the JSON fails to parse, the current Project stays and restoreDrawing is
                    // skipped, so the view keeps its present content.
                    drawingSettings = Project.fromJson(new JSONObject(savedInstanceState.getString("drawing")));

                    restoreDrawing();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            imageUri = savedInstanceState.getParcelable("uriToImage");
            currentFileName = savedInstanceState.getString("currentFileName");

        } else {
            if (!prefsLoaded) {
                Log.d(TAG, "loading via shared prefs");
                drawingSettings = AppPrefs.loadProject(this);

                if (drawingSettings == null) {
                    drawingSettings = new Project();
                } else {
                    restoreDrawing();
                }
            }
        }

        // Intent handling runs after the restore. A pick from Messenger therefore clears the
        // restored drawing and starts fresh. Any other intent goes to IntentHandler with this
        // activity as the IntentCallback, whose onUriReady loads the result.
        final Intent intent = getIntent();
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            fromPickIntent = true;
            MessengerThreadParams threadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            String toId = threadParams.metadata;
            List<String> recipients = threadParams.participants;
            resetDrawing();

        } else {
            fromPickIntent = false;
            IntentHandler.handleIntent(intent, this, this);
        }

        handler = new Handler();

    }

    // Shifts the touch event from the container's coordinates into the drawing view's coordinates.
    private MotionEvent translateTouchEvent(View view, MotionEvent motionEvent) {
        int[] location = new int[2];
        int[] location2 = new int[2];
        drawingView.getLocationOnScreen(location);
        view.getLocationOnScreen(location2);

        // Offset of the drawing view inside the container in screen pixels; subtracting it
        // converts a container coordinate. For example, a container at (0, 100) and a view at (20,
        // 150) give (20, 50), so a touch at (120, 250) becomes (100, 200).
        float diffX = location[0] - location2[0];
        float diffY = location[1] - location2[1];
        Log.d(TAG, "diffX = " + diffX + " diffY = " + diffY);
        MotionEvent event = null;

        // Each pointer's properties and coordinates are copied and shifted here. The multi-pointer
        // obtain call uses them when the event has no history.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[motionEvent.getPointerCount()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[motionEvent.getPointerCount()];
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords();
            motionEvent.getPointerProperties(i, prop);
            motionEvent.getPointerCoords(i, coord);
            coord.x = coord.x - diffX;
            coord.y = coord.y - diffY;

            properties[i] = prop;
            coords[i] = coord;
        }

        // With batched history, the new event starts from the first historical sample. The
        // remaining history and then the current sample are appended with addBatch, so a fast move
        // keeps its intermediate points in time order. This path uses the single-pointer obtain
        // call and the first pointer's coordinates.
        if (motionEvent.getHistorySize() > 0) {
            float x = motionEvent.getHistoricalX(0) - diffX;
            float y = motionEvent.getHistoricalY(0) - diffY;

            event = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getHistoricalEventTime(0), motionEvent.getAction(), x, y, motionEvent.getMetaState());

            for (int i = 1; i < motionEvent.getHistorySize(); i++) {
                event.addBatch(motionEvent.getHistoricalEventTime(i), motionEvent.getHistoricalX(i) - diffX, motionEvent.getHistoricalY(i) - diffY, motionEvent.getHistoricalPressure(i), motionEvent.getHistoricalSize(i), motionEvent.getMetaState());
            }

            event.addBatch(motionEvent.getEventTime(), motionEvent.getX() - diffX, motionEvent.getY() - diffY, motionEvent.getPressure(), motionEvent.getSize(), motionEvent.getMetaState());

        } else {
            // Without history, a full copy keeps every pointer, the button state, precision,
            // device, source and flags, changing only the shifted coordinates.
            event = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), motionEvent.getPointerCount(), properties, coords, motionEvent.getMetaState(), motionEvent.getButtonState(), motionEvent.getXPrecision(), motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags(), motionEvent.getSource(), motionEvent.getFlags());

        }

        return event;
    }

    /**
     * Routes click and long-click to this activity and loads the width stored under the view's
     * tag, falling back to defWidth dp.
     */
    private void setupLineWidthView(LineWidthView widthView, int defWidth) {
        widthView.setOnClickListener(this);
        widthView.setStrokeWidthInDp(AppPrefs.getLine(this, (String) widthView.getTag(), defWidth));
        widthView.setOnLongClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads when the activity is recreated.
        outState.putParcelable("uriToImage", imageUri);
        outState.putString("currentFileName", currentFileName);
        outState.putBoolean("dirty", isDirty());
        Log.d(TAG, "onSaveInstanceState = " + drawingView.getKnownHeight() + " " + drawingView.getKnownWidth());

        // The current canvas size and strokes are copied into the project before it is serialized,
        // so the bundle holds the whole drawing as one JSON string.
        drawingSettings.setHeight(drawingView.getCanvasHeight());
        drawingSettings.setWidth(drawingView.getCanvasWidth());
        drawingSettings.setDrawing(drawingView.saveStrokes());
        outState.putString("drawing", drawingSettings.toJson().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }
        // Open lets the user pick any file. The result returns as request code 1 and goes through
        // handleIntent.
        if (id == R.id.action_open) {
            Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
            openIntent.setType("*/*");
            startActivityForResult(openIntent, 1);
            return true;
        }
        // Save asks for a location under external storage. Request code 2 in onActivityResult
        // treats a directory as the folder for a new .gffz file and an existing file as an
        // overwrite target.
        if (id == R.id.action_save) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, Uri.fromFile(Environment.getExternalStorageDirectory())), 2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On every pause the project is refreshed with the live strokes and view size, then stored
        // together with the dirty flag and the current file name through
        // AppPrefs.saveDrawingState.
        drawingSettings.setDrawing(drawingView.saveStrokes());
        drawingSettings.setWidth(drawingView.getKnownWidth());
        drawingSettings.setHeight(drawingView.getKnownHeight());

        AppPrefs.saveDrawingState(this, isDirty(), currentFileName, drawingSettings);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs 800 ms after the resume, so the controls, scrolled to their bottom on the first
        // layout, slide back to the top in view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controlsScrollView.smoothScrollTo(0, 0);
            }
        }, 800);

        // Posted to the decor view, so the check runs once the window is set up. The first-launch
        // flag is cleared before the dialog is built, so later resumes skip this branch even if
        // the instructions were never confirmed.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (AppPrefs.isFirstTime(MainActivity.this)) {
                    AppPrefs.setFirstTime(MainActivity.this, false);

                    if (AppPrefs.isInstructionsFirstTime(MainActivity.this)) {


                        new MaterialDialog.Builder(MainActivity.this)
                                .content(getString(R.string.first_time_instructions))
                                .positiveText(getString(R.string.got_it))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        AppPrefs.setInstructionsSeen(MainActivity.this);
                                        materialDialog.dismiss();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                AppPrefs.setInstructionsSeen(MainActivity.this);
                            }
                        })
                                .build()
                                .show();

                    }
                }
            }
        });

    }

    @Override
    public void onStartSign() {

    }

    /**
     * On each new stroke the controls appear, the drawing is marked unsaved, and the exported GIF
     * is forgotten because it no longer matches the strokes.
     */
    @Override
    public void onStroke(DrawingView.Stroke stroke) {
        Log.d(TAG, "onStroke()");

        showControls();
        setDirty(true);
        imageUri = null;


    }

    /**
     * Mirrors a playback position onto the seek bar with the listener detached, so
     * onProgressChanged does not cancel the playback that moved it. -1 puts the bar at its end.
     * Any other duration value is divided by getStrokeCount(), passed through findProgressForValue
     * and scaled to 0–100; for example, 5 with 20 strokes passes 0.25.
     */
    @Override
    public void onPositionChanged(Integer duration) {
        seekBar.setOnSeekBarChangeListener(null);
        if (duration == -1) {
            seekBar.setProgress(seekBar.getMax());
        } else {
            seekBar.setProgress((int) (drawingView.findProgressForValue(false, (duration) / (float) drawingView.getStrokeCount()) * 100));
        }


        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * After the strokes change, the bar jumps to its end without triggering onProgressChanged, any
     * playback is cancelled, and the exported GIF is dropped.
     */
    @Override
    public void onStrokesChanged() {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(this);
        imageUri = null;
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }


        setDirty(true);

    }

    /**
     * When a stroke finishes, the bar returns to its end and the play button shows the replay
     * icon, the same icon shown when a playback completes.
     */
    @Override
    public void onStrokeEnd(DrawingView.Stroke stroke) {


        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setImageResource(R.drawable.ic_replay_black_24dp);


        setDirty(true);
    }

    /**
     * Returns true when no playback was running and false when one was just cancelled. Cancelling
     * also runs the animator's cancel listener, which sets playbackAnimator to null.
     */
    @Override
    public boolean cancelPlayback() {
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        } else {
            return true;
        }

        return false;
    }

    /**
     * One click handler serves every control. Fixed buttons are matched by identity, and the color
     * slots and width presets by type.
     */
    @Override
    public void onClick(View v) {
        // Stepping cancels any playback first, then the position returned by the view is mirrored
        // onto the seek bar.
        if (v == backButton) {
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }

            onPositionChanged(drawingView.stepBackward());
            playButton.setImageResource(R.drawable.ic_play_black_24dp);
        } else if (v == nextButton) {
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }

            onPositionChanged(drawingView.stepForward());
        } else if (v instanceof LineWidthView) {
            LineWidthView widthView = (LineWidthView) v;

            // A second tap on the already selected width opens the width picker. A tap on another
            // preset moves the selection and applies that preset's width.
            if (widthView.isSelected()) {

                showLineWidthPicker(widthView);
            } else {
                clearLineWidthSelection();
                widthView.setSelected(true);
                drawingView.setStrokeWidth(widthView.getStrokeWidthInDip());
            }


        } else if (v == eraseButton) {
            // Erasing asks for confirmation first; only the discard action calls resetDrawing.
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.discard_warning))
                    .positiveText(getString(R.string.discard))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                            resetDrawing();
                            materialDialog.dismiss();
                        }
                    })
                    .negativeText(getString(R.string.cancel))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {


                            materialDialog.dismiss();
                        }
                    })
                    .show();
        } else if (v == pickImageButton) {
            pickImage();
        } else if (v == playButton) {
            // The first press only explains playback, and playback starts when that dialog is
            // confirmed. Later presses toggle: a running animator is cancelled, otherwise playback
            // starts.
            if (AppPrefs.isPlaybackFirstTime(MainActivity.this)) {
                AppPrefs.setPlaybackSeen(MainActivity.this);
                new MaterialDialog.Builder(MainActivity.this)
                        .content(getString(R.string.playback_message))
                        .positiveText(getString(R.string.got_it))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                startPlayback();
                            }
                        })
                        .build()
                        .show();
            } else {
                if (playbackAnimator != null) {
                    playbackAnimator.cancel();
                } else {
                    startPlayback();
                }
            }

        } else if (v == sendButton) {
            // A running playback is stopped before sending.
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }

            // A non-null imageUri means the last export still matches the drawing. The user may
            // then share it as is or choose new output options and encode again. Without it, the
            // export options stored in the project are used directly.
            if (imageUri != null) {
                new MaterialDialog.Builder(this)
                        .positiveText(getString(R.string.encoded_file_already_present))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {


                                shareResult(defaultRequestCode);
                            }
                        })
                        .negativeText(getString(R.string.re_encode))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                showOutputOptions();
                            }
                        })
                        .build()
                        .show();
            } else {
                encodeWithDefaults();
            }
        } else if (v == pauseRecordButton) {


            // Same first-use pattern as playback: the explanation shows once, and the toggle
            // happens when it is confirmed.
            if (AppPrefs.isPauseRecordFirstTime(this)) {
                AppPrefs.setPauseRecordSeen(this);
                new MaterialDialog.Builder(this)
                        .content(getString(R.string.pause_record_message))
                        .positiveText(getString(R.string.got_it))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                toggleRecord();
                            }
                        })
                        .show();
            } else {
                toggleRecord();
            }


        } else if (v == clearStrokeButton) {
            // beginStroke receives clearDuration, which is 100 unless changed by a long press on
            // this button.
            if (AppPrefs.isClearStrokeFirstTime(this)) {
                AppPrefs.setClearStrokeSeen(this);
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.clear_stroke))
                        .content(getString(R.string.clear_screen_message))
                        .positiveText(getString(R.string.got_it))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                drawingView.beginStroke(clearDuration);
                            }
                        })
                        .build()
                        .show();
            } else {
                drawingView.beginStroke(clearDuration);
            }

        } else if (v instanceof ColorSelectView) {
            final ColorSelectView colorSelectView = (ColorSelectView) v;

            // Tapping the selected slot opens the color picker. A chosen color updates the slot
            // and its stored preference, and also the drawing color while the slot stays selected.
            // Tapping any other slot only moves the selection.
            if (colorSelectView.isSelected()) {

                showColorPicker(colorSelectView.getCurrentColor(), new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        colorSelectView.setCurrentColor(progress);
                        AppPrefs.setColor(MainActivity.this, (String) colorSelectView.getTag(), progress);
                        if (colorSelectView.isSelected()) {
                            drawingView.setColor(progress);
                        }
                    }

                });


            } else {
                deselectColorSlots();
                colorSelectView.setIsSelected(true);
                drawingView.setColor(colorSelectView.getCurrentColor());
            }


        } else if (v == settingsButton) {
            // The project is saved to AppPrefs before settings opens, and onActivityResult reloads
            // it for request code 4, so edits made there replace drawingSettings.
            AppPrefs.saveProject(this, drawingSettings);
            Intent intent = new Intent(this, SettingsActivity.class);
            AppPrefs.saveProject(this, drawingSettings);
            startActivityForResult(intent, 4);
        } else if (v == backgroundButton) {

            // The background button toggles. With an image set it clears back to a white canvas;
            // without one it opens the image picker.
            if (!TextUtils.isEmpty(getBackgroundImage())) {
                resetCanvas();

            } else {

                pickImage();
            }
        }
    }

    /**
     * Frozen time is the paused state, so the toggle resumes recording; otherwise it pauses.
     */
    private void toggleRecord() {
        if (drawingView.isTimeFrozen()) {
            resumeRecording();
        } else {
            pauseRecording();
        }
    }

    /**
     * Freezing time is the state toggleRecord reads back with isTimeFrozen. The container turns
     * dark and the button shows the paused icon.
     */
    private void pauseRecording() {
        drawingView.setTimeFreeze(true);
        pauseRecordButton.setImageResource(R.drawable.ic_checkbox_blank_circle_black_18dp);
        drawContainer.setBackgroundColor(getResources().getColor(R.color.primary_dark_material_light));
    }

    /**
     * Unfreezes time and shows the red container background and the recording icon.
     */
    private void resumeRecording() {
        drawingView.setTimeFreeze(false);
        pauseRecordButton.setImageResource(R.drawable.ic_checkbox_blank_circle);
        drawContainer.setBackgroundResource(R.color.red);
    }

    /**
     * Starts an animated replay over the drawing's total duration, cancelling any earlier one.
     * When the seek bar sits at its maximum, the view is first set to position -1, the value
     * onProgressChanged also uses for the end.
     */
    private void startPlayback() {
        playButton.setImageResource(R.drawable.ic_play_black_24dp);
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }
        if (seekBar.getMax() == seekBar.getProgress()) {
            drawingView.setPos(-1);
        }
        playbackAnimator = drawingView.startPlayback(drawingView.computeTotalDuration(true));

        // The end and cancel callbacks use playbackAnimator as their signal. Cancel sets it to
        // null and shows the pause icon. End then finds it null and skips the finishing steps,
        // because a cancelled ValueAnimator also reports onAnimationEnd after onAnimationCancel.
        playbackAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd");

                // Only a playback that ran to completion gets here with a non-null field. It shows
                // the replay icon, moves the view to the end and puts the bar at its maximum
                // without triggering onProgressChanged.
                if (playbackAnimator != null) {
                    playButton.setImageResource(R.drawable.ic_replay_black_24dp);
                    drawingView.setPos(-1);
                    drawingView.updateInterpolation(false);

                    playbackAnimator = null;
                    setSeekProgress(seekBar.getMax());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d(TAG, "onAnimationCancel");

                drawingView.updateInterpolation(false);

                playbackAnimator = null;
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The background goes back to white, and the view returns to filling its parent with fit mode 2.
     */
    private void resetCanvas() {
        // Clearing the path in the project is what makes getBackgroundImage empty. The background
        // button and restoreDrawing both test that value.
        setBackgroundImage(null);
        drawingSettings.setBackgroundColor(Color.WHITE);
        drawingView.setBackgroundImagePath(null, drawingSettings.getFitMode());
        fitDrawingToParent();

    }

    /**
     * Opens the system image picker. The result comes back as request code 3 and is turned into a
     * file path before the scale dialog opens.
     */
    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, 3);
    }

    /**
     * Sets the bar without running onProgressChanged, which would otherwise cancel playback and
     * move the drawing position.
     */
    private void setSeekProgress(int newPos) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(newPos);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Decodes the whole image through a read-only descriptor from the content resolver. A null
     * decode is turned into an IOException, so callers handle a non-image the same way as a read
     * failure.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        Bitmap image = null;
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        if (image == null)
            throw new IOException("Not an image: " + uri);
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult " + resultCode + " " + requestCode);

        // This check comes before the result code test, so the project is reloaded from AppPrefs
        // after settings even when that activity returns without RESULT_OK.
        if (requestCode == 4) {
            drawingSettings = AppPrefs.loadProject(this);
        }
        if (resultCode == Activity.RESULT_OK) {
            // A finished crop becomes the background in fit mode 1, and the drawing view is
            // resized to the cropped bitmap.
            if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {

                setBackgroundImage(cropFilePath);
                drawingSettings.setFitMode(1);


                Bitmap bmp = drawingView.setBackgroundImagePath(cropFilePath, drawingSettings.getFitMode());
                if (drawingSettings.getFitMode() == 1) {
                    applyBitmap(bmp);
                }

            } else if (requestCode == 3) {
                // The picker's Uri is first resolved to a file path through the MediaStore DATA
                // column. When the provider gives none, the image is decoded in the background and
                // written as a PNG into internal storage, named after the current time in
                // milliseconds, and that path is used instead. A failed copy yields null, which
                // showScaleDialog reports with a toast.
                final Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String filePath = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex != -1)
                        filePath = cursor.getString(columnIndex);
                    cursor.close();
                }
                if (filePath == null) {


                    // The progress dialog covers the copy. It is dismissed in onPostExecute on the
                    // main thread, just before the scale dialog opens.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.show();

                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String filePath = null;

                            try {
                                Bitmap bitmap = loadBitmap(selectedImage);
                                File filesDir = getFilesDir();
                                File image = new File(filesDir.getCanonicalPath() + File.separator + System.currentTimeMillis());
                                image.createNewFile();

                                FileOutputStream fos = new FileOutputStream(image);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                                filePath = image.getCanonicalPath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return filePath;
                        }

                        @Override
                        protected void onPostExecute(String filePath) {
                            onFileReady(filePath);
                        }

                        protected void onFileReady(final String filePath) {
                            progressDialog.dismiss();
                            showScaleDialog(filePath);
                        }
                    }.execute();
                } else {
                    showScaleDialog(filePath);
                }
            } else if (requestCode == 1 || requestCode == 5) {
                // Both open requests go through handleIntent, which accepts file and content Uris.
                handleIntent(data);
            } else if (requestCode == 2) {
                // The chosen location arrives as a Uri string; a file scheme prefix is stripped to
                // get a plain path.
                String target = data.getData().toString();
                if (target.startsWith("file://")) {
                    target = target.replace("file://", "");
                }

                File folder = new File(target);

                try {
                    Log.d(TAG, "saving to " + folder.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A directory gets a new file named after the project with the .gffz extension,
                // which saveFile writes gzipped. For example, folder X and project name Y give
                // X/Y.gffz. A path that is neither a directory nor an existing file is not saved.
                if (folder.isDirectory()) {
                    try {
                        currentFileName = folder.getCanonicalPath() + File.separator + drawingSettings.getName() + ".gffz";


                        saveFile(currentFileName);
                        setDirty(false);
                        Toast.makeText(this, String.format(getString(R.string.file_saved), currentFileName), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (folder.exists()) {

                    try {
                        final String newPath = folder.getCanonicalPath();
                        // An existing file other than the current one is overwritten only after
                        // the user confirms. Saving over the current file happens directly, with
                        // the same bookkeeping.
                        if (!folder.getCanonicalPath().equals(currentFileName)) {

                            new MaterialDialog.Builder(this)
                                    .content(getString(R.string.file_exists))
                                    .positiveText(getString(R.string.yes))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            try {
                                                saveFile(newPath);
                                                currentFileName = newPath;
                                                dirty = false;
                                                Toast.makeText(MainActivity.this, String.format(getString(R.string.file_saved), newPath), Toast.LENGTH_LONG).show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    })
                                    .negativeText(getString(R.string.cancel))
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            materialDialog.dismiss();
                                        }
                                    })
                                    .build()
                                    .show();
                        } else {
                            saveFile(newPath);
                            dirty = false;
                            currentFileName = newPath;
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.file_saved), newPath), Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * File Uris are turned into paths and loaded. Content Uris are resolved by IntentHandler,
     * whose callback strips a file prefix from the resolved Uri and loads that path.
     */
    private void handleIntent(Intent data) {
        String target = data.getData().toString();
        Log.d(TAG, "target = " + target);
        if (target.startsWith("file://")) {
            target = target.replace("file://", "");
        } else if (target.startsWith("content://")) {
            IntentHandler.handleIntent(data, this, new IntentCallback() {
                @Override
                public void onUriReady(Uri uri, String mime) {
                    String target = uri.toString();
                    if (target.startsWith("file://")) {
                        target = target.replace("file://", "");
                    }

                    loadPath(target);
                }
            });
        }

        loadPath(target);
    }

    /**
     * Loads a drawing file only if the path exists. Read and JSON errors are only printed, and the
     * current drawing stays in place.
     */
    private void loadPath(String target) {
        File file = new File(target);
        if (file.exists()) {
            try {
                loadFile(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Asks how a background image should fill the canvas. Custom crop starts the crop library with
     * the drawing view's aspect ratio and finishes in onActivityResult. Fit uses mode 1 and
     * resizes the view to the bitmap. The preselected crop option, and any unmatched id, use mode
     * 2 without resizing.
     */
    private void showScaleDialog(final String filePath) {
        if (filePath == null) {
            Toast.makeText(this, getString(R.string.unable_to_load_file), Toast.LENGTH_LONG).show();
        } else {

            View dialogView = getLayoutInflater().inflate(R.layout.scale_options, null);
            final RadioGroup radioGroup = dialogView.findViewById(R.id.scale_options_group);
            RadioButton cropOption = dialogView.findViewById(R.id.crop_image_option);
            cropOption.setChecked(true);


            new MaterialDialog.Builder(MainActivity.this)
                    .title(getString(R.string.scale_image_option))
                    .customView(dialogView, false)
                    .negativeText(getString(R.string.cancel))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .positiveText(getString(R.string.apply))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            int id = radioGroup.getCheckedRadioButtonId();

                            if (id == R.id.crop_custom_option) {
                                File file = new File(filePath);
                                File filesDir = getFilesDir();
                                try {
                                    // The crop output goes to a new crop_ file named with the
                                    // current milliseconds in internal storage, and cropFilePath
                                    // keeps that path for the result handler.
                                    cropFilePath = filesDir.getCanonicalPath() + File.separator + "crop_" + String.valueOf(System.currentTimeMillis());
                                    File image = new File(cropFilePath);
                                    cropUri = Uri.fromFile(image);
                                    Crop.of(Uri.fromFile(file), cropUri).withAspect(drawingView.getKnownWidth(), drawingView.getKnownHeight()).start(MainActivity.this);


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                switch (id) {
                                    case R.id.fit_image_option:
                                        drawingSettings.setFitMode(1);

                                        break;
                                    case R.id.crop_image_option:
                                        drawingSettings.setFitMode(2);

                                        break;

                                    default:
                                        drawingSettings.setFitMode(2);
                                }

                                // The path is stored in the project first, so restores and exports
                                // pass it on. The view then loads the image and returns the bitmap
                                // that fit mode 1 uses for resizing.
                                setBackgroundImage(filePath);

                                Bitmap bmp = drawingView.setBackgroundImagePath(filePath, drawingSettings.getFitMode());

                                if (drawingSettings.getFitMode() == 1) {
                                    applyBitmap(bmp);


                                }
                            }


                            materialDialog.dismiss();
                        }
                    })
                    .build()
                    .show();

        }
    }

    /**
     * Sets fit mode 2 and makes both the drawing view and its parent match their own parents
     * again, replacing any fixed size set earlier.
     */
    private void fitDrawingToParent() {
        drawingSettings.setFitMode(2);

        ViewGroup.LayoutParams layoutParams = drawingView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        drawingView.setLayoutParams(layoutParams);

        ViewGroup container = (ViewGroup) drawingView.getParent();
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(containerParams);
    }

    /**
     * Hands the view and the loaded bitmap to AppPrefs.fitViewToBitmap; callers use it only for
     * fit mode 1.
     */
    private void applyBitmap(Bitmap bmp) {
        AppPrefs.fitViewToBitmap(drawingView, bmp);
    }

    /**
     * Reads a saved drawing. A path containing .gffz is read through a gzip stream, any other as
     * plain text. After parsing, the file becomes the current file and the drawing counts as
     * saved.
     */
    private void loadFile(File file) throws IOException, JSONException {
        Reader reader = new FileReader(file);

        Log.d(TAG, "name " + file.getCanonicalPath());

        if (file.getCanonicalPath().contains(".gffz")) {


            GZIPInputStream stream = new GZIPInputStream(new FileInputStream(file));
            reader.close();
            reader = new InputStreamReader(stream);

        }


        parseDrawing(reader);
        currentFileName = file.getCanonicalPath();
        setDirty(false);
    }

    /**
     * Joins the file's lines into one string, parses it as a Project and pushes it into the view
     * through restoreDrawing. Dropping the line breaks does not change the parse, because JSON
     * treats them as whitespace between tokens.
     */
    private void parseDrawing(Reader reader) throws IOException, JSONException {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(reader);

        while (bufferedReader.ready()) {
            builder.append(bufferedReader.readLine());
        }
        bufferedReader.close();

        String json = builder.toString();
        Log.d(TAG, "file content " + json);
        JSONObject jsonObject = new JSONObject(json);
        drawingSettings = Project.fromJson(jsonObject);

        restoreDrawing();
    }

    /**
     * Applies drawingSettings to the view on the UI thread: strokes and canvas size first, then
     * the background. With an image background, the strokes are rescaled at once, and only if the
     * view already has a width. With a color background, the view is reset to fill its parent and
     * rescaled after the next layout.
     */
    private void restoreDrawing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unreadable stroke array is only printed; the background and controls are
                    // still restored.
                    drawingView.loadStrokes(drawingSettings.getDrawing());
                    drawingView.setCanvasHeight(drawingSettings.getHeight());
                    drawingView.setCanvasWidth(drawingSettings.getWidth());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(getBackgroundImage())) {

                    drawingView.setBackgroundImagePath(getBackgroundImage(), drawingSettings.getFitMode());
                    if (drawingView.getWidth() != 0) {
                        fixCanvasSize();
                    }
                } else {
                    Log.d(TAG, "no background image... reset.");
                    drawingView.setBackgroundImagePath(null, 2);
                    drawingView.setBackgroundColor(drawingSettings.getBackgroundColor());
                    fitDrawingToParent();

                    ViewGroup container = (ViewGroup) drawingView.getParent();

                    // The listener removes itself on the first layout pass, so the strokes are
                    // rescaled once. fixCanvasSize only acts when the sizes differ.
                    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            fixCanvasSize();

                        }
                    });
                }

                // A restore always ends unfrozen and recording, with the seek bar at its end and
                // the controls visible.
                drawingView.setTimeFreeze(false);
                setSeekProgress(seekBar.getMax());
                resumeRecording();
                showControls();
            }
        });
    }

    /**
     * Shows the send button and playback controls; hideControls is the counterpart used by
     * resetDrawing.
     */
    private void showControls() {
        sendButton.setVisibility(View.VISIBLE);
        playbackControls.setVisibility(View.VISIBLE);
    }

    /**
     * Acts when the size stored with the drawing differs from the view's current size and the view
     * is wider than it is tall. MediaExporter.fitToView then rescales the strokes from the stored
     * size to the view size, and the rescaled strokes are written back into the project, so a
     * later save or export uses them.
     */
    private void fixCanvasSize() {
        if (drawingSettings.getWidth() != drawingView.getWidth() ||
                drawingSettings.getHeight() != drawingView.getHeight()) {
            if (drawingView.getWidth() > drawingView.getHeight()) {

                Log.d(TAG, "width/height mismatch " + drawingSettings.getHeight() + " =/= " + drawingView.getHeight() + "  " + drawingSettings.getWidth() + " =/= " + drawingView.getWidth());
                MediaExporter.fitToView(drawingView, drawingSettings.getWidth(), drawingSettings.getHeight(), drawingView.getWidth(), drawingView.getHeight());
                drawingSettings.setDrawing(drawingView.saveStrokes());
            }
        }
    }

    /**
     * Writes the project as one JSON string, gzipped when the name ends in .gffz. The live canvas
     * size and strokes are copied into the project first, so the file holds what is on screen.
     */
    private File saveFile(String fileName) throws IOException {
        File file = new File(fileName);
        file.createNewFile();

        OutputStream stream;
        if (fileName.endsWith(".gffz")) {
            stream = new GZIPOutputStream(new FileOutputStream(file));

        } else {
            stream = new FileOutputStream(file);
        }

        PrintWriter writer = new PrintWriter(stream);
        drawingSettings.setWidth(drawingView.getKnownWidth());
        drawingSettings.setHeight(drawingView.getKnownHeight());

        drawingSettings.setDrawing(drawingView.saveStrokes());
        writer.write(drawingSettings.toJson().toString());
        writer.flush();
        writer.close();
        stream.close();
        return file;
    }

    /**
     * Clears the selection mark on all five slots before one is selected.
     */
    private void deselectColorSlots() {
        colorSlot1.setIsSelected(false);
        colorSlot2.setIsSelected(false);
        colorSlot3.setIsSelected(false);
        colorSlot4.setIsSelected(false);
        colorSlot5.setIsSelected(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Receives a resolved Uri from IntentHandler. JPEG and PNG types go to the scale dialog as a
     * background image, anything else is tried as a drawing file, and a null Uri restores the
     * drawing kept by AppPrefs.loadDrawing.
     */
    @Override
    public void onUriReady(Uri uri, String type) {
        if (uri != null) {
            String target = uri.toString();
            if (target.startsWith("file://")) {
                target = target.replace("file://", "");
            }
            Log.d(TAG, "loading " + target);
            if ("image/jpeg".equals(type) || "image/png".equals(type)) {
                showScaleDialog(target);
            } else {
                File file = new File(target);
                if (file.exists()) {
                    try {
                        loadFile(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            loadSavedDrawing();
        }
    }

    /**
     * Replaces the project only when a stored drawing exists; otherwise the current one stays.
     */
    private void loadSavedDrawing() {
        Project project = AppPrefs.loadDrawing(this);
        if (project != null) {
            drawingSettings = project;
            restoreDrawing();
        } else {
            Log.d(TAG, "no drawing saved.");
        }


    }

    /**
     * A null or empty result means there is no background image; restoreDrawing and the background
     * button both test it with TextUtils.isEmpty.
     */
    public String getBackgroundImage() {
        return drawingSettings.getBackgroundImage();
    }

    /**
     * Changes only the project. Callers load the image into the view separately with
     * setBackgroundImagePath.
     */
    public void setBackgroundImage(String backgroundImage) {
        Log.d(TAG, "backgroundImage = " + backgroundImage);
        drawingSettings.setBackgroundImage(backgroundImage);

    }

    /**
     * Saves the current state, then offers duration, frame rate, resolution and rotation choices
     * preset from the project. Each item carries an int: seconds, frames per second, a resolution
     * index that encodeGif maps to a pixel size, or degrees with 1 standing for mirror. Encode and
     * send passes the chosen values straight to encodeGif; they are not written back into the
     * project.
     */
    private void showOutputOptions() {
        drawingSettings.setWidth(drawingView.getKnownWidth());
        drawingSettings.setHeight(drawingView.getKnownHeight());
        AppPrefs.saveDrawingState(this, isDirty(), currentFileName, drawingSettings);

        View view = getLayoutInflater().inflate(R.layout.output_options, null);
        TextView donationLink = view.findViewById(R.id.donate_link);
        final Spinner durationSpinner = view.findViewById(R.id.duration_spinner);
        final Spinner fpsSpinner = view.findViewById(R.id.fps_spinner);
        final Spinner resolutionSpinner = view.findViewById(R.id.resolution_spinner);
        View advancedContainer = view.findViewById(R.id.advanced_container);
        final Spinner outputRotationSpinner = view.findViewById(R.id.output_rotation);

        List<OptionItem> options = new ArrayList<>();
        options.add(new OptionItem("5 secs (Recommended)", 5));
        options.add(new OptionItem("10 secs", 10));
        options.add(new OptionItem("15 secs", 15));
        options.add(new OptionItem("30 secs", 30));

        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, options);
        durationSpinner.setAdapter(adapter);

        AppPrefs.selectSpinnerValue(durationSpinner, options, drawingSettings.getDuration());


        List<OptionItem> fpsOptions = new ArrayList<>();
        fpsOptions.add(new OptionItem("12 fps (Recommended)", 12));
        fpsOptions.add(new OptionItem("24 fps", 24));
        fpsOptions.add(new OptionItem("60 fps", 60));

        ArrayAdapter<OptionItem> fpsAdapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, fpsOptions);
        fpsSpinner.setAdapter(fpsAdapter);

        AppPrefs.selectSpinnerValue(fpsSpinner, fpsOptions, drawingSettings.getFps());

        List<OptionItem> resolutionOptions = new ArrayList<OptionItem>();

        resolutionOptions.add(new OptionItem("320 x 320 ", 0));
        resolutionOptions.add(new OptionItem("640 x 480 (Recommended)", 1));
        resolutionOptions.add(new OptionItem("800 x 600", 2));
        resolutionOptions.add(new OptionItem("1280 x 720", 3));
        ArrayAdapter<OptionItem> resolutionAdapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, resolutionOptions);
        resolutionSpinner.setAdapter(resolutionAdapter);

        AppPrefs.selectSpinnerValue(resolutionSpinner, resolutionOptions, drawingSettings.getResolution());

        // Lets the link in the donation text respond to taps.
        donationLink.setMovementMethod(LinkMovementMethod.getInstance());

        List<OptionItem> rotationOptions = new ArrayList<OptionItem>();
        rotationOptions.add(new OptionItem("None", 0));
        rotationOptions.add(new OptionItem("90 Clockwise", 90));
        rotationOptions.add(new OptionItem("180 Clockwise", 180));
        rotationOptions.add(new OptionItem("Mirror", 1));

        ArrayAdapter<OptionItem> rotationAdapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_dropdown_item, rotationOptions);
        outputRotationSpinner.setAdapter(rotationAdapter);

        AppPrefs.selectSpinnerValue(outputRotationSpinner, rotationOptions, drawingSettings.getRotation());

        new MaterialDialog.Builder(this)
                .customView(view, false)
                .title(getString(R.string.send))
                .positiveText(getString(R.string.encode_and_send))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        OptionItem durationItem = (OptionItem) durationSpinner.getSelectedItem();
                        OptionItem fpsItem = (OptionItem) fpsSpinner.getSelectedItem();
                        OptionItem resolutionItem = (OptionItem) resolutionSpinner.getSelectedItem();
                        OptionItem rotationItem = (OptionItem) outputRotationSpinner.getSelectedItem();

                        int duration = durationItem.getValue();
                        int fps = fpsItem.getValue();
                        int resolution = resolutionItem.getValue();
                        int rotation = rotationItem.getValue();

                        encodeGif(duration, fps, resolution, rotation);
                    }
                })
                .negativeText(getString(R.string.cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * Encodes with the export options stored in the project, skipping the options dialog.
     */
    private void encodeWithDefaults() {
        encodeGif(drawingSettings.getDuration(), drawingSettings.getFps(), drawingSettings.getResolution(), drawingSettings.getRotation());
    }

    /**
     * Clears the mark on all four presets before one is selected.
     */
    private void clearLineWidthSelection() {
        lineWidth2dp.setSelected(false);
        lineWidth3dp.setSelected(false);
        lineWidth5dp.setSelected(false);
        lineWidth8dp.setSelected(false);
    }

    /**
     * Clears all strokes and returns to a fresh recording state: unfrozen time, recording icon and
     * red background, hidden controls, no running playback and no exported GIF.
     */
    private void resetDrawing() {
        drawingView.clear();
        pauseRecordButton.setImageResource(R.drawable.ic_checkbox_blank_circle);
        drawingView.setTimeFreeze(false);
        hideControls();
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }
        resumeRecording();
        imageUri = null;
    }

    private void hideControls() {
        sendButton.setVisibility(View.INVISIBLE);
        playbackControls.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the strokes as JSON next to a GIF in the app's external gifs folder and renders the
     * GIF on a background thread with MediaExporter. Both files are named share, so each export
     * overwrites the previous one. The exporter reports through the Playable callback: seekTo sets
     * the dialog's maximum and shows it, and drawFrame advances the progress and returns false
     * once Cancel has been pressed. If the export was not cancelled, the GIF's Uri is stored and
     * shared.
     */
    private void encodeGif(final int duration, final int fps, int outSize, final int rotation) {

        File folder = getExternalFilesDir("gifs");

        if (!folder.exists()) {
            folder.mkdirs();
        }


        try {

            final File gifFile = new File(folder.getCanonicalPath() + File.separator + "share.gif");
            gifFile.createNewFile();

            final File jsonFile = new File(folder.getCanonicalPath() + File.separator + "share.json");
            jsonFile.createNewFile();

            // The strokes are serialized on the UI thread before the task starts, so the export
            // works from a snapshot that later edits do not change.
            final String json = drawingView.saveStrokes().toString();
            final ProgressDialog progressDialog = new ProgressDialog(this);

            exportCancelled = false;

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    exportCancelled = true;
                }
            });


            // Back cannot dismiss the dialog, and the key listener consumes the first press of the
            // search key; the Cancel button sets exportCancelled.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            progressDialog.setMessage(getString(R.string.turning_drawing_into_gif));
            final MediaExporter.ExportSettings settings = new MediaExporter.ExportSettings();
            settings.frameDuration = fps;
            Log.d(TAG, "drawing total delay " + drawingView.computeTotalDuration(true));
            // length in seconds: the drawing's own length, at least 1, at most the chosen duration
            int frameCount = drawingView.computeTotalDuration(true) / 1000;
            // For a 12.5 s drawing and a chosen duration of 5: 12500 / 1000 = 12, which is above
            // 5, so 5 is used. For a 0.4 s drawing the division gives 0, which is raised to 1.
            if (frameCount <= duration) {
                if (frameCount < 1) {
                    frameCount = 1;
                }
            } else {
                frameCount = duration;
            }

            settings.frameCount = frameCount;

            // The source size is the view's current pixel size. The resolution index picks the
            // output size, so 1 gives 640 x 480, and an unknown index also falls back to 640 x
            // 480.
            settings.width = drawingView.getWidth();
            settings.height = drawingView.getHeight();
            settings.format = 1;
            switch (outSize) {
                case 0: {
                    settings.outWidth = 320;
                    settings.outHeight = 320;
                    break;
                }
                case 1: {
                    settings.outWidth = 640;
                    settings.outHeight = 480;
                    break;
                }
                case 2: {
                    settings.outWidth = 800;
                    settings.outHeight = 600;
                    break;
                }
                case 3: {
                    settings.outWidth = 1280;
                    settings.outHeight = 720;

                    break;
                }
                default:
                    settings.outWidth = 640;
                    settings.outHeight = 480;
            }

            // The view's fit mode and the chosen rotation value are passed on as drawMode and
            // rotation.
            settings.drawMode = drawingView.getFitmode();
            settings.rotation = rotation;
            settings.loop = AppPrefs.getPreferenceBoolean(this, "water_mark", true);

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    try {
                        Log.d(TAG, "writing json ...");
                        FileOutputStream output = new FileOutputStream(jsonFile);
                        PrintWriter writer = new PrintWriter(output);
                        writer.write(json);
                        writer.flush();
                        writer.close();
                        MediaExporter.exportDrawing(MainActivity.this, new JSONArray(json), getBackgroundImage(), drawingSettings.getBackgroundColor(), gifFile, getString(R.string.created_by_gffy), new Playable() {


                            @Override
                            public void play() {

                            }

                            @Override
                            public boolean drawFrame(final int i, long delay) {


                                // drawFrame and seekTo may be called on the background thread that
                                // runs exportDrawing, so dialog changes are posted to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setProgress(i);
                                    }
                                });
                                return !exportCancelled;
                            }

                            @Override
                            public void seekTo(final long delay) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMax((int) delay);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.show();
                                    }
                                });
                            }

                        }, settings);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    // onPostExecute runs on the main thread. A cancelled export leaves imageUri
                    // unchanged and shares nothing.
                    progressDialog.hide();
                    if (!exportCancelled) {


                        imageUri = Uri.fromFile(gifFile);
                        shareResult(defaultRequestCode);
                    }
                }
            }.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the share and hands the GIF Uri to Messenger as image/gif. When started from a
     * Messenger pick, finishShareToMessenger returns the GIF to that conversation; otherwise
     * shareToMessenger starts a new share with request code 6.
     */
    private void shareResult(int requestCode) {
        analytics.logEvent("shared");
        String mime = getMimeType();

        ShareToMessengerParams toShare = ShareToMessengerParams.newBuilder(imageUri, mime).build();
        if (fromPickIntent) {
            MessengerUtils.finishShareToMessenger(MainActivity.this, toShare);
        } else {
            MessengerUtils.shareToMessenger(MainActivity.this, 6, toShare);
        }
    }

    /**
     * The export writes a GIF, so the share type is fixed.
     */
    private String getMimeType() {
        return "image/gif";
    }

    /**
     * Spinner entry pairing a label with an int value. toString returns the label, which is the
     * text ArrayAdapter displays.
     */
    public static class OptionItem {
        String label;
        int value;

        public OptionItem(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Cancels playback and moves the drawing to the seek bar's position. 0 is the start and 100
     * the end (-1). Values in between go through getReverseInterpolation and are scaled by the
     * stroke count, then truncated: with 20 strokes and a reverse value of 0.42, 8.4 gives
     * position 8.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }
        drawingView.updateInterpolation(false);
        playButton.setImageResource(R.drawable.ic_play_black_24dp);

        int pos = 0;
        if (progress == 0) {
            pos = 0;
        } else if (progress == 100) {
            pos = -1;
        } else {
            pos = (int) (drawingView.getReverseInterpolation(progress / 100f) * drawingView.getStrokeCount());
        }

        drawingView.setPos(pos);
        drawingView.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Long presses open what a tap does not: the clear-stroke duration, fullscreen playback, the
     * output options, a color slot's picker whatever its selection state, and the width picker.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == clearStrokeButton) {
            View view = getLayoutInflater().inflate(R.layout.clear_stroke_options, null);
            final EditText durationField = view.findViewById(R.id.duration_field);
            durationField.setText(String.valueOf(clearDuration));

            new MaterialDialog.Builder(this)
                    .title(getString(R.string.clear_stroke_options))
                    .customView(view, false)
                    .negativeText(getString(R.string.cancel))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                    })
                    .positiveText(getString(R.string.set))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            // Text that does not parse as an integer leaves clearDuration
                            // unchanged.
                            try {
                                clearDuration = Integer.parseInt(durationField.getText().toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .build()
                    .show();
        } else if (v == playButton) {
            Log.d(TAG, "Playing fullscreen");


            // Before PlayActivity starts, the project with the current size and strokes is saved
            // to AppPrefs on the UI thread. The save is posted from the background task before it
            // returns, so it sits ahead of onPostExecute in the main thread's queue and runs
            // first.
            final Intent intent = new Intent(this, PlayActivity.class);

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingSettings.setWidth(drawingView.getKnownWidth());
                            drawingSettings.setHeight(drawingView.getKnownHeight());
                            drawingSettings.setDrawing(drawingView.saveStrokes());
                            AppPrefs.saveProject(MainActivity.this, drawingSettings);


                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {

                    startActivity(intent);

                }
            }.execute();

            return true;
        } else if (v == sendButton) {
            showOutputOptions();
            return true;
        } else if (v instanceof ColorSelectView) {
            final ColorSelectView colorSelectView = (ColorSelectView) v;

            showColorPicker(colorSelectView.getCurrentColor(), new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    colorSelectView.setCurrentColor(progress);
                    AppPrefs.setColor(MainActivity.this, (String) colorSelectView.getTag(), progress);
                    if (colorSelectView.isSelected()) {
                        drawingView.setColor(progress);
                    }
                }

            });
            return true;
        } else if (v instanceof LineWidthView) {
            showLineWidthPicker((LineWidthView) v);
            return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * The dialog's bar maps 0–100 onto 0–25 dp and applies each change at once to the preview, the
     * preset, its stored preference and, when the preset is selected, the drawing. For example, a
     * width of 3 starts the bar at round(3 / 25 * 100) = 12, and progress 12 maps back to
     * round(0.12 * 25) = 3. There is no confirm button, so the live changes stay unless Cancel
     * restores them.
     */
    private void showLineWidthPicker(final LineWidthView widthView) {
        View layout = getLayoutInflater().inflate(R.layout.line_picker, null);
        final TextView indicator = layout.findViewById(R.id.indicator);
        final int width = widthView.getStrokeWidthInDip();
        indicator.setText(String.valueOf(width));
        final LineWidthView thickness = layout.findViewById(R.id.thickness);
        thickness.setStrokeWidth(widthView.getStrokeWidth());

        final SeekBar seekBar = layout.findViewById(R.id.seekerBar);

        seekBar.setMax(100);
        seekBar.setProgress(Math.round(widthView.getStrokeWidthInDip() / 25f * 100f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 40 gives 10 dp, 100 gives 25 and 0 gives 0.
                int px = Math.round((progress / 100f) * 25f);
                thickness.setStrokeWidthInDp(px);
                widthView.setStrokeWidthInDp(px);
                indicator.setText(String.valueOf(px));
                AppPrefs.setLine(MainActivity.this, (String) widthView.getTag(), px);
                if (widthView.isSelected()) {
                    drawingView.setStrokeWidth(widthView.getStrokeWidthInDip());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        new MaterialDialog.Builder(this)
                .title(getString(R.string.adjust_line_thickness))
                .customView(layout, false)
                .negativeText(getString(R.string.cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Restores the button, the preference and the drawing view to the
                        // starting width.
                        widthView.setStrokeWidthInDp(width);
                        AppPrefs.setLine(MainActivity.this, (String) widthView.getTag(), width);

                        if (widthView.isSelected()) {
                            drawingView.setStrokeWidth(width);
                        }
                        materialDialog.dismiss();
                    }
                }).build()
                .show();
    }

    /**
     * Links the saturation-value, opacity, saturation and value bars to the wheel and starts at
     * currentColor, which the picker's center also keeps as the old color for comparison. Only
     * Select passes the new color, as an int through ProgressListener.onProgress; Cancel changes
     * nothing.
     */
    private void showColorPicker(int currentColor, final ProgressListener listener) {
        View view = getLayoutInflater().inflate(R.layout.color_picker, null);
        final ColorPicker picker = view.findViewById(R.id.picker);
        final SVBar svBar = view.findViewById(R.id.svbar);
        final OpacityBar opacityBar = view.findViewById(R.id.opacitybar);
        final SaturationBar saturationBar = view.findViewById(R.id.saturationbar);
        final ValueBar valueBar = view.findViewById(R.id.valuebar);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        picker.setColor(currentColor);
        picker.setOldCenterColor(currentColor);


        new MaterialDialog.Builder(this)
                .title(getString(R.string.pick_color))
                .customView(view, false)
                .positiveText(getString(R.string.select))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        listener.onProgress(picker.getColor());
                        materialDialog.dismiss();
                    }
                })
                .negativeText(getString(R.string.cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .build()
                .show();

    }


}
