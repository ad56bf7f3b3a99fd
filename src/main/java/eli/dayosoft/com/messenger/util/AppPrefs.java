/*
 * Static storage and geometry helpers that fetch their preferences from the given Context on each
 * call and keep no state of their own. Project JSON goes through Project.toJson and fromJson, with
 * save and load pairs on two files that never read each other's keys. One-shot hint flags read
 * true until their set-seen method writes false. The remaining helpers convert between dp and px,
 * size a view to a bitmap, fit a size into bounds, pick a spinner item by value and scale a
 * bitmap.
 */
package eli.dayosoft.com.messenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import eli.dayosoft.com.messenger.MainActivity;
import eli.dayosoft.com.messenger.model.Project;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers over the app's SharedPreferences files, plus size conversions. Projects are kept
 * in drawing_v2 and temp, and flags and per-tag values in user.
 */
public class AppPrefs {
    private static final String TAG = AppPrefs.class.getName();

    /**
     * Writes to drawing_v2, which is a different file from the temp file used by saveProject and
     * loadProject. commit blocks until the write is done.
     */
    public static void saveDrawingState(Context context, boolean dirty, String currentFileName, Project
            project) {
        // Each of the three keys is overwritten on every call.
        SharedPreferences drawing_state = context.getSharedPreferences("drawing_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = drawing_state.edit();
        edit.putBoolean("dirty", dirty);
        edit.putString("currentFileName", currentFileName);
        edit.putString("drawing", project.toJson().toString());
        edit.commit();
    }

    /**
     * applyDimension multiplies by the display's density scale; for example, 10 dp at scale 2
     * gives 20 px.
     */
    public static float dpToPx(float valueInDp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Divides by densityDpi over the 160 dpi baseline. For example, at 480 dpi the factor is 3, so
     * 90 px gives 30 dp.
     */
    public static float pxToDp(float pxValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return pxValue / (displayMetrics.densityDpi / 160f);
    }

    // sizes the view to the bitmap and lets its parent wrap it
    public static void fitViewToBitmap(View view, Bitmap bitmap) {
        // Expects the view to already have layout params and a ViewGroup parent; both are changed
        // in place and then reapplied.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = bitmap.getHeight();
        layoutParams.width = bitmap.getWidth();
        view.setLayoutParams(layoutParams);
        ViewGroup scrollView = (ViewGroup) view.getParent();
        ViewGroup.LayoutParams scrollViewLp = scrollView.getLayoutParams();
        scrollViewLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        scrollViewLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        scrollView.setLayoutParams(scrollViewLp);
    }


    /**
     * Reads only the drawing key that saveDrawingState writes; dirty and currentFileName stay
     * unread. Returns null when nothing is stored or the JSON does not parse.
     */
    public static Project loadDrawing(Context context) {
        SharedPreferences drawingState = context.getSharedPreferences("drawing_v2", Context.MODE_PRIVATE);
        String drawingJsonValue = drawingState.getString("drawing", null);
        Project project = null;
        if (drawingJsonValue != null) {
            try {
                project = Project.fromJson(new JSONObject(drawingJsonValue));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return project;
    }




    /**
     * Reads true until setFirstTime stores false.
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean("first_time", true);
    }

    public static void setFirstTime(Context context, boolean firstTime) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("first_time", firstTime);
        // commit, like the other setters here, writes synchronously and returns a success flag
        // that is not used.
        editor.commit();
    }

    /**
     * Keys are prefixed per view tag, so the tag slot1 is stored under color_slot1.
     */
    public static void setColor(Context context, String tag, int color) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt("color_" + tag, color);
        editor.commit();

    }

    public static int getColor(Context context, String tag, int defaultColor) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getInt("color_" + tag, defaultColor);
    }

    /**
     * Same scheme as getColor but under the line_ prefix, so the tag slot1 reads line_slot1.
     */
    public static int getLine(Context context, String tag, int defaultValue) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getInt("line_" + tag, defaultValue);
    }

    public static void setLine(Context context, String tag, int value) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putInt("line_" + tag, value);
        editor.commit();
    }


    /**
     * Scales the long side to its bound and derives the other side from the short-to-long ratio,
     * which is returned beside the new size. For example, 800x400 into 500x200 gives ratio 0.5,
     * width 500 and height 250. Fit mode 1 then sees 250 over 200, scales by 0.8 and gives
     * 400x200. A square fills both bounds and keeps ratio -1, and the fit-mode scaling never
     * changes the returned ratio.
     */
    public static Pair<Pair<Integer, Integer>, Float> computeFitSize(int width, int height, int maxWidth, int
            maxHeight, int fitMode) {
        int newWidth = -1;
        int newHeight = -1;
        float ratio = -1;
        // Portrait: height takes maxHeight, so 300x600 into 800x400 gives 200x400.
        if (height > width) {
            // In both non-square branches the ratio is short side over long side, so it is at most
            // 1.
            ratio = width / (float) height;
            newWidth = (int) (maxHeight * ratio);
            newHeight = maxHeight;
        } else if (width > height) {
            ratio = height / (float) width;
            newHeight = (int) (maxWidth * ratio);
            newWidth = maxWidth;

        } else if (height == width) {
            newWidth = maxWidth;
            newHeight = maxHeight;
        }

        // fit mode 1 scales the size down until it fits within the maximum bounds
        if (fitMode == 1) {
            if (newWidth > maxWidth) {
                float scaledDown = maxWidth / (float) newWidth;
                newWidth = maxWidth;
                newHeight = Math.round(newHeight * scaledDown);
            }

            if (newHeight > maxHeight) {
                float scaledDown = maxHeight / (float) newHeight;
                newWidth = Math.round(newWidth * scaledDown);
                newHeight = maxHeight;
            }
        }
        // Result is ((width, height), ratio).
        return new Pair<>(new Pair<>(newWidth, newHeight), ratio);
    }

    /**
     * Selects the first item whose value equals value; without a match the spinner keeps its
     * current selection.
     */
    public static void selectSpinnerValue(Spinner spinner, List<MainActivity.OptionItem> optionItems, int value) {
        int i = 0;
        for (MainActivity.OptionItem optionItem : optionItems) {
            Log.d(TAG, optionItem.toString() + " -> " + optionItem.getValue() + " :" + value);
            if (optionItem.getValue() == value) {
                spinner.setSelection(i);
                return;
            }
            i++;
        }
    }


    /**
     * Scales each axis independently, so the aspect ratio changes with the targets. For example,
     * 200x100 to 100x100 scales x by 0.5 and y by 1. Passing false as the filter flag skips
     * bilinear smoothing.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Writes to the temp file that loadProject and SettingsActivity read; the full JSON is also
     * logged.
     */
    public static void saveProject(Context context, Project project) {
        Log.d(TAG, "saveProject() started");
        String value = project.toJson().toString();
        Log.d(TAG, "save project content = " + value);
        SharedPreferences drawing_state = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = drawing_state.edit();
        edit.putString("project", value);
        edit.commit();
    }

    /**
     * Returns null when nothing was saved yet or the stored JSON fails to parse.
     */
    public static Project loadProject(Context context) {
        SharedPreferences temp = context.getSharedPreferences("temp", Context.MODE_PRIVATE);
        String projectJson = temp.getString("project", null);
        Project project = null;
        if (projectJson != null) {
            try {
                project = Project.fromJson(new JSONObject(projectJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return project;
    }

    /**
     * This and the flag pairs below each read true by default and have only a setter that writes
     * false. A hint therefore shows until it is marked seen, and nothing here resets it.
     */
    public static boolean isClearStrokeFirstTime(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean("first_time_clear_stroke", true);

    }

    public static void setClearStrokeSeen(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("first_time_clear_stroke", false);
        editor.commit();
    }

    public static boolean isPauseRecordFirstTime(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean("pause_record_first_time", true);
    }

    public static void setPauseRecordSeen(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("pause_record_first_time", false);
        editor.commit();
    }




    public static boolean isPlaybackFirstTime(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean("playback_first_time", true);
    }

    public static void setPlaybackSeen(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("playback_first_time", false);
        editor.commit();
    }



    public static boolean isInstructionsFirstTime(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean("instructions", true);
    }

    public static void setInstructionsSeen(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("instructions", false);
        editor.commit();
    }

    /**
     * Reads any boolean from the user file; for example, the key first_time gives the same result
     * as isFirstTime.
     */
    public static boolean getPreferenceBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return userPreferences.getBoolean(key, defaultValue);
    }
}
