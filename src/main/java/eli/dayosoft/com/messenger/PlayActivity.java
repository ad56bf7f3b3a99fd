/*
 * Full-screen, read-only replay of a saved drawing that closes itself when done. onCreate takes
 * the project either from the intent's JSON or from the temp store, along with an optional length.
 * onResume posts work that runs after layout: it loads the strokes, applies any background image,
 * rescales strokes if the view size differs, and starts the animator. The animator's end schedules
 * finish one second later, and a tap on the drawing cancels playback and finishes at once.
 */
package eli.dayosoft.com.messenger;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import eli.dayosoft.com.export.MediaExporter;
import eli.dayosoft.com.messenger.model.Project;
import eli.dayosoft.com.messenger.util.AppPrefs;
import eli.dayosoft.com.messenger.view.DrawingView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends Activity implements View.OnClickListener {
    private static final String TAG = PlayActivity.class.getName();
    /**
     * Set in onCreate and read by the task that onResume posts.
     */
    private Project project;
    /**
     * Null until playback starts; onClick ignores taps while it is null.
     */
    private ValueAnimator animator;

    /**
     * Rescales the stroke data only when the project's stored size differs from the view's and the
     * view is wider than it is tall. For example, a 640x480 project in a 1280x720 view is
     * refitted, but the same mismatch in a 720x1280 view is left as is. The refitted strokes are
     * written back into project.
     */
    private void fitDrawingToView() {
        if (project.getWidth() != drawingView.getWidth() || project.getHeight() != drawingView.getHeight()) {
            if (drawingView.getWidth() > drawingView.getHeight()) {
                Log.d(TAG, "width/height mismatch " + project.getHeight() + " =/= " + drawingView.getHeight() + "  " +
                        project.getWidth() + " =/= " + drawingView.getWidth());
                MediaExporter.fitToView(drawingView, project.getWidth(), project.getHeight(), drawingView.getWidth(),
                        drawingView.getHeight());
                project.setDrawing(drawingView.saveStrokes());
            }
        }
    }

    private void showBackground(Bitmap bitmap) {
        AppPrefs.fitViewToBitmap(drawingView, bitmap);
    }

    private DrawingView drawingView;
    /**
     * Playback length taken from the intent; 0 means the drawing's own computed duration is used
     * instead.
     */
    private int lengthMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Starting playback");
        setContentView(R.layout.activity_play);
        Intent intent = getIntent();
        drawingView = findViewById(R.id.drawing);
        drawingView.setReadOnly(true);
        drawingView.setOnClickListener(this);
        try {
            lengthMillis = intent.getIntExtra("lengthInMillis", 0);
            String projectJsonValue = intent.getStringExtra("project");
            // Without a project extra, the last project saved to the temp store is replayed.
            if (projectJsonValue == null) {
                project = AppPrefs.loadProject(this);
            } else {
                project = Project.fromJson(new JSONObject(projectJsonValue));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View decorView = getWindow().getDecorView();
        // Immersive full screen: hides the status and navigation bars and lays content out
        // underneath them.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the decor view defers this until after the first layout pass, so drawingView
        // has a real width and height when strokes are fitted.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    drawingView.loadStrokes(project.getDrawing());
                    if (!TextUtils.isEmpty(project.getBackgroundImage())) {
                        Bitmap bitmap = drawingView.setBackgroundImagePath(project.getBackgroundImage(), project.getFitMode
                                ());
                        // fit mode 1 sizes the view to the background bitmap
                        if (project.getFitMode() == 1) {
                            showBackground(bitmap);
                        }
                        // A zero width means the view is not laid out yet, so refitting is
                        // skipped.
                        if (drawingView.getWidth() != 0) {
                            fitDrawingToView();
                        }
                    } else {
                        fitDrawingToView();
                    }


                    startPlaybackTimer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        });

    }


    /**
     * Duration falls back to the strokes' computed total, raised to at least one second. For
     * example, a computed 400 ms plays for 1000 ms, while a lengthInMillis of 5000 plays for 5000
     * ms whatever the strokes take.
     */
    private void startPlaybackTimer() {
        int timeTaken = drawingView.computeTotalDuration(true);
        if (timeTaken < 1000) {
            timeTaken = 1000;
        }
        if (lengthMillis != 0) {
            animator = drawingView.startPlayback(lengthMillis);
        } else {
            animator = drawingView.startPlayback(timeTaken);
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Waits one second after the last frame before closing. The task runs on the
                // Timer's own thread, which it then ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                        timer.cancel();


                    }
                }, 1000);


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_play, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only a tap after playback has started closes the screen; cancelling first stops the
        // animator before the activity goes away.
        if (v == drawingView) {
            if (animator != null) {
                animator.cancel();
                finish();
            }
        }
    }
}
