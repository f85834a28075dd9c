/*
 * On view creation it first shows the locally stored settings, then starts service task 46 to
 * fetch the server's. Results arrive as TaskResult events on the main thread, but only while the
 * fragment is resumed, since it registers with EventBus in onResume and unregisters in onPause.
 * Save disables its button and starts task 47 with settings built from the stored ones plus the
 * form. The task 47 result re-enables the button, shows a toast and, on success, pops the parent
 * fragment's child back stack. The database is fetched in onAttach, before onCreateView reads from
 * it.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Whom a shake may match: gender and age range. Shows the stored shake settings, pulls the
 * server's (task 46) and saves the choice on the server and locally (task 47).
 */
public class ShakeItFilterFragment extends Fragment
{
    private ShakeItDatabase database;
    private RadioButton maleButton, femaleButton, bothButton;
    private RangeSeekBar ageRange;
    private Button saveButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be set before onCreateView, which reads the stored settings from it.
        database = ShakeItDatabase.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Makes the framework call onCreateOptionsMenu, which clears the menu while this screen
        // shows.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_shakeit_filter, container, false);
        maleButton = (RadioButton) rootView.findViewById(R.id.radioMale);
        femaleButton = (RadioButton) rootView.findViewById(R.id.radioFemale);
        bothButton = (RadioButton) rootView.findViewById(R.id.radioBoth);
        ageRange = (RangeSeekBar) rootView.findViewById(R.id.rsbAgeRange);
        saveButton = (Button) rootView.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stays disabled until a task 47 result re-enables it, so repeated taps do not
                // send the settings again.
                saveButton.setEnabled(false);
                Intent intent = Utils.createServiceIntent(getActivity(), 47, null);
                intent.putExtra("shakeSettings", buildSettings());
                getActivity().startService(intent);
            }
        });

        // Stored values show at once; a successful task 46 result overwrites them later.
        applySettings(database.getShakeSettings());
        getActivity().startService(Utils.createServiceIntent(getActivity(), 46, null));
        return rootView;
    }

    @Override
    public void onStart()
    {
        getActivity().setTitle(R.string.action_filter);
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes every item, including those the host added, so no actions show here.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    // gender: 1 = male, 2 = female, 0 = both
    private void applySettings(ShakeSettings settings)
    {
        // Any value other than 1 or 2 selects both.
        switch (settings.getGender())
        {
            case 1:
                maleButton.setChecked(true);
                break;
            case 2:
                femaleButton.setChecked(true);
                break;
            default:
                bothButton.setChecked(true);
        }
        // Settings without an age keep the bar's whole range.
        ageRange.setSelectedMinValue(settings.getMinimumAge() != null ? settings.getMinimumAge() : ageRange.getAbsoluteMinValue());
        // Same fallback as the minimum: a null maximum selects the bar's absolute maximum.
        ageRange.setSelectedMaxValue(settings.getMaximumAge() != null ? settings.getMaximumAge() : ageRange.getAbsoluteMaxValue());
    }

    /**
     * The stored settings are the base, so location and interests keep their saved values.
     */
    private ShakeSettings buildSettings()
    {
        // Read fresh each time, so fields this form does not show keep their stored values.
        ShakeSettings result = database.getShakeSettings();
        result.setGender(maleButton.isChecked() ? 1 : femaleButton.isChecked() ? 2 : 0);
        // The casts assume the bar holds Integer values.
        result.setMinimumAge((Integer) ageRange.getSelectedMinValue());
        result.setMaximumAge((Integer) ageRange.getSelectedMaxValue());
        return result;
    }

    /**
     * EventBus calls this for every TaskResult; getCount tells the tasks apart. A task 46 result
     * that is not active is ignored and the current values stay.
     */
    public void onEventMainThread(TaskResult result)
    {
        if (result.getCount() == 46 && result.isActive())
        {
            applySettings(result.getShakeSettings());
        }
        else if (result.getCount() == 47)
        {
            saveButton.setEnabled(true);
            if (result.isActive())
            {
                Toast.makeText(getActivity(), R.string.succes_updating_settings, Toast.LENGTH_SHORT).show();
                // On success it leaves the form through the parent fragment's child back stack.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.error_updating_settings, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
