/*
 * Shows and edits one user's profile: a form of text fields, spinners and visibility switches,
 * three picture grids (public, private, sexy) and counters for visitors, requests and posts.
 * onCreateView builds or reuses the view and fills it from ShakeItDatabase through
 * updateProfileUI. For a foreign profile it also starts background service requests, whose results
 * arrive later as EventBus events handled by the onEventMainThread methods. Edits only raise the
 * mDoProfileUpdate flag; onPause turns the form into a Profile plus a parallel list of switch
 * flags and sends it to a service. The host activity must implement Listener, and onResume and
 * onPause must stay paired around the EventBus subscription.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.ui.ObjectArrayAdapter;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;
import at.g4g.shakeit.util.Utils.SpinnerItemPair;
import at.g4g.shakeit.util.Utils.SpinnerItemStringPair;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The attached activity must implement Listener, and the fragment itself is the date-set callback
 * for the birthdate picker through onDateSet.
 */
public class ProfileFragment extends Fragment implements DatePickerDialog.OnDateSetListener, Serializable {
	private static final String TAG = "ProfileFragment";
	/**
	 * Upper bound on thumbnails placed in each grid by updateProfilePictures; with 6 and more than
	 * three pictures, updatePicturesUI fills three rows of two.
	 */
	private static final int MAX_PICTURES_SHOWN = 6;
	/**
	 * Request codes routed back into onActivityResult. openImagePicker always uses
	 * REQUEST_CODE_PICK_IMAGE as its request code, even when its requestType extra says
	 * MAKE_PHOTO, so every avatar pick lands in the first branch there.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 1;
	private static final int REQUEST_CODE_MAKE_PHOTO = 2;
	private static final int REQUEST_CODE_ADD_PHOTOS_TO_PROFILE = 3;
	/**
	 * Codes 4 to 6 are set as target request codes on the number picker dialogs, which report back
	 * through onActivityResult with an int extra named value.
	 */
	private static final int REQUEST_CODE_CHANGE_HEIGHT = 4;
	private static final int REQUEST_CODE_CHANGE_WEIGHT = 5;
	private static final int REQUEST_CODE_CHANGE_CHILDREN_COUNT = 6;
	/**
	 * Static, so it refers to the view of the most recently created instance.
	 * updateProfilePictures looks the public count up in mRootView instead of reading this field.
	 */
	public static TextView txtPublicCount;
	private View mRootView;
	private Listener mListener;
	private TextView txtStatus;
	private TextView txtVisitorCount;
	private TextView txtRequestCount;
	private TextView txtPostCount;
	private TextView txtPrivateCount;
	private TextView txtSexyCount;
	private EditText txtUsername;
	private EditText txtFirstname;
	private EditText txtLastname;
	private EditText txtGenderComment;
	private EditText txtLivesAt;
	private EditText txtBirthDate;
	private EditText txtSexualOrientationComment;
	private EditText txtHeight;
	private EditText txtWeight;
	private EditText txtHairLengthComment;
	private EditText txtHairColorComment;
	private EditText txtStatureComment;
	private EditText txtEyeColorComment;
	private EditText txtJewelryComment;
	private EditText txtOriginComment;
	private EditText txtChildren;
	private EditText txtChildrenComment;
	private EditText txtReligionComment;
	private EditText txtLivingSituation;
	private EditText txtJob;
	private EditText txtIncome;
	private EditText txtRelationshipComment;
	private EditText txtInterestedInComment;
	private EditText txtLookingForComment;
	private EditText txtDescription;
	private TableLayout tblPublicPictures;
	private TableLayout tblPrivatePictures;
	private TableLayout tblSexyPictures;
	private ViewGroup picturesLayout;
	private ViewGroup visitorsLayout;
	/**
	 * Set by updateProfilePictures once any category has at least one picture, and never set back
	 * to false here. The global layout listener resizes picturesLayout only while it is true.
	 */
	private boolean hasImages = false;
	/**
	 * True when the logged-in id and site id both match mUser. It decides editability, which
	 * listeners are wired and whether profile and picture requests are sent.
	 */
	private boolean ownProfile;
	private EditText txtEducationComment;
	RelativeLayout publicAddLayout;
	RelativeLayout privateAddLayout;
	RelativeLayout secretAddLayout;
	Button btnVisitors;
	Button btnAddPicture;
	RelativeLayout btnBeitraege;
	private Spinner spnGender;
	private Spinner spnSmoker;
	private Spinner spnRelationship;
	private Spinner spnSexualOrientation;
	private Spinner spnHairColor;
	private Spinner spnStature;
	private Spinner spnHairLength;
	private Spinner spnEyeColor;
	private Spinner spnJewelry;
	private Spinner spnOrigin;
	private Spinner spnReligion;
	private Spinner spnEducation;
	private Spinner spnInterestedIn;
	private Spinner spnLookingFor;
	private ViewGroup profileEntryContainer;
	private ArrayList<ViewGroup> profileEntries;
	/**
	 * Camera flows need all three permissions granted. If any is missing, the user is asked, and
	 * the action does not start on the same tap.
	 */
	private ArrayList<String> mPermissionsCamera =
		new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE));
	private ArrayList<String> mPermissionsFiles =
		new ArrayList<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
	/**
	 * Holds this fragment so anonymous listeners can pass it to
	 * PermissionHelper.requestPermissions; assigned in onCreate.
	 */
	private Fragment mFragment = null;

	private ShakeItDatabase db;
	private AppConfiguration configuration;
	private User mUser;
	private Date mBirthdate;
	/**
	 * Dirty flag set by text, switch, spinner-touch and date changes. onPause consumes it: it
	 * clears the flag and calls updateProfile once.
	 */
	private boolean mDoProfileUpdate = false;
	/**
	 * Set by showAllEntries. While it is true, setEntryAndVisibility and setSwitchValue no longer
	 * hide rows.
	 */
	private boolean allEntriesShown;
	private Button close;
	private ImageButton imbLock;
	Button btnRequests;
	private LinearLayout fragmentLayout;
	/**
	 * Child notification-settings fragments, keyed by the same integer that serves as their
	 * fragment tag. removeCnsFragment parses the tag back to find the key.
	 */
	private HashMap<Integer, ContactNotificationSettingsFragment> fragHash;
	private int fragmentCount = 0;
	/**
	 * Bounding box passed to Utils.scaleImage for avatar uploads in onActivityResult.
	 */
	private int maxAvatarWidth = 500;
	private int maxAvatarHeight = 500;
	/**
	 * Category choice for the next multi-picture upload. These fields are shared between the three
	 * per-table add menus and the add-picture dialog, which pre-checks its boxes from them.
	 */
	private boolean mPublic = false;
	private boolean mPrivate = false;
	private boolean mSecret = false;
	/**
	 * When true, every add-picture menu skips the category flow and opens the single-choice
	 * picker, and the result is uploaded as the avatar.
	 */
	private boolean mChkAvatar = false;
	private SharedPreferences sp;
	private ShowcaseView showcaseView;
	private ImageLoader imageLoader;
	private ImageView imgSexy;
	private ImageView imgPrivate;
	private ImageView imgPublic;

	/**
	 * Shared watcher whose only effect is marking the profile dirty. It is attached on first touch
	 * rather than at creation, so setText calls made by updateProfileUI do not count as edits.
	 * onPause detaches it from every field.
	 */
	final TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			mDoProfileUpdate = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Attaches mTextWatcher when a finger lifts on a field. txtStatus is a TextView, so the
	 * EditText cast throws and the catch attaches the watcher through the TextView type instead.
	 */
	View.OnTouchListener EditTextOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					((EditText) v).addTextChangedListener(mTextWatcher);
				} catch (ClassCastException e) {
					((TextView) v).addTextChangedListener(mTextWatcher);
				}
			}
			// Returning false leaves focus, cursor placement and keyboard handling to the view
			// itself.
			return false;
		}
	};
	OnClickListener mTxtClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	/**
	 * Any switch toggle on the owner's rows marks the profile dirty. The null check skips callers
	 * that pass no button.
	 */
	OnCheckedChangeListener mSwitchOnCheckedChangeListener = new OnCheckedChangeListener() {

		@SuppressLint("NewApi")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (buttonView != null) {
				mDoProfileUpdate = true;
			}
		}
	};
	/**
	 * Half-hour usage counts filled by checkForTimeProblems; a new array is allocated on every
	 * call.
	 */
	private int[] timeCheckList;

	/**
	 * Selects the first item whose integer key equals value, by its position in items. For
	 * example, keys [0, 3, 5] with value 5 select position 2. A null value or a key with no match
	 * leaves the current selection unchanged.
	 */
	private void setSpinnerItem(Spinner spnGender, ArrayList<SpinnerItemPair> items, Integer value) {

		if (value != null) {
			int i = 0;
			for (SpinnerItemPair cur : items) {
				if (cur.first.intValue() == value.intValue()) {
					spnGender.setSelection(i);
					break;
				}
				i++;
			}
		}
	}
	/**
	 * Same positional lookup for string-keyed items such as the country list, comparing keys with
	 * equals.
	 */
	private void setSpinnerItem(Spinner spnCountry, ArrayList<SpinnerItemStringPair> countries, String value) {

		if (value != null) {
			int i = 0;
			for (SpinnerItemStringPair cur : countries) {
				if (cur.first.equals(value)) {
					spnCountry.setSelection(i);
					break;
				}
				i++;
			}
		}
	}

	/**
	 * The database and configuration are created here, before onCreateView reads both. getActivity
	 * is already set because onAttach runs before onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		mFragment = this;
		db = ShakeItDatabase.getInstance(getActivity());
		configuration = new AppConfiguration(getActivity());
	}

	@Override
	public void onDestroyView() {

		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Only the user's id and site id are saved. When the arguments carry no user, onCreateView
	 * reloads the full User from the database with these two values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (mUser != null) {
			outState.putLong("userId", mUser.getUserId());
			outState.putInt("userSiteId", mUser.getSiteId());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fails fast if the host does not implement Listener, because navigation, the action bar title
	 * and the navigation enable state all go through mListener.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			mListener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProfileFragment.Listener");
		}
	}

	/**
	 * After detaching, the framework's private child fragment manager field is set to null, so
	 * getChildFragmentManager creates a new one on the next attach. If the field is missing on a
	 * platform version, the fragment crashes with a RuntimeException.
	 */
	@Override
	public void onDetach() {

		super.onDetach();

		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the screen or reuses the cached one. It then refreshes the counters, may start the
	 * tutorial, and rewires the lock and close buttons on every call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// pan the window instead of resizing it when the keyboard shows
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		imageLoader = ImageLoader.getInstance();

		// The user to show comes from the fragment arguments under the key user. ownProfile is
		// computed from it straight away, so the arguments must carry a User.
		mUser = (User) getArguments().getSerializable("user");
		ownProfile = isLoggedIn();

		setHasOptionsMenu(true);

		// The view is inflated once and kept for the own profile. A foreign profile is rebuilt on
		// every call, so its disabled fields and service requests are set up fresh. When the
		// cached view is reused, only the code after this block runs again.
		if (mRootView == null || !ownProfile) {

			final View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
			mRootView = rootView;
			txtUsername = (EditText) mRootView.findViewById(R.id.txtUsername);
			txtStatus = (TextView) mRootView.findViewById(R.id.txtStatus);

			// listens to layout updates to adjust pictures
			mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					// Runs on every layout pass. Once the public table has a width and pictures
					// exist, picturesLayout's height becomes 1.5 times that width, with the width
					// halved by integer division first: 400 px gives (400/2)*3 = 600, and 401 px
					// also gives 600.
					if (tblPublicPictures.getWidth() != 0) {
						final int d = tblPublicPictures.getWidth();
						final int h = (d / 2) * 3;

						if (hasImages) {
							picturesLayout.post(new Runnable() {
								@Override
								public void run() {

									ViewGroup.LayoutParams layoutParams = picturesLayout.getLayoutParams();
									layoutParams.height = h;
								}
							});

							tblPublicPictures.getViewTreeObserver();
						}
					}

					// disableAllButtons disables btnAddPicture while the username is empty. Until
					// a name is typed, each layout pass scrolls to the username field, focuses it
					// and asks for the keyboard.
					if (!btnAddPicture.isEnabled()) {

						mRootView.scrollTo(0, txtUsername.getBottom());
						txtUsername.requestFocus();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(txtUsername, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});

			// Restore path after the process was recreated: the arguments gave no user, so the ids
			// saved in onSaveInstanceState are used. A ModelException is only logged and leaves
			// mUser null.
			if (savedInstanceState != null
				&& mUser == null) {

				try {
					mUser = db.getUserByUserId(savedInstanceState.getLong("userId"), savedInstanceState.getInt("userSiteId"));
				} catch (ModelException e) {
					e.printStackTrace();
				}
			}

			if (mUser != null && mUser.getStatusMessage() != null) {
				txtStatus.setText(mUser.getStatusMessage());
			}

			txtVisitorCount = (TextView) mRootView.findViewById(R.id.txtVisistorCount);
			txtRequestCount = (TextView) mRootView.findViewById(R.id.txtRequestCount);
			txtPostCount = (TextView) mRootView.findViewById(R.id.txtPostCount);

			btnRequests = (Button) mRootView.findViewById(R.id.btnRequests);
			// The badge is reset to zero locally before navigating. updateRequestsCount
			// recalculates it from the database when the request tables change.
			btnRequests.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					txtRequestCount.setText(getString(R.string.zero));
					mListener.onShowAnfragen();
				}
			});
			btnVisitors = (Button) mRootView.findViewById(R.id.btnVisitors);
			// Same pattern for visitors: zero the badge, then let the activity show the visitor
			// list.
			btnVisitors.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					txtVisitorCount.setText(getString(R.string.zero));
					mListener.onShowVisitors();
				}
			});
			txtFirstname = (EditText) mRootView.findViewById(R.id.txtFirstname);
			txtLastname = (EditText) mRootView.findViewById(R.id.txtLastname);
			spnGender = (Spinner) mRootView.findViewById(R.id.spnGender);
			ArrayAdapter<SpinnerItemPair> adapter = new ObjectArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.genderItems(getActivity())
			);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnGender.setAdapter(adapter);
			txtGenderComment = (EditText) mRootView.findViewById(R.id.txtGenderComment);
			txtLivesAt = (EditText) mRootView.findViewById(R.id.txtLivesAt);
			imbLock = (ImageButton) mRootView.findViewById(R.id.imgLock);
			close = ((Button) mRootView.findViewById(R.id.btnCloseInformation));
			txtBirthDate = (EditText) mRootView.findViewById(R.id.txtBirthdate);
			// The birthdate is edited only through the date picker. Tapping the field also
			// attaches the dirty watcher, because the picker writes the chosen date into the
			// field's hint through setDateText.
			txtBirthDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DateFormat dateFormat;
					dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

					txtBirthDate.addTextChangedListener(mTextWatcher);

					// With no date yet, the hint is parsed as the stored date using the device's
					// locale date format. If parsing succeeds, this tap only sets mBirthdate, and
					// the picker opens preset to it on the next tap. If parsing fails, the picker
					// opens without a preset date.
					if (mBirthdate == null) {
						// parse date
						try {
							mBirthdate = dateFormat.parse(txtBirthDate.getHint().toString());
						} catch (Exception e) {
							Utils.DatePickerFragment.newInstance(ProfileFragment.this).show(getFragmentManager(),
								"datePicker");
							e.printStackTrace();
						}
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTime(mBirthdate);
						Utils.DatePickerFragment.newInstance(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH),
							ProfileFragment.this).show(getFragmentManager(), "datePicker");
					}
				}
			});
			spnSexualOrientation = (Spinner) mRootView.findViewById(R.id.spnSexualOrientation);
			ArrayAdapter<SpinnerItemPair> sexualOrientationAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.sexualOrientationItems(getActivity())
			);
			sexualOrientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSexualOrientation.setAdapter(sexualOrientationAdapter);
			txtSexualOrientationComment = (EditText) mRootView.findViewById(R.id.txtSexualOrientationComment);
			txtHeight = (EditText) mRootView.findViewById(R.id.txtHeight);
			// Opens the number picker at the current height, or 50 when the field is empty, within
			// the range 50 to 300. This fragment is the target, so the value returns through
			// onActivityResult with REQUEST_CODE_CHANGE_HEIGHT.
			txtHeight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String height = txtHeight.getText().toString();
					Utils.NumberPickerFragment dialog = Utils.NumberPickerFragment.newInstance(Integer.valueOf(height.equals("") ? "50" : height), 50, 300);
					dialog.setTargetFragment(ProfileFragment.this, ProfileFragment.REQUEST_CODE_CHANGE_HEIGHT);
					dialog.show(getFragmentManager(), "numberPicker");
				}
			});

			txtWeight = (EditText) mRootView.findViewById(R.id.txtWeight);
			// Same flow for weight, starting at 20 when empty, within the range 20 to 300.
			txtWeight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String weight = txtWeight.getText().toString();
					Utils.NumberPickerFragment dialog = Utils.NumberPickerFragment.newInstance(Integer.valueOf(weight.equals("") ? "20" : weight), 20, 300);
					dialog.setTargetFragment(ProfileFragment.this, ProfileFragment.REQUEST_CODE_CHANGE_WEIGHT);
					dialog.show(getFragmentManager(), "numberPicker");
				}
			});

			spnHairColor = (Spinner) mRootView.findViewById(R.id.spnHairColor);
			ArrayAdapter<SpinnerItemPair> hairColorAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.colorItems(getActivity())
			);
			hairColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnHairColor.setAdapter(hairColorAdapter);
			txtHairColorComment = (EditText) mRootView.findViewById(R.id.txtHairColorComment);
			spnStature = (Spinner) mRootView.findViewById(R.id.spnStature);
			ArrayAdapter<SpinnerItemPair> statureAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.bodyTypeItems(getActivity())
			);
			statureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnStature.setAdapter(statureAdapter);
			txtStatureComment = (EditText) mRootView.findViewById(R.id.txtStatureComment);
			spnHairLength = (Spinner) mRootView.findViewById(R.id.spnHairLength);
			ArrayAdapter<SpinnerItemPair> hairLengthAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.hairLengthItems(getActivity())
			);
			hairLengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnHairLength.setAdapter(hairLengthAdapter);
			txtHairLengthComment = (EditText) mRootView.findViewById(R.id.txtHairLengthComment);
			spnEyeColor = (Spinner) mRootView.findViewById(R.id.spnEyeColor);
			// The eye color spinner is built from hairColorItems. updateProfileUI passes that same
			// list when selecting the stored eye color, so positions and keys agree.
			ArrayAdapter<SpinnerItemPair> eyeColorAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.hairColorItems(getActivity())
			);
			eyeColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnEyeColor.setAdapter(eyeColorAdapter);
			txtEyeColorComment = (EditText) mRootView.findViewById(R.id.txtEyeColorComment);
			spnJewelry = (Spinner) mRootView.findViewById(R.id.spnJewelry);
			ArrayAdapter<SpinnerItemPair> jewelryAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.jewelryItems(getActivity())
			);
			jewelryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnJewelry.setAdapter(jewelryAdapter);
			txtJewelryComment = (EditText) mRootView.findViewById(R.id.txtJewelryComment);
			spnSmoker = (Spinner) mRootView.findViewById(R.id.spnSmoker);
			// Origin is the only spinner keyed by strings. Its adapter therefore holds
			// SpinnerItemStringPair, and setEntryAndVisibility matches it through the string
			// overload of setSpinnerItem.
			spnOrigin = (Spinner) mRootView.findViewById(R.id.spnOrigin);
			ArrayAdapter<SpinnerItemStringPair> originAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.countryItems(getActivity())
			);
			originAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnOrigin.setAdapter(originAdapter);
			txtOriginComment = (EditText) mRootView.findViewById(R.id.txtOriginComment);
			txtChildren = (EditText) mRootView.findViewById(R.id.txtChildren);
			// Children count picker, starting at 0 when empty, within the range 0 to 100.
			txtChildren.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String children = txtChildren.getText().toString();
					Utils.NumberPickerFragment dialog = Utils.NumberPickerFragment.newInstance(Integer.valueOf(children.equals("") ? "0" : children), 0, 100);
					dialog.setTargetFragment(ProfileFragment.this, ProfileFragment.REQUEST_CODE_CHANGE_CHILDREN_COUNT);
					dialog.show(getFragmentManager(), "numberPicker");
				}
			});
			txtChildrenComment = (EditText) mRootView.findViewById(R.id.txtChildrenComment);
			// Yes/no items. updateProfile reads key 1 as true and any other key as false, and
			// updateProfileUI maps the stored Boolean back to 1 or 0 to select an item.
			ArrayAdapter<SpinnerItemPair> smokerAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.yesNoItems(getActivity())
			);
			smokerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSmoker.setAdapter(smokerAdapter);
			spnReligion = (Spinner) mRootView.findViewById(R.id.spnReligion);
			ArrayAdapter<SpinnerItemPair> religionAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.religionItems(getActivity())
			);
			spnReligion.setAdapter(religionAdapter);
			txtReligionComment = (EditText) mRootView.findViewById(R.id.txtReligionComment);
			txtLivingSituation = (EditText) mRootView.findViewById(R.id.txtLivingSituation);
			spnEducation = (Spinner) mRootView.findViewById(R.id.spnEducation);
			ArrayAdapter<SpinnerItemPair> educationAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.educationItems(getActivity())
			);
			spnEducation.setAdapter(educationAdapter);
			txtEducationComment = (EditText) mRootView.findViewById(R.id.txtEducationComment);
			txtJob = (EditText) mRootView.findViewById(R.id.txtJob);
			txtIncome = (EditText) mRootView.findViewById(R.id.txtIncome);
			spnRelationship = (Spinner) mRootView.findViewById(R.id.spnRelationship);
			ArrayAdapter<SpinnerItemPair> relationshipAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.relationshipStatusItems(getActivity())
			);
			spnRelationship.setAdapter(relationshipAdapter);
			txtRelationshipComment = (EditText) mRootView.findViewById(R.id.txtRelationshipComment);
			spnInterestedIn = (Spinner) mRootView.findViewById(R.id.spnInterestedIn);
			ArrayAdapter<SpinnerItemPair> interestedInAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.genderItemsAlias(getActivity())
			);
			spnInterestedIn.setAdapter(interestedInAdapter);
			txtInterestedInComment = (EditText) mRootView.findViewById(R.id.txtInterestedInComment);
			spnLookingFor = (Spinner) mRootView.findViewById(R.id.spnLookingFor);
			ArrayAdapter<SpinnerItemPair> lookingForAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.spinner_profile_list_item,
				Utils.lookingForItems(getActivity())
			);
			spnLookingFor.setAdapter(lookingForAdapter);
			txtLookingForComment = (EditText) mRootView.findViewById(R.id.txtLookingForComment);
			txtDescription = (EditText) mRootView.findViewById(R.id.txtDescription);

			visitorsLayout = (ViewGroup) mRootView.findViewById(R.id.visitorsLayout);
			final ViewGroup requestLayout = (ViewGroup) mRootView.findViewById(R.id.requestLayout);
			final ViewGroup profileButtonsLayout = (ViewGroup) mRootView.findViewById(R.id.profile_buttons_layout);

			tblPublicPictures = (TableLayout) mRootView.findViewById(R.id.tblPublicPictures);
			tblPrivatePictures = (TableLayout) mRootView.findViewById(R.id.tblPrivatePictures);
			tblSexyPictures = (TableLayout) mRootView.findViewById(R.id.tblSexyPictures);
			picturesLayout = (ViewGroup) mRootView.findViewById(R.id.picturesLayout);
			txtPublicCount = (TextView) mRootView.findViewById(R.id.txtPublicCount);
			txtPrivateCount = (TextView) mRootView.findViewById(R.id.txtPrivateCount);
			txtSexyCount = (TextView) mRootView.findViewById(R.id.txtSexyCount);

			imgPublic = (ImageView) mRootView.findViewById(R.id.imgPublic);
			imgPrivate = (ImageView) mRootView.findViewById(R.id.imgPrivate);
			imgSexy = (ImageView) mRootView.findViewById(R.id.imgSexy);

			final ViewGroup usernameLayout = (ViewGroup) mRootView.findViewById(R.id.usernameLayout);
			final ViewGroup statusLayout = (ViewGroup) mRootView.findViewById(R.id.statusLayout);

			fragHash = new HashMap<>();

			// The public grid needs no access check before goToOverViewFragment, which always
			// opens type 1.
			OnClickListener linkToAllPublicPictures = new OnClickListener() {

				@Override
				public void onClick(View v) {

					goToOverViewFragment(v);
				}
			};

			tblPublicPictures.setOnClickListener(linkToAllPublicPictures);
			tblPrivatePictures.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A viewer who is neither a contact nor the logged-in owner gets a dialog
					// offering to open the request screen. Everyone else goes straight to
					// goToOverViewFragment, which checks access again.
					Pair<Long, Integer>
						userPair =
						configuration.getLoginPair();// own login; the owner may always see the private pictures

					if (!mUser.isContact() &&
						((userPair.first.longValue() != mUser.getUserId().longValue())
							|| userPair.second.intValue() != mUser.getSiteId().intValue())) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.send_friend_request).setTitle(R.string.send_friend_request_title);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								// The request screen is opened by replacing the activity container
								// with ProfileTopBarFragment, with this user and its ids as
								// arguments, and the step is put on the back stack.
								Bundle b = new Bundle();
								b.putString("guestFragment", "shakeitrequest");
								b.putInt("type", 0);
								b.putLong("guestId", mUser.getUserId());
								b.putInt("guestSiteId", mUser.getSiteId());
								b.putInt("guestType", 0);
								b.putSerializable("user", mUser);
								FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
								Fragment fragment = new ProfileTopBarFragment();
								fragment.setArguments(b);
								ft.replace(R.id.container, fragment);
								ft.addToBackStack("lalala");
								ft.commit();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

						builder.show();
					} else {
						goToOverViewFragment(v);
					}
				}
			});
			tblSexyPictures.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// There are three outcomes. A stranger is offered a friend request. A contact
					// who is not the owner, with no sexy request recorded in the database, is
					// offered one. Anyone else opens the overview, where goToOverViewFragment
					// still needs the contact setting that allows viewing sexy pictures.
					Pair<Long, Integer>
						userPair =
						configuration.getLoginPair();// own login; the owner may always see the sexy pictures
					if (!mUser.isContact() &&
						!ownProfile) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.send_friend_request_sexy).setTitle(R.string.send_friend_request_title);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								Bundle b = new Bundle();
								b.putString("guestFragment", "shakeitrequest");
								b.putInt("type", 0);
								b.putLong("guestId", mUser.getUserId());
								b.putInt("guestSiteId", mUser.getSiteId());
								b.putInt("guestType", 0);
								b.putSerializable("user", mUser);
								FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
								Fragment fragment = new ProfileTopBarFragment();
								fragment.setArguments(b);
								ft.replace(R.id.container, fragment);
								ft.addToBackStack(null);
								ft.commit();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

						builder.show();
					} else if(!db.hasSentSexyRequest(mUser) && mUser.isContact()&& ((userPair.first.longValue() != mUser.getUserId().longValue()) || userPair.second.intValue() != mUser.getSiteId().intValue())){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.sendsexyrequest).setTitle(R.string.sendsexyrequest_title);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								// The request is handed to a background service with code 38. A
								// failure returns as a TaskResult with that code and shows a toast
								// in onEventMainThread, so this toast only confirms that the
								// request was started.
								Bundle b = new Bundle();
								b.putSerializable("user", mUser);
								Intent
									intent =
									Utils.createServiceIntent(getActivity(),
										38,
										b);
								getActivity().startService(intent);

								Toast.makeText(getActivity(), R.string.sexy_request_sent, Toast.LENGTH_SHORT).show();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

						builder.show();
					}
					else {
						goToOverViewFragment(v);
					}
				}

			});

			btnBeitraege = (RelativeLayout) mRootView.findViewById(R.id.commentLikeLayout);
			// Only the owner can open the posts list. Foreign profiles hide the whole button row
			// instead of wiring it.
			if (ownProfile) {
				btnBeitraege.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onShowOwnMoments(mUser);
						// Resets the badge to the empty-count string; updateCommentsAndLikeCount
						// fills it again from the database.
						txtPostCount.setText(getString(R.string.empty_number_count)); // reset the post counter
					}
				});
			} else {
				profileButtonsLayout.setVisibility(View.GONE);
			}

			// Shown only on a foreign profile whose user is not yet a contact. Inside
			// LookAroundContainerFragment, the parent swaps its own child; otherwise the activity
			// container is replaced and the step put on the back stack.
			if (!mUser.isContact() &&
				!ownProfile) {

				LinearLayout linearLayout = (LinearLayout) mRootView.findViewById(R.id.layout_btnFriendRequest);
				linearLayout.setVisibility(View.VISIBLE);
				Button btnFriendRequest = (Button) mRootView.findViewById(R.id.btnFriendRequest);
				btnFriendRequest.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("guestFragment",
							"shakeitrequest");
						bundle.putInt("type", 0);
						bundle.putLong("guestId", mUser.getUserId());
						bundle.putInt("guestSiteId", mUser.getSiteId());
						bundle.putInt("guestType", 0);
						bundle.putSerializable("user", mUser);

						if (getParentFragment() instanceof LookAroundContainerFragment) {
							((LookAroundContainerFragment) getParentFragment())
								.showFragmentClass(ProfileTopBarFragment.class, bundle);
						} else {
							Fragment fragment = new ProfileTopBarFragment();
							fragment.setArguments(bundle);
							getActivity().getFragmentManager().beginTransaction().addToBackStack(null)
								.replace(R.id.container, fragment).commit();
						}
					}
				});
			}

			publicAddLayout = (RelativeLayout) mRootView.findViewById(R.id.publicAddLayout);
			publicAddLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Each of the three add areas opens the same camera/gallery menu. Before
					// starting ImagePickerActivity for REQUEST_CODE_ADD_PHOTOS_TO_PROFILE, it
					// presets the category flags to its own category alone.
					PopupMenu popup = new PopupMenu(getActivity(), publicAddLayout);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getItemId() == R.id.action_camera) {
								// Permissions are checked at tap time. When any is missing,
								// PermissionHelper asks for them and nothing else happens, so the
								// user must tap again after granting.
								if (PermissionHelper.areAllGranted(mPermissionsCamera, getActivity())) {
									// In avatar mode, the category flow is skipped and the
									// single-choice picker opens; its result is scaled and
									// uploaded as the avatar in onActivityResult.
									if (!mChkAvatar) {
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=true;
										mPrivate=false;
										mSecret=false;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_MAKE_PHOTO);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
									} else
										openImagePicker(true, REQUEST_CODE_MAKE_PHOTO);
								} else {
									PermissionHelper.requestPermissions(mPermissionsCamera, getActivity(), mFragment, false, true);
								}
								// Returning true marks the camera item as handled. The gallery
								// branch returns true only when it started the category flow;
								// otherwise it falls through to false.
								return true;
							}

							if (item.getItemId() == R.id.action_gallery) {
								if (PermissionHelper.areAllGranted(mPermissionsFiles, getActivity())) {
									if (!mChkAvatar){
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=true;
										mPrivate=false;
										mSecret=false;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_PICK_IMAGE);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
										return true;
									}
									openImagePicker(true, REQUEST_CODE_PICK_IMAGE);
								} else {
									PermissionHelper.requestPermissions(mPermissionsFiles, getActivity(), mFragment, false, true);
								}
							}

							return false;
						}
					});
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.profile_add_picture, popup.getMenu());
					popup.show();
				}
			});
			privateAddLayout = (RelativeLayout) mRootView.findViewById(R.id.privateAddLayout);
			privateAddLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Same menu as the public area, with only mPrivate set.
					PopupMenu popup = new PopupMenu(getActivity(), privateAddLayout);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getItemId() == R.id.action_camera) {
								if (PermissionHelper.areAllGranted(mPermissionsCamera, getActivity())) {
									if (!mChkAvatar){
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=false;
										mPrivate=true;
										mSecret=false;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_MAKE_PHOTO);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
									}
									else
										openImagePicker(true, REQUEST_CODE_MAKE_PHOTO);
								} else {
									PermissionHelper.requestPermissions(mPermissionsCamera, getActivity(), mFragment, false, true);
								}
								return true;
							}

							if (item.getItemId() == R.id.action_gallery) {
								if (PermissionHelper.areAllGranted(mPermissionsFiles, getActivity())) {
									if (!mChkAvatar){
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=false;
										mPrivate=true;
										mSecret=false;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_PICK_IMAGE);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
										return true;
									}
									openImagePicker(true, REQUEST_CODE_PICK_IMAGE);
								} else {
									PermissionHelper.requestPermissions(mPermissionsFiles, getActivity(), mFragment, false, true);
								}
							}

							return false;
						}
					});
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.profile_add_picture, popup.getMenu());
					popup.show();
				}
			});
			secretAddLayout = (RelativeLayout) mRootView.findViewById(R.id.secretAddLayout);
			secretAddLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Same menu as the public area, with only mSecret set.
					PopupMenu popup = new PopupMenu(getActivity(), secretAddLayout);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getItemId() == R.id.action_camera) {
								if (PermissionHelper.areAllGranted(mPermissionsCamera, getActivity())) {
									if (!mChkAvatar) {
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=false;
										mPrivate=false;
										mSecret=true;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_MAKE_PHOTO);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
									}
									else
										openImagePicker(true, REQUEST_CODE_MAKE_PHOTO);
								} else {
									PermissionHelper.requestPermissions(mPermissionsCamera, getActivity(), mFragment, false, true);
								}
								return true;
							}

							if (item.getItemId() == R.id.action_gallery) {
								if (PermissionHelper.areAllGranted(mPermissionsFiles, getActivity())) {
									if (!mChkAvatar) {
										Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

										mPublic=false;
										mPrivate=false;
										mSecret=true;

										intent.putExtra("singleChoice", false);
										intent.putExtra("requestType", REQUEST_CODE_PICK_IMAGE);
										intent.putExtra("categoryChooser", true);
										intent.putExtra("withPictureDescription", true);
										intent.putExtra("public", mPublic);
										intent.putExtra("private", mPrivate);
										intent.putExtra("secret", mSecret);
										startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
										return true;
									}
									openImagePicker(true, REQUEST_CODE_PICK_IMAGE);
								} else {
									PermissionHelper.requestPermissions(mPermissionsFiles, getActivity(), mFragment, false, true);
								}
							}

							return false;
						}
					});
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.profile_add_picture, popup.getMenu());
					popup.show();
				}
			});
			btnAddPicture = (Button) mRootView.findViewById(R.id.btnAddPicture);
			// Unlike the three add areas, this button lets the user tick any mix of categories, or
			// the avatar box, before the camera/gallery menu opens. The ticks write straight into
			// the shared fields, so they stay even when the user answers No.
			btnAddPicture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					View dialogView= View.inflate(getActivity(), R.layout.profile_access_picture_choice, null);
					final CheckBox chkAvatar = (CheckBox) dialogView.findViewById(R.id.chkAvatarPicture);
					final CheckBox chkPublic = (CheckBox) dialogView.findViewById(R.id.chkPublicPictures);
					final CheckBox chkPrivate = (CheckBox) dialogView.findViewById(R.id.chkPrivatePictures);
					final CheckBox chkSecret = (CheckBox) dialogView.findViewById(R.id.chkSecretPictures);

					// The category boxes start from the last choice. The avatar box starts
					// unchecked, and its listener changes mChkAvatar only when the box is toggled.
					chkPrivate.setChecked(mPrivate);
					chkPublic.setChecked(mPublic);
					chkSecret.setChecked(mSecret);

					chkAvatar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							// Avatar mode greys out the category boxes, since the avatar path
							// sends no category.
							mChkAvatar = isChecked;
							if (mChkAvatar) {
								chkPrivate.setEnabled(false);
								chkPublic.setEnabled(false);
								chkSecret.setEnabled(false);
							} else {
								chkPrivate.setEnabled(true);
								chkPublic.setEnabled(true);
								chkSecret.setEnabled(true);
							}
						}
					});
					chkPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mPublic = isChecked;
						}
					});
					chkPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mPrivate = isChecked;
						}
					});
					chkSecret.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mSecret = isChecked;
						}
					});
					// The dialog cannot be cancelled by tapping outside it, so the user must
					// answer. Only Yes shows the source menu, anchored on the add button.
					new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.category_chooser))
						.setView(dialogView)
						.setCancelable(false)
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PopupMenu btnAdd = new PopupMenu(getActivity(), btnAddPicture);
								btnAdd.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										if (item.getItemId() == R.id.action_camera) {
											if (PermissionHelper
												.areAllGranted(mPermissionsCamera, getActivity())) {
												// Here the category flags are not changed; the
												// intent carries whatever the dialog's boxes left in
												// them.
												if (!mChkAvatar) {

													Intent intent = new Intent(getActivity(),
														ImagePickerActivity.class);
													intent.putExtra("singleChoice", false);
													intent.putExtra("requestType", REQUEST_CODE_MAKE_PHOTO);
													intent.putExtra("categoryChooser", true);
													intent.putExtra("withPictureDescription", true);
													intent.putExtra("public", mPublic);
													intent.putExtra("private", mPrivate);
													intent.putExtra("secret", mSecret);
													startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
												} else
													openImagePicker(true, REQUEST_CODE_MAKE_PHOTO);
											} else {
												PermissionHelper.requestPermissions(mPermissionsCamera, getActivity(), mFragment, false, true);
											}
											return true;
										}

										if (item.getItemId() == R.id.action_gallery) {
											if (PermissionHelper
												.areAllGranted(mPermissionsFiles, getActivity())) {

												if (!mChkAvatar) {
													Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
													intent.putExtra("singleChoice", false);
													intent.putExtra("requestType", REQUEST_CODE_PICK_IMAGE);
													intent.putExtra("categoryChooser", true);
													intent.putExtra("withPictureDescription", true);
													intent.putExtra("public", mPublic);
													intent.putExtra("private", mPrivate);
													intent.putExtra("secret", mSecret);
													startTheActivityForResult(intent, REQUEST_CODE_ADD_PHOTOS_TO_PROFILE);
													return true;
												}
												openImagePicker(true, REQUEST_CODE_PICK_IMAGE);
											} else {
												PermissionHelper.requestPermissions(mPermissionsFiles, getActivity(), mFragment, false, true);
											}
										}

										return false;
									}
								});
								MenuInflater inflater = btnAdd.getMenuInflater();
								inflater.inflate(R.menu.profile_add_picture, btnAdd.getMenu());
								btnAdd.show();
							}

						}).show();
				}
			});

			// Each direct child of profileEntryContainer is one profile row, holding a field,
			// optional comment views and usually a visibility switch. The list keeps layout order,
			// which updateSwitchValues relies on.
			profileEntries = new ArrayList<>();
			profileEntryContainer = (ViewGroup) mRootView.findViewById(R.id.profileEntryContainer);
			for (int i = 0; i < profileEntryContainer.getChildCount(); i++) {

				profileEntries.add((ViewGroup) profileEntryContainer.getChildAt(i));
			}

			// The status and username fields get the touch listener here because the owner's row
			// loop further down covers only profileEntries.
			txtStatus.setOnTouchListener(EditTextOnTouchListener);
			txtUsername.setOnTouchListener(EditTextOnTouchListener);
			// Spinners mark the profile dirty on touch rather than in onItemSelected. This keeps
			// setSelection calls from updateProfileUI from counting as edits.
			View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						mDoProfileUpdate = true;
					}
					return false;
				}
			};
			txtUsername.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// An empty username disables the whole screen through disableAllButtons and
					// shows a red error. Typing a character enables it again, but only on the own
					// profile.
					if (s.toString().isEmpty()) {
						disableAllButtons();
						txtUsername.setError(Html.fromHtml( "<font color='red'>"
									+ getString(R.string.error_fill_in_username) + "</font>"));
					} else {
						if (ownProfile) {
							enableAllButtons();
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			spnGender.setOnTouchListener(spinnerTouchListener);
			// Each item-selected listener looks the spinner up again in rootView and lets
			// showComments show or hide the matching comment row. These listeners also fire for
			// selections made from code.
			spnGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnGender = (Spinner) rootView.findViewById(R.id.spnGender);
					showComments(mRootView,spnGender);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// The smoker spinner has no comment row and is absent from the showComments tables, so
			// it only gets the touch listener.
			spnSmoker.setOnTouchListener(spinnerTouchListener);
			spnRelationship.setOnTouchListener(spinnerTouchListener);
			spnRelationship.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnRelationship = (Spinner) rootView.findViewById(R.id.spnRelationship);
					showComments(mRootView,spnRelationship);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnSexualOrientation.setOnTouchListener(spinnerTouchListener);
			spnSexualOrientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnSexualOrientation = (Spinner) rootView.findViewById(R.id.spnSexualOrientation);
					showComments(mRootView,spnSexualOrientation);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnHairColor.setOnTouchListener(spinnerTouchListener);
			spnHairColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnHairColor = (Spinner) rootView.findViewById(R.id.spnHairColor);
					showComments(mRootView,spnHairColor);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnStature.setOnTouchListener(spinnerTouchListener);
			spnStature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnStature = (Spinner) rootView.findViewById(R.id.spnStature);
					showComments(mRootView,spnStature);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnHairLength.setOnTouchListener(spinnerTouchListener);
			spnHairLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnHairLength = (Spinner) rootView.findViewById(R.id.spnHairLength);
					showComments(mRootView,spnHairLength);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnEyeColor.setOnTouchListener(spinnerTouchListener);
			spnEyeColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnEyeColor = (Spinner) rootView.findViewById(R.id.spnEyeColor);
					showComments(mRootView,spnEyeColor);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnJewelry.setOnTouchListener(spinnerTouchListener);
			spnJewelry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnJewelry = (Spinner) rootView.findViewById(R.id.spnJewelry);
					showComments(mRootView,spnJewelry);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnOrigin.setOnTouchListener(spinnerTouchListener);
			spnOrigin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnOrigin = (Spinner) rootView.findViewById(R.id.spnOrigin);
					showComments(mRootView,spnOrigin);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnReligion.setOnTouchListener(spinnerTouchListener);
			spnReligion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnReligion = (Spinner) rootView.findViewById(R.id.spnReligion);
					showComments(mRootView,spnReligion);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnEducation.setOnTouchListener(spinnerTouchListener);
			spnEducation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnEducation = (Spinner) rootView.findViewById(R.id.spnEducation);
					showComments(mRootView,spnEducation);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnInterestedIn.setOnTouchListener(spinnerTouchListener);
			spnInterestedIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnInterestedIn = (Spinner) rootView.findViewById(R.id.spnInterestedIn);
					showComments(mRootView,spnInterestedIn);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spnLookingFor.setOnTouchListener(spinnerTouchListener);
			spnLookingFor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					final Spinner spnLookingFor = (Spinner) rootView.findViewById(R.id.spnLookingFor);
					showComments(mRootView,spnLookingFor);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Pictures are drawn from the database before the profile fields. For foreign
			// profiles, newer pictures arrive later through the service requests below and the
			// resulting database-change events.
			updateProfilePictures();

			OnClickListener more_information_listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					showAllEntries(v);
				}
			};

			Button addMoreInformation = (Button) mRootView.findViewById(R.id.btnAddMoreInformation);
			addMoreInformation.setOnClickListener(more_information_listener);

			// db.getProfile may return null. updateProfileUI then fills the form from an empty
			// Profile, which hides every row whose value is null.
			updateProfileUI(db.getProfile(mUser));

			if (ownProfile) {

				// Owner rows get the switch listener, and their text fields become single-line
				// with a done action and mark the profile dirty once touched.
				for (ViewGroup entry : profileEntries) {
					for (int i = 0; i < entry.getChildCount(); i++) {
						if (entry.getChildAt(i) instanceof Switch) {
							((Switch) entry.getChildAt(i)).setOnCheckedChangeListener(mSwitchOnCheckedChangeListener);
						}
						if (entry.getChildAt(i) instanceof EditText) {
							EditText temp = ((EditText) entry.getChildAt(i));
							temp.setImeOptions(EditorInfo.IME_ACTION_DONE);
							temp.setSingleLine();
							temp.setOnTouchListener(EditTextOnTouchListener);
						}
					}
				}
				txtUsername.setImeOptions(EditorInfo.IME_ACTION_DONE);
				txtUsername.setSingleLine();

				txtStatus.setImeOptions(EditorInfo.IME_ACTION_DONE);
				txtStatus.setSingleLine();
			} else {

				// A foreign profile's rows start hidden; the next updateProfileUI shows those that
				// have values.
				for (ViewGroup entry : profileEntries) {
					entry.setVisibility(View.GONE);
				}

				// fetch profile info from server
				Bundle b = new Bundle();
				b.putSerializable("user", mUser);
				// Service request 13 fetches the profile. onEventMainThread handles the same code
				// by reloading the profile from the database and redrawing.
				Intent intent = Utils.createServiceIntent(getActivity(), 13, b);
				getActivity().startService(intent);

				// fetch public, private and sexy pictures from server
				b = new Bundle();
				b.putSerializable("user", mUser);
				b.putInt("type", 1);
				// Request 15 is started once for each picture type 1, 2 and 3. Its completion is
				// only logged; redraws happen when a StringArrayHolder event names profile_picture
				// or file_store.
				intent = Utils.createServiceIntent(getActivity(), 15, b);
				getActivity().startService(intent);
				b = new Bundle();
				b.putSerializable("user", mUser);
				b.putInt("type", 2);
				intent = Utils.createServiceIntent(getActivity(), 15, b);
				getActivity().startService(intent);
				b = new Bundle();
				b.putSerializable("user", mUser);
				b.putInt("type", 3);
				intent = Utils.createServiceIntent(getActivity(), 15, b);
				getActivity().startService(intent);

				try {
					char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
					KeyStore ks = KeyStore.getInstance("BKS");
					InputStream in = getResources().openRawResource(
						R.raw.shakeit_trusted_certificates_store);
					try {
						ks.load(in, passphrase);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Editing controls, the lock and the owner-only counters are removed from a
				// foreign profile.
				addMoreInformation.setEnabled(false);
				addMoreInformation.setVisibility(View.GONE);
				publicAddLayout.setVisibility(View.GONE);
				privateAddLayout.setVisibility(View.GONE);
				secretAddLayout.setVisibility(View.GONE);
				close.setEnabled(false);
				close.setVisibility(View.GONE);
				imbLock.setVisibility(View.INVISIBLE);
				requestLayout.setVisibility(View.GONE);
				visitorsLayout.setVisibility(View.GONE);
				btnAddPicture.setVisibility(View.GONE);

				for (ViewGroup entry : profileEntries) {
					for (int i = 0; i < entry.getChildCount(); i++) {

						if(entry.getChildAt(i) instanceof EditText){

							RelativeLayout.LayoutParams
								layoutParams =
								(RelativeLayout.LayoutParams) ((EditText) entry.getChildAt(i))
									.getLayoutParams();
							// addRule with 0 clears the left anchor from the layout. Anchoring to
							// the right and top then places the disabled field at the row's right
							// edge instead of stretching it between both sides.
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							((EditText) entry.getChildAt(i)).setLayoutParams(layoutParams);

							((EditText) entry.getChildAt(i)).setEnabled(false);
						} else if(entry.getChildAt(i) instanceof Spinner){

							RelativeLayout.LayoutParams
								layoutParams =
								(RelativeLayout.LayoutParams) ((Spinner) entry.getChildAt(i))
									.getLayoutParams();
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							((Spinner) entry.getChildAt(i)).setLayoutParams(layoutParams);

							((Spinner) entry.getChildAt(i)).setEnabled(false);
						}else if(entry.getChildAt(i) instanceof CheckBox){

							// Check boxes are disabled and re-anchored to the top of the row and
							// moved out of the side anchors; switches are removed from view
							// because visitors cannot change them.
							CheckBox checkBox = (CheckBox) entry.getChildAt(i);
							TextView textView = (TextView) entry.getChildAt(i);
							RelativeLayout.LayoutParams
								layoutParams =
								(RelativeLayout.LayoutParams) ((CheckBox) entry.getChildAt(i))
									.getLayoutParams();
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							layoutParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							checkBox.setLayoutParams(layoutParams);

							checkBox.setEnabled(false);
						}

						if (entry.getChildAt(i) instanceof Switch) {
							View view = entry.getChildAt(i);
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// The counters are refreshed on every call, including when the cached view is reused.
		updateVisitorCount();
		updateRequestsCount();
		updateCommentsAndLikeCount();

		Pair<Long, Integer> userPair = configuration.getLoginPair();// get our own userId
		// The tutorial runs only on the own profile, and only until the preference
		// tutorial_activate_profile is false. showTutorial's last step or its abort button writes
		// false.
		if (userPair.first.longValue() == mUser.getUserId().longValue() &&
			userPair.second.intValue() == mUser.getSiteId().intValue()) {

			sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			if (sp.getBoolean("tutorial_activate_profile", true) == true) {
				showTutorial();
			}
		}

		imbLock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag holds the lock state: an empty string means unlocked, so a tap locks;
				// any other value unlocks. onResume calls lockUI, which sets the tag before the
				// user can tap.
				if (imbLock.getTag().equals("")) {
					lockUI();
				} else {
					unlockUI();
				}
			}
		});

		close = ((Button) mRootView.findViewById(R.id.btnCloseInformation));
		// Collapses the form: every row is hidden, then rows whose switch is checked are shown
		// again, and the add-more button returns.
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((Button) mRootView.findViewById(R.id.btnAddMoreInformation)).setVisibility(View.VISIBLE);
				close.setVisibility(View.GONE);
				for (ViewGroup entry : profileEntries) {
					entry.setVisibility(View.GONE);
					for (int i = 0; i < entry.getChildCount(); i++) {
						if (entry.getChildAt(i) instanceof Switch
							&& ((Switch) entry.getChildAt(i)).isChecked()) {
							entry.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

		return mRootView;
	}

	/**
	 * Finds the spinner's position in spn_id and uses it to index the comment layout names and the
	 * switch ids, so these lists must stay aligned. The comment layout is found by resource name
	 * through getIdentifier in the package at.g4g.shakeit. A spinner missing from spn_id gives
	 * index -1, and get throws.
	 */
	private void showComments(View view, Spinner spinner) {
		ArrayList<String> txtViews_string_id=new ArrayList<>();
		txtViews_string_id.add(0, "optGenderComment");
		txtViews_string_id.add(1, "optRelationshipComment");
		txtViews_string_id.add(2, "optSexOrientComment");
		txtViews_string_id.add(3, "optHaircolourComment");
		txtViews_string_id.add(4, "optFigureComment");
		txtViews_string_id.add(5, "optHairLengthComment");
		txtViews_string_id.add(6, "optEyeColourComment");
		txtViews_string_id.add(7, "optJewelryComment");
		txtViews_string_id.add(8, "optAncestryComment");
		txtViews_string_id.add(9, "optReligionComment");
		txtViews_string_id.add(10, "optEducationComment");
		txtViews_string_id.add(11, "optInterestedInComment");
		txtViews_string_id.add(12, "optLookingForComment");

		ArrayList<Integer> spn_id=new ArrayList<>();
		spn_id.add(0, R.id.spnGender);
		spn_id.add(1, R.id.spnRelationship);
		spn_id.add(2, R.id.spnSexualOrientation);
		spn_id.add(3, R.id.spnHairColor);
		spn_id.add(4, R.id.spnStature);
		spn_id.add(5, R.id.spnHairLength);
		spn_id.add(6, R.id.spnEyeColor);
		spn_id.add(7, R.id.spnJewelry);
		spn_id.add(8, R.id.spnOrigin);
		spn_id.add(9, R.id.spnReligion);
		spn_id.add(10, R.id.spnEducation);
		spn_id.add(11, R.id.spnInterestedIn);
		spn_id.add(12, R.id.spnLookingFor);

		ArrayList<Integer> switches=new ArrayList<>();
		switches.add(0, R.id.switch2);
		switches.add(1, R.id.switch29);
		switches.add(2, R.id.switch4);
		switches.add(3, R.id.switch9);
		switches.add(4, R.id.switch11);
		switches.add(5, R.id.switch13);
		switches.add(6, R.id.switch15);
		switches.add(7, R.id.switch17);
		switches.add(8, R.id.switch20);
		switches.add(9, R.id.switch22);
		switches.add(10, R.id.switch24);
		switches.add(11, R.id.switch26);
		switches.add(12, R.id.switch31);
		switches.add(13, R.id.switch33);

		int intId=spinner.getId();
		int pos=spn_id.indexOf(intId);
		String id=txtViews_string_id.get(pos);
		int res_id = getResources().getIdentifier(id, "id", "at.g4g.shakeit");
		RelativeLayout layout = (RelativeLayout) view.findViewById(res_id);

		// The selected item's toString is compared with the localized not_applicable text. A match
		// shows the comment row; any other choice hides it and unchecks the switch at the same
		// position.
		String selNg = spinner.getSelectedItem().toString();
		Switch sw_Ng = (Switch) view.findViewById(switches.get(pos));

		if (selNg.equals(getResources().getString(R.string.not_applicable))) {
			layout.setVisibility(View.VISIBLE);
		} else
		{
			layout.setVisibility(View.GONE);
			sw_Ng.setChecked(false);
		}

	}

	/**
	 * Disables the buttons, the picture tables, every row child and the status field, hides the
	 * action bar and tells the activity to disable its navigation. enableAllButtons reverses these
	 * same steps.
	 */
	public void disableAllButtons() {
		mListener.setEnableStateOfNavigationButtons(false);
		btnAddPicture.setEnabled(false);
		btnRequests.setEnabled(false);
		btnBeitraege.setEnabled(false);
		btnVisitors.setEnabled(false);
		getActivity().getActionBar().hide();
		tblPrivatePictures.setEnabled(false);
		tblPublicPictures.setEnabled(false);
		tblSexyPictures.setEnabled(false);
		for (ViewGroup entry : profileEntries) {
			for (int i = 0; i < entry.getChildCount(); i++) {
				entry.getChildAt(i).setEnabled(false);
			}
		}
		txtStatus.setEnabled(false);

	}

	public void enableAllButtons() {
		mListener.setEnableStateOfNavigationButtons(true);
		btnAddPicture.setEnabled(true);
		btnRequests.setEnabled(true);
		btnBeitraege.setEnabled(true);
		btnVisitors.setEnabled(true);
		getActivity().getActionBar().show();
		tblPrivatePictures.setEnabled(true);
		tblPublicPictures.setEnabled(true);
		tblSexyPictures.setEnabled(true);
		for (ViewGroup entry : profileEntries) {
			for (int i = 0; i < entry.getChildCount(); i++) {
				entry.getChildAt(i).setEnabled(true);
			}
		}
		txtStatus.setEnabled(true);
	}

	/**
	 * Read-only mode: switches are hidden, and every other row child, the username and the status
	 * are disabled. The lock button stays enabled so it can unlock again, and the tag open marks
	 * the locked state for its click handler.
	 */
	public void lockUI() {
		for (ViewGroup entry : profileEntries) {
			for (int i = 0; i < entry.getChildCount(); i++) {
				if (entry.getChildAt(i) instanceof Switch) {
					entry.getChildAt(i).setVisibility(View.GONE);
				} else {
					entry.getChildAt(i).setEnabled(false);
				}
			}
		}

		imbLock.setEnabled(true);
		txtUsername.setEnabled(false);
		txtStatus.setEnabled(false);

		imbLock.setImageResource(R.drawable.lock_green);
		imbLock.setTag("open");
	}

	/**
	 * Reverses lockUI: switches come back, row children and the two header fields are enabled, and
	 * the empty tag marks the unlocked state.
	 */
	public void unlockUI() {
		for (ViewGroup entry : profileEntries) {
			for (int i = 0; i < entry.getChildCount(); i++) {
				if (entry.getChildAt(i) instanceof Switch) {
					entry.getChildAt(i).setVisibility(View.VISIBLE);
				} else {
					entry.getChildAt(i).setEnabled(true);
				}
			}
		}

		txtUsername.setEnabled(true);
		txtStatus.setEnabled(true);

		imbLock.setImageResource(R.drawable.openlockgreen);
		imbLock.setTag("");
	}

	/**
	 * Works on the first Switch among the view's row siblings. On a foreign profile, the whole row
	 * is hidden. On the own profile, the switch is set to the inverse of value, and unless all
	 * entries are shown the row is hidden for true and shown for false. For example, value false
	 * checks the switch and shows the row.
	 */
	private void setSwitchValue(View view, boolean value) {
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof Switch) {
				if(!ownProfile)
				{
					parent.setVisibility(View.GONE);
				}
				else {
					((Switch) parent.getChildAt(i)).setChecked(!value);
					if (!allEntriesShown) {
						if (value)
						{
							parent.setVisibility(View.GONE);
						}
						else
						{
							parent.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Mirror of setSwitchValue: returns true when the row's switch is unchecked and false when it
	 * is checked. A row without a switch yields false. updateProfile stores these values, so a
	 * save-and-load round trip keeps each switch state.
	 */
	private boolean getSwitchValue(View view) {
		boolean value = false;
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof Switch) {
				if (!((Switch) parent.getChildAt(i)).isChecked()) {
					value = true;
				} else {
					value = false;
				}
				break;
			}
		}
		return value;
	}

	/**
	 * A null value hides the row, unless all entries are shown, and leaves the field as it was.
	 * Otherwise the row is shown and the value written by view type. A Date goes to the hint
	 * through setDateText, and other values go into an EditText with String.valueOf. Integer or
	 * String keys use the matching setSpinnerItem overload with the list in test, and a Boolean
	 * sets a CheckBox.
	 */
	private void setEntryAndVisibility(View view, Object value, ArrayList test) {

		ViewGroup parent = (ViewGroup) view.getParent();
		if (value == null) {
			if (!allEntriesShown) {
				parent.setVisibility(View.GONE);
			}
			return;
		}

		parent.setVisibility(View.VISIBLE);

		if (view instanceof EditText) {
			// fill EditText
			EditText editText = (EditText) view;

			if (value instanceof Date) {
				setDateText(editText, (Date) value);
			} else {
				editText.setText(String.valueOf(value));
			}
		} else if (view instanceof Spinner) {
			Spinner sel = (Spinner) view;
			if (value instanceof Integer)
				setSpinnerItem(sel, test, (Integer) value);
			else if(value instanceof String)
				setSpinnerItem(sel, test, (String) value);
		} else if (view instanceof CheckBox) {
			((CheckBox) view).setChecked((Boolean) value);
		}
	}

	/**
	 * Sets the first switch in each row, in row order, from the list, with k skipping stored
	 * positions. Switches 0 and 1 read indexes 0 and 1. When i reaches 2, k becomes 1, so switch 2
	 * reads index 3, and switches 3 to 6 read 4 to 7. Switch 7 reads 9 and switch 8 reads 11. Rows
	 * without a switch use no index, and a null list changes nothing.
	 */
	private void updateSwitchValues(ArrayList<Boolean> arrayList) {
		if (arrayList != null) {
			int i = 0;
			int k = 0;
			for (ViewGroup entry : profileEntries) {
				for (int j = 0; j < entry.getChildCount(); j++) {
					if (entry.getChildAt(j) instanceof Switch) {
						if (i == 2 || i == 7 || i == 8) {
							k++;
						}
						((Switch) entry.getChildAt(j)).setChecked(arrayList.get(i + k));
						i++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes the date into the hint, not the text, formatted for the device locale, and records it
	 * in mBirthdate. The birthdate click handler and updateProfile parse that hint back when
	 * mBirthdate is null.
	 */
	private void setDateText(EditText target, Date time) {

		if (time == null) {
			// A null time falls back to a fixed default built with the deprecated Date
			// constructor, whose year argument counts from 1900.
			time = new Date(100, 0, 1);
		}

		target.setHint(android.text.format.DateFormat.getDateFormat(getActivity()).format(time));
		mBirthdate = time;
	}

	/**
	 * Redraws the whole form from one profile: header fields come from mUser, each row goes
	 * through setEntryAndVisibility, and on the own profile the visibility switches are set from
	 * getIsPublic.
	 */
	private void updateProfileUI(Profile profile) {

		if (profile == null) {
			profile = new Profile();
		}

		Activity activity = getActivity();
		mListener.setActionBarTitle(mUser.getUsername());
		txtStatus.setText(mUser.getStatusMessage());
		txtUsername.setText(mUser.getUsername());

		// Interested-in, looking-for and jewelry are stored as byte arrays, and only the first
		// byte is read, so the byte order set below does not change the value. A null or empty
		// array throws inside the try and leaves the Integer null, which hides that row.
		Integer sonGenderAlias = null;
		Integer sonLookingFor = null;
		Integer sonJewelry = null;
		try {
			ByteBuffer buffer = ByteBuffer.wrap(profile.getInterestedIn());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// get returns a signed byte, so keys only round-trip within 0 to 127. updateProfile
			// writes the low 8 bits, so a key of 200 would read back as -56.
			sonGenderAlias = (int) buffer.get();
			buffer.clear();
		} catch (Exception e) {
			// do nothing when no gender alias interested in int was saved..
		}
		try {
			ByteBuffer buffer = ByteBuffer.wrap(profile.getLookingFor());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			sonLookingFor = (int) buffer.get();
			buffer.clear();
		} catch (Exception e) {
			// do nothing when no looking for int was saved..
		}
		try {
			ByteBuffer buffer = ByteBuffer.wrap(profile.getJewelry());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			sonJewelry = (int) buffer.get();
			buffer.clear();
		} catch (Exception e) {
			// do nothing when no jewelry int was saved..
		}

		setEntryAndVisibility(txtFirstname, profile.getFirstName(), null);
		setEntryAndVisibility(txtLastname, profile.getLastName(), null);
		setEntryAndVisibility(spnGender, profile.getGender(), Utils.genderItems(activity));
		setEntryAndVisibility(txtGenderComment, profile.getGenderComment(), null);
		setEntryAndVisibility(txtLivesAt, profile.getLivesAt(), null);
		setEntryAndVisibility(txtBirthDate, profile.getBirthDate(), null);
		setEntryAndVisibility(spnSexualOrientation, profile.getSexualOrientation(), Utils.sexualOrientationItems(activity));
		setEntryAndVisibility(txtSexualOrientationComment, profile.getSexualOrientationComment(), null);
		setEntryAndVisibility(txtHeight, profile.getHeight(), null);
		setEntryAndVisibility(txtWeight, profile.getWeight(), null);
		setEntryAndVisibility(spnHairColor, profile.getHairColor(), Utils.colorItems(activity));
		setEntryAndVisibility(txtHairColorComment, profile.getHairColorComment(), null);
		setEntryAndVisibility(spnStature, profile.getStature(), Utils.bodyTypeItems(activity));
		setEntryAndVisibility(txtStatureComment, profile.getStatureComment(), null);
		setEntryAndVisibility(spnHairLength, profile.getHairLength(), Utils.hairLengthItems(activity));
		setEntryAndVisibility(txtHairLengthComment, profile.getHairLengthComment(), null);
		setEntryAndVisibility(spnEyeColor, profile.getEyeColor(), Utils.hairColorItems(activity));
		setEntryAndVisibility(txtEyeColorComment, profile.getEyeColorComment(), null);
		setEntryAndVisibility(spnJewelry, sonJewelry, Utils.jewelryItems(activity));
		setEntryAndVisibility(txtJewelryComment, profile.getJewelryComment(), null);
		// The stored Boolean is turned into the yes/no key: true selects key 1, false key 0, and
		// null hides the row.
		setEntryAndVisibility(spnSmoker, profile.getSmoker() == null ? null :
			Integer.valueOf(profile.getSmoker().booleanValue() ? 1 : 0), Utils.yesNoItems(activity));
		setEntryAndVisibility(spnOrigin, profile.getOrigin(), Utils.countryItems(activity));
		setEntryAndVisibility(txtOriginComment, profile.getOriginComment(), null);
		setEntryAndVisibility(txtChildren, profile.getChildren(), null);
		setEntryAndVisibility(txtChildrenComment, profile.getChildrenComment(), null);
		setEntryAndVisibility(spnReligion, profile.getReligion(), Utils.religionItems(activity));
		setEntryAndVisibility(txtReligionComment, profile.getReligionComment(), null);
		setEntryAndVisibility(txtLivingSituation, profile.getLivingSituation(), null);
		setEntryAndVisibility(spnEducation, profile.getEducation(), Utils.educationItems(activity));
		setEntryAndVisibility(txtEducationComment, profile.getEducationComment(), null);
		setEntryAndVisibility(txtJob, profile.getJob(), null);
		setEntryAndVisibility(txtIncome, profile.getIncome(), null);
		setEntryAndVisibility(spnRelationship, profile.getRelationship(), Utils.relationshipStatusItems(activity));
		setEntryAndVisibility(txtRelationshipComment, profile.getRelationshipComment(), null);
		setEntryAndVisibility(spnInterestedIn, sonGenderAlias, Utils.genderItemsAlias(activity));
		setEntryAndVisibility(txtInterestedInComment, profile.getInterestedInComment(), null);
		setEntryAndVisibility(spnLookingFor, sonLookingFor, Utils.lookingForItems(activity));
		setEntryAndVisibility(txtLookingForComment, profile.getLookingForComment(), null);
		setEntryAndVisibility(txtDescription, profile.getDescription(), null);

		Pair<Long, Integer> userPair = configuration.getLoginPair();// get our own userId
		if (userPair.first.longValue() == mUser.getUserId().longValue() &&
			userPair.second.intValue() == mUser.getSiteId().intValue()) {

			// Indexes follow the order in which updateProfile writes switch flags. Positions 2, 7
			// and 8 are written there but not read here, and the list must hold at least 42
			// entries or get throws.
			ArrayList<Boolean> activatedSwitches = profile.getIsPublic();
			if (activatedSwitches != null) {
				setSwitchValue(txtFirstname, activatedSwitches.get(0));
				setSwitchValue(txtLastname, activatedSwitches.get(1));
				setSwitchValue(spnGender, activatedSwitches.get(3));
				setSwitchValue(txtGenderComment, activatedSwitches.get(4));
				setSwitchValue(txtBirthDate, activatedSwitches.get(5));
				setSwitchValue(txtLivesAt, activatedSwitches.get(6));
				setSwitchValue(spnSexualOrientation, activatedSwitches.get(9));
				setSwitchValue(txtSexualOrientationComment, activatedSwitches.get(10));
				setSwitchValue(txtHeight, activatedSwitches.get(11));
				setSwitchValue(txtWeight, activatedSwitches.get(12));
				setSwitchValue(spnHairColor, activatedSwitches.get(13));
				setSwitchValue(txtHairColorComment, activatedSwitches.get(14));
				setSwitchValue(spnStature, activatedSwitches.get(15));
				setSwitchValue(txtStatureComment, activatedSwitches.get(16));
				setSwitchValue(spnHairLength, activatedSwitches.get(17));
				setSwitchValue(txtHairLengthComment, activatedSwitches.get(18));
				setSwitchValue(spnEyeColor, activatedSwitches.get(19));
				setSwitchValue(txtEyeColorComment, activatedSwitches.get(20));
				setSwitchValue(spnJewelry, activatedSwitches.get(21));
				setSwitchValue(txtJewelryComment, activatedSwitches.get(22));
				setSwitchValue(spnSmoker, activatedSwitches.get(23));
				setSwitchValue(spnOrigin, activatedSwitches.get(24));
				setSwitchValue(txtOriginComment, activatedSwitches.get(25));
				setSwitchValue(txtChildren, activatedSwitches.get(26));
				setSwitchValue(txtChildrenComment, activatedSwitches.get(27));
				setSwitchValue(spnReligion, activatedSwitches.get(28));
				setSwitchValue(txtReligionComment, activatedSwitches.get(29));
				setSwitchValue(txtLivingSituation, activatedSwitches.get(30));
				setSwitchValue(spnEducation, activatedSwitches.get(31));
				setSwitchValue(txtEducationComment, activatedSwitches.get(32));
				setSwitchValue(txtJob, activatedSwitches.get(33));
				setSwitchValue(txtIncome, activatedSwitches.get(34));
				setSwitchValue(spnRelationship, activatedSwitches.get(35));
				setSwitchValue(txtRelationshipComment, activatedSwitches.get(36));
				setSwitchValue(spnInterestedIn, activatedSwitches.get(37));
				setSwitchValue(txtInterestedInComment, activatedSwitches.get(38));
				setSwitchValue(spnLookingFor, activatedSwitches.get(39));
				setSwitchValue(txtLookingForComment, activatedSwitches.get(40));
				setSwitchValue(txtDescription, activatedSwitches.get(41));
			}
		}
	}

	/**
	 * Picks the next free key above fragmentCount. For example, with the count at 2 and keys 1 and
	 * 3 in use, the count goes to 3, which is taken, so the fragment gets key and tag 4. The key
	 * is stored in fragHash right after the add transaction is committed.
	 */
	public void addCnsFragment(ContactNotificationSettings cns) {

		ContactNotificationSettingsFragment cnfFrag = new ContactNotificationSettingsFragment();
		Bundle args = new Bundle();
		args.putSerializable("contactNotificationSettings", cns);
		cnfFrag.setArguments(args);
		fragmentCount++;
		while (fragHash.containsKey(fragmentCount)) {
			fragmentCount++;
		}
		getChildFragmentManager().beginTransaction().add(fragmentLayout.getId(), cnfFrag, String.valueOf(fragmentCount))
			.commit();
		fragHash.put(fragmentCount, cnfFrag);
	}

	/**
	 * The count is decremented and the entry is removed by the key parsed from the fragment's tag.
	 * A fragment without a tag stays in fragHash but is still removed from the child manager.
	 */
	public void removeCnsFragment(ContactNotificationSettingsFragment cnsFrag) {

		fragmentCount--;
		if (cnsFrag.getTag() != null)
			fragHash.remove(Integer.parseInt(cnsFrag.getTag()));
		getChildFragmentManager().beginTransaction().remove(cnsFrag).commit();
	}

	public void updateCns() {
	}

	/**
	 * Checks notification time windows for overlap on a grid of 48 half-hour slots, with times in
	 * seconds since midnight. A setting missing either time is ignored. Start and end must be
	 * below 86400 so that slot indexes stay within 0 to 47.
	 */
	public boolean checkForTimeProblems(ArrayList<ContactNotificationSettings> cns) {
		boolean returnFlag = false;

		// one slot per half hour of the day
		timeCheckList = new int[48];
		for (ContactNotificationSettings temp : cns) {

			if (temp.getStartTime() == null || temp.getEndTime() == null) {
				continue;
			}
			if (temp.getStartTime() <= temp.getEndTime()) {
				// Each slot from the start slot up to, but not including, the end slot is counted.
				// For example, start 3600 and end 9000 give slots 2 to 4, because 9000 / 1800 = 5
				// is exclusive.
				for (int i = temp.getStartTime() / 1800; i < temp.getEndTime() / 1800; i++) {
					timeCheckList[i]++;
				}
			} else {
				for (int i = temp.getStartTime() / 1800; i < 48; i++) {
					timeCheckList[i]++;
				}
				for (int i = 0; i < temp.getEndTime() / 1800; i++) {
					timeCheckList[i]++;
				}
			}
		}
		// Any slot used by two windows is an overlap: a toast is shown and false is returned. true
		// means no slot is used twice.
		for (int i = 0; i < 48; i++) {
			if (timeCheckList[i] > 1) {
				Toast.makeText(getActivity(), "Your times are overlapping!!!", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "overlapping");
				return returnFlag;
			}
		}
		returnFlag = true;
		return returnFlag;
	}

	/**
	 * Collects the current settings from every child fragment through buildSettings and checks
	 * them together.
	 */
	public boolean checkForTimeProblems() {

		ArrayList<ContactNotificationSettings> cns = new ArrayList<>();
		for (ContactNotificationSettingsFragment cnsFrag : fragHash.values()) {
			cns.add(cnsFrag.buildSettings());
		}
		return checkForTimeProblems(cns);
	}

	protected void onPostExecute(Void unused) {

		if (isAdded()) {
			getResources().getString(R.string.app_name);
		}
	}

	/**
	 * Each resume redraws pictures from the database and starts in the locked state. register must
	 * pair with unregister in onPause, because greenrobot EventBus delivers to the
	 * onEventMainThread methods only while this fragment is registered.
	 */
	@Override
	public void onResume() {

		super.onResume();
		updateProfilePictures();
		lockUI();
		Log.d(TAG, "onResume");

		EventBus.getDefault().register(this);
		Log.d(TAG, "registered serviceBroadcastReceiver");
		Log.d(TAG, "registered dataUpdatedBroadcastReceiver");
	}

	/**
	 * Reports whether any item of the primary clip, coerced to text, contains the file's full
	 * path. With no clip, getPrimaryClip returns null, and the NullPointerException is answered
	 * with false.
	 */
	@SuppressLint("NewApi")
	private boolean isPictureInClipboard(StoredFile storedFile) {
		try {
			ClipboardManager clipboards =
				(ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
			for (int i = 0; i < clipboards.getPrimaryClip().getItemCount(); i++) {
				Log.d(storedFile.getFullPath(getActivity()), clipboards.getPrimaryClip().getItemAt(i).coerceToText(getView().getContext()).toString());
				if (clipboards.getPrimaryClip().getItemAt(i).coerceToText(getActivity()).toString().contains(storedFile.getFullPath(getActivity()))) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			return false;
		}
		return false;
	}

	/**
	 * For each picture whose stored file has status 100 and whose path is not on the clipboard,
	 * deletes the file on disk, marks it uncached with status 0 and collects it. All collected
	 * records are saved together at the end. An exception on one picture is logged and skips only
	 * that picture.
	 */
	private void deletePictureData(ArrayList<Picture> pictures){
		StoredFile f;
		ArrayList<StoredFile> storedFiles = new ArrayList<>();
		for(Picture p : pictures) {
			try {
				f = p.getFile();
				Log.d(String.valueOf(Build.VERSION_CODES.HONEYCOMB), String.valueOf(Build.VERSION.SDK_INT));
				// Before Honeycomb, the clipboard is not checked and the file counts as not on the
				// clipboard.
				boolean clipboard =
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? false : isPictureInClipboard(f));
				if (f.getStatus() == 100 && !clipboard) {
					new File(f.getFullPath(getView().getContext())).delete();
					f.setCached(false);
					f.setStatus(0);
					storedFiles.add(f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.saveFileStores(storedFiles);
	}
	/**
	 * Unregisters the event subscription and detaches the shared watcher from every field, so in
	 * the next session a field must be touched again before edits count. It then sends the profile
	 * once if anything was marked dirty.
	 */
	@Override
	public void onPause() {

		super.onPause();
		Log.d(TAG, "onPause");

		EventBus.getDefault().unregister(this);
		Log.d(TAG, "unregistered serviceBroadcastReceiver");
		Log.d(TAG, "unregistered dataUpdatedBroadcastReceiver");
		txtBirthDate.removeTextChangedListener(mTextWatcher);
		txtChildren.removeTextChangedListener(mTextWatcher);
		txtChildrenComment.removeTextChangedListener(mTextWatcher);
		txtDescription.removeTextChangedListener(mTextWatcher);
		txtEducationComment.removeTextChangedListener(mTextWatcher);
		txtEyeColorComment.removeTextChangedListener(mTextWatcher);
		txtFirstname.removeTextChangedListener(mTextWatcher);
		txtGenderComment.removeTextChangedListener(mTextWatcher);
		txtHairColorComment.removeTextChangedListener(mTextWatcher);
		txtHairLengthComment.removeTextChangedListener(mTextWatcher);
		txtHeight.removeTextChangedListener(mTextWatcher);
		txtIncome.removeTextChangedListener(mTextWatcher);
		txtInterestedInComment.removeTextChangedListener(mTextWatcher);
		txtJewelryComment.removeTextChangedListener(mTextWatcher);
		txtJob.removeTextChangedListener(mTextWatcher);
		txtLastname.removeTextChangedListener(mTextWatcher);
		txtLivesAt.removeTextChangedListener(mTextWatcher);
		txtLivingSituation.removeTextChangedListener(mTextWatcher);
		txtLookingForComment.removeTextChangedListener(mTextWatcher);
		txtOriginComment.removeTextChangedListener(mTextWatcher);
		txtRelationshipComment.removeTextChangedListener(mTextWatcher);
		txtReligionComment.removeTextChangedListener(mTextWatcher);
		txtSexualOrientationComment.removeTextChangedListener(mTextWatcher);
		txtStatureComment.removeTextChangedListener(mTextWatcher);
		txtStatus.removeTextChangedListener(mTextWatcher);
		txtUsername.removeTextChangedListener(mTextWatcher);
		txtWeight.removeTextChangedListener(mTextWatcher);

		if (mDoProfileUpdate) {
			// The flag is cleared before updateProfile runs, so an exception inside it does not
			// cause another send on the next pause.
			mDoProfileUpdate = false;
			updateProfile();
		}

	}

	/**
	 * Tests the lowest bit, which also holds for negative numbers, since -3 & 1 is 1.
	 */
	boolean isOdd(int i) {
		return (i & 1) != 0;
	}

	/**
	 * Reads pictures from db and updates picture table
	 */
	private void updateProfilePictures() {

		// Types 1, 2 and 3 are public, private and sexy, matching the table and icon maps below
		// and the type values sent to the upload service in onActivityResult.
		int[] types = new int[] {1, 2, 3};

		SparseArray<TableLayout> tableMap = new SparseArray<>();
		tableMap.put(1, tblPublicPictures);
		tableMap.put(2, tblPrivatePictures);
		tableMap.put(3, tblSexyPictures);

		// Holds the category icons, not the count texts. updatePicturesUI hides an icon once a
		// picture in its grid is drawn, and an empty category makes it visible again below.
		SparseArray<View> txtCountViewMap = new SparseArray<>();
		txtCountViewMap.put(1, imgPublic);
		txtCountViewMap.put(2, imgPrivate);
		txtCountViewMap.put(3, imgSexy);

		for (int type : types) {
			ArrayList<Picture> pictureList = db.getProfilePictures(mUser.getUserId().longValue(),
				mUser.getSiteId().intValue(),
				type);

			// The count shows every picture in the category, including those without thumbnail
			// data, while only the trimmed list is drawn.
			if (type == 1) {
				((TextView) mRootView.findViewById(R.id.txtPublicCount)).setText(String.valueOf(pictureList.size()));
			} else if (type == 2) {
				txtPrivateCount.setText(String.valueOf(pictureList.size()));
			} else if (type == 3) {
				txtSexyCount.setText(String.valueOf(pictureList.size()));
			}

			TableLayout layout = tableMap.get(type);
			ArrayList<Picture> trimmedList = new ArrayList<>();
			int i = 0;
			for (Picture picture : pictureList) {

				// Pictures without data are skipped and not counted. The break after adding, once
				// i reaches 5, caps the list at MAX_PICTURES_SHOWN, so ten pictures with data
				// yield the first six.
				if (picture.getData() == null) {
					continue;
				}

				trimmedList.add(picture);
				if (i >= MAX_PICTURES_SHOWN - 1) {
					break;
				}
				i++;
			}

			View txtCount = txtCountViewMap.get(type);

			updatePicturesUI(layout, trimmedList, txtCount);
			if (pictureList.size() == 0) {
				txtCount.setVisibility(View.VISIBLE);
			} else {
				hasImages = true;
			}
		}
	}

	/**
	 * Places pictures into a table, reusing existing rows and cells and inflating any that are
	 * missing. With more than three pictures it makes two columns: odd i starts a new row, so i =
	 * 1 to 6 go to rows 0, 0, 1, 1, 2, 2. With three or fewer, every picture starts a new row,
	 * giving one column.
	 */
	private void updatePicturesUI(TableLayout layout, ArrayList<Picture> pictures, final View progressIndicator) {
		int i = 0;
		int n = 0;
		for (Picture picture : pictures) {

			i++;
			if (isOdd(i)) {
				n++;
			} else {
				if (pictures.size() <= 3) {
					n++;
				}
			}

			// Row index is n - 1. Cell index is i / n - 1 with integer division: for two columns,
			// i = 5 with n = 3 gives cell 0 and i = 6 gives cell 1; for one column, i = n always
			// gives cell 0.
			TableRow row = (TableRow) layout.getChildAt(n - 1);
			if (row == null) {
				row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.dummy_table_row, layout, false);
				layout.addView(row, n - 1);
			}

			View cell = row.getChildAt((i / n) - 1);
			if (cell == null) {
				cell = getActivity().getLayoutInflater().inflate(R.layout.profile_picture_item, row, false);
				row.addView(cell, (i / n) - 1);
			}

			ImageView imgPicture = (ImageView) cell.findViewById(R.id.imgProfilePicture);
			View loadingIndicator = cell.findViewById(R.id.prgProfilePicture);
			TextView loadingIndicatorText = (TextView) cell.findViewById(R.id.txtProgProfilePicture);

			// A status other than 100 means only the stored thumbnail bytes are available. They
			// are shown when they decode; otherwise the status is shown as a percentage with a
			// download icon.
			if (picture.getFile().getStatus() != 100) {

				byte[] imgData = picture.getData();
				Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				if (bitmap != null) {

					loadingIndicator.setVisibility(View.GONE);
					loadingIndicatorText.setVisibility(View.GONE);
					imgPicture.setImageBitmap(bitmap);
				} else {

					int progress = picture.getFile().getStatus();
					loadingIndicator.setVisibility(View.VISIBLE);
					loadingIndicatorText.setVisibility(View.VISIBLE);
					loadingIndicatorText.setText(String.valueOf(progress) + "%");
					imgPicture.setImageResource(R.drawable.ic_action_download);
				}

				// The first drawn picture hides the category icon, which updateProfilePictures
				// shows only for empty categories.
				if (progressIndicator.getVisibility() == View.VISIBLE) {
					progressIndicator.setVisibility(View.INVISIBLE);
				}
			} else {

				// Status 100 means the full file is on disk. It is loaded asynchronously from a
				// file URI, and the category icon is hidden when loading completes.
				imageLoader.displayImage("file://" + picture.getFile().getFullPath(getActivity()), imgPicture, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (progressIndicator.getVisibility() == View.VISIBLE) {
							progressIndicator.setVisibility(View.INVISIBLE);
						}
					}
				});

				loadingIndicator.setVisibility(View.GONE);
				loadingIndicatorText.setVisibility(View.GONE);
			}
			cell.requestLayout();
		}
	}

	/**
	 * Foreign profiles get a report-abuse item, pinned to the action bar from Honeycomb on.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.profile, menu);
		Pair<Long, Integer> userPair = configuration.getLoginPair();// get our own userId
		if (userPair.first.longValue() != mUser.getUserId().longValue() ||
			userPair.second.intValue() != mUser.getSiteId().intValue()) {
			MenuItem item = menu.add(0, R.id.action_report_abuse, 100, R.string.action_reportAbuse);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			item.setIcon(R.drawable.ic_action_alerts_and_states_error);
		}

		super.onCreateOptionsMenu(menu, inflater);

		// R.menu.profile must contain action_allMessagesRead, since findItem would otherwise
		// return null.
		menu.findItem(R.id.action_allMessagesRead).setVisible(false);
	}

	/**
	 * Compares both the user id and the site id with the stored login pair; mUser must already be
	 * set.
	 */
	public boolean isLoggedIn() {

		Pair<Long, Integer> userPair = configuration.getLoginPair(); // get our own userId
		return userPair.first.longValue() == mUser.getUserId().longValue() &&
			userPair.second.intValue() == mUser.getSiteId().intValue();
	}

	/**
	 * Settings opens the app settings for the owner and the contact settings for anyone else.
	 * Report abuse starts ReportAbuseActivity with this user's ids, name and avatar file. Both
	 * return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = true;
		int itemId = item.getItemId();

		if (itemId == R.id.action_settings) {
			if (ownProfile) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			} else {
				mListener.onShowContactSettings(mUser);
			}
		} else if (itemId == R.id.action_report_abuse) {
			Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
			intent.putExtra("contentTyp", 1);
			intent.putExtra("objectId", mUser.getUserId());
			intent.putExtra("siteId", mUser.getSiteId());
			intent.putExtra("name", mUser.getUsername());
			intent.putExtra("imagePath", mUser.getAvatarFilename());
			startActivity(intent);
		} else {
			if (itemId == R.id.action_change_avatar) {
				try {
					// The avatar source menu is anchored on visitorsLayout. Permissions are
					// checked on each tap as in the add menus, and both sources go through
					// openImagePicker in single-choice mode.
					final PopupMenu popup = new PopupMenu(mRootView.getContext(), visitorsLayout);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getItemId() == R.id.action_camera) {
								if (PermissionHelper.areAllGranted(mPermissionsCamera, getActivity())) {
									openImagePicker(true, REQUEST_CODE_MAKE_PHOTO);
								} else {
									PermissionHelper.requestPermissions(mPermissionsCamera, getActivity(), mFragment, false, true);
								}
							} else if (item.getItemId() == R.id.action_gallery) {
								if (PermissionHelper.areAllGranted(mPermissionsFiles, getActivity())) {
									openImagePicker(true, REQUEST_CODE_PICK_IMAGE);
								} else {
									PermissionHelper.requestPermissions(mPermissionsFiles, getActivity(), mFragment, false, true);
								}
							} else {
								return false;
							}

							return true;
						}
					});
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.profile_attachment, popup.getMenu());
					popup.show();
				} catch (NoClassDefFoundError e) {

					Intent intent = new Intent(getActivity(), GalleryActivity.class);
					intent.putExtra("singleChoice", true);
					startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
				}
			}
			// Change-avatar and any unknown item are passed on to the superclass, whose result
			// becomes the return value.
			eventHandled = super.onOptionsItemSelected(item);
		}

		return eventHandled;
	}

	/**
	 * Turns the form into a Profile and a list of visibility flags and hands both, with the status
	 * text, to the background service.
	 */
	private void updateProfile() {

		Pair<Long, Integer>
			userPair =
			configuration.getLoginPair();// get our own userId, only the owner may update the profile
		// Only the owner may write. For any other user the call is logged as an impossible state
		// and nothing is sent.
		if (userPair.first.longValue() == mUser.getUserId().longValue() &&
			userPair.second.intValue() == mUser.getSiteId().intValue()) {

			ArrayList<Boolean> switchValues = new ArrayList<>();
			Profile profile = new Profile();
			// The username is saved to the local database immediately, before the rest is sent to
			// the service.
			profile.setUsername(txtUsername.getText().toString());
			try {
				mUser.setUsername(txtUsername.getText().toString());
				db.saveUser((IUser) mUser);
			} catch (ModelException e) {
				e.printStackTrace();
			}
			profile.setFirstName(txtFirstname.getText().toString());
			switchValues.add(getSwitchValue(txtFirstname));
			profile.setLastName(txtLastname.getText().toString());
			switchValues.add(getSwitchValue(txtLastname));
			// The order of switchValues defines the index layout read back in updateProfileUI.
			// Birthdate's flag is written at index 2 and again at 5, and livesAt's at 6, 7 and 8,
			// giving 42 entries from first name at 0 to description at 41.
			switchValues.add(getSwitchValue(txtBirthDate));
			profile.setGender(((SpinnerItemPair) spnGender.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnGender));
			profile.setGenderComment(txtGenderComment.getText().toString());
			switchValues.add(getSwitchValue(txtGenderComment));
			if (mBirthdate == null) {
				try {
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
					mBirthdate = dateFormat.parse(txtBirthDate.getHint().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			profile.setBirthDate(mBirthdate);
			switchValues.add(getSwitchValue(txtBirthDate));
			profile.setLivesAt(txtLivesAt.getText().toString());
			switchValues.add(getSwitchValue(txtLivesAt));
			switchValues.add(getSwitchValue(txtLivesAt));
			switchValues.add(getSwitchValue(txtLivesAt));
			profile.setSexualOrientation(((SpinnerItemPair) spnSexualOrientation.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnSexualOrientation));
			profile.setSexualOrientationComment(txtSexualOrientationComment.getText().toString());
			switchValues.add(getSwitchValue(txtSexualOrientationComment));
			// Height and weight share one try, so one unparsable value clears both. For example,
			// height 180 with an empty weight stores null for both.
			try {
				profile.setHeight(Integer.valueOf(txtHeight.getText().toString()));
				profile.setWeight(Integer.valueOf(txtWeight.getText().toString()));
			} catch (NumberFormatException e) {
				profile.setHeight((Integer) null);
				profile.setWeight((Integer) null);
			}
			switchValues.add(getSwitchValue(txtHeight));
			switchValues.add(getSwitchValue(txtWeight));
			profile.setHairColor(((SpinnerItemPair) spnHairColor.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnHairColor));
			profile.setHairColorComment(txtHairColorComment.getText().toString());
			switchValues.add(getSwitchValue(txtHairColorComment));
			profile.setStature(((SpinnerItemPair) spnStature.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnStature));
			profile.setStatureComment(txtStatureComment.getText().toString());
			switchValues.add(getSwitchValue(txtStatureComment));
			profile.setHairLength(((SpinnerItemPair) spnHairLength.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnHairLength));
			profile.setHairLengthComment(txtHairLengthComment.getText().toString());
			switchValues.add(getSwitchValue(txtHairLengthComment));
			profile.setEyeColor(((SpinnerItemPair) spnEyeColor.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnEyeColor));
			profile.setEyeColorComment(txtEyeColorComment.getText().toString());
			switchValues.add(getSwitchValue(txtEyeColorComment));
			// The key is narrowed to a single byte, keeping only its low 8 bits, which
			// updateProfileUI reads back as a signed value.
			profile.setJewelry(new byte[] {(byte) ((SpinnerItemPair) spnJewelry.getSelectedItem()).first.intValue()});
			switchValues.add(getSwitchValue(spnJewelry));
			profile.setJewelryComment(txtJewelryComment.getText().toString());
			switchValues.add(getSwitchValue(txtJewelryComment));

			// Key 1 of the yes/no items means smoker; any other key is stored as false.
			profile.setSmoker(((SpinnerItemPair) spnSmoker.getSelectedItem()).first.intValue() == 1? true: false);

			switchValues.add(getSwitchValue(spnSmoker));
			profile.setOrigin(((SpinnerItemStringPair) spnOrigin.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnOrigin));
			profile.setOriginComment(txtOriginComment.getText().toString());
			switchValues.add(getSwitchValue(txtOriginComment));
			// An empty or non-numeric children count is stored as 0, not null.
			try {
				profile.setChildren(Integer.valueOf(txtChildren.getText().toString()));
				switchValues.add(getSwitchValue(txtChildren));
			} catch (NumberFormatException e) {
				profile.setChildren(0);
				switchValues.add(getSwitchValue(txtChildren));
			}
			profile.setChildrenComment(txtChildrenComment.getText().toString());
			switchValues.add(getSwitchValue(txtChildrenComment));
			profile.setReligion(((SpinnerItemPair) spnReligion.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnReligion));
			profile.setReligionComment(txtReligionComment.getText().toString());
			switchValues.add(getSwitchValue(txtReligionComment));
			profile.setLivingSituation(txtLivingSituation.getText().toString());
			switchValues.add(getSwitchValue(txtLivingSituation));
			profile.setEducation(((SpinnerItemPair) spnEducation.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnEducation));
			profile.setEducationComment(txtEducationComment.getText().toString());
			switchValues.add(getSwitchValue(txtEducationComment));
			profile.setJob(txtJob.getText().toString());
			switchValues.add(getSwitchValue(txtJob));
			// An empty or non-numeric income is stored as null.
			try {
				profile.setIncome(Double.valueOf(txtIncome.getText().toString()));
				switchValues.add(getSwitchValue(txtIncome));
			} catch (NumberFormatException e) {
				profile.setIncome((Double) null);
				switchValues.add(getSwitchValue(txtIncome));
			}
			profile.setRelationship(((SpinnerItemPair) spnRelationship.getSelectedItem()).first);
			switchValues.add(getSwitchValue(spnRelationship));
			profile.setRelationshipComment(txtRelationshipComment.getText().toString());
			switchValues.add(getSwitchValue(txtRelationshipComment));
			profile.setInterestedIn(new byte[] {(byte) ((SpinnerItemPair) spnInterestedIn.getSelectedItem()).first.intValue()});
			switchValues.add(getSwitchValue(spnInterestedIn));
			profile.setInterestedInComment(txtInterestedInComment.getText().toString());
			switchValues.add(getSwitchValue(txtInterestedInComment));
			profile.setLookingFor(new byte[] {(byte) ((SpinnerItemPair) spnLookingFor.getSelectedItem()).first.intValue()});
			switchValues.add(getSwitchValue(spnLookingFor));
			profile.setLookingForComment(txtLookingForComment.getText().toString());
			switchValues.add(getSwitchValue(txtLookingForComment));
			profile.setDescription(txtDescription.getText().toString());
			switchValues.add(getSwitchValue(txtDescription));
			profile.setIsPublic(switchValues);
			String status = txtStatus.getText().toString();
			Bundle b = new Bundle();
			b.putSerializable("profile", profile);
			b.putString("statusMessage", status);
			// Service request 14 carries the profile and status message.
			Intent intent = Utils.createServiceIntent(getActivity(), 14, b);
			getActivity().startService(intent);
		} else {

			Log.wtf(TAG, "update profile button clicked but user does not own the displayed profile!");
		}
	}

	/**
	 * Handles four kinds of results: an avatar from the single-choice picker, categorized profile
	 * pictures, and the three number-picker values. Every path except an empty avatar selection
	 * ends in super.onActivityResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
				// Avatar path, reached through openImagePicker. Only the first path is used.
				if ((requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_MAKE_PHOTO)
					&& resultCode == Activity.RESULT_OK
					&& data != null) {
					ArrayList<String> imagePaths = data.getStringArrayListExtra("paths");
					// An empty selection returns before super.onActivityResult is called.
					if (imagePaths.size() == 0) {
						return;
					}
					File tempFile = new File(imagePaths.get(0));
					Log.d(TAG, "pick image: " + tempFile.getAbsolutePath());
					try {
						File file = Utils.createTempUploadFile(getActivity(), "jpg");
						// The picked image is scaled into a new temporary JPEG within 500 by 500.
						// Only when scaling succeeds is the source deleted and service request 8
						// started, with unlinkFile set to true.
						if (Utils.scaleImage(getActivity(), tempFile, file, maxAvatarWidth, maxAvatarHeight, true, false, null)) {

							tempFile.delete();

							Bundle b = new Bundle();
							b.putSerializable("user", mUser);
							b.putSerializable("file", file);
							b.putBoolean("unlinkFile", true);
							Intent intent = Utils.createServiceIntent(getActivity(), 8, b);
							getActivity().startService(intent);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else if (requestCode == REQUEST_CODE_ADD_PHOTOS_TO_PROFILE
					&& resultCode == Activity.RESULT_OK) {
					Log.d(TAG, "AddPictureActivity returned successfully!");

					ArrayList<String> imagePaths = data.getStringArrayListExtra("paths");
					String cats = data.getStringExtra("categoryChooserValues");
					ArrayList<String> descrs = data.getStringArrayListExtra("inputPictureDescriptions");
					ArrayList<String> names = data.getStringArrayListExtra("inputPictureNames");
					// upload each picture once per chosen category
					int i = 0;
					for (String path : imagePaths) {
						if (!path.isEmpty()) {
							File tempFile = new File(path);
							String descr = descrs.get(i) != null ? descrs.get(i) : "";
							String name = names.get(i) != null ? names.get(i) : "";

							// Each picture is copied and uploaded once per category character. 'R'
							// becomes type 2, 'S' type 3, and any other character type 1, so a
							// value of PRS yields three uploads with types 1, 2 and 3.
							for (char c : cats.toCharArray()) {
								try {
									File file = Utils.createTempUploadFile(getActivity(), "jpg");
									FileUtils.copyFile(tempFile, file);

									int type = 1;
									if (c == 'R') {
										type = 2;
									} else if (c == 'S') {
										type = 3;
									}

									// first we need to know the original image size to calculate the in sample size
									BitmapFactory.Options options = new BitmapFactory.Options();
									// The first decode reads only the dimensions, without
									// allocating pixels, so the sample size for the thumbnail can
									// be computed from them.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
									int origWidth = options.outWidth;
									int origHeight = options.outHeight;

									// then we can create a scaled down image
									options = new BitmapFactory.Options();
									// The second decode uses the sample size computed for an 8 by
									// 8 target, which keeps the thumbnail bitmap small.
									options.inSampleSize = Utils.calculateInSampleSize(origWidth,
										origHeight,
										8,
										8);
									options.inJustDecodeBounds = false;
									Bitmap thumbnail = BitmapFactory.decodeFile(tempFile.getAbsolutePath(),
										options);
									Log.d(TAG,
										"image scaled down to thumbnail: "
											+ thumbnail.getWidth()
											+ "x"
											+ thumbnail.getHeight());

									// and we store it as byte array with reduced quality
									ByteArrayOutputStream outputStream = null;
									byte[] thumbData = null;
									try {
										outputStream = new ByteArrayOutputStream();

										// The thumbnail is compressed as JPEG at quality 50. If
										// compression fails, thumbData stays null and the upload
										// is still sent without it.
										thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
										outputStream.flush();

										thumbData = outputStream.toByteArray();
									} catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										if (outputStream != null) {
											try {
												outputStream.close();
											} catch (Throwable ignore) {
											}
										}
									}

									if (thumbData != null) {
										Log.d(TAG, "successfully created thumbnail picture with " + thumbData.length + " bytes");
									}

									// Service request 16 uploads the copy, which is unlinked
									// afterwards, together with its category, title, description,
									// tags and thumbnail bytes.
									Bundle b = new Bundle();
									b.putSerializable("user", mUser);
									b.putSerializable("file", file);
									b.putBoolean("unlinkFile", true);
									b.putInt("type", type);
									b.putString("title", name);
									b.putString("description", descr);
									b.putString("tags", "a");
									b.putByteArray("thumbnail", thumbData);
									Intent
										intent =
										Utils.createServiceIntent(getActivity(),
											16,
											b);
									getActivity().startService(intent);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// The source file is deleted only after all its category copies have
							// been made.
							tempFile.delete();
						}
						i++;
					}

				} else if (requestCode == REQUEST_CODE_CHANGE_HEIGHT
					&& resultCode == Activity.RESULT_OK) {
					// Picker results fill the fields directly. The defaults apply only when the
					// extra is missing: 50 for height, 80 for weight and 0 for children.
					txtHeight.setText(String.valueOf(data.getIntExtra("value", 50)));
				} else if (requestCode == REQUEST_CODE_CHANGE_WEIGHT
					&& resultCode == Activity.RESULT_OK) {
					txtWeight.setText(String.valueOf(data.getIntExtra("value", 80)));
				} else if (requestCode == REQUEST_CODE_CHANGE_CHILDREN_COUNT
					&& resultCode == Activity.RESULT_OK) {
					txtChildren.setText(String.valueOf(data.getIntExtra("value", 0)));
				}

				super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The date is built at noon local time from the picker's zero-based month, shown as the
	 * field's hint and marked for saving on the next pause.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

		Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0, 0).getTime();
		setDateText(txtBirthDate, date);
		mDoProfileUpdate = true;
	}

	/**
	 * Navigation and activity-level UI that the host activity provides; onAttach requires it.
	 */
	public interface Listener {

		void onShowAnfragen();

		void onShowVisitors();

		void setActionBarTitle(String title);

		void onShowOwnMoments(User owner);

		void onShowContactSettings(User contact);

		void setEnableStateOfNavigationButtons(boolean enable);
	}

	/**
	 * Starts the picker with REQUEST_CODE_PICK_IMAGE as the request code in every case; type only
	 * travels as the requestType extra, and image becomes the singleChoice extra.
	 */
	public void openImagePicker(boolean image, int type) {
		Log.d(TAG, "openImagePicker");

		Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
		intent.putExtra("singleChoice", image);
		intent.putExtra("requestType", type);
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}

	private void startTheActivityForResult(Intent data, int requestType)
	{
		startActivityForResult(data, requestType);
	}

	/**
	 * The view decides the type: the private table gives 2, the public table 1, and any other view
	 * 3. The overview opens for public pictures, for private pictures of a contact, for sexy
	 * pictures when the contact settings allow them, or for any type on the own profile; otherwise
	 * nothing happens.
	 */
	private void goToOverViewFragment(View v) {

		int type;

		if (v == tblPrivatePictures) {
			type = 2;
		} else if (v == tblPublicPictures) {
			type = 1;
		} else {
			type = 3;
		}

		// The contact settings are fetched before the check, but only the sexy case reads them.
		ContactSettings contactSettings = db.getContactSettings(mUser.getUserId().longValue(), mUser.getSiteId().intValue(), "someone_elses_contact_setting");
		Pair<Long, Integer> userPair = configuration.getLoginPair();// get our own userId
		if (type == 1 || (
			(type == 2 && mUser.isContact()) || (
				type == 3 && contactSettings.isCanViewSexy()
			))
			|| (
			userPair.first.longValue() == mUser.getUserId().longValue()
				&& userPair.second.intValue() == mUser.getSiteId().intValue()
		)) {

			ProfilePicturesOverviewFragment fragment = new ProfilePicturesOverviewFragment();
			Bundle args = new Bundle();
			args.putSerializable("user", mUser);
			args.putInt("type", type);
			fragment.setArguments(args);

			getActivity().getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null)
				.commit();
		}
	}
	/**
	 * Receives service results on the main thread. getCount carries the service request code that
	 * picks the branch.
	 */
	public void onEventMainThread(TaskResult event) {
		Log.d(TAG, "serviceBroadcastReceiver: onReceive()");

		int code = event.getCount();
		if (code == 13) {
			// Code 13 reloads both the profile and the user from the database; the form is redrawn
			// only when the task succeeded and a profile exists.
			Profile profile = db.getProfile(mUser);
			try {
				mUser = db.getUserById(mUser.getId().longValue());
			} catch (ModelException e1) {
				e1.printStackTrace();
			}
			if (profile != null) {
				profile.setUsername(mUser.getUsername());
			}
			if (event.isActive()
				&& profile != null) {
				Log.d(TAG, "We have a profile!");
				updateProfileUI(profile);
			} else {
				Log.e(TAG, "Error retrieving profile!");
			}
		} else if (code == 15) {
			if (event.isActive()) {
				Log.d(TAG, "success retrieving pictures!");
			} else {
				Log.e(TAG, "Error retrieving pictures!");
			}
		} else if (code == 38) {
			if (!event.isActive()) {
				Log.e(TAG, "Error retrieving Sexy Request");
				Toast.makeText(getActivity(), R.string.sexy_request_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (code == 32) {
			// Code 32 reports the result of an abuse report with a toast either way.
			Boolean isActive = event.isActive();
			if (isActive) {
				Log.d(TAG, "report abuse success!");
				Toast.makeText(getActivity(), R.string.abuse_success, Toast.LENGTH_LONG).show();
			} else {
				Log.e(TAG, "report abuse failed!");
				Toast.makeText(getActivity(), R.string.abuse_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (code == 40) {
			// Code 40 loads the settings into child fragments keyed 1 to n by position, and adds a
			// new fragment for any position that has none.
			if (event.isActive()) {
				Log.d(TAG, "success retrieving contact notification settings!");
				ContactNotificationSettingsFragment.setAllDayActive(false);

				ArrayList<ContactNotificationSettings> cns = event.getContactNotificationSettings();
				for (int i = 0; i < cns.size(); i++) {
					if (fragHash.containsKey(i + 1)) {
						fragHash.get(i + 1).loadSettings(cns.get(i));
					} else {
						addCnsFragment(cns.get(i));
					}
				}
			} else {
				Log.e(TAG, "Error retrieving contact notification settings!");
			}
		}
	}
	/**
	 * Database-change notifications name the affected tables.
	 */
	public void onEventMainThread(StringArrayHolder arrayHolder) {
		String[] tables = arrayHolder.getValues();
		if (tables != null) {
			for (String affectedTable : tables) {
				if (affectedTable.equals("profile_picture") || affectedTable.equals("file_store")) {
					Log.d(TAG, "Table profile_picture or file_store has new or updated information - reloading pictures");
					updateProfilePictures();
					// A picture table reloads the grids and returns at once, so table names later
					// in the same array are not handled. For example, visitor, file_store,
					// incoming_shakes updates visitors and pictures but not requests.
					return;
				} else if (affectedTable.equals("visitor")) {
					Log.d(TAG, "Table visitor has new or updated information - reloading visitor count");
					updateVisitorCount();
				} else if (affectedTable.equals("incoming_shakes") || affectedTable.equals("look_around_requests") || affectedTable.equals("incoming_sexy_requests")) {
					Log.d(TAG, "Tables have new or updated information - reloading requests count");
					updateRequestsCount();
				} else if (affectedTable.equals("new_post_count")) {
					Log.d(TAG, "Table visitor has new or updated information - reloading post count");
					updatePostsCount();
				}
			}
		} else {
			Log.w(TAG, "update intent received but no affected tables extra was set!");
		}
	}
	/**
	 * Counts visitors since the stored last-viewed timestamp. With no stored value, 0 is used, so
	 * every visitor is counted.
	 */
	protected void updateVisitorCount() {

		Long visitorsLastViewed = configuration.getLong("visitors_last_viewed");
		if (visitorsLastViewed == null) {
			visitorsLastViewed = 0L;
		}

		int count = db.countVisitorsSince(visitorsLastViewed.longValue());
		txtVisitorCount.setText(String.valueOf(count));
	}
	/**
	 * Same rule for new requests, using requests_last_viewed.
	 */
	protected void updateRequestsCount() {

		Long requestsLastViewed = configuration.getLong("requests_last_viewed");
		if (requestsLastViewed == null) {
			requestsLastViewed = 0L;
		}

		int count = db.countNewRequests(requestsLastViewed.longValue());
		txtRequestCount.setText(String.valueOf(count));
	}
	/**
	 * The badge shows new comments and new likes through one format string that takes both
	 * numbers.
	 */
	protected void updateCommentsAndLikeCount() {

		int count = db.countNewComments();

		int likeCount = db.countNewLikes();
		txtPostCount.setText(String.format(getString(R.string.profile_post_count_x_x), count, likeCount));
	}

	/**
	 * Post counts are refreshed only on the own profile, where the posts button exists.
	 */
	protected void updatePostsCount() {

		Pair<Long, Integer> userPair = configuration.getLoginPair();// get our own userId
		if (userPair.first.longValue() == mUser.getUserId().longValue() &&
			userPair.second.intValue() == mUser.getSiteId().intValue()) {

			updateCommentsAndLikeCount();
		}
	}
	/**
	 * The pending request is cleared before the results are handed on, so PermissionHelper can ask
	 * again later.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		PermissionHelper.clearPendingRequest(requestCode);
		PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
	}

	/**
	 * Shows every row and records that all entries are visible, so later refreshes stop hiding
	 * rows. The pressed button is hidden and the close button shown in its place.
	 */
	private void showAllEntries(View v) {
		for (ViewGroup entry : profileEntries) {
			entry.setVisibility(View.VISIBLE);
		}
		allEntriesShown = true;
		v.setVisibility(View.GONE);
		close.setVisibility(View.VISIBLE);
	}

	/**
	 * Chains five showcase steps through their hide listeners: an intro, then the public, private
	 * and sexy picture icons, then a visibility switch. Each step builds the next one when it
	 * hides, and showcaseView always holds the current step for addTutorialButton and the abort
	 * button.
	 */
	public void showTutorial() {

		TextPaint titlePaint = new TextPaint(Paint.UNDERLINE_TEXT_FLAG);
		titlePaint.setColor(Color.WHITE);
		OnShowcaseEventListener introListener = new OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewShow(ShowcaseView showcase) {
			}

			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcase) {

				OnShowcaseEventListener publicListener = new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewShow(ShowcaseView showcase) {
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcase) {

						OnShowcaseEventListener privateListener = new OnShowcaseEventListener() {
							@Override
							public void onShowcaseViewShow(ShowcaseView showcase) {
							}

							@Override
							public void onShowcaseViewDidHide(ShowcaseView showcase) {

								OnShowcaseEventListener secretListener = new OnShowcaseEventListener() {
									@Override
									public void onShowcaseViewShow(ShowcaseView showcase) {
									}

									@Override
									public void onShowcaseViewDidHide(ShowcaseView showcase) {
										OnShowcaseEventListener switchListener = new OnShowcaseEventListener() {
											@Override
											public void onShowcaseViewShow(ShowcaseView showcase) {
											}

											@Override
											public void onShowcaseViewDidHide(ShowcaseView showcase) {
												sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
												// Reaching the end of the last step marks the
												// tutorial as done, so onCreateView stops starting
												// it.
												sp.edit().putBoolean("tutorial_activate_profile", false).commit();
											}

											@Override
											public void onShowcaseViewHide(ShowcaseView showcase) {
											}

											@Override
											public void onShowcaseViewTouchBlocked(MotionEvent e) {
											}
										};
										// Before the switch step, all rows are shown, the view is
										// scrolled to the first switch and the form is unlocked so
										// the switches are visible.
										View addMoreButton = getActivity().findViewById(R.id.btnAddMoreInformation);
										showAllEntries(addMoreButton);
										View target = getActivity().findViewById(R.id.switch1);

										mRootView.scrollTo(0, target.getTop());
										unlockUI();
										showcaseView = new ShowcaseView.Builder(getActivity())
											.withMaterialShowcase()
											.hideOnTouchOutside()
											.setTarget(new ViewTarget(getActivity().findViewById(R.id.swFirstname)))
											.setContentText(R.string.tutorial_profile_setprivate)
											.setStyle(R.style.CustomShowcaseTheme2)
											.replaceEndButton(R.layout.tutorial_button_accept)
											.setShowcaseEventListener(switchListener)
											.build();

										addTutorialButton();
									}

									@Override
									public void onShowcaseViewHide(ShowcaseView showcase) {
									}

									@Override
									public void onShowcaseViewTouchBlocked(MotionEvent e) {
									}
								};
								showcaseView = new ShowcaseView.Builder(getActivity())
									.withMaterialShowcase()
									.hideOnTouchOutside()
									.setTarget(new ViewTarget(getActivity().findViewById(R.id.imgSexy)))
									.setContentText(R.string.tutorial_profil_secret_picture)
									.setStyle(R.style.CustomShowcaseTheme2)
									.replaceEndButton(R.layout.tutorial_button_accept)
									.setShowcaseEventListener(secretListener)
									.build();

								addTutorialButton();
							}

							@Override
							public void onShowcaseViewHide(ShowcaseView showcase) {
							}

							@Override
							public void onShowcaseViewTouchBlocked(MotionEvent e) {
							}
						};
						showcaseView = new ShowcaseView.Builder(getActivity())
							.withMaterialShowcase()
							.hideOnTouchOutside()
							.setTarget(new ViewTarget(getActivity().findViewById(R.id.imgPrivate)))
							.setContentText(R.string.tutorial_profil_private_picture)
							.setStyle(R.style.CustomShowcaseTheme2)
							.setShowcaseEventListener(privateListener)
							.replaceEndButton(R.layout.tutorial_button_accept)
							.build();

						addTutorialButton();
					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcase) {
					}

					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent e) {
					}
				};
				showcaseView = new ShowcaseView.Builder(getActivity())
					.withMaterialShowcase()
					.hideOnTouchOutside()
					.setTarget(new ViewTarget(getActivity().findViewById(R.id.imgPublic)))
					.setContentText(R.string.tutorial_profil_public_picture)
					.setStyle(R.style.CustomShowcaseTheme2)
					.setShowcaseEventListener(publicListener)
					.replaceEndButton(R.layout.tutorial_button_accept)
					.build();

				addTutorialButton();
			}

			@Override
			public void onShowcaseViewHide(ShowcaseView showcase) {
			}

			@Override
			public void onShowcaseViewTouchBlocked(MotionEvent e) {
			}
		};
		showcaseView = new ShowcaseView.Builder(getActivity())
			.withMaterialShowcase()
			.hideOnTouchOutside()
			.setContentTitle(R.string.tutorial_title_profile)
			.setContentTitlePaint(titlePaint)
			.setContentText(R.string.tutorial_profil_intro)
			.setStyle(R.style.CustomShowcaseTheme2)
			.setShowcaseEventListener(introListener)
			.replaceEndButton(R.layout.tutorial_button_accept)
			.build();
		addTutorialButton();
	}
	/**
	 * Adds an abort button to the current showcase step, so it must be called after showcaseView
	 * has been assigned.
	 */
	public void addTutorialButton()
	{
		Button button = new Button(getActivity());
		button.setId(R.id.tutorial_button_abort);
		button.setBackgroundResource(R.drawable.ic_action_content_remove_white);
		button.setAllCaps(true);
		button.setTextColor(getResources().getColor(R.color.white));
		button.setPadding(15,15,15,15);

		RelativeLayout.LayoutParams RelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelParams.setMargins(15, 15, 15, 15);
		button.setLayoutParams(RelParams);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// aborting the tutorial marks it as done
				showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewShow(ShowcaseView showcase) {

					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcase) {

						sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
						sp.edit().putBoolean("tutorial_activate_profile", false).commit();
					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcase) {

					}

					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent e) {

					}
				});
				showcaseView.hide();
			}
		});
		showcaseView.addView(button);
	}

}
