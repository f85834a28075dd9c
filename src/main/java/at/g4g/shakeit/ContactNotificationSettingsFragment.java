/*
 * Lets the user edit one contact's notification rule (delivery type, sound and volume, and an
 * optional time window) and turns the widgets back into a ContactNotificationSettings object.
 * onCreateView wires every widget to adapters and to this fragment as listener, then fills them
 * from the "contactNotificationSettings" argument through loadSettings. The parent ProfileFragment
 * reads the result through buildSettings, is asked to check times whenever a time spinner changes,
 * and removes the fragment on confirmed delete. A static flag shared by all instances records that
 * some rule has no time limit, and the per-instance allDay says whether this rule is the one
 * holding it, so the toggle refuses to lift the limit on a second rule.
 */
package at.g4g.shakeit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.g4g.shakeit.model.ContactNotificationSettings;

/**
 * One object serves as the listener for the delete button, all four spinners, the toggle and the
 * seek bar, so each callback must tell its sources apart.
 */
public class ContactNotificationSettingsFragment extends Fragment implements  View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{
    private String[] soundNames;
    private int[] soundIndices;
    private String[] timeValues;

    /**
     * Static, so it is shared by every fragment of this class in the process; set when a rule goes
     * unlimited, cleared when that rule is limited again or deleted.
     */
    private static boolean allDayActive = false;
    /**
     * True only for the instance that set allDayActive, letting it change or release the shared
     * flag.
     */
    private boolean allDay = false;

    private Spinner soundNameSpinner;
    private Spinner typeSpinner;

    private Spinner startTimeSpinner;
    private Spinner endTimeSpinner;
    private SeekBar volumeBar;

    private ToggleButton limitByTimeToggle;
    private ArrayAdapter<String> soundNameAdapter;
    private ArrayAdapter<String> timeAdapter;

    private ArrayAdapter<String> typeAdapter;
    private TextView titleText;
    private TextView soundNameTitleText;
    private TextView volumeTitleText;
    private TextView startTimeTitleText;
    private TextView endTimeTitleText;
    private Button deleteButton;

    public ContactNotificationSettingsFragment() {
        // Required public no-argument constructor
        soundNames = new String[]{"Kein Sound", "sound1", "sound2"};
        // Positions checked by loadSettings when matching a stored sound name; must stay in step
        // with soundNames.
        soundIndices = new int[]{0,1,2};


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contactnotificationsettings, container, false);
        soundNameSpinner = (Spinner)rootView.findViewById(R.id.spinnerSoundName);
        typeSpinner = (Spinner)rootView.findViewById(R.id.spinnerType);
        volumeBar = (SeekBar)rootView.findViewById(R.id.seekBarVolume);

        limitByTimeToggle = (ToggleButton)rootView.findViewById(R.id.ButtonLimitByTime);
        startTimeSpinner = (Spinner)rootView.findViewById(R.id.spinnerStartTime);
        endTimeSpinner = (Spinner)rootView.findViewById(R.id.spinnerEndTime);

        titleText = (TextView)rootView.findViewById(R.id.fragment_cns_title);
        soundNameTitleText = (TextView) rootView.findViewById(R.id.txtSoundNameTitle);
        volumeTitleText = (TextView) rootView.findViewById(R.id.txtVolumeTitle);
        startTimeTitleText = (TextView) rootView.findViewById(R.id.txtStartTimeTitle);
        endTimeTitleText = (TextView) rootView.findViewById(R.id.txtEndTimeTitle);
        deleteButton = (Button)rootView.findViewById(R.id.buttonDeleteNotificationSettings);

        soundNameAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, soundNames);
        soundNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timeAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.pref_notification_times_titles));
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.pref_notification_type_titles));
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner.setAdapter(typeAdapter);

        soundNameSpinner.setAdapter(soundNameAdapter);

        startTimeSpinner.setAdapter(timeAdapter);
        // Both time spinners share one adapter, so a spinner position is also an index into
        // timeValues.
        endTimeSpinner.setAdapter(timeAdapter);

        deleteButton.setOnClickListener(this);
        typeSpinner.setOnItemSelectedListener(this);
        soundNameSpinner.setOnItemSelectedListener(this);

        startTimeSpinner.setOnItemSelectedListener(this);
        endTimeSpinner.setOnItemSelectedListener(this);

        limitByTimeToggle.setOnCheckedChangeListener(this);
        volumeBar.setOnSeekBarChangeListener(this);

        // Parallel to the titles array behind timeAdapter; getStartTime and getEndTime read the
        // entry at the selected position.
        timeValues = this.getResources().getStringArray(R.array.pref_notification_times_values);

        // The tag given when the fragment was added is shown in its heading.
        if(this.getTag()!=null){
            titleText.setText("Notification Settings " + this.getTag());
        } else {
            titleText.setText("");
        }

        Bundle args = this.getArguments();

        if(args != null) {
            loadSettings((ContactNotificationSettings) args.getSerializable("contactNotificationSettings"));
        } else {
            // Without arguments a fresh rule starts at full volume with no time limit.
            volumeBar.setProgress(100);
            limitByTimeToggle.setChecked(false);
        }

        return rootView;
    }

    public ContactNotificationSettings buildSettings(){
        ContactNotificationSettings settings = new ContactNotificationSettings();
        // Type is stored one-based: spinner position 0 becomes type 1, and loadSettings subtracts
        // 1 again.
        settings.setType(typeSpinner.getSelectedItemPosition()+1);

        // Only the first type carries a sound; every other type stores null name and volume.
        if(typeSpinner.getSelectedItemPosition()!=0) {
            settings.setSoundName(null);
            settings.setSoundVolume(null);
        } else {
            settings.setSoundName((String) soundNameSpinner.getSelectedItem());
            settings.setSoundVolume(Integer.valueOf(volumeBar.getProgress()));
        }

        // A null start and end is how an unlimited rule is stored, which loadSettings reads back
        // as all day.
        if(limitByTimeToggle.isChecked()){
            settings.setStartTime(Integer.valueOf(this.getStartTime()));
            settings.setEndTime(Integer.valueOf(this.getEndTime()));
        } else {
            settings.setStartTime(null);
            settings.setEndTime(null);
        }
        return settings;
    }

    public int getStartTime() {
        // Parses the value string at the selected position; a non-numeric entry would throw
        // NumberFormatException.
        return Integer.parseInt(timeValues[startTimeSpinner.getSelectedItemPosition()]);
    }

    public int getEndTime() {
        return Integer.parseInt(timeValues[endTimeSpinner.getSelectedItemPosition()]);
    }

    public boolean isAllDayActive() {
        return allDayActive;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public static void setAllDayActive(boolean allDayActive) {
        ContactNotificationSettingsFragment.allDayActive = allDayActive;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic setProgress as well as drags, so the label always shows the
        // current value.
        volumeTitleText.setText(this.getString(R.string.pref_notification_sound_volume_title) + ": " + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When another rule already holds the shared flag, this toggle is forced back to checked
        // with a warning instead of becoming unlimited.
        if(isAllDayActive() && !isAllDay()){
            Toast.makeText(getActivity(),"Only one Setting can be all day long!!!",Toast.LENGTH_SHORT).show();
            buttonView.setChecked(true);
        } else{
            // Checked shows the time controls and releases the flag; unchecked hides them and
            // claims the flag for this rule.
            if(isChecked){
                startTimeSpinner.setVisibility(View.VISIBLE);
                endTimeSpinner.setVisibility(View.VISIBLE);
                startTimeTitleText.setVisibility(View.VISIBLE);
                endTimeTitleText.setVisibility(View.VISIBLE);
                setAllDay(false);
                setAllDayActive(false);
            } else {
                startTimeSpinner.setVisibility(View.GONE);
                endTimeSpinner.setVisibility(View.GONE);
                startTimeTitleText.setVisibility(View.GONE);
                endTimeTitleText.setVisibility(View.GONE);
                setAllDay(true);
                setAllDayActive(true);
            }
        }

    }

    public void loadSettings(ContactNotificationSettings settings){
        if(settings != null) {
            // Reverses the one-based type from buildSettings, e.g. type 2 selects position 1.
            typeSpinner.setSelection(settings.getType() - 1);

            if(settings.getSoundName()!=null) {

                // Every index is compared, so the last match wins; a name matching none leaves the
                // current selection.
                for (int i : soundIndices) {
                    if (soundNameSpinner.getItemAtPosition(i).equals(settings.getSoundName())) {
                        soundNameSpinner.setSelection(i);
                    }
                }
            }
            // A missing volume falls back to 100, the same default as a new rule.
            if(settings.getSoundVolume() != null){
                volumeTitleText.setText(this.getString(R.string.pref_notification_sound_volume_title) + ": " + settings.getSoundVolume());
                volumeBar.setProgress(settings.getSoundVolume());
            } else {
                volumeTitleText.setText(this.getString(R.string.pref_notification_sound_volume_title) + ": 100");
                volumeBar.setProgress(100);
            }

            // A missing start or end means all day; if another rule already holds the flag, this
            // one is shown limited with the first time entries instead, otherwise it claims the
            // flag.
            if(settings.getStartTime()==null || settings.getEndTime()==null) {
                if (isAllDayActive()) {
                    limitByTimeToggle.setChecked(true);
                    startTimeSpinner.setSelection(0);
                    endTimeSpinner.setSelection(0);
                } else {
                    limitByTimeToggle.setChecked(false);
                    setAllDay(true);
                    setAllDayActive(true);
                }
            }else{
                limitByTimeToggle.setChecked(true);

                // Start and end are matched independently; a stored time not found in timeValues
                // leaves that spinner unchanged.
                for (int i = 0; i < timeValues.length; i++) {
                    if (settings.getStartTime().equals(Integer.parseInt(timeValues[i]))) {
                        startTimeSpinner.setSelection(i);
                    }
                    if(settings.getEndTime().equals(Integer.parseInt(timeValues[i]))){
                        endTimeSpinner.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * Casts the parent to ProfileFragment, so this fragment must be nested inside one.
     */
    private void checkParentTimeProblems() {
        ((ProfileFragment)this.getParentFragment()).checkForTimeProblems();
    }

    @Override
    public void onClick(View v) {
        // Kept so the dialog's listener, where this is the listener itself, can pass the fragment
        // to its parent.
        final ContactNotificationSettingsFragment fragment = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.action_about, getString(R.string.app_name)));
        // Deletion happens only after the user confirms in this dialog.
        builder.setMessage(getString(R.string.remove_contact_notification_settings));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Releases the shared flag only if this rule held it, so another rule may become
                // unlimited afterwards.
                if(isAllDay()) {
                    setAllDayActive(false);
                }
                ((ProfileFragment)getParentFragment()).removeCnsFragment(fragment);
            }
        });
        // Cancel simply closes the dialog and keeps the rule.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The sound and volume controls are only relevant for the first type, matching what
        // buildSettings stores.
        if(parent.getId()==R.id.spinnerType){
            if(typeSpinner.getSelectedItemPosition()!=0) {
                soundNameSpinner.setVisibility(View.GONE);
                soundNameTitleText.setVisibility(View.GONE);
                volumeBar.setVisibility(View.GONE);
                volumeTitleText.setVisibility(View.GONE);
            } else {
                soundNameSpinner.setVisibility(View.VISIBLE);
                soundNameTitleText.setVisibility(View.VISIBLE);
                volumeBar.setVisibility(View.VISIBLE);
                volumeTitleText.setVisibility(View.VISIBLE);
            }
        } else if(parent.getId()==R.id.spinnerStartTime || parent.getId()==R.id.spinnerEndTime){
            checkParentTimeProblems();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
