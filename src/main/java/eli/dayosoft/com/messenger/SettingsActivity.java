/*
 * Settings screen that edits the export options of the project kept in the temp store. Each
 * spinner is filled with labelled option values and set to the value the saved project holds; only
 * then does it get this activity as its listener. Every later selection writes that one field back
 * into the project and saves the whole project again.
 */
package eli.dayosoft.com.messenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import eli.dayosoft.com.messenger.model.Project;
import eli.dayosoft.com.messenger.util.AppPrefs;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = SettingsActivity.class.getName();
    private Spinner durationSpinner;
    private Spinner fpsSpinner, resolutionSpinner, outputRotationSpinner;
    private Project project;
    private View advancedContainer;
    private TextView donateLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        donateLink = findViewById(R.id.donate_link);
        durationSpinner = findViewById(R.id.duration_spinner);
        fpsSpinner = findViewById(R.id.fps_spinner);
        resolutionSpinner = findViewById(R.id.resolution_spinner);
        advancedContainer = findViewById(R.id.advanced_container);
        outputRotationSpinner = findViewById(R.id.output_rotation);

        // OptionItem pairs a label with the int stored in the project; here the value is in
        // seconds.
        ArrayList<MainActivity.OptionItem> optionItems = new ArrayList<>();
        optionItems.add(new MainActivity.OptionItem("5 secs (Recommended)", 5));
        optionItems.add(new MainActivity.OptionItem("10 secs ", 10));
        optionItems.add(new MainActivity.OptionItem("15 secs", 15));
        optionItems.add(new MainActivity.OptionItem("30 secs", 30));
        durationSpinner.setAdapter(new ArrayAdapter<MainActivity.OptionItem>(this, android.R.layout
                .simple_spinner_dropdown_item, optionItems));
        // duration
        durationSpinner.setSelection(1);

        // The fps spinner has no preset, so it shows the first item (12) unless the saved fps
        // matches another.
        ArrayList<MainActivity.OptionItem> fpsOptionItems = new ArrayList<>();
        fpsOptionItems.add(new MainActivity.OptionItem("12 fps (Recommended)", 12));
        fpsOptionItems.add(new MainActivity.OptionItem("24 fps", 24));
        fpsOptionItems.add(new MainActivity.OptionItem("60 fps", 60));
        fpsSpinner.setAdapter(new ArrayAdapter<MainActivity.OptionItem>(this, android.R.layout
                .simple_spinner_dropdown_item, fpsOptionItems));
        // fps


        ArrayList<MainActivity.OptionItem> resolutionOptionItems = new ArrayList<>();
        // Resolution values are the indexes 0 to 3, not pixel sizes; only the labels carry the
        // sizes.
        resolutionOptionItems.add(new MainActivity.OptionItem("320 x 320 ", 0));
        resolutionOptionItems.add(new MainActivity.OptionItem("640 x 480 (Recommended)", 1));
        resolutionOptionItems.add(new MainActivity.OptionItem("800 x 600", 2));
        resolutionOptionItems.add(new MainActivity.OptionItem("1280 x 720", 3));
        resolutionSpinner.setAdapter(new ArrayAdapter<MainActivity.OptionItem>(this, android.R.layout
                .simple_spinner_dropdown_item, resolutionOptionItems));
        // resolution

        ArrayList<MainActivity.OptionItem> outputRotationoptionItems = new ArrayList<>();
        outputRotationoptionItems.add(new MainActivity.OptionItem("None", 0));
        outputRotationoptionItems.add(new MainActivity.OptionItem("90 Clockwise", 90));
        outputRotationoptionItems.add(new MainActivity.OptionItem("180 Clockwise", 180));
        // Mirror is stored as 1, kept apart from the degree values 0, 90 and 180.
        outputRotationoptionItems.add(new MainActivity.OptionItem("Mirror", 1));
        outputRotationSpinner.setAdapter(new ArrayAdapter<MainActivity.OptionItem>(this, android.R.layout
                .simple_spinner_dropdown_item, outputRotationoptionItems));
        // rotation for output

        donateLink.setMovementMethod(LinkMovementMethod.getInstance());



        // Reads the project from the temp store that AppPrefs.saveProject writes.
        project = AppPrefs.loadProject(this);
        // A stored value with no matching item leaves the spinner where it was. For example, a
        // duration of 20 keeps 10 secs on screen while the project still holds 20.
        AppPrefs.selectSpinnerValue(durationSpinner, optionItems, project.getDuration());
        AppPrefs.selectSpinnerValue(fpsSpinner, fpsOptionItems, project.getFps());
        AppPrefs.selectSpinnerValue(resolutionSpinner, resolutionOptionItems, project.getResolution());
        AppPrefs.selectSpinnerValue(outputRotationSpinner, outputRotationoptionItems, project.getRotation());

        // Listeners are attached only after the stored values have been selected above.
        durationSpinner.setOnItemSelectedListener(this);
        resolutionSpinner.setOnItemSelectedListener(this);
        fpsSpinner.setOnItemSelectedListener(this);
        outputRotationSpinner.setOnItemSelectedListener(this);

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The value comes from the spinner's selected item rather than from position, so it always
        // matches the list given to that spinner.
        MainActivity.OptionItem optionItem = (MainActivity.OptionItem) parent.getSelectedItem();
        Log.d(TAG, view + " onItemSelected() selectedValue " + optionItem.getValue());
        // Spinners are told apart by identity against the fields assigned in onCreate.
        if (parent == durationSpinner) {
            project.setDuration(optionItem.getValue());
        } else if (parent == fpsSpinner) {
            project.setFps(optionItem.getValue());
        } else if (parent == resolutionSpinner) {
            project.setResolution(optionItem.getValue());
        } else if (parent == outputRotationSpinner) {
            project.setRotation(optionItem.getValue());
        }
        // Saves the full project on every change, and saveProject commits synchronously on the
        // calling thread.
        AppPrefs.saveProject(this, project);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
