/*
 * Builds one of several Android preference screens, chosen by the fragment's tag, and keeps each
 * control in step with where its value is stored. The stored value can live in AppConfiguration,
 * default SharedPreferences, or the ShakeItDatabase notification and chat records.
 * bindPreferenceSummary reads the stored value for a key, then calls the shared
 * preferenceChangeListener once so the summary or checkbox shows it; later user edits pass through
 * the same listener, which writes them back. onCreate reads the position-tracking timestamp before
 * the screen is built, and onStop uses it to decide which background service calls to make.
 * TaskResult events arrive only between onResume and onPause and refresh the usage statistics.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.ui.ImagePickerPreference;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class SettingsFragment extends PreferenceFragment {
	/**
	 * Last position-update time in milliseconds, read in onCreate; onCreate and onStop measure the
	 * two-hour window against it.
	 */
	Long positionUpdateTime;
	/**
	 * Set in onCreate only when more than two hours have passed since positionUpdateTime; while
	 * false, tracking changes update the checkbox but not the stored flag.
	 */
	boolean positionTrackingExpired;
	/**
	 * Created in onCreate before the screen is built, because the listener writes most checkbox
	 * values through it.
	 */
	AppConfiguration preferenceStore;
	/**
	 * Joined with the app's versionCode to form the acceptance key, e.g. versionCode 7 gives
	 * "tac_7", so each app version gets its own key.
	 */
	private String tacKeyPrefix = "tac_";
	/**
	 * Value of "canUpdatePosition" taken once in onCreate; onStop compares the tracking checkbox
	 * against it to see whether the user changed it.
	 */
	boolean canUpdatePositionEnabled;
	/**
	 * Permissions that PermissionHelper must be able to request before the phone-number change
	 * screen opens.
	 */
	private ArrayList<String> requiredPermissions = new ArrayList<String>(
			Arrays.asList(Manifest.permission.RECEIVE_SMS,
					Manifest.permission.READ_SMS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.GET_ACCOUNTS));

	/**
	 * Shared by every bound preference, and also called directly by bindPreferenceSummary and
	 * onActivityResult. Returning true accepts the new value; only the sound-volume branch returns
	 * false, which makes Android keep the old value.
	 */
	private OnPreferenceChangeListener preferenceChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {

			// bindPreferenceSummary passes null when nothing is stored for a key, such as an unset
			// chat colour; the summary is then cleared and nothing is written.
			if (value == null) {
				preference.setSummary("");
			} else {
				String stringValue = value.toString();

				// Fetched for every non-null value, though only the notification, chat background
				// and colour branches use it.
				ShakeItDatabase db = ShakeItDatabase.getInstance(preference
						.getContext().getApplicationContext());

				if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;
					// findIndexOfValue gives -1 for a value that is not among the entry values;
					// the summary then becomes null and the save below is skipped.
					int index = listPreference.findIndexOfValue(stringValue);

					// Set the summary to reflect the new value.
					preference
							.setSummary(index >= 0 ? listPreference
									.getEntries()[index] : null);

					// Only list preferences under the notification_ prefix are persisted here;
					// other list keys just get their summary updated.
					if (index >= 0
							&& preference.getKey()
									.startsWith("notification_")) {
						// getNotificationSettings returns a ContactNotificationSettings every
						// time, for the group or wrapping the general settings; this branch and
						// the later ones rely on that for their casts.
						NotificationSettings setting = getNotificationSettings(preference);

						// The selected entry value is parsed as an integer, so every entry value
						// of these lists must be numeric or Integer.valueOf throws
						// NumberFormatException.
						int value2 = Integer.valueOf(listPreference
								.getEntryValues()[index].toString());
						if (preference.getKey().equals("notification_type")) {
							setting.setType(value2);
						} else if (preference.getKey().equals(
								"notification_start_time")) {
							setting.setStartTime(Integer.valueOf(value2));
						} else if (preference.getKey().equals(
								"notification_end_time")) {
							setting.setEndTime(Integer.valueOf(value2));
						}

						// On the group screen the change is stored only when
						// Utils.shouldStoreGroupSettings agrees; otherwise the edited copy is
						// dropped. Every other tag writes the general notification settings.
						if (getTag().equals("group_notifications")) {
							// The group_notifications screen needs a Serializable "group" in the
							// fragment arguments; the group id and site id select which record is
							// saved.
							Group group = (Group) getArguments()
									.getSerializable("group");
							if (Utils.shouldStoreGroupSettings(
									(ContactNotificationSettings) setting,
									preference.getContext()
											.getApplicationContext())) {
								db.saveGroupNotificationSettings(
										(ContactNotificationSettings) setting,
										group.getGroupId(), group.getGroupSiteId());
							}
						} else {
							db.saveNotificationSettings(setting);
						}
					}
				} else if (preference instanceof CheckBoxPreference) {
					// setChecked makes the checkbox show the stored value when
					// bindPreferenceSummary calls this listener directly; for user clicks Android
					// applies the same value after true is returned.
					if (preference.getKey().equals("notification_limit_by_time")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						NotificationSettings setting = getNotificationSettings(preference);
						// The flag is written through saveNotificationSettings on every tag,
						// including the group screen.
						setting.setLimitByTime(stringValue.equals("true"));
						db.saveNotificationSettings(setting);

					} else if (preference.getKey().equals(
							"notification_activated")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));
						Log.d("notification_activated", stringValue);
						// On the group screen the flag becomes the group's enabled field and
						// follows the same shouldStoreGroupSettings rule; elsewhere it is kept as
						// a boolean in preferenceStore.
						if (getTag().equals("group_notifications")) {
							NotificationSettings setting = getNotificationSettings(preference);
							Group group = (Group) getArguments()
									.getSerializable("group");
							((ContactNotificationSettings) setting)
									.setEnabled(stringValue.equals("true"));
							if (Utils.shouldStoreGroupSettings(
									(ContactNotificationSettings) setting,
									preference.getContext()
											.getApplicationContext())) {
								db.saveGroupNotificationSettings(
										(ContactNotificationSettings) setting,
										group.getGroupId(), group.getGroupSiteId());
							}
						} else {
							preferenceStore.put("notification_activated",
									stringValue.equals("true"));
						}
					} else if (preference.getKey().equals(
							"chat_activate_push_messaging")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						// This branch and the chat and tutorial checkbox branches below follow one
						// pattern: compare the text with "true" (case-sensitive, so anything else
						// counts as false) and store the result under the preference's own key.
						preferenceStore.put("chat_activate_push_messaging",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"chat_can_view_sexy_pictures")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));
						preferenceStore.put("chat_can_view_sexy_pictures",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"chat_always_force_send_confirmation")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("chat_always_force_send_confirmation",
								stringValue.equals("true"));
					} else if (preference.getKey().equals("chat_contact_locked")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));
						preferenceStore.put("chat_contact_locked",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"chat_activate_birthday_notifications")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));
						preferenceStore.put(
								"chat_activate_birthday_notifications",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"chat_can_see_my_location")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("chat_can_see_my_location",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"chat_always_force_send_read_confirmation")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));
						preferenceStore.put(
								"chat_always_force_send_read_confirmation",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"turn_on_position_tracking")) {

						// The checkbox always follows the new value, but "canUpdatePosition" is
						// stored only after the two-hour window has expired; onStop then starts
						// the service or shows the remaining time.
						Log.d("SettingsActivity",
								"Changed on position tracking to: "
										+ stringValue);
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						if (positionTrackingExpired) {
							preferenceStore.put("canUpdatePosition",
									stringValue.equals("true"));
						}
					} else if (preference.getKey().equals("debug_modus")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("debug_modus",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"tutorial_activate_chatlist")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("tutorial_activate_chatlist",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"tutorial_activate_look_around")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("tutorial_activate_look_around",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"tutorial_activate_shakeme")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("tutorial_activate_shakeme",
								stringValue.equals("true"));
					} else if (preference.getKey().equals(
							"tutorial_activate_profile")) {
						((CheckBoxPreference) preference)
								.setChecked(stringValue.equals("true"));

						preferenceStore.put("tutorial_activate_profile",
								stringValue.equals("true"));
					}
				} else if (preference instanceof ImagePickerPreference) {
					// The chat background path is kept in the title field of DisplayOptions and
					// saved at once; bindPreferenceSummary reads it back through getTitle.
					if (preference.getKey().equals("chat_bg")) {
						ImagePickerPreference pref = (ImagePickerPreference) preference;

						// onActivityResult passes a File, so stringValue here is that file's path
						// text.
						pref.setImagePath(stringValue);

						DisplayOptions settings = db.getChatSettings();
						settings.setTitle(stringValue);
						db.saveChatSettings(settings);
					}
				} else if (preference instanceof ColorPickerPreference) {
					if (preference.getKey().equals("chat_fg_color")) {
						// The picker delivers the colour as integer text; convertToARGB turns it
						// into the text form shown in the summary and handed to the chat settings
						// object.
						preference.setSummary(ColorPickerPreference
								.convertToARGB(Integer.valueOf(stringValue)));

						db.getChatSettings()
								.setTextColor(ColorPickerPreference
										.convertToARGB(Integer.valueOf(stringValue)));

					} else if (preference.getKey().equals("chat_bg_color")) {
						preference.setSummary(ColorPickerPreference
								.convertToARGB(Integer.valueOf(stringValue)));

						db.getChatSettings()
								.setBackgroundColor(ColorPickerPreference
										.convertToARGB(Integer.valueOf(stringValue)));
					}
				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					if (preference.getKey().equals("server_hostname")) {
						preferenceStore.put(preference.getKey(), stringValue);
					} else if (preference.getKey()
							.startsWith("notification_")) {
						String key = preference.getKey();
						NotificationSettings setting = getNotificationSettings(preference);

						if (key.equals("notification_sound_name")) {
							// Empty text clears the sound name by storing null instead of an empty
							// string.
							if (stringValue.isEmpty()) {
								setting.setSoundName((String) null);
							} else {
								setting.setSoundName(stringValue);
							}
						} else if (key.equals("notification_sound_volume")) {
							// The literal text "null" and empty text are rejected without a
							// message. Any other text must parse as an integer, or Integer.valueOf
							// throws NumberFormatException.
							if (!stringValue.equals("null") && !stringValue.isEmpty()) {
								int value1 = Integer.valueOf(stringValue);

								// The range 0 to 100 includes both ends, so 100 is accepted; 150
								// shows an error toast and returns false, and the preference keeps
								// its previous value.
								if (value1 < 0 || value1 > 100) {
									Toast.makeText(preference.getContext(),
											R.string.notification_sound_volume_error,
											Toast.LENGTH_LONG).show();
									return false;
								}

								setting.setSoundVolume(Integer.valueOf(stringValue));
							} else {
								// Rejecting "null" and empty text matters because
								// bindPreferenceSummary may send String.valueOf of a missing
								// volume.
								return false;
							}
						}

						// Unlike the list and checkbox branches, this group save does not consult
						// Utils.shouldStoreGroupSettings.
						if (getTag().equals("group_notifications")) {
							Group group = (Group) getArguments()
									.getSerializable("group");
							db.saveGroupNotificationSettings((ContactNotificationSettings) setting,
									group.getGroupId(), group.getGroupSiteId());
						} else {
							db.saveNotificationSettings(setting);
						}
					}

					// Reached by every preference in this branch whose change was not rejected, so
					// the summary always echoes the accepted raw text.
					preference.setSummary(stringValue);
				}
			}
			// Any value that reaches here is accepted, including null and list values with no
			// matching index.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: preferenceStore and the position fields must be ready before
		// setupSimplePreferencesScreen, because binding runs the listener, which writes through
		// the store.
		super.onCreate(savedInstanceState);
		preferenceStore = new AppConfiguration(getActivity()
				.getApplicationContext());

		// Lets onCreateOptionsMenu add the settings menu with the usage-data sync action.
		setHasOptionsMenu(true);
		getActivity().requestWindowFeature(Window.FEATURE_ACTION_BAR);

		positionUpdateTime = preferenceStore.getLong("updatePositionTime");

		// Two hours is 7,200,000 ms; an update made three hours ago gives 10,800,000 ms elapsed,
		// which is more than that, so tracking counts as expired.
		if ((System.currentTimeMillis() - positionUpdateTime) > (60 * 60 * 1000) * 2) {
			positionTrackingExpired = true;
		}

		// This snapshot is not refreshed when the checkbox changes, so onStop can tell whether the
		// user changed tracking during this visit.
		canUpdatePositionEnabled = preferenceStore.getBoolean("canUpdatePosition");
		setupSimplePreferencesScreen();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Looks up this app's own package info; returns null if the lookup throws
	 * NameNotFoundException, and the callers read versionCode from the result directly.
	 */
	private PackageInfo getPackageInfo2() {
		PackageInfo pi2 = null;
		try {
			pi2 = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi2;
	}

	/**
	 * Fills the preference screen with the preferences that belong to the
	 * fragment's tag.
	 */
	@SuppressWarnings("deprecation")
	public void setupSimplePreferencesScreen() {
		// isSettingsAvailable always returns true, so building always continues.
		if (!isSettingsAvailable(getActivity())) {
			return;
		}

		Log.d("SettingsActivity", "currentTag:" + getTag());
		// The tag picks which screen is built; a tag that matches none of the named screens falls
		// through to the index screen of intent entries at the end.
		if (getTag().equals("notifications")) {
			// Add 'notifications' preferences.
			addNotificationPreferences();

			Preference reset = getPreferenceManager().findPreference(
					"notification_reset");
			// The reset entry only applies to group settings, so it is taken off the general
			// notification screen.
			getPreferenceScreen().removePreference(reset);

		} else if (getTag().equals("group_notifications")) {

			// Add 'notifications' preferences.
			addNotificationPreferences();
			Preference reset = getPreferenceManager().findPreference(
					"notification_reset");

			ShakeItDatabase database = ShakeItDatabase.getInstance(reset
					.getContext().getApplicationContext());

			Group group = (Group) getArguments().getSerializable("group");

			// Reset is enabled only when the group has its own stored settings; without a stored
			// record there is nothing to reset.
			if (database.getGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId()) != null) {
				reset.setEnabled(true);
			} else {
				reset.setEnabled(false);
			}

			// The click opens a confirmation dialog; the reset work runs only when the user
			// confirms.
			reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// confirm or close
					confirmResetGroupSettings(arg0);
					return true;
				}
			});

		} else if (getTag().equals("chat_settings")) {
			// Add 'chat' preferences.
			addPreferencesFromResource(R.xml.pref_chat_settings);

			// Each bind attaches the shared listener and pushes the stored value into the checkbox
			// at once.
			bindPreferenceSummary(findPreference("chat_activate_push_messaging"));
			bindPreferenceSummary(findPreference("chat_can_view_sexy_pictures"));
			bindPreferenceSummary(findPreference("chat_contact_locked"));
			bindPreferenceSummary(findPreference("chat_activate_birthday_notifications"));
			bindPreferenceSummary(findPreference("chat_can_see_my_location"));
			bindPreferenceSummary(findPreference("chat_always_force_send_read_confirmation"));
			bindPreferenceSummary(findPreference("chat_always_force_send_confirmation"));

			// The chat background preference must be an ImagePickerPreference; clicking it starts
			// the picker with request code 0, and onActivityResult handles the returned paths.
			ImagePickerPreference preference = (ImagePickerPreference) findPreference("chat_bg");
			bindPreferenceSummary(preference);
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(
								Preference preference2) {
							// select the image
							Intent intent = new Intent(getActivity(),
									ImagePickerActivity.class);
							// These extras configure ImagePickerActivity for one image;
							// onActivityResult still uses only the first non-empty path it gets
							// back.
							intent.putExtra("requestType", 1);
							intent.putExtra("singleChoice", true);
							startActivityForResult(intent, 0);
							return true;
						}
					});

			Preference preferenceConfirmation = findPreference("chat_always_force_send_confirmation");
			bindPreferenceSummary((CheckBoxPreference) preferenceConfirmation);

			Preference position = findPreference("turn_on_position_tracking");
			// Binding reads "canUpdatePosition", so the checkbox starts at the stored flag that
			// onStop later compares with canUpdatePositionEnabled.
			bindPreferenceSummary((CheckBoxPreference) position);

		} else if (getTag().equals("tutorial")) {
			// Add tutorial preferences.
			addPreferencesFromResource(R.xml.pref_tutorial);

			// Tutorial flags are read from the default SharedPreferences with true as the default,
			// so each tutorial starts enabled until switched off.
			bindPreferenceSummary((CheckBoxPreference) findPreference("tutorial_activate_chatlist"));
			bindPreferenceSummary((CheckBoxPreference) findPreference("tutorial_activate_look_around"));
			bindPreferenceSummary((CheckBoxPreference) findPreference("tutorial_activate_shakeme"));
			bindPreferenceSummary((CheckBoxPreference) findPreference("tutorial_activate_profile"));

		} else if (getTag().equals("company_address")) {
			// Each of the three buttons here opens a dialog with text from a string resource;
			// pressing OK records acceptance under tac_ plus the current versionCode.
			addPreferencesFromResource(R.xml.pref_agb);

			Preference preference = findPreference("button_agb");
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(
								Preference arg0) {

							// Worked example: versionCode 12 gives the key "tac_12", so accepting
							// again after an update writes a new key instead of reusing the old
							// one.
							PackageInfo pi2 = getPackageInfo2();
							final String tacAcceptedKey = tacKeyPrefix
									+ pi2.versionCode;
							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							String title = getActivity().getString(
									R.string.termandcondition);
							String message = getActivity().getString(
									R.string.settings_impressum);
							new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													SharedPreferences.Editor edit = prefs
															.edit();
													edit.putBoolean(
															tacAcceptedKey,
															true);
													// commit writes synchronously, so the flag is stored
													// before the dialog closes.
													edit.commit();
													dialog.dismiss();
												}

											}).create().show();
							return true;
						}
					});
			// Same acceptance pattern as the terms dialog; only the title and message resources
			// differ.
			preference = findPreference("button_licence");
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(
								Preference arg0) {
							PackageInfo pi2 = getPackageInfo2();
							final String tacAcceptedKey = tacKeyPrefix
									+ pi2.versionCode;
							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							String title = getActivity().getString(
									R.string.licences);
							String message = getActivity().getString(
									R.string.settings_licence);
							new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													SharedPreferences.Editor edit = prefs
															.edit();
													edit.putBoolean(
															tacAcceptedKey,
															true);
													edit.commit();
													dialog.dismiss();
												}

											}).create().show();
							return true;
						}
					});
			// Same pattern again for the company address dialog, which also records the acceptance
			// key on OK.
			preference = findPreference("button_company_address");
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(
								Preference arg0) {
							PackageInfo pi2 = getPackageInfo2();
							final String tacAcceptedKey = tacKeyPrefix
									+ pi2.versionCode;
							final SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getActivity()
											.getApplicationContext());

							String title = getActivity().getString(
									R.string.company_address_title);
							String message = getActivity().getString(
									R.string.company_address);
							new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													SharedPreferences.Editor edit = prefs
															.edit();
													edit.putBoolean(
															tacAcceptedKey,
															true);
													edit.commit();
													dialog.dismiss();
												}

											}).create().show();
							return true;
						}
					});

		} else if (getTag().equals("developer_option")) {
			// Add developer options..
			addPreferencesFromResource(R.xml.pref_general);

			// Developer options bind the debug checkbox and the server host name; both are read
			// from preferenceStore by bindPreferenceSummary's last branch.
			Preference preference = findPreference("debug_modus");
			bindPreferenceSummary(preference);
			bindPreferenceSummary(findPreference("server_hostname"));
		} else if (getTag().equals("usage_statistic")) {
			addPreferencesFromResource(R.xml.usage_statistic);

			// With no stored contact count the statistics are fetched through service code 84, and
			// onEventMainThread fills the titles when the matching TaskResult arrives; otherwise
			// stored values are shown at once.
			if (preferenceStore.getValue("numberOfContacts") == null) {
				Intent s = Utils.createServiceIntent(getActivity(), 84, null);
				getActivity().startService(s);
			} else {
				setUsageData();
			}

		} else if (getTag().equals("account")) {
			addPreferencesFromResource(R.xml.pref_account);

			// Changing the number goes through two activities: TelephoneVerificationActivity with
			// request code 1, then CodeVerificationActivity with request code 2, both handled in
			// onActivityResult.
			Preference preference = findPreference("button_change_telephonenumber");
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {
							// The verification screen opens only when PermissionHelper reports
							// that all required permissions can be requested; otherwise the helper
							// requests them instead.
							if (PermissionHelper.canRequestAll(requiredPermissions, getActivity())) {
								Intent intent = new Intent(getActivity(),
										TelephoneVerificationActivity.class);
								intent.putExtra("type", 1);
								startActivityForResult(intent, 1);
							} else {
								PermissionHelper.requestPermissions(requiredPermissions, getActivity(), getActivity(), false, true);
							}

							return true;
						}
					});

			// Account deletion starts service code 89 only after the user confirms with yes.
			preference = findPreference("button_delete_own_account");
			preference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(final Preference arg0) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.delete_own_account)
									.setMessage(
											R.string.delete_own_account_message)
									.setPositiveButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Intent deleteAccountIntent = Utils
															.createServiceIntent(
																	getActivity()
																			.getApplicationContext(),
																	89,
																	null);
													getActivity().startService(
															deleteAccountIntent);
												}
											})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
												// The negative button does nothing beyond the dialog
												// closing itself.
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											})
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.show();

							return true;
						}
					});

		} else {
			// Index screen: the intent resources are added in this order, which is the order their
			// entries appear.
			addPreferencesFromResource(R.xml.pref_notification_intent);
			addPreferencesFromResource(R.xml.pref_chat_settings_intent);
			addPreferencesFromResource(R.xml.pref_tutorial_intent);
			addPreferencesFromResource(R.xml.pref_themes_intent);
			addPreferencesFromResource(R.xml.pref_addon_intent);
			addPreferencesFromResource(R.xml.usage_statistic_intent);
			addPreferencesFromResource(R.xml.pref_account_intent);
			addPreferencesFromResource(R.xml.pref_agb_intent);
			addPreferencesFromResource(R.xml.pref_general_intent);
		}
	}

	/**
	 * On yes, the group's stored settings are loaded again; if present, a copy with notification
	 * id 0 and site id 0 goes with the group to service code 93 and the host activity closes. With
	 * no stored settings, confirming does nothing.
	 */
	private void confirmResetGroupSettings(Preference reset) {
		
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.reset_group_settings_default)
				.setMessage(R.string.reset_group_settings_default_message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Group group = (Group) getArguments()
										.getSerializable("group");
								ShakeItDatabase db = ShakeItDatabase
										.getInstance(reset.getContext()
												.getApplicationContext());

								// The intent is built before the null check, but it is started
								// only when settings exist.
								Intent resetGroupIntent = Utils
										.createServiceIntent(
												getActivity()
														.getApplicationContext(),
												93,
												null);

								ContactNotificationSettings setting = db
										.getGroupNotificationSettings(
												group.getGroupId(), group.getGroupSiteId());
								if (setting != null) {
									setting.setNotificationId(0L);
									setting.setNotificationSiteId(0);

									resetGroupIntent.putExtra("group", group);
									resetGroupIntent.putExtra(
											"group_notification_settings",
											setting);
									getActivity().startService(
											resetGroupIntent);
									// Runs after startService, so the host activity closes only
									// once the reset request has been sent.
									getActivity().finish();
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	public void onStop() {
		// Every stop starts service codes 25 and 75; a group screen also first sends its group to
		// service code 92.
		String currentTag = getTag();
		if (currentTag.equals("group_notifications")) {
			Group group = (Group) getArguments().getSerializable("group");

			Intent groupIntent = Utils.createServiceIntent(getActivity()
					.getApplicationContext(),
					92,
					null);
			groupIntent.putExtra("group", group);
			getActivity().startService(groupIntent);
		}

		Intent channel = Utils.createServiceIntent(getActivity()
				.getApplicationContext(),
				25, null);
		getActivity().startService(channel);

		channel = Utils.createServiceIntent(getActivity()
				.getApplicationContext(),
				75, null);
		getActivity().startService(channel);

		// Acts only when the tracking checkbox differs from the flag read in onCreate. Within the
		// two-hour window the checkbox changes but the stored flag does not.
		Preference tracking = findPreference("turn_on_position_tracking");
		// Tracking exists only on the chat screen, so findPreference is null elsewhere and this
		// block is skipped.
		if (tracking != null && canUpdatePositionEnabled != ((CheckBoxPreference) tracking).isChecked()) {
			// After expiry the tracking change goes to service code 83, marked as coming from
			// settings; inside the window only the remaining wait is shown.
			if (positionTrackingExpired) {
				Bundle data = new Bundle();
				data.putBoolean("isFromSettings", true);

				channel = Utils.createServiceIntent(getActivity()
						.getApplicationContext(),
						83, data);
				getActivity().startService(channel);
			} else {
				// Remaining wait is two hours minus elapsed time: after 30 min 15 s elapsed,
				// 7,200,000 − 1,815,000 = 5,385,000 ms, formatted as "01 h, 29 min, 45 sec".
				long timeDiff = (60 * 60 * 1000) * 2
						- (System.currentTimeMillis() - positionUpdateTime);

				String timeString = String.format(
						"%02d h, %02d min, %02d sec",
						TimeUnit.MILLISECONDS.toHours(timeDiff),
						TimeUnit.MILLISECONDS.toMinutes(timeDiff)
								- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
										.toHours(timeDiff)),
						TimeUnit.MILLISECONDS.toSeconds(timeDiff)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes(timeDiff)));

				// Two resource strings surround the formatted time, with a CRLF break before it.
				Toast.makeText(
						getActivity().getApplicationContext(),
						getString(R.string.turn_tracking_change_time)
								+ "\r\n"
								+ timeString
								+ " "
								+ getString(R.string.turn_tracking_off_time2),
						Toast.LENGTH_LONG).show();
			}
		}

		// super.onStop runs last, after the service intents have been started with the activity
		// still available.
		super.onStop();
	}

	/**
	 * Determines whether the settings screen should be built. Always true.
	 */
	private boolean isSettingsAvailable(Context context) {
		return true;
	}

	/**
	 * Adds the notification preferences.
	 */
	private void addNotificationPreferences() {
		// Only type, volume and activated get the shared listener from this method; the other
		// notification_ keys in the resource are not bound here.
		addPreferencesFromResource(R.xml.pref_notification);

		bindPreferenceSummary(findPreference("notification_type"));

		bindPreferenceSummary(findPreference("notification_sound_volume"));

		bindPreferenceSummary((CheckBoxPreference) findPreference("notification_activated"));
	}

	/**
	 * On the group screen it returns the group's stored record with chat id and site id copied
	 * from the group, or a copy built from the general settings if none exists; every other tag
	 * gets a copy of the general settings. Callers change the result and save it themselves.
	 */
	private NotificationSettings getNotificationSettings(Preference preference) {

		ShakeItDatabase db = ShakeItDatabase.getInstance(preference
				.getContext().getApplicationContext());
		ContactNotificationSettings setting;
		if (getTag().equals("group_notifications")) {
			Group group = (Group) getArguments().getSerializable("group");
			setting = db.getGroupNotificationSettings(group.getGroupId(), group.getGroupSiteId());

			if (setting != null) {
				setting.setChatId(group.getGroupId());
				setting.setChatSiteId(group.getGroupSiteId());

			} else {
				// take the general one as a default value
				NotificationSettings general = db.getNotificationSettings();
				setting = new ContactNotificationSettings(general);
			}
		} else {
			NotificationSettings general = db.getNotificationSettings();
			setting = new ContactNotificationSettings(general);
		}
		return setting;
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #setupSimplePreferencesScreen()
	 */
	private void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		// A fresh AppConfiguration local to this method; it hides the field of the same name for
		// every read below.
		AppConfiguration preferenceStore = new AppConfiguration(preference
				.getContext().getApplicationContext());

		// Keys that match no branch leave value null, so the listener call below clears their
		// summary.
		String value = null;

		if (preference.getKey().startsWith("notification_")) {
			ShakeItDatabase.getInstance(preference.getContext()
					.getApplicationContext());

			NotificationSettings setting = getNotificationSettings(preference);

			// Each notification value is turned into text so the listener can parse it the same
			// way as user input; the checkbox branch turns a boolean into "true" or "false".
			if (preference.getKey().equals("notification_type")) {
				value = String.valueOf(setting.getType());
			} else if (preference.getKey().equals("notification_activated")) {

				if (getTag().equals("group_notifications")) {
					value = String
							.valueOf(((ContactNotificationSettings) setting)
									.isEnabled());
				} else {
					// Outside the group screen a missing flag defaults to true, so notifications
					// start enabled.
					value = String.valueOf(preferenceStore.getBoolean(
							"notification_activated", true));
				}
			} else if (preference.getKey().equals("notification_sound_name")) {
				value = setting.getSoundName();

			} else if (preference.getKey().equals("notification_sound_volume")) {
				value = String.valueOf(setting.getSoundVolume());

			} else if (preference.getKey().equals("notification_start_time")) {
				value = String.valueOf(setting.getStartTime());
			} else if (preference.getKey().equals("notification_end_time")) {
				value = String.valueOf(setting.getEndTime());
			} else if (preference.getKey().equals("notification_limit_by_time")) {
				value = setting.isLimitByTime() ? "true" : "false";
			}
		} else if (preference.getKey().startsWith("chat_")) {

			Log.e("Debug", "SettingsActivity - preference keys start with chat_");
			ShakeItDatabase db = ShakeItDatabase.getInstance(preference
					.getContext().getApplicationContext());

			DisplayOptions chatSettings = db.getChatSettings();

			if (preference.getKey().equals("chat_fg_color")) {
				// An unset colour leaves value null; otherwise the stored colour text is turned
				// into its integer form, which the listener turns back with convertToARGB.
				if (chatSettings.getTextColor() != null)
					value = String.valueOf(ColorPickerPreference
							.convertToColorInt(chatSettings.getTextColor()));
			} else if (preference.getKey().equals("chat_bg_color")) {
				if (chatSettings.getBackgroundColor() != null)
					value = String.valueOf(ColorPickerPreference
							.convertToColorInt(chatSettings.getBackgroundColor()));
			} else if (preference.getKey().equals("chat_activate_push_messaging")) {
				Log.e("Debug",
						"bind summary to value chat_activate_push_messaging");
				// Each chat flag has its own default when missing; the push messaging flag, for
				// example, defaults to true.
				value = preferenceStore.getBoolean("chat_activate_push_messaging", true) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_can_view_sexy_pictures")) {
				Log.e("Debug",
						"bind summary to value chat_can_view_sexy_pictures");
				value = preferenceStore.getBoolean("chat_can_view_sexy_pictures", false) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_always_force_send_confirmation")) {
				Log.e("Debug",
						"bind summary to value chat_always_force_send_confirmation");
				value = preferenceStore.getBoolean("chat_always_force_send_confirmation", true) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_contact_locked")) {
				Log.e("Debug",
						"bind summary to value chat_contact_locked");
				value = preferenceStore.getBoolean("chat_contact_locked", false) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_activate_birthday_notifications")) {
				Log.e("Debug",
						"bind summary to value chat_activate_birthday_notifications");
				value = preferenceStore.getBoolean("chat_activate_birthday_notifications", true) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_can_see_my_location")) {
				Log.e("Debug",
						"bind summary to value chat_can_see_my_location");
				value = preferenceStore.getBoolean("chat_can_see_my_location", true) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_always_force_send_read_confirmation")) {
				Log.e("Debug",
						"bind summary to value chat_always_force_send_read_confirmation");
				value = preferenceStore.getBoolean("chat_always_force_send_read_confirmation", false) ? "true"
						: "false";
			} else if (preference.getKey().equals("chat_bg")) {
				value = chatSettings.getTitle();
			}
		} else if (preference.getKey().equals("turn_on_position_tracking")) {
			Log.d("SettingsActivity", "Turn on position tracking");
			// Read without a default; the text "true" or "false" goes to the tracking branch of
			// the listener.
			value = String.valueOf(preferenceStore
					.getBoolean("canUpdatePosition"));
		} else if (preference.getKey().startsWith("tutorial_")) {
			Log.e("Debug",
					"SettingsActivity - preference keys start with tutorial_");
			// Tutorial flags are read from the default SharedPreferences, while the listener
			// stores changes to them through preferenceStore.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			if (preference.getKey().equals("tutorial_activate_chatlist")) {

				value = prefs.getBoolean("tutorial_activate_chatlist", true) ? "true"
						: "false";

			} else if (preference.getKey().equals("tutorial_activate_look_around")) {

				value = prefs.getBoolean("tutorial_activate_look_around", true) ? "true"
						: "false";

			} else if (preference.getKey().equals("tutorial_activate_shakeme")) {

				value = prefs.getBoolean("tutorial_activate_shakeme", true) ? "true"
						: "false";

			} else if (preference.getKey().equals("tutorial_activate_profile")) {

				value = prefs.getBoolean("tutorial_activate_profile", true) ? "true"
						: "false";

			}
		} else {
			// Remaining keys, such as debug_modus and server_hostname, are read as text; a
			// checkbox key only ends up checked when this text is exactly "true".
			value = preferenceStore.getString(preference.getKey());
		}

		// Trigger the listener immediately with the preference's
		// current value.
		preferenceChangeListener.onPreferenceChange(preference, value);

		// Runs after the listener, because it needs the summary that the listener has just set.
		syncListValueWithSummary(preference);
	}

	/**
	 * Moves each control's value to match its summary. For lists it assumes the entry values are 1
	 * to n in order, so value "3" maps to index 2; an entry value that is not numeric, or is out
	 * of range, throws. Edit-text fields take the summary as their text, and other types are left
	 * unchanged.
	 */
	private void syncListValueWithSummary(Preference preference) {
		CharSequence summary = preference.getSummary();

		// A null summary, such as one cleared for a missing value, leaves the control unchanged.
		if (summary != null) {
			// restore the list index to the summary value
			if (preference instanceof ListPreference) {
				ListPreference listPref = (ListPreference) preference;

				for (CharSequence item : listPref.getEntryValues()) {
					int index = Integer.parseInt(item.toString()) - 1;
					if (listPref.getEntries()[index].equals(summary)) {
						listPref.setValueIndex(index);
					}
				}
			} else if (preference instanceof CheckBoxPreference) {
				CheckBoxPreference chkPref = (CheckBoxPreference) preference;
			} else if (preference instanceof ImagePickerPreference) {
				ImagePickerPreference ipPref = (ImagePickerPreference) preference;

			} else if (preference instanceof ColorPickerPreference) {
				ColorPickerPreference cpPref = (ColorPickerPreference) preference;
			} else if (preference instanceof EditTextPreference) {
				EditTextPreference etPref = (EditTextPreference) preference;

				etPref.setText(summary.toString());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering with priority 2 on resume and unregistering on pause means TaskResult events
		// reach this fragment only while it is visible.
		EventBus.getDefault().register(this, 2);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settings_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The sync action starts the same service code 84 as the automatic fetch, so the refreshed
		// values again come back through onEventMainThread.
		switch (item.getItemId()) {
		case R.id.action_synchronize_usage_data:
			Intent statistics = Utils.createServiceIntent(getActivity(),
					84, null);
			getActivity().startService(statistics);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * EventBus calls this on the main thread, so preference titles can be changed directly.
	 */
	public void onEventMainThread(TaskResult event) {
		Log.d("SettingsActivity", "OnEventMainThread");

		// Only a finished statistics request (code 84), reported as active, refreshes the titles,
		// and only when the statistics screen is the one shown.
		if (event.getCount() == 84) {
			if (event.isActive() && getTag().equals("usage_statistic")) {
				setUsageData();
			}
		}
	}

	public void setUsageData() {
		// Each title is a label plus a stored value; a missing value is added as the text "null"
		// by string concatenation.
		findPreference("button_number_of_contacts").setTitle(getString(R.string.number_of_contacts) + preferenceStore.getValue("numberOfContacts"));
		findPreference("button_data_volume_since_installation").setTitle(getString(R.string.data_volume_since_installation) + preferenceStore.getValue("totalDataTransferred"));
		findPreference("button_data_volume_in_this_month").setTitle(getString(R.string.data_volume_in_this_month) + preferenceStore.getValue("dataTransferredThisMonth"));
		findPreference("button_number_of_chats").setTitle(getString(R.string.number_of_chats) + preferenceStore.getValue("numberOfChats"));
		findPreference("button_number_of_pictures_saved").setTitle(getString(R.string.number_of_pictures_saved) + preferenceStore.getValue("numberOfPictures"));
		findPreference("button_memory_consumption_of_all_files").setTitle(getString(R.string.memory_consumption_of_all_files) + preferenceStore.getValue("storageSpace"));
		findPreference("button_number_of_sent_messages").setTitle(getString(R.string.number_of_sent_messages) + preferenceStore.getValue("numberOfSentMessages"));
		findPreference("button_number_of_shaken_people").setTitle(getString(R.string.number_of_shaken_people) + preferenceStore.getValue("numberOfShakenPeople"));
		findPreference("button_number_of_sent_pictures").setTitle(getString(R.string.number_of_sent_pictures) + preferenceStore.getValue("numberOfSentPictures"));
		findPreference("button_number_of_shaken_contacts").setTitle(getString(R.string.number_of_shaken_contacts) + preferenceStore.getValue("numberOfSentContacts"));
		findPreference("button_number_of_sent_requests").setTitle(getString(R.string.number_of_sent_requests) + preferenceStore.getValue("numberOfSentRequests"));
		findPreference("button_number_of_obtained_requests").setTitle(getString(R.string.number_of_obtained_requests) + preferenceStore.getValue("numberOfObtainedRequests"));
		findPreference("button_number_of_created_diary_entries").setTitle(getString(R.string.number_of_created_diary_entries) + preferenceStore.getValue("numberOfCreatedDiaryEntries"));
		findPreference("button_number_of_created_diary_comments").setTitle(getString(R.string.number_of_created_diary_comments) + preferenceStore.getValue("numberOfCreatedDiaryComments"));
		findPreference("button_number_of_obtained_likes").setTitle(getString(R.string.number_of_obtained_likes) + preferenceStore.getValue("numberOfObtainedLikes"));

		// Titles changed inside the nested statistics screen are redrawn only after its root
		// adapter is told the data changed.
		BaseAdapter adapter = (BaseAdapter) ((PreferenceScreen)findPreference("button_usage_statistic_category_key")).getRootAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The superclass still handles the click, but false is returned regardless of its result.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Image picker result: the first non-empty path in "paths" is sent through the listener as
		// the chat background, and the loop stops there.
		if (requestCode == 0 && (resultCode == Activity.RESULT_OK)) {
			ArrayList<String> list = data
					.getStringArrayListExtra("paths");
			for (String file : list) {
				if (!file.isEmpty()) {
					File newFile = new File(file);
					if (newFile != null) {
						preferenceChangeListener.onPreferenceChange(
								findPreference("chat_bg"),
								newFile.getAbsoluteFile());
						break;
					}
				}
			}
		} else if (requestCode == 1) {
			// After verification succeeds, its extras are passed on to code verification with
			// changeNumber set, continuing the flow started from the account screen.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(getActivity(),
						CodeVerificationActivity.class);
				intent.putExtras(data.getExtras());
				intent.putExtra("changeNumber", true);
				startActivityForResult(intent, 2);
			}
		} else if (requestCode == 2) {
			// The last step of the number change shows success or a fixed "Fail" message; any
			// other request code only reaches the superclass.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.save_successful), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(), "Fail",
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        // The pending request is cleared first, then PermissionHelper processes the grants for the
        // host activity.
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
	}

}
