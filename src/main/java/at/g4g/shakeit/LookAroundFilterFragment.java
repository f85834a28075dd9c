/*
 * Edits the look-around filter: which gender to show, an age range, and whether friends are shown.
 * The views are inflated once and cached in rootView, filled from the settings in ShakeItDatabase,
 * and reused on later onCreateView calls after being detached from their old parent. Every onPause
 * builds settings from the controls and starts the service with request code 37. While resumed,
 * the fragment receives TaskResult events over EventBus, and a result with that code shows a toast
 * and, on success, pops the parent fragment's child back stack. Changing any control shows the
 * default button, and pressing it resets the controls and hides it again.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class LookAroundFilterFragment extends Fragment
{
    /**
     * Kept so that overrideToast can cancel the previous message.
     */
    private Toast toast;
    /**
     * Set in onAttach, which runs before onCreateView reads the stored settings.
     */
    private ShakeItDatabase database;
    private RadioGroup genderGroup;
    private RadioButton maleButton, femaleButton, bothButton;
    private RangeSeekBar ageRange;
    private MenuItem saveMenuItem;
    private Button defaultButton;
    private CheckBox showFriendsCheck;
    /**
     * Cached view; it is reused rather than inflated again when the fragment's view is recreated.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_look_around_filter, container, false);

            genderGroup = (RadioGroup)rootView.findViewById(R.id.radioGroupGender);
            ageRange = (RangeSeekBar)rootView.findViewById(R.id.rsbAgeRange);
            maleButton = (RadioButton)rootView.findViewById(R.id.radioMale);
            femaleButton = (RadioButton)rootView.findViewById(R.id.radioFemale);
            bothButton = (RadioButton)rootView.findViewById(R.id.radioBoth);
            showFriendsCheck = (CheckBox) rootView.findViewById(R.id.chkShowFriends);
            defaultButton = (Button)rootView.findViewById(R.id.btnDefaultSetting);

            defaultButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Defaults are both genders, friends shown, and the seek bar's full absolute
                    // range.
                    bothButton.setChecked(true);
                    showFriendsCheck.setChecked(true);
                    ageRange.setSelectedMinValue(ageRange.getAbsoluteMinValue());
                    ageRange.setSelectedMaxValue(ageRange.getAbsoluteMaxValue());

                    // Hidden last because the radio-group and checkbox listeners below show the
                    // button again when these resets change their state.
                    defaultButton.setVisibility(View.GONE);
                }
            });

            genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    defaultButton.setVisibility(View.VISIBLE);
                }
            });

            ageRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
            {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue)
                {
                    defaultButton.setVisibility(View.VISIBLE);
                }
            });

            showFriendsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    defaultButton.setVisibility(View.VISIBLE);
                }
            });

            // The listeners are already attached, so changes made by applySettings can reveal the
            // default button; a null result leaves the layout's own values.
            LookAroundSettings preferences = database.getLookAroundSettings();
            if (preferences != null)
                applySettings( preferences );

        } else
        {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStart()
    {
        getActivity().setTitle(R.string.title_fragment_filter_look_around);
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Needed so that onCreateOptionsMenu is called, where the menu is cleared and this screen
        // shows no items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    // gender: 1 = male, 2 = female, 0 = both
    private LookAroundSettings buildSettings ()
    {
        // Starts from the stored settings so any fields not on this screen keep their values; if
        // no radio button is checked, the gender is left as it was.
        LookAroundSettings result = database.getLookAroundSettings();

        if ( maleButton.isChecked())
        {
            result.setGender( 1 );
        } else if ( femaleButton.isChecked())
        {
            result.setGender( 2 );
        } else if(bothButton.isChecked())
        {
            result.setGender( 0 );
        }

        // The seek bar returns Object values, which are cast to Integer here.
        result.setMinimumAge((Integer) ageRange.getSelectedMinValue());
        result.setMaximumAge((Integer) ageRange.getSelectedMaxValue());
        // The checkbox means show friends, so it is stored inverted: checked becomes hideFriends
        // false.
        result.setHideFriends (!showFriendsCheck.isChecked() );

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        database = ShakeItDatabase.getInstance(getActivity());
    }

    private void applySettings( LookAroundSettings settings ) {

        // Uses the same codes as buildSettings; any other value leaves the radio buttons as they
        // are.
        switch ( settings.getGender() )
        {
            case 2:
                femaleButton.setChecked(true);
                break;
            case 1:
                maleButton.setChecked(true);
                break;
            case 0:
                bothButton.setChecked(true);
                break;
        }

        // If setting the stored ages throws, the range falls back to 13 to 100.
        try {
            ageRange.setSelectedMinValue( settings.getMinimumAge() );
            ageRange.setSelectedMaxValue( settings.getMaximumAge() );
        } catch (Exception e) {
            ageRange.setSelectedMinValue( 13 );
            ageRange.setSelectedMaxValue( 100 );
            e.printStackTrace();
        }
        showFriendsCheck.setChecked(!settings.isHideFriends());
    }

    public void onEventMainThread(TaskResult result) {

        Log.d("LookAroundFilterFragment", "serviceBroadcastReceiver: onReceive()");

        // 37: update look around settings request
        if (result.getCount() == 37) {

            // isActive reports whether the update succeeded; only a success pops the screen.
            if (result.isActive()){
                Log.d("LookAroundFilterFragment", "Successfully updated ShakeSettings!" );
                overrideToast(getString(R.string.succes_updating_settings));
                // Pops through the parent's child FragmentManager, since this fragment is shown as
                // a child of another fragment.
                getParentFragment().getChildFragmentManager().popBackStack();
            } else{
                Log.e("LookAroundFilterFragment", "Error updating LookAroundSettings!" );
                overrideToast(getString(R.string.error_updating_settings));
            }

            if (saveMenuItem != null) {
                saveMenuItem.setEnabled(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LookAroundFilterFragment", "onResume");
        // Registered in onResume and unregistered in onPause, so events arrive only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);
        Log.d("LookAroundFilterFragment", "registered serviceBroadcastReceiver" );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every pause sends the update, including when the user leaves the screen, with settings
        // built from the current controls.
        overrideToast(getString(R.string.start_updating_settings));
        Intent vIntent = Utils.createServiceIntent(getActivity(), 37, null);
        // The settings object travels as an intent extra, so LookAroundSettings must be
        // Serializable or Parcelable.
        vIntent.putExtra("lookAroundSettings", buildSettings());
        getActivity().startService(vIntent);

        EventBus.getDefault().unregister(this);
        Log.d("LookAroundFilterFragment", "unregistered serviceBroadcastReceiver" );
    }


    /**
     * Cancels any toast still showing, so a new message replaces the old one instead of waiting in
     * a queue.
     */
    public void overrideToast(String message){
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
