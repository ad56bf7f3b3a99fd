/*
 * Plain data holder for a drawing project and its export options, converted to and from JSON for
 * storage and intents. Fields start at their declared defaults. fromJson overwrites them from a
 * JSONObject, and toJson writes them back under the same keys, with fitmode in lower case.
 */
package eli.dayosoft.com.messenger.model;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project {
    private int width;
    private int height;
    private String name = "Untitled";
    /**
     * Stroke data as JSON. It starts as an empty array from the initializer below, but fromJson
     * may replace it with null.
     */
    private JSONArray drawing;
    private String backgroundImage;
    private int backgroundColor = Color.WHITE;
    int fitMode = 2;


    private int format = 1;
    private int duration = 5;
    private int fps = 12;
    /**
     * An index into the resolution choices in SettingsActivity, not a pixel count.
     */
    private int resolution = 0;
    private int rotation = 0;

    {
        drawing = new JSONArray();
    }


    public int getFitMode() {
        return fitMode;
    }

    public void setFitMode(int fitMode) {
        this.fitMode = fitMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public JSONArray getDrawing() {
        return drawing;
    }

    public void setDrawing(JSONArray drawing) {
        this.drawing = drawing;
    }


    /**
     * name, width, height and resolution are required. A missing one throws, the catch swallows
     * it, and every field after it keeps its default. For example, without height, name and width
     * are set but resolution, fps and the rest stay as constructed.
     */
    public static Project fromJson(JSONObject drawingJson) {
        Project project = new Project();
        try {
            project.setName(drawingJson.getString("name"));
            project.setWidth(drawingJson.getInt("width"));
            project.setHeight(drawingJson.getInt("height"));
            project.setResolution(drawingJson.getInt("resolution"));
            // optString gives an empty string when the key is absent, and optInt gives 0 for
            // backgroundColor rather than white.
            project.setBackgroundImage(drawingJson.optString("backgroundImage"));
            project.setBackgroundColor(drawingJson.optInt("backgroundColor"));
            // An absent drawing key yields null here.
            project.setDrawing(drawingJson.optJSONArray("drawing"));
            project.setFitMode(drawingJson.optInt("fitmode", 2));
            project.setFps(drawingJson.optInt("fps", 12));
            // A missing duration reads as 10, whereas a new Project starts at 5.
            project.setDuration(drawingJson.optInt("duration", 10));
            project.setFormat(drawingJson.optInt("format", 1));
            project.setRotation(drawingJson.optInt("rotation", 0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return project;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("width", width);
            json.put("height", height);
            // A null backgroundImage removes the key instead of writing it, so it reads back as an
            // empty string.
            json.put("backgroundImage", backgroundImage);
            json.put("backgroundColor", backgroundColor);
            json.put("drawing", drawing);
            json.put("fps", fps);
            json.put("resolution", resolution);
            json.put("format", format);
            json.put("fitmode", fitMode);
            json.put("duration", duration);
            json.put("rotation", rotation);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getResolution() {
        return resolution;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
