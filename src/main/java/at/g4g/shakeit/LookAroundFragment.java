/*
 * Shows nearby users on a compass-aligned radar. A loader supplies look-around results as a
 * cursor, and one indicator view per user is placed on the coordinate layout by distance and
 * bearing from the own position. That position is the map-picked location when one exists,
 * otherwise the last fused-location fix. The layout is rotated by a smoothed azimuth from the
 * accelerometer and magnetometer. A seek bar picks the search radius from a fixed km table and
 * saves it through service intents, while a timer requests fresh results every three minutes.
 * Touched indicators are copied into a side list whose items open a profile, and a chained
 * tutorial runs until finished or aborted.
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.ui.RadarLayout;
import at.g4g.shakeit.util.CursorUtil;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.meetme.android.horizontallistview.HorizontalListView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance acts as loader callback, sensor listener, list click listener, seek bar listener,
 * Play Services connection callback and location listener, so every registration below passes
 * this.
 */
public class LookAroundFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final String LOG_TAG = "LookAroundFragment";
	
	/**
	 * 1000 * 60 * 3 = 180000 ms, so three minutes. It is the period of the refresh task that
	 * onResume schedules with an initial delay of 0.
	 */
	final int refreshIntervalMillis = 1000 * 60 * 3;
	/**
	 * Seek bar progress indexes this table directly, so progress 3 gives 10 km; the bar's maximum
	 * must stay within index 6.
	 */
	final int[] distanceValuesKm = new int[] {1, 2, 5, 10, 25, 50, 100};

	private TextView distanceLabel;
	private SeekBar distanceSeekBar;
	/**
	 * Current search radius in km, taken from the table. It is used for pixelsPerMeter and sent as
	 * meters (times 1000) in saved settings.
	 */
	private int distanceKm;
	private CursorAdapter contactsAdapter;
	/**
	 * Set once a map location comes back; while true, onResume no longer connects the location
	 * client.
	 */
	private boolean locationChosen = false;
	/**
	 * Set by the minus and plus buttons before they call setProgress, so onProgressChanged treats
	 * their programmatic change like a user change and schedules the delayed save;
	 * distanceChangeTask clears it again.
	 */
	private boolean distanceChangedByUser = false;
	private ImageView ownAvatar;
	private View rootView;
	private RadarLayout radarLayout;
	private TextView locationLabel;
	private TextView noContactsText;
	private ImageView radarImage;
	private RelativeLayout coordinateLayout;
	private HorizontalListView contactList;

	private BaseConfiguration sessionStore;
	private ShakeItDatabase database;
	
	private SensorManager sensorManager;
	private Sensor magneticSensor;
	private Sensor accelerometer;
	private float[] gravity = new float[3];
	private float[] geomagnetic = new float[3];
	private boolean hasGravity = false;
	private boolean hasGeomagnetic = false;
	/**
	 * Output buffers for SensorManager.getRotationMatrix and getOrientation, reused on every
	 * sensor event instead of being allocated each time.
	 */
	private float[] rotationMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	private float[] orientation = new float[3];
	/**
	 * Screen rotation in degrees, negated heading in the range (-360, 0], recomputed on each
	 * sensor event.
	 */
	private float azimuth = 0;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Latest loader cursor. Indicator views keep their row index in a tag, and positionIndicators
	 * and applySelection move this cursor to that row.
	 */
	private Cursor cursor;
	/**
	 * True at start and after a tap on the empty radar; the next ACTION_DOWN on an indicator then
	 * drops the previous selection before recording the new touch.
	 */
	private boolean clearSelectionPending = true;
	/**
	 * Device position from the session store or location updates; the custom pair below takes
	 * precedence wherever both are checked.
	 */
	private Float latitude;
	private Float longitude;
	private Float customLatitude = null;
	private Float customLongitude = null;
	/**
	 * Scale from meters to pixels, computed in updateIndicators as half of (radar height minus
	 * avatar height) over the radius in meters; 600 px radar, 100 px avatar and 5 km give 250 /
	 * 5000 = 0.05 px per meter.
	 */
	private float pixelsPerMeter;
	private Listener listener;
	/**
	 * Indicator views keyed by (userId, siteId) and reused across loads, so a view's selected
	 * state survives a reload.
	 */
	private HashMap<Pair<Long, Integer>, RelativeLayout> indicatorLayouts;
	/**
	 * Keys of selected indicators. They are saved under "arrows" in the instance state and rebuilt
	 * by applySelection.
	 */
	private ArrayList<Pair<Long, Integer>> selectedKeys;
	private Button requestsButton;
	LocationPickerFragment mapFragment;

	/**
	 * Indicator views touched since the last applySelection; resetSelection marks exactly these as
	 * selected and then empties the list.
	 */
	private ArrayList<View> selectedViews = new ArrayList<View>();
	private boolean restoreArrows;
	
	private com.github.amlcurran.showcaseview.ShowcaseView tutorialShowcase;
	private SharedPreferences preferences;

	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	
	/**
	 * Has no methods; onAttach only checks that the host activity implements it.
	 */
	public interface Listener {
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Initialisation runs only while rootView is null, so a repeated onCreateView returns the
        // same view and keeps listeners, loader and indicators; only the tutorial check below runs
        // every time.
        if(rootView == null) {
    		rootView = inflater.inflate(R.layout.fragment_lookaround, container, false);
    		sessionStore = new AppConfiguration(getActivity());

		    // Connected in onResume and disconnected in onPause. The casts select which interfaces
		    // of this object are registered.
		    apiClient = new GoogleApiClient.Builder(getActivity())
		        .addApi(LocationServices.API)
		        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
		        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
		        .build();
    	    // Asks for high-accuracy fixes about every 60 s and no faster than every 58 s; they
    	    // arrive in onLocationChanged.
    	    locationRequest = LocationRequest.create();
	        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        locationRequest.setInterval(60000);
	        locationRequest.setFastestInterval(58000);
	        
	        new MapView(getActivity()); 
	        
	        indicatorLayouts = new HashMap<Pair<Long,Integer>,RelativeLayout>();

			// onCreate may already have restored the list from saved state, so it is only created
			// when still null.
			if(selectedKeys == null)
				selectedKeys = new ArrayList<Pair<Long,Integer>>();
			
        	// Loader id 0; onResume restarts the same id to reload results.
        	getLoaderManager().initLoader(0, null, this);
        	contactsAdapter = new LookAroundResultAdapter(getActivity(), null, false);
        	
        	distanceLabel = (TextView) rootView.findViewById(R.id.txtDistance);
    		distanceSeekBar = (SeekBar) rootView.findViewById(R.id.sliderDistance);
    		locationLabel = (TextView) rootView.findViewById(R.id.txtLookAroundLocation);
    		contactList = (HorizontalListView) rootView.findViewById(R.id.listSelectedContacts);
    		contactList.setAdapter(contactsAdapter);
    		contactList.setOnItemClickListener(this);	
    		
    		// Layer types exist only from API 11, so the software layer is set only on those
    		// versions.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			contactList.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    		}
            
    		noContactsText = (TextView) rootView.findViewById(R.id.txtNoContacts);
    		ownAvatar = (ImageView) rootView.findViewById(R.id.imgOwnAvatar);
    		ownAvatar.bringToFront();
    		radarImage = (ImageView) rootView.findViewById(R.id.imgRadar);
    		coordinateLayout = (RelativeLayout) rootView.findViewById(R.id.coordinateLayout);
    		
    		coordinateLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no indicator touched since the last selection, selectedViews is empty,
					// so applySelection leaves every indicator unselected and hides the contact
					// list.
					clearSelectionPending = true;
					applySelection();
				}
			});
    		radarLayout = (RadarLayout) rootView.findViewById(R.id.radarLayout);
    		
    		coordinateLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					String title;
					String message;
					
					// The dialog wording follows the current tracking flag, but both answers lead
					// to the same request.
					if(sessionStore.getBoolean("canUpdatePosition")) {
						title = getString(R.string.turn_tracking_off);
						message = getString(R.string.turn_tracking_off_message);
					} else {
						title = getString(R.string.turn_tracking_on);
						message = getString(R.string.turn_tracking_on_message);
					}
					
		            AlertDialog dialog = new AlertDialog.Builder(getActivity())
		            .setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {								
							
						public void onClick(DialogInterface arg0, int arg1) {
								// 83: toggle position tracking
								Intent intent = Utils.createServiceIntent(getActivity(), 83, null);
								getActivity().startService(intent);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							// Does nothing; the dialog closes itself on either button.
							public void onClick(DialogInterface arg0, int arg1) {
								
							}
						}).create();
		            dialog.show();
					
					return true;
				}
			});
    		
    		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    		// getDefaultSensor returns null on devices without that sensor type.
    		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    		
    		Pair<Long, Integer> userKey = sessionStore.getLoginPair();
    		
    		// database is obtained in onAttach, which runs before onCreateView, so it is set here.
    		try {
				User ownUser = database.getUserByUserId(userKey.first, userKey.second);
				
				// The own avatar is decoded from a file path only when the user exists and the
				// path is non-empty; otherwise the layout's default image stays.
				if(ownUser != null && ownUser.getAvatarFilename() != null && !ownUser.getAvatarFilename().equals("")) {
					ownAvatar.setImageBitmap(BitmapFactory.decodeFile(ownUser.getAvatarFilename()));
				}
			} catch (ModelException e) {
				e.printStackTrace();
			}
    		
    		Button btnDistanceL = (Button) rootView.findViewById(R.id.btnDistanceMinus);
    		btnDistanceL.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Decrements only above 0. The flag is set before setProgress so the resulting
    				// callback schedules the delayed save.
    				if (distanceSeekBar.getProgress() > 0) {
    					distanceChangedByUser = true;
    					distanceSeekBar.setProgress(distanceSeekBar.getProgress() - 1);
    				}
    			}
    		});
    		Button btnDistanceR = (Button) rootView.findViewById(R.id.btnDistancePlus);
    		btnDistanceR.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Increments only below the bar's maximum, with the same flag handling as the
    				// minus button.
    				if (distanceSeekBar.getProgress() < distanceSeekBar.getMax()) {
    					distanceChangedByUser = true;
    					distanceSeekBar.setProgress(distanceSeekBar.getProgress() + 1);
    				}
    			}
    		});
    		distanceSeekBar.setOnSeekBarChangeListener(this);

    		LookAroundSettings las = database.getLookAroundSettings();
    		
    		// Stored distance is in meters; 0 is replaced by 100000, i.e. 100 km, the last table
    		// entry.
    		if(las.getDistance() == 0) {
    			las.setDistance(100000);
    		}
    		
    		if(las != null) {
	    		applyDistanceSettings(las);
    		}

    		// Last position written by onLocationChanged, so the label shows it before any new fix
    		// arrives.
    		latitude = sessionStore.getFloat("latitude");
    		longitude = sessionStore.getFloat("longitude");
    		
    		try{
    			// getAddress throws IndexOutOfBoundsException when the geocoder finds nothing;
    			// that and any other exception only print here and leave the label unchanged.
    			locationLabel.setText(getAddress(getActivity(),latitude, longitude));
    		}catch(Exception e){
    			e.printStackTrace();
    		}
        }
        
        // Show the tutorial until it has been finished or aborted
        
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        
        // The flag defaults to true and is written false only when the tutorial finishes or is
        // aborted.
        if(preferences.getBoolean("tutorial_activate_look_around", true)){
        	
			this.showTutorial();
		}

		return rootView;

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	    // Only the tracking item that matches the opposite of the current state is kept, so the
	    // menu offers either on or off, never both.
	    super.onCreateContextMenu(menu,v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_menu_find, menu);

		if(sessionStore.getBoolean("canUpdatePosition")) {
			menu.removeItem(R.id.action_turn_on_tracking);
		} else {
			menu.removeItem(R.id.action_turn_off_tracking);
		}
		
		menu.setHeaderTitle(R.string.change_tracking_header);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean returnVal = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    switch(item.getItemId()){
	    // Both tracking items send the same operation 83 intent; the service switches the state,
	    // so the menu only decides which wording is shown.
	    case R.id.action_turn_off_tracking:
	    	
	    {
	    	Intent intent = Utils.createServiceIntent(getActivity(), 83, null);
	    	getActivity().startService(intent);
	    	returnVal = true;
	    	break;
	    }
	    
	    case R.id.action_turn_on_tracking:
	    	
	    {
	    	Intent intent = Utils.createServiceIntent(getActivity(), 83, null);
			getActivity().startService(intent);
	    	returnVal = true;
	    	break;
	    	
	    }
	    
    default:
	    	
	    {
	    	returnVal = super.onContextItemSelected(item);
	    	break;
	    }
	    
	    }
	    
	    return returnVal;
	}
	
	/**
	 * Only userId and siteId are used to look up the User, which is passed as "user" to the
	 * container's result fragment. If the lookup throws, the fragment is still shown with an empty
	 * bundle.
	 */
	protected void showUserProfile(long userId, int siteId,
			String username, Object verifiedObj, Cursor selectedCursor) {

		Bundle bundle = new Bundle();
		
		try {
			User user = database.getUserByUserId(userId, siteId);

			Log.d(LOG_TAG, "Look Around Result of User " + user.getUsername()
					+ " will be shown");
			bundle.putSerializable("user", user);

		} catch (ModelException e) {
			e.printStackTrace();
		}
		
		LookAroundContainerFragment parentFragment = (LookAroundContainerFragment) this.getParentFragment();
		parentFragment.showFragmentClass(LookAroundShowResultFragment.class, bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Restores selected keys before onCreateView runs, and sets restoreArrows so
		// onLoadFinished rebuilds the list of selected contacts.
		if (savedInstanceState != null && savedInstanceState.containsKey("arrows")) {
			selectedKeys = (ArrayList<Pair<Long, Integer>>) savedInstanceState.get("arrows");
			restoreArrows = true;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the selection keys under "arrows" for onCreate to pick up again.
		outState.putSerializable("arrows", selectedKeys);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Existing items are cleared, so the menu holds exactly the two inflated resources, with
		// mark-all-read hidden.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.look_around_fragment, menu);
		inflater.inflate(R.menu.main, menu);
		
		menu.findItem(R.id.action_allMessagesRead).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_filter) {
			LookAroundContainerFragment parentFragment = (LookAroundContainerFragment) this.getParentFragment();
			parentFragment.showFragmentClass(LookAroundFilterFragment.class, null);
		} else if (itemId == R.id.showMap) {
			// The picker fragment is created once and reused. Request code 1 with this as target
			// brings its result back to onActivityResult.
			if(mapFragment == null) {
				mapFragment = new LocationPickerFragment();
			}
			Bundle bundle = new Bundle();
			// Custom coordinates win over the device position; when neither is known the map is
			// not shown at all.
			if(customLatitude != null && customLongitude != null) {
				bundle.putDouble("Latitude",customLatitude);
				bundle.putDouble("Longitude",customLongitude);
				LocationPickerFragment tmp = mapFragment;
				tmp.setTargetFragment(this, 1);
				LookAroundContainerFragment parentFragment = (LookAroundContainerFragment) this.getParentFragment();
				parentFragment.showFragment(tmp, bundle);
			}
			else if(latitude != null && longitude != null){
				bundle.putDouble("Latitude",latitude);
				bundle.putDouble("Longitude",longitude);
				LocationPickerFragment tmp = mapFragment;
				tmp.setTargetFragment(this, 1);
				LookAroundContainerFragment parentFragment = (LookAroundContainerFragment) this.getParentFragment();
				parentFragment.showFragment(tmp, bundle);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 with RESULT_OK and data is handled; missing extras default to 0.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if(data != null) {
					Double setLat = data.getDoubleExtra("latitude", 0);
					Double setLng = data.getDoubleExtra("longitude", 0);
					Location location = new Location("");
					location.setLatitude(setLat);
					location.setLongitude(setLng);
					// Storing the picked point as custom coordinates makes it the origin for
					// requests and distances, and stops onResume from connecting location updates.
					locationChosen = true;
					customLatitude = (float) location.getLatitude();
					customLongitude = (float) location.getLongitude();
					
					try{
						locationLabel.setText(getAddress(getActivity(),customLatitude,customLongitude));
					}catch(Exception e){
						e.printStackTrace();
					}
	            	// Results are requested at once for the new location instead of waiting for
	            	// the next timer run.
	            	requestLookAround();
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The database singleton is fetched here so it is ready before onCreateView reads settings
		// and the own user.
		database = ShakeItDatabase.getInstance(getActivity());
		try {
			listener = (Listener) activity;
			Log.d(LOG_TAG, "Activity: " + activity.toString());
		} catch (ClassCastException e) {
			// A host that does not implement Listener fails here with a message naming the
			// activity.
			throw new ClassCastException(activity.toString()
					+ " must implement LookAroundFragment.Listener");
		}
	}

	@Override
	public void onDetach() {
		// Drops a pending delayed save, whose run calls getActivity(), so it cannot fire after
		// detach.
		handler.removeCallbacks(distanceChangeTask);
		super.onDetach();
	}

	private void applyDistanceSettings(LookAroundSettings laSettings) {
		// Meters are turned into km by integer division: 25000 gives 25, found at index 4, so
		// setProgress(4). A value not in the table, such as 3000 giving 3, leaves the bar
		// unchanged.
		int distance = laSettings.getDistance() / 1000;
		
		if(distanceValuesKm[0] == distance) {
			// Index 0 calls onProgressChanged directly with fromUser false, so distanceKm and the
			// label are set without scheduling a save.
			onProgressChanged(distanceSeekBar, 0, false);
		}
		// Indices from 1 up to the resource value distance_values are searched, and setProgress
		// triggers onProgressChanged.
		for(int i = 1; i <= getResources().getInteger(R.integer.distance_values); i++) {
			if(distanceValuesKm[i] == distance) {
				distanceSeekBar.setProgress(i);
				break;
			}
		}
	}
	
	/**
	 * Delivered on the main thread by EventBus while registered between onResume and onPause.
	 * getCount carries the operation code and isActive the success flag.
	 */
	public void onEventMainThread(TaskResult taskResult) {

		Log.d(LOG_TAG, "serviceBroadcastReceiver: onReceive()");

		int operation = taskResult.getCount();

		// 36: pull settings, 37: update settings, 12: look around, 57: pull requests
		if (operation == 36) {
			LookAroundSettings lookAroundSettings = taskResult.getLookAroundSettings();

			if (lookAroundSettings != null) {
				// Once the user has changed the distance in this fragment, pendingDistanceKm is
				// set and pulled settings no longer move the bar.
				if(pendingDistanceKm == null) {
					applyDistanceSettings(lookAroundSettings);
				}
			} else {
				Log.e(LOG_TAG, "Error retrieving lookAroundSettings!");
				Toast.makeText(getActivity(),
						getString(R.string.error_pulling_settings),
						Toast.LENGTH_SHORT).show();
			}

		} else if (operation == 37) {
			boolean success = taskResult.isActive();

			if (success) {
				Log.d(LOG_TAG, "Successfully updated lookAroundSettings!");
				// After the new radius is saved, results are requested again so they match it.
				requestLookAround();
			} else {
				Log.e(LOG_TAG, "Error updating lookAroundSettings!");
				Toast.makeText(
						getActivity(),
						getString(R.string.error_updating_settings),
						Toast.LENGTH_SHORT).show();
			}
		} else if (operation == 12) {
			boolean success = taskResult.isActive();

			if (success) {
				Log.d(LOG_TAG, "Look Around success!");
			} else {
				Log.e(LOG_TAG, "Error performing Look Around!");
			}
		} else if (operation == 57) {
			boolean success = taskResult.isActive();

			if (success) {
				Log.d(LOG_TAG, "Pull Look Around Requests success!");
			} else {
				Log.e(LOG_TAG, "Error performing Pull Look Around Requests!");
			}
		}
	}
	
	/**
	 * Receives names of changed tables; each "look_around_requests" entry reloads the request
	 * count, so duplicates reload it more than once.
	 */
	public void onEventMainThread(StringArrayHolder data) {
		
		String[] results = data.getValues();

		if (results == null) {
			Log.w(LOG_TAG,
					"update intent received but no affected tables extra was set!");
		} else {

			for (String tableName : results) {

				if (tableName.equals("look_around_requests")) {
					Log.d(LOG_TAG,
							"Tables have new or updated information - reloading requests count");
					updateRequestsCount();
				}
			}
		}
	}
	
	protected void updateRequestsCount() {
		// Does nothing while the button field is null.
		if (requestsButton != null) {
			String text = getString(R.string.requests)
					+ String.valueOf(database.countLookAroundRequestUsers());
			requestsButton.setText(text);
		}
	}

	@Override
	public void onStart() {
		getActivity().setTitle(R.string.title_fragment_lookaround);
		// While tracking is off, the long-click dialog opens each time the fragment starts, asking
		// to turn it on.
		if(!sessionStore.getBoolean("canUpdatePosition")) {
			coordinateLayout.performLongClick();
		}
		super.onStart();
	}
	
	public void requestLookAround() {
		// Operation 12 carries the custom coordinates only when both are set; otherwise it is sent
		// without extras. It is also called from the timer thread.
		if(customLongitude != null && customLatitude != null) {
			Bundle extras = new Bundle();
			extras.putDouble("latitude", customLatitude);
			extras.putDouble("longitude", customLongitude);
			Intent i = Utils.createServiceIntent(getActivity(), 12, extras);
			getActivity().startService(i);
		} else {
			Intent i = Utils.createServiceIntent(getActivity(), 12, null);
			getActivity().startService(i);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().invalidateOptionsMenu();

		// Location updates are skipped once a custom location was picked, since that location is
		// used instead.
		if(!locationChosen) {
		    apiClient.connect();
		}
		Log.d(LOG_TAG, "onResume");

		// A new task and timer are created on each resume because onPause cancels the previous
		// timer, and a cancelled Timer cannot schedule again.
		refreshTask = new TimerTask() {
			@Override
			public void run() {
		    	requestLookAround();
				Log.d(LOG_TAG, "Timed RequestLookAround");
			}
		};

		// Restarting loader 0 reloads results and leads to onLoadFinished, which rebuilds
		// indicators.
		getLoaderManager().restartLoader(0, null, this);
		
		// The daemon timer runs the task immediately and then every refreshIntervalMillis.
		refreshTimer = new Timer(true);
		refreshTimer.scheduleAtFixedRate(refreshTask, 0, refreshIntervalMillis);
		Log.d(LOG_TAG, "Timer started");

		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, magneticSensor,
				SensorManager.SENSOR_DELAY_GAME);

		Log.d(LOG_TAG, "registered serviceBroadcastReceiver");
		// Registered last and removed first in onPause, so event handlers only run while the views
		// and timer are live.
		EventBus.getDefault().register(this);
		Log.d(LOG_TAG, "registered dataUpdatedBroadcastReceiver");
	}

	@Override
	public void onPause() {
		super.onPause();

		EventBus.getDefault().unregister(this);
		Log.d(LOG_TAG, "unregistered serviceBroadcastReceiver");
		Log.d(LOG_TAG, "unregistered dataUpdatedBroadcastReceiver");

		refreshTimer.cancel();
		Log.d(LOG_TAG, refreshTimer.purge() + "Task(s) wurde(n) abgebrochen");
		Log.d(LOG_TAG, "Timer and TimerTasks cancelled");

	    // removeLocationUpdates is only called on a connected client; disconnect is called either
	    // way.
	    if(apiClient.isConnected()) { 
	        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	    }
		
	    apiClient.disconnect();
		
		// Stops sensor callbacks, which would otherwise keep repositioning indicators while
		// paused.
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magneticSensor);
	}

	
	@Override
	public void onLocationChanged(Location location) {
		// Persisted as floats so the next onCreateView can show the last position. The radar does
		// not redraw here; the next positionIndicators call, which sensor events trigger often,
		// uses the new values.
		sessionStore.put("latitude", (float) location.getLatitude());
		sessionStore.put("longitude", (float) location.getLongitude());
		latitude=(float) location.getLatitude();
		longitude=(float) location.getLongitude();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(LOG_TAG,"onConnected");
		// Updates start only once the client is connected, using the request built in
		// onCreateView, with this as listener.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this); 
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(LOG_TAG,"onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(LOG_TAG,"onConnectionFailed");
	}

	/**
	 * Last distance set by the user; null until then. Non-null blocks pulled settings from
	 * overriding the bar.
	 */
	private Integer pendingDistanceKm;
	/**
	 * Created when the fragment is constructed, so posted tasks run on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * Delayed save for button presses: it reads the stored settings, replaces the distance in
	 * meters, sends operation 37 and clears the button flag.
	 */
	Runnable distanceChangeTask = new Runnable() {
		@Override
		public void run() {
			Log.d(LOG_TAG, "Distance Change");
			LookAroundSettings las = database.getLookAroundSettings();
			las.setDistance(distanceKm * 1000);
			Intent i = Utils.createServiceIntent(getActivity(), 37, null);
			i.putExtra("lookAroundSettings", las);
			getActivity().startService(i);
			distanceChangedByUser = false;
		}
	};

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress picks the radius from the table, and the label shows it in km.
		distanceKm = distanceValuesKm[progress];
		distanceLabel.setText(getString(R.string.look_around_search_distance)
				+ " " + distanceKm + "km");
		// Programmatic changes from loaded settings skip this block, so only user or button
		// changes are recorded and saved.
		if (fromUser || distanceChangedByUser) {
			pendingDistanceKm = distanceKm;
			positionIndicators();

			if(distanceChangedByUser) {
				// Each button press cancels and re-posts the save, so three quick presses give one
				// save 3 s after the last one. Drags are saved in onStopTrackingTouch instead.
				handler.removeCallbacks(distanceChangeTask );
				handler.postDelayed(distanceChangeTask, 3000);
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Saves at the end of a drag: stored settings are read, their distance replaced by distanceKm
	 * * 1000, and operation 37 is sent.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		LookAroundSettings las = database.getLookAroundSettings();
		las.setDistance(distanceKm * 1000);
		Intent i = Utils.createServiceIntent(getActivity(), 37, null);
		i.putExtra("lookAroundSettings", las);
		getActivity().startService(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Loader id and arguments are ignored; every load reads the same result source.
		return new DatabaseLoader(getActivity(),
				"at.g4g.shakeit.db.lookaroundresults", null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.cursor = cursor;
		// Indicators are rebuilt from the new cursor before selection is restored, because
		// restoring reads their selected state.
		updateIndicators();
    	
    	//Restore selection (arrows/contacts) on fragment restart
        if(restoreArrows) {
        	// updateIndicators has marked views whose keys came from saved state; collecting them
        	// into selectedViews lets applySelection, which clears all first, select them again
        	// and fill the list.
        	for (View view : indicatorLayouts.values()) {
        		if (view.isSelected()) {
        			selectedViews.add(view);
        		}
        	}
        	applySelection();
        	restoreArrows = false;
        }
	}

	@SuppressLint("NewApi")
	private void updateIndicators() {
		// With tracking off nothing is drawn, and existing indicators stay as they were.
		if (sessionStore.getBoolean("canUpdatePosition")) {
			coordinateLayout.removeAllViews();
			// Before layout both heights are 0, which makes the scale 0. With a 600 px radar and
			// 100 px avatar, 250 px span 10 km, so 0.025 px per meter and 4 km lands 100 px from
			// the avatar edge.
			float distInPixels = radarImage.getHeight() - ownAvatar.getHeight();
			pixelsPerMeter = (distInPixels / 2) / (distanceKm * 1000f);
	
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToFirst();
	
				while (!cursor.isAfterLast()) {
	
					// Rows missing userId or siteId are skipped and get no indicator.
					if (!cursor.isNull(cursor.getColumnIndex("userId"))
						&& !cursor.isNull(cursor.getColumnIndex("siteId"))) {
						long userId = cursor.getLong(cursor.getColumnIndex("userId"));
						int siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
						Pair<Long, Integer> userKey = new Pair<Long, Integer>(userId, siteId);
						
						int arrowResourceId = R.drawable.arrow_no_gender_indicator;
						RelativeLayout indicatorView;
						
						// A known user keeps its view, arrow and selection; only new users get an
						// inflated view with a listener.
						if(indicatorLayouts.containsKey(userKey)) {
							indicatorView = indicatorLayouts.get(userKey);
						} else {
							indicatorView = (RelativeLayout) LayoutInflater
									.from(getActivity()).inflate(
											R.layout.person_indicator, coordinateLayout, false);
							
				            ImageView arrow = (ImageView) indicatorView.findViewById(R.id.imgArrow);
				            // On ACTION_DOWN a pending clear first drops the old selection, then
				            // the view is recorded for the next applySelection. Returning false
				            // leaves the event for further handling.
				            indicatorView.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									 if (event.getAction() == MotionEvent.ACTION_DOWN) {
										 if(clearSelectionPending) {
											 selectedKeys = new ArrayList<Pair<Long, Integer>>();
											 
									    		for(View selector : indicatorLayouts.values()) {
									    			selector.setSelected(false);	    			
									    		}
									    		clearSelectionPending = false;
										 }
										 selectedViews.add(v);
									 }
									return false;
								}
							});
				            boolean isUserFriend = false;
				            try {
				            	User targetUser = database.getUserByUserId(userId, siteId);
				            	isUserFriend = targetUser.isContact();
							} catch (ModelException e) {
								e.printStackTrace();
							}
				            // The friend arrow overrides gender; unknown gender values keep the
				            // neutral arrow.
				            if(isUserFriend) {
				            	arrowResourceId = R.drawable.arrow_friend_indicator;
				            	arrow.setImageResource(arrowResourceId);
				            } else {
	    	    				// gender: 1 = male, 2 = female
	    	    				switch(cursor.getInt(cursor.getColumnIndex("gender"))) {
	    	    				case 2:
	    	    					arrowResourceId = R.drawable.arrow_female_indicator;
	    	    					break;
	    	    				case 1:
	    	    					arrowResourceId = R.drawable.arrow_male_indicator;
	    	    					break;
	    	    				}
	    	    				arrow.setImageResource(arrowResourceId);
				            }
				            // Restored or earlier keys mark a newly inflated view as selected.
				            if(selectedKeys != null && selectedKeys.contains(userKey)) {
				            	indicatorView.setSelected(true);
				            }
				            indicatorView.setTag(R.id.user_id, userId);
				            indicatorView.setTag(R.id.user_site_id, siteId);
				            indicatorLayouts.put(new Pair<Long, Integer>(userId, siteId), indicatorView);
						}
						
			            // Set on every load, even for reused views, because row order can change
			            // and positionIndicators and applySelection move the cursor by this tag.
			            indicatorView.setTag(R.id.position, cursor.getPosition());
						
						try {
						// If the same (userId, siteId) appears twice, the reused view already has
						// this parent, addView throws and only prints, and the view keeps the
						// later row's position.
						coordinateLayout.addView(indicatorView);
						} catch(Exception e){
							e.printStackTrace();
						}
					}
					cursor.moveToNext();
				}
	
				positionIndicators();
			}
		}
	}

	/**
	 * With GPS off, the radar is cleared, the list hidden and a message shown. Otherwise each
	 * child is moved to its row's place, computed from distance, bearing and the current azimuth.
	 */
	private void positionIndicators() {

		if (cursor == null || cursor.isClosed()) {
			return;
		}	

		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			rootView.findViewById(R.id.txtNoLookAroundGPS).setVisibility(View.GONE);
		for (int i = 0; i < coordinateLayout.getChildCount(); i += 1) {

			View child = coordinateLayout.getChildAt(i);

			if(!cursor.isClosed()) {
				// Children whose stored row no longer exists in the cursor are left where they
				// are.
				if (!cursor.moveToPosition((Integer) child.getTag(R.id.position))) {
					continue;
				}
	
				Location userLocation = new Location("");
				Location thisLocation = new Location("");
				// Custom coordinates win. Otherwise each device coordinate is set only when known,
				// and an unknown one stays 0.
				if(customLatitude != null && customLongitude != null) {
					userLocation.setLatitude(customLatitude);
					userLocation.setLongitude(customLongitude);
				} else {
					if(latitude != null) {
						userLocation.setLatitude(latitude);
					}
					if(longitude != null) {
						userLocation.setLongitude(longitude);
					}
				}
	
				thisLocation.setLatitude(cursor
						.getDouble(cursor
								.getColumnIndex("latitude")));
				thisLocation.setLongitude(cursor
						.getDouble(cursor
								.getColumnIndex("longitude")));
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child
						.getLayoutParams();
				// distanceTo gives meters, and bearingTo gives degrees east of true north, which
				// the next lines convert into a screen angle.
				float distanceInMeters = userLocation.distanceTo(thisLocation);
				float distanceInPixels = distanceInMeters * pixelsPerMeter;
				float ownImageSizePx = ownAvatar.getHeight() / 2;
				float maxDistanceInPixels = radarImage.getHeight() / 2
						- ownImageSizePx;
				// Users beyond the radar edge are hidden; those that come back inside are shown
				// again.
				if(distanceInPixels > maxDistanceInPixels) {
					child.setVisibility(View.GONE);
				}
				else {
					if(child.getVisibility() == View.GONE) {
						child.setVisibility(View.VISIBLE);
					}
					float bearing = userLocation.bearingTo(thisLocation);
					// Screen angles start at +x and grow clockwise because y points down, so
					// subtracting 90 turns north (0) into -90, which is up, and east (90) into 0,
					// which is right.
					bearing -= 90; // 90° might be 0°.
	
					// Indicators close to the center are pushed out of the own avatar
					float ownImageRadius = ownImageSizePx;
					// Distance is measured from the avatar edge. Near the centre the radius grows
					// by half the indicator so it clears the avatar; near the rim it is clamped so
					// the whole indicator stays inside.
					if (distanceInPixels < ownImageSizePx + (params.height / 2)) {
						ownImageRadius += (params.height / 2);
					} else if (distanceInPixels > maxDistanceInPixels
							- (params.height / 2)) {
						distanceInPixels = maxDistanceInPixels - (params.height / 2);
					}
	
					Pair<Float, Float> offset = computeArrowOffset(distanceInPixels, bearing,
							ownImageRadius, azimuth);
	
	
					// The offset is from the layout centre, and subtracting half the view size
					// centres the view on that point, using top and left margins.
					params.setMargins(Math.round(offset.first + (coordinateLayout.getWidth() / 2.0f) - (params.width / 2)),
									  Math.round(offset.second + (coordinateLayout.getHeight() / 2.0f) - (params.height / 2)),
									  0, 0);
					child.setLayoutParams(params);
				}
			}

		}
		} else {
			coordinateLayout.removeAllViews();
			contactList.setVisibility(View.GONE);
			rootView.findViewById(R.id.txtNoLookAroundGPS).setVisibility(View.VISIBLE);
		}

	}
	

	@TargetApi(11)
	private void applySelection() {
		
		// Without a live cursor there are no rows to copy, so the selection is left untouched.
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		
		resetSelection();
		
		// The list gets its own cursor with the loader's columns, holding only selected rows, in
		// HashMap iteration order.
		MatrixCursor result = new MatrixCursor(cursor.getColumnNames());
        for (Map.Entry<Pair<Long, Integer>, RelativeLayout> entry : indicatorLayouts.entrySet()) {
        	Pair<Long, Integer> key = entry.getKey();
        	RelativeLayout view = entry.getValue();
        	if (view.isSelected()) {
        		contactList.setVisibility(View.VISIBLE);
        		selectedKeys.add(key);
        		int cursorPos = (Integer) view.getTag(R.id.position);
        		if (cursor.moveToPosition(cursorPos)) {
        			//Copy values from selected to result cursor
        			Object[] values = new Object[cursor.getColumnCount()];
        			for(int i = 0; i < cursor.getColumnCount(); i++) {
        				int columnType;
        				
        				// On API 11+ the cursor reports column types itself. Otherwise CursorUtil
        				// decides, and on failure the column loop stops, leaving the remaining
        				// values null while the row is still added.
        				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        					columnType = cursor.getType(i);
        				} else {
        					try {
								columnType = CursorUtil.getColumnType(cursor, i);
							} catch (Exception e) {
								e.printStackTrace();
								break;
							}
        				}
        				
        				switch(columnType) {
        				case Cursor.FIELD_TYPE_NULL:
        					values[i] = null;
        					break;
        				case Cursor.FIELD_TYPE_INTEGER:
        					values[i] = cursor.getInt(i);
        					break;
        				case Cursor.FIELD_TYPE_FLOAT:
        					values[i] = cursor.getFloat(i);
        					break;
        				case Cursor.FIELD_TYPE_STRING:
        					values[i] = cursor.getString(i);
        					break;
        				case Cursor.FIELD_TYPE_BLOB:
        					values[i] = cursor.getBlob(i);
        					break;
    					default:
    						values[i] = null;
        				}
        			}
        			result.addRow(values);
        		}
        	}
        }
        
        //ListView requires a valid cursor
        if(result.getColumnCount() != 0) {
	        contactsAdapter.swapCursor(result);
        }
	}

	private void resetSelection() {
		// Selection becomes exactly the views touched since the last call: all are unselected
		// first, then those are selected and the record is emptied.
		selectedKeys = new ArrayList<Pair<Long, Integer>>();
		contactList.setVisibility(View.GONE);
		for (View view : indicatorLayouts.values()) {
			view.setSelected(false);
		}
		for(View view : selectedViews) {
			view.setSelected(true);
		}
		selectedViews = new ArrayList<View>();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Only the list adapter releases its cursor here.
		contactsAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows come from the MatrixCursor built in applySelection, so the columns match the
		// loader's.
		Cursor selectedCursor = (Cursor) parent.getItemAtPosition(position);

		showUserProfile(selectedCursor.getLong(selectedCursor
				.getColumnIndex("userId")),
				selectedCursor.getInt(selectedCursor
						.getColumnIndex("siteId")),
				selectedCursor.getString(selectedCursor
						.getColumnIndex("username")),
				parent.getTag(), selectedCursor);
	}

	/**
	 * r = radius (pixels from point to ownImageCenter) angle = degree (from
	 * ownImageCenter) ownImageRadius = ownImageWidth/2 (pixels)
	 */
	private Pair<Float, Float> computeArrowOffset(float r, float angle,
			float ownImageRadius, float orientation) {
		// Both radius and angle are shifted, then converted from polar to x/y. With r 100, avatar
		// radius 50, angle 0 and azimuth -90, the angle is -90 and the offset (0, -150), i.e. 150
		// px straight up.
		r += ownImageRadius;
		angle += orientation;

		double angleRad = Math.toRadians(angle);
		float delta_x = (float) (r * Math.cos(angleRad));
		float delta_y = (float) (r * Math.sin(angleRad));

		return new Pair<Float, Float>(delta_x, delta_y);

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Readings are cloned, so the smoothed arrays never alias the framework's event
			// buffer.
			gravity = smoothValues(event.values.clone(), gravity);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = smoothValues(event.values.clone(), geomagnetic);
		}

		// Both arrays start as zero vectors, so this check passes from the first event of either
		// sensor.
		if (gravity != null && geomagnetic != null) {
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
					gravity, geomagnetic);
			SensorManager.getOrientation(rotationMatrix, orientation);
			// orientation[0] is the heading in radians in [-π, π]. Adding 360 and taking the
			// remainder gives 0 to 360, and negating rotates the radar against the device: at
			// heading 30 a user due north is drawn at -120, still pointing north.
			azimuth = (float) (Math.toDegrees(orientation[0]) + 360);
			azimuth = -(azimuth % 360);
			// Runs at game-rate sensor frequency while resumed, so indicators follow the device
			// heading closely.
			positionIndicators();
		}
	}

    /*
     * time smoothed value
     */
    protected float[] smoothValues( float[] input, float[] output )
    {
    	// Exponential smoothing: each reading moves the output 5% toward the input, so from 0 a
    	// steady input of 10 gives 0.5, then 0.975. The output array is changed in place and
    	// returned; a null output returns the input itself.
    	final float ALPHA = 0.05f; // 0.0 - 1.0
        if ( output != null )
            for ( int i=0; i<input.length; i++ )
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
        else
            return input;
        return output;
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Each step's listener builds the next step in its onShowcaseViewDidHide callback, so the steps appear strictly
	 * one after another. Every step gets its own abort button.
	 */
	public void showTutorial() {
		
		// White underlined paint used only for the intro title.
		TextPaint paint = new TextPaint(Paint.UNDERLINE_TEXT_FLAG);
		paint.setColor(Color.WHITE);
		
		// The intro's hide callback builds the map-button step, and the chain continues with the
		// filter action, the radar view, the tabs, and finally the confirmation step.
		com.github.amlcurran.showcaseview.OnShowcaseEventListener listenerFirstTutorialPoint = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
			}
			
			@Override
			public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
				
				com.github.amlcurran.showcaseview.OnShowcaseEventListener listenerSecondTutorialPoint = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
					}
					
					@Override
					public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
						
						com.github.amlcurran.showcaseview.OnShowcaseEventListener listenerThirdTutorialPoint = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
							@Override
							public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
							}
							
							@Override
							public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
								
								com.github.amlcurran.showcaseview.OnShowcaseEventListener listenerForthTutorialPoint = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
									@Override
									public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
									}
									
									@Override
									public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
										
										com.github.amlcurran.showcaseview.OnShowcaseEventListener listenerConfirmationTutorialBox = new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
											@Override
											public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
											}
											
											@Override
											public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
												// Only this final hide and the abort button store
												// the flag, so leaving mid-way by other means shows
												// the tutorial again in the next onCreateView.
												LookAroundFragment.this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
												LookAroundFragment.this.preferences.edit().putBoolean( "tutorial_activate_look_around", false).commit();
											}
											
											@Override
											public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
											}
											
											@Override
											public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
											}
										};
										
										com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget( android.R.id.tabs, LookAroundFragment.this.getActivity() );
										LookAroundFragment.this.tutorialShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(LookAroundFragment.this.getActivity())
											.withMaterialShowcase()
											.hideOnTouchOutside()
											.setTarget(target)
											.setContentText(R.string.tutorial_lookaround_pointer)
											.setStyle(R.style.CustomShowcaseTheme2)
											.setShowcaseEventListener(listenerConfirmationTutorialBox)
											.replaceEndButton(R.layout.tutorial_button_continue)
											.build();
										
										// Called after the field is reassigned, so the abort
										// button lands on the step just built.
										LookAroundFragment.this.addTutorialButton();
									}
									
									@Override
									public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
									}
									
									@Override
									public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
									}
								};
								
								com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget( R.id.fragment_lookaround, LookAroundFragment.this.getActivity() );
								LookAroundFragment.this.tutorialShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(LookAroundFragment.this.getActivity())
									.withMaterialShowcase()
									.hideOnTouchOutside()
									.setTarget(target)
									.setContentText(R.string.tutorial_lookaround_disable_gps)
									.setStyle(R.style.CustomShowcaseTheme2)
									.setShowcaseEventListener(listenerForthTutorialPoint)
									.replaceEndButton(R.layout.tutorial_button_continue)
									.build();
								
								LookAroundFragment.this.addTutorialButton();
							}
							
							@Override
							public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
							}
							
							@Override
							public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
							}
						};
						
						com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget( R.id.action_filter, LookAroundFragment.this.getActivity() );
						LookAroundFragment.this.tutorialShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(LookAroundFragment.this.getActivity())
							.withMaterialShowcase()
							.hideOnTouchOutside()
							.setTarget(target)
							.setContentText(R.string.tutorial_lookaround_filter)
							.setStyle(R.style.CustomShowcaseTheme2)
							.setShowcaseEventListener(listenerThirdTutorialPoint)
							.replaceEndButton(R.layout.tutorial_button_continue)
							.build();
						
						LookAroundFragment.this.addTutorialButton();
					}
					
					@Override
					public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
					}
					
					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
					}
				};
				
				com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget( R.id.showMap, LookAroundFragment.this.getActivity() );
				LookAroundFragment.this.tutorialShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(LookAroundFragment.this.getActivity())
					.withMaterialShowcase()
					.hideOnTouchOutside()
					.setTarget(target)
					.setContentText(R.string.tutorial_lookaround_change_location)
					.setStyle(R.style.CustomShowcaseTheme2)
					.setShowcaseEventListener(listenerSecondTutorialPoint)
					.replaceEndButton(R.layout.tutorial_button_continue)
					.build();
				
				LookAroundFragment.this.addTutorialButton();
			}
			
			@Override
			public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
			}
			
			@Override
			public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
			}
		};
		
		// The first step has a title and an accept button; the later steps use a continue button.
		tutorialShowcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity())
            .withMaterialShowcase()
        .hideOnTouchOutside()
        .setContentTitle(R.string.tutorial_title)
            .setContentTitlePaint(paint)
        .setContentText(R.string.tutorial_lookaround_intro)
        .setStyle(R.style.CustomShowcaseTheme2)
        .setShowcaseEventListener(listenerFirstTutorialPoint)
        .replaceEndButton(R.layout.tutorial_button_accept)
        .build();
		
		// tutorialShowcase must already hold the current step, because addTutorialButton adds to
		// whatever it references.
		addTutorialButton();
		
	    }

	/**
	 * Adds an abort button to the current step. Its click swaps the step's listener for one that
	 * only stores the finished flag, which cuts the chain, and then hides the step.
	 */
	public void addTutorialButton(){
	     Button cancel_btn = new Button(getActivity());
	     cancel_btn.setId(R.id.tutorial_button_abort);
	     cancel_btn.setBackgroundResource(R.drawable.ic_action_content_remove_white);
	     cancel_btn.setAllCaps(true);
	     cancel_btn.setTextColor(getResources().getColor(R.color.white));
	     // Padding and margins below are raw pixels, so their size on screen varies with screen
	     // density.
	     cancel_btn.setPadding(15,15,15,15);
	     cancel_btn.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
	    	   LookAroundFragment.this.tutorialShowcase.setOnShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener(){
			        @Override
			        public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
			        }
			         
			        @Override
			        public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
			        	LookAroundFragment.this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			        	LookAroundFragment.this.preferences.edit().putBoolean( "tutorial_activate_look_around", false).commit();
			        }
			         
			        @Override
			        public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView arg0) {
			        }
			         
			        @Override
			        public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
			        }
		    
	    	   });
	    	   
	    	   LookAroundFragment.this.tutorialShowcase.hide();
	        }
	    });
	     
	     RelativeLayout.LayoutParams myParams = new RelativeLayout.LayoutParams(
     	        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

     	    // Bottom-aligned within the showcase with 40 px margins on every side.
     	    myParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
     	   myParams.setMargins(40,40,40,40);
	    cancel_btn.setLayoutParams(myParams);
	    tutorialShowcase.addView(cancel_btn);
	}
	
        
        /**
         * Only the first geocoder result is used, formatted as "locality - country code"; a null
         * locality prints as "null". IOException returns null, while an empty result list throws
         * IndexOutOfBoundsException to the caller.
         */
        public String getAddress(Context ctx, double lat, double lng) { 
        	String fullAdd=null;
             Geocoder geocoder = new Geocoder(ctx, Locale.getDefault()); 
            try { 
                List<Address> addresses = geocoder.getFromLocation(lat, lng,1);
                Address address=addresses.get(0);
                fullAdd=address.getLocality()+" - "+address.getCountryCode();
            } catch (IOException e) { 
                e.printStackTrace(); 
                return null;
            } 

            return fullAdd; 

        }
        

}
