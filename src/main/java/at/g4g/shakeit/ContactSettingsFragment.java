/*
 * Edits the per-contact settings of the User passed as the "user" argument and shows how many
 * media items of each type were exchanged with that user. onCreateView binds the checkboxes and
 * buttons; onActivityCreated then loads ContactSettings and notification settings from
 * ShakeItDatabase and fills the checkboxes, and saving has effect only after that load. Saving
 * copies the checkbox states into the settings objects, writes the notification settings and the
 * lock flag to the database, and starts a service with the settings. It runs on the Save button
 * and again on every onPause. The host activity must implement Listener, and the media counts are
 * refreshed when an EventBus update names the exchanged_media table.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.widget.TextView;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Implemented by the host activity; onAttach throws if it isn't.
	 */
	public interface Listener {
		void onContactSettingsSaved(User user);
		/**
		 * type is one of the content types counted in refreshMediaCounts, 2 to 5, as passed by the
		 * four show buttons.
		 */
		void onShowExchangedMedia(User user, int type);
	}

	private ShakeItDatabase dbHelper;
	private Listener listener;
	private User user;
	private ContactSettings settings;
	/**
	 * Only the first entry is read or written, and it is created on demand when the list is empty.
	 */
	private ArrayList<ContactNotificationSettings> notificationSettings;
	private TextView soundNameText;
	private Button pickSoundButton;
	private CheckBox pushMessagingBox;
	private CheckBox canViewSexyBox;
	private CheckBox contactLockedBox;
	private CheckBox birthdayNotificationsBox;
	private CheckBox canSeeLocationBox;
	private CheckBox forceReadConfirmationBox;
	private CheckBox forceReceiptConfirmationBox;
    private CheckBox vibrateOnlyBox;
	private TextView voiceCountText;
	private TextView pictureCountText;
	private TextView videoCountText;
	private TextView fileCountText;
	/**
	 * Set at the end of onActivityCreated; until then settings and notificationSettings are null,
	 * so saveSettings does nothing.
	 */
	private boolean loaded = false;
    /**
     * Filled by collectCheckBoxes after the views have been looked up.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		dbHelper = ShakeItDatabase.getInstance(getActivity());

		try
		{
			listener = (Listener)activity;
		}
		catch(ClassCastException e)
		{
			// A host that isn't a Listener fails at attach time, with a message naming the
			// activity.
			throw new ClassCastException(activity.toString() + " must implement ContactSettingsFragment.Listener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_contactsettings, container, false);
		// A "user" argument is required; every button and both loading and saving use this field.
		user = (User)getArguments().getSerializable("user");
		getActivity().getActionBar().setTitle(user.getUsername());
        Button btn = (Button) v.findViewById(R.id.btnSave);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saves with a message shown, then tells the host; onPause saves once more when
				// the fragment is paused.
				saveSettings(true);
		    	listener.onContactSettingsSaved(user);
			}
		});
		Button btnShowVD = (Button) v.findViewById(R.id.btnShowVD);
		btnShowVD.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button types 2 to 5 match the content-type keys counted in
				// refreshMediaCounts, for example 2 for the count shown in voiceCountText.
				listener.onShowExchangedMedia(user, 2);
			}
		});
		Button btnShowPic = (Button) v.findViewById(R.id.btnShowPic);
		btnShowPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onShowExchangedMedia(user, 3);
			}
		});
		Button btnShowVideo = (Button) v.findViewById(R.id.btnShowVideo);
		btnShowVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onShowExchangedMedia(user, 4);
			}
		});
		
		soundNameText = (TextView)v.findViewById(R.id.txtPickCustomNotificationSound);
		pickSoundButton = (Button)v.findViewById(R.id.btnPickCustomNotificationSound);
		pickSoundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the notification sound picker with no sound preselected; request code 5
				// routes the result to onActivityResult.
				Intent soundIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
				soundIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				startActivityForResult(soundIntent, 5);
			}
		});
		
		Button btnShowFile = (Button) v.findViewById(R.id.btnShowFile);
		btnShowFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onShowExchangedMedia(user, 5);
			}
		});
		
		pushMessagingBox = (CheckBox) v.findViewById(R.id.chkPushMessaging);
		canViewSexyBox = (CheckBox) v.findViewById(R.id.chkCanViewSexy);
		contactLockedBox = (CheckBox) v.findViewById(R.id.chkContactLocked);
		birthdayNotificationsBox = (CheckBox) v.findViewById(R.id.chkBirthdayNotifications);
		canSeeLocationBox = (CheckBox) v.findViewById(R.id.chkCanSeeMyLocation);
		forceReadConfirmationBox = (CheckBox) v.findViewById(R.id.chkAlwaysForceReadConfirmation);
		forceReceiptConfirmationBox = (CheckBox) v.findViewById(R.id.chkAlwaysForceSendReceiptConfirmation);
        vibrateOnlyBox = (CheckBox) v.findViewById(R.id.chkSetToVibrateOnly);

        // Must run after the findViewById calls above, since the list stores these references.
        collectCheckBoxes();
        attachCheckListeners();



		voiceCountText = (TextView) v.findViewById(R.id.countVoiceData);
		pictureCountText = (TextView) v.findViewById(R.id.countPicture);
		videoCountText = (TextView) v.findViewById(R.id.countVideo);
		fileCountText = (TextView) v.findViewById(R.id.countFile);

		refreshMediaCounts();

		return v;
	}

    private void attachCheckListeners() {

        if ( checkBoxes == null || checkBoxes.size() <= 0  ) {
            return;
        }

        for ( CheckBox box: checkBoxes ) {

            attachCheckListener(box);

        }

    }

    private void attachCheckListener(CheckBox box) {

        // The listener body is empty, so checkbox changes take effect only when saveSettings reads
        // the states.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });

    }


    private void collectCheckBoxes() {
        checkBoxes.add(pushMessagingBox);
        checkBoxes.add(canViewSexyBox);
        checkBoxes.add(contactLockedBox);
        checkBoxes.add(birthdayNotificationsBox);
        checkBoxes.add(canSeeLocationBox);
        checkBoxes.add(forceReadConfirmationBox);
        checkBoxes.add(forceReceiptConfirmationBox);
        checkBoxes.add(vibrateOnlyBox);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker, or a result with no picked URI, leaves the sound setting unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
	       	 if (requestCode == 5)
	         {
	       		 Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		         if (uri != null)
		         {
			         // The chosen URI is stored as a string in the first notification entry and
			         // its display name is shown; it reaches the database on the next save.
			         if(notificationSettings.size() == 0)
				        notificationSettings.add(new ContactNotificationSettings());
			         notificationSettings.get(0).setSoundName(uri.toString());
			         soundNameText.setText(Utils.getRingtoneName(uri, getActivity()));
				 }
	         }
        }
    }  
	   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Required so that onCreateOptionsMenu is called and the share action appears.
		setHasOptionsMenu(true);
	}	   
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	inflater.inflate(R.menu.contact_setttings_fragment, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

	   	if(item.getItemId() == R.id.action_share_contact)
	   	{
		    Intent shareContactIntent = new Intent(getActivity(), ShareContactActivity.class);
	    	
	    	// add params to create activity
	    	shareContactIntent.putExtra("contactId", user.getUserId());
	    	// Shares the user's id, site id and username, not vCard text.
	    	shareContactIntent.putExtra("contactSiteId", user.getSiteId());
	    	shareContactIntent.putExtra("content", user.getUsername());
	    	shareContactIntent.putExtra("shareSource", 2);
	    	
	    	startActivity(shareContactIntent);

	   	}

        return super.onOptionsItemSelected(item);
    }
    
    private void refreshMediaCounts() {
    	// The (Integer) null cast picks the getExchangedMedia overload that takes an Integer.
    	Cursor cursor = dbHelper.getExchangedMedia(user.getUserId(), user.getSiteId(), (Integer) null);
    	
    	HashMap<Integer, Integer> pairs = new HashMap<Integer, Integer>();
    	// Each shown type starts at 0, so types with no rows still display 0; for rows of types 3,
    	// 3 and 5, the four texts read 0, 2, 0 and 1.
    	pairs.put(2, 0);
    	pairs.put(3, 0);
    	pairs.put(4, 0);
    	pairs.put(5, 0);

    	int c_ind = cursor.getColumnIndex("contentType");
    	int t;
    	while(cursor.moveToNext()) {
    		t = cursor.getInt(c_ind);
    		pairs.put(t, pairs.get(t) + 1);
    	}

    	voiceCountText.setText(String.valueOf(pairs.get(2)));
    	pictureCountText.setText(String.valueOf(pairs.get(3)));
    	videoCountText.setText(String.valueOf(pairs.get(4)));
    	fileCountText.setText(String.valueOf(pairs.get(5)));

    	cursor.close();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// Runs after onCreateView, so the checkbox fields already exist when they are filled here.
    	settings = dbHelper.getContactSettings(user.getUserId(), user.getSiteId(), "contact_setting");
    	notificationSettings = dbHelper.getContactNotificationSettings(user.getUserId(), user.getSiteId());
    	pushMessagingBox.setChecked(settings.isPushMessaging());
        canViewSexyBox.setChecked(settings.isCanViewSexy());
        contactLockedBox.setChecked(settings.isContactLocked());
        birthdayNotificationsBox.setChecked(settings.isBirthdayNotifications());
        canSeeLocationBox.setChecked(settings.isCanSeeMyLocation());
        forceReadConfirmationBox.setChecked(settings.isAlwaysSendReadConfirmation());
        forceReceiptConfirmationBox.setChecked(settings.isAlwaysForceSendReceiptConfirmation());
        if(notificationSettings.size() > 0) {
	        // Type 2 means vibrate only, the same code applyCheckBoxes writes; any other type
	        // leaves the box unchecked.
	        vibrateOnlyBox.setChecked(notificationSettings.get(0).getType() == 2);
	        // An empty sound name keeps the text from the layout.
	        if(!notificationSettings.get(0).getSoundName().equals("")) {
	        	Uri uri = Uri.parse(notificationSettings.get(0).getSoundName());
	        	soundNameText.setText(Utils.getRingtoneName(uri, getActivity()));
	        }
        }
        // Set only after the checkboxes show the stored values, so a pause before this point
        // cannot save layout defaults over them.
        loaded = true;
    	super.onActivityCreated(savedInstanceState);
    }
    
    
    /**
     * Called on the main thread for each posted StringArrayHolder while the fragment is
     * registered; counts are reloaded only when the affected tables include exchanged_media.
     */
    public void onEventMainThread(StringArrayHolder arr) {
    	String tables[] = arr.getValues();
    	if(tables != null) {
	    	boolean ux = false;
	    	for(String tab : tables) {
	    		if(tab.equals("exchanged_media")) {
	    			ux = true;
	    			break;
	    		}
	    	}
	    	if(ux) {
	    		Log.d("ContactSettingsFragment", "This update concerns me - Updating the exchanged media count!");
	    		refreshMediaCounts();
	    	}
    	} else {
    		Log.w("ContactSettingsFragment", "update intent received but no affected tables extra was set!");
    	}
    }
    
    
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves on every pause before unregistering, so leaving the screen keeps the edits;
		// showMessage is true here, as on the Save button.
		saveSettings(true);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The order matters: the checkbox states are copied first, so both the database write and the
	 * service get current values.
	 */
	void saveSettings(boolean showMessage) {
		if(loaded) { // only once the settings were loaded
			applyCheckBoxes();
			persistSettings();
			sendSaveService(showMessage);
		}
	}

	private void sendSaveService(boolean showMessage) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("contactsettings", settings);
		bundle.putBoolean("showMessage", showMessage);
		bundle.putSerializable("user", user);
		// The bundle carries the settings, the message flag and the user to the service.
		Intent intent = Utils.createServiceIntent(getActivity(), 24, bundle);
		getActivity().startService(intent);
	}

	/**
	 * Notification settings and the lock flag are written to the local database; the other
	 * settings travel only with the service intent.
	 */
	private void persistSettings() {
		dbHelper.saveContactNotificationSettings(notificationSettings, user.getUserId(), user.getSiteId());
		dbHelper.setUserContact(contactLockedBox.isChecked(), user.getUserId());
	}


    private void applyCheckBoxes() {

        settings.setPushMessaging(pushMessagingBox.isChecked());
        settings.setCanViewSexy(canViewSexyBox.isChecked());
        settings.setContactLocked(contactLockedBox.isChecked());
        settings.setBirthdayNotifications(birthdayNotificationsBox.isChecked());
        settings.setCanSeeMyLocation(canSeeLocationBox.isChecked());
        settings.setAlwaysSendReadConfirmation(forceReadConfirmationBox.isChecked());
        settings.setAlwaysForceSendReceiptConfirmation(forceReceiptConfirmationBox.isChecked());
        settings.setNotGlobal(true);
        if(notificationSettings.size() == 0)
        	notificationSettings.add(new ContactNotificationSettings());
        // A checked vibrate-only box writes type 2, otherwise type 1; the first notification entry
        // is created if none was loaded.
        notificationSettings.get(0).setType(vibrateOnlyBox.isChecked() ? 2 : 1);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
