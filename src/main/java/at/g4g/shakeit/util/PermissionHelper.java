/*
 * Wraps Android runtime permissions in static helpers that check grants, send requests through an
 * activity or a fragment, and fall back to a dialog that opens the app's system settings page when
 * a request is not allowed. Permission names map to integer request codes and to group codes. A
 * static list of group codes records which groups have a request in flight, so a second request
 * for the same group is skipped until clearPendingRequest removes that group. Default shared
 * preferences hold per-permission and per-group flags plus "NAA_"-prefixed keys, which
 * canRequestPermission, isPermanentlyDenied and forgetDeniedPermission read and clear. The arrays
 * from the platform's result callback fit handlePermissionResult, and the request code sent fits
 * clearPendingRequest(int).
 */
package at.g4g.shakeit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import at.g4g.shakeit.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so the pending-request list is shared by all activities and fragments in
 * the process rather than kept per screen.
 */
public class PermissionHelper {

    /**
     * True from API 23 upward. On API 22 and below, isPermissionGranted returns true at once
     * without asking ContextCompat.
     */
    public static final boolean isRuntimePermissionSupported = Build.VERSION.SDK_INT > 22;

    // Permissions 32->Microphone Group
    private static final ArrayList<String> microphonePermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.CAPTURE_AUDIO_OUTPUT", "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_NOTIFICATION_POLICY", "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"));

    // Permissions 33-> SMS Group
    private static final ArrayList<String> smsPermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.BROADCAST_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS", "android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS"));

    // Permissions 31-> Contact Group
    private static final ArrayList<String> contactsPermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_CONTACTS"));

    // Permissions 34-> Storage Group
    private static final ArrayList<String> storagePermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"));

    // Permissions 35-> Location Group
    private static final ArrayList<String> locationPermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.LOCATION_HARDWARE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "android.permission.CONTROL_LOCATION_UPDATES", "android.permission.INSTALL_LOCATION_PROVIDER"));

    // Permissions 36-> Phone Group
    private static final ArrayList<String> phonePermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.CALL_PHONE", "android.permission.MODIFY_PHONE_STATE", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "com.android.voicemail.permission.ADD_VOICEMAIL",
            "android.permission.USE_SIP", "android.permission.PROCESS_OUTGOING_CALLS"));

    // Permissions 37-> Camera Group
    private static final ArrayList<String> cameraPermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.CAMERA"));

    // Permissions 38-> Sensors Group
    private static final ArrayList<String> sensorsPermissions = new ArrayList<String>(Arrays.asList(
            "android.permission.BODY_SENSORS"));

    // Permission codes
    private static final int READ_CONTACTS = 0;
    /**
     * Codes 0 to 30 and 39 stand for single permissions and are the request codes handed to the
     * platform. Each must stay unique and must match both getRequestCode and getPermissionName,
     * which test them one by one.
     */
    private static final int GET_ACCOUNTS = 1;
    private static final int CAPTURE_AUDIO_OUTPUT = 2;
    private static final int MODIFY_AUDIO_SETTINGS = 3;
    private static final int RECORD_AUDIO = 4;
    private static final int ACCESS_NOTIFICATION_POLICY = 5;
    private static final int BIND_NOTIFICATION_LISTENER_SERVICE = 6;
    private static final int BROADCAST_SMS = 7;
    private static final int READ_SMS = 8;
    private static final int RECEIVE_SMS = 9;
    private static final int SEND_SMS = 10;
    private static final int RECEIVE_WAP_PUSH = 11;
    private static final int RECEIVE_MMS = 12;
    private static final int READ_EXTERNAL_STORAGE = 13;
    private static final int WRITE_EXTERNAL_STORAGE = 14;
    private static final int LOCATION_HARDWARE = 15;
    private static final int ACCESS_COARSE_LOCATION = 16;
    private static final int ACCESS_FINE_LOCATION = 17;
    private static final int ACCESS_LOCATION_EXTRA_COMMANDS = 18;
    private static final int CONTROL_LOCATION_UPDATES = 19;
    private static final int INSTALL_LOCATION_PROVIDER = 20;
    private static final int CALL_PHONE = 21;
    private static final int MODIFY_PHONE_STATE = 22;
    private static final int READ_PHONE_STATE = 23;
    private static final int READ_CALL_LOG = 24;
    private static final int WRITE_CALL_LOG = 25;
    private static final int ADD_VOICEMAIL = 26;
    private static final int USE_SIP = 27;
    private static final int PROCESS_OUTGOING_CALLS = 28;
    private static final int CAMERA = 29;
    private static final int BODY_SENSORS = 30;
    /**
     * Codes 31 to 38 identify groups. They are what pendingRequestCodes stores, and what
     * resetPermissionFlags writes as preference keys in decimal, such as "33" for SMS.
     * getPermissionName has no case for them, so a group code passed there yields null.
     */
    private static final int CONTACTS_GROUP = 31;
    private static final int MICROPHONE_GROUP = 32;
    private static final int SMS_GROUP = 33;
    private static final int STORAGE_GROUP = 34;
    private static final int LOCATION_GROUP = 35;
    private static final int PHONE_GROUP = 36;
    private static final int CAMERA_GROUP = 37;
    private static final int SENSOR_GROUP = 38;
    /**
     * WRITE_CONTACTS sits outside the 0 to 30 run, so a new permission code must avoid the group
     * range 31 to 38 and also 39.
     */
    private static final int WRITE_CONTACTS = 39;

    //Contains the ids of the permission groups for the current request
    private static ArrayList<Integer> pendingRequestCodes = new ArrayList<Integer>();

    /**
     * Prefix of the preference key that blocks further requests for a permission, e.g.
     * "NAA_android.permission.CAMERA". canRequestPermission only checks that such a key exists,
     * and clearNeverAskAgain removes it.
     */
    private static final String NEVER_ASK_AGAIN = "NAA_";


    /**
     * Converts the code to a name first. A code without a name, such as a group code 31 to 38,
     * yields null, so callers should pass only single-permission codes.
     */
    public static boolean isPermissionGranted(int permissionCode, Context context) {
        return isPermissionGranted(getPermissionName(permissionCode), context);
    }

    public static boolean isPermissionGranted(String permission, Context context) {
        // On API 22 and below this is true for any permission. Otherwise it compares the
        // platform's check against PERMISSION_GRANTED.
        return !isRuntimePermissionSupported || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areAllGranted(ArrayList<String> permissionList, Context context) {
        // Starts false for an empty list, so an empty list never counts as all granted.
        boolean res = permissionList.size() > 0;
        for (String entry : permissionList) {
            // The check is evaluated before the &&, so every entry is tested even after one has
            // failed. The result is true only if all entries are granted, e.g. [CAMERA granted,
            // READ_SMS denied] gives false.
            res = isPermissionGranted(entry, context) && res;
        }

        return res;
    }

    /**
     * Writes false under the permission's own name and under its group code in decimal. This
     * leaves the permission key present, which isPermanentlyDenied later relies on. A permission
     * outside every group writes under "-1".
     */
    private static void resetPermissionFlags(String permission, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flags are stored before the caller goes on to
        // request the permission.
        preferences.edit().putBoolean(permission, false).commit();
        preferences.edit().putBoolean(String.valueOf(getPermissionGroupCode(permission)), false).commit();
    }

    /**
     * Applies the same two writes as the single-permission version to each entry. Permissions of
     * one group write the same group key more than once, which simply stores false again.
     */
    private static void resetPermissionFlags(ArrayList<String> permissionList, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (String entry : permissionList) {
            preferences.edit().putBoolean(entry, false).commit();
            preferences.edit().putBoolean(String.valueOf(getPermissionGroupCode(entry)), false).commit();
        }
    }


    /**
     * Removes the key, because canRequestPermission tests only whether the key is present.
     */
    public static void clearNeverAskAgain(String permission, Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Removes a key such as "NAA_android.permission.CAMERA" and leaves the plain permission
        // flag written by resetPermissionFlags in place.
        preferences.edit().remove(NEVER_ASK_AGAIN + permission).commit();
    }


    /**
     * Delegates with forceRationale and showToast both false.
     */
    public static void requestPermissions(ArrayList<String> permissionList, Activity activity, Activity compatActivity) {
        requestPermissions(permissionList, activity, compatActivity, false, false);
    }

    public static void requestPermissions(ArrayList<String> permissionList, Activity activity, Activity compatActivity, boolean forceRationale) {
        requestPermissions(permissionList, activity, compatActivity, forceRationale, false);
    }

    /**
     * Fragment variant. The request goes through the fragment, so the fragment's own result
     * callback receives it, while grant checks and preferences still use activity.
     */
    public static void requestPermissions(ArrayList<String> permissionList, Activity activity, Fragment compatFragment) {
        requestPermissions(permissionList, activity, compatFragment, false, false);
    }

    /**
     * True when the platform says a rationale should be shown, or when no "NAA_" key is stored for
     * the permission. Only a stored key with no rationale makes it false.
     */
    private static boolean canRequestPermission(String permission, Activity activity) {
        boolean res;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        res = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) || !preferences.contains(NEVER_ASK_AGAIN + permission);
        return res;
    }

    /**
     * True only when a preference key named exactly after the permission exists and the platform
     * no longer wants a rationale. Every request path in this class writes that key through
     * resetPermissionFlags before asking. So a permission never requested here is never reported
     * as permanently denied, even though the rationale is also false before a first request.
     */
    public static boolean isPermanentlyDenied(String permission, Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).contains(permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Granted entries count as requestable, so the result is false only if some ungranted entry
     * fails canRequestPermission. An empty list gives true.
     */
    public static boolean canRequestAll(ArrayList<String> permissionList, Activity activity) {
        boolean res = true;
        for (String entry : permissionList) {
            res = (isPermissionGranted(entry, activity) || canRequestPermission(entry, activity))
                    && res;
        }

        return res;
    }

    /**
     * permissionList needs at least one entry. An empty list is not "all granted" and is "all
     * requestable", so it reaches undenied.get(0) below with nothing in undenied.
     */
    public static void requestPermissions(ArrayList<String> permissionList, Activity activity, Activity compatActivity,
                                          boolean forceRationale, boolean showToast) {
        // Nothing happens when every listed permission is already granted, which includes any
        // non-empty list on API 22 and below.
        if (!areAllGranted(permissionList, activity)) {
            // A single blocked permission sends the whole list to the settings dialog; none of the
            // other ungranted permissions are requested.
            if (canRequestAll(permissionList, activity)) {

                // Only ungranted permissions are kept. These are the ones whose flags are reset
                // and which are sent to the platform.
                ArrayList<String> undenied = new ArrayList<String>();
                for (String entry : permissionList) {
                    if (!isPermissionGranted(entry, activity)) {
                        undenied.add(entry);
                    }
                }
                resetPermissionFlags(undenied, activity);
                // The request code and the pending check come from the first ungranted entry only.
                // E.g. [CAMERA granted, READ_SMS, RECORD_AUDIO] requests with code 8 and marks
                // group 33 pending, while RECORD_AUDIO's group 32 is not recorded.
                int requestCode = getRequestCode(undenied.get(0));
                // If that group already has a request in flight, the method returns silently. The
                // other permissions stay unrequested until clearPendingRequest runs for that
                // group.
                if (requestCode != -1 && !isRequestPending(undenied.get(0))) {
                    pendingRequestCodes.add(getPermissionGroupCode(undenied.get(0)));
                    // The result reaches the activity's permission callback carrying the same
                    // request code, which clearPendingRequest(int) can take to free the group.
                    ActivityCompat.requestPermissions(activity, Utils.listToArray(undenied), requestCode);
                }
            } else {
                // Exceptions from building or showing the dialog are printed and swallowed here.
                // In the fragment and single-permission paths they reach the caller.
                try {
                    createSettingsDialog(activity).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as the activity overload. The request is sent through compatFragment, and dialog
     * errors are not caught.
     */
    public static void requestPermissions(ArrayList<String> permissionList, Activity activity, Fragment compatFragment,
                                          boolean forceRationale, boolean showToast) {
        if (!areAllGranted(permissionList, activity)) {
            if (canRequestAll(permissionList, activity)) {

                ArrayList<String> undenied = new ArrayList<String>();
                for (String entry : permissionList) {
                    if (!isPermissionGranted(entry, activity)) {
                        undenied.add(entry);
                    }
                }
                resetPermissionFlags(undenied, activity);
                int requestCode = getRequestCode(undenied.get(0));
                // As in the activity overload, the code and the pending group come from the first
                // ungranted permission only.
                if (requestCode != -1 && !isRequestPending(undenied.get(0))) {
                    pendingRequestCodes.add(getPermissionGroupCode(undenied.get(0)));
                    compatFragment.requestPermissions(Utils.listToArray(undenied), requestCode);
                }
            } else {
                createSettingsDialog(activity).show();
            }
        }
    }


    /**
     * Delegates with showToast false.
     */
    public static void requestPermission(String permission, Activity activity, Activity compatActivity, boolean forceRationale) {
        requestPermission(permission, activity, compatActivity, forceRationale, false);
    }

    /**
     * Delegates with showToast false.
     */
    public static void requestPermission(String permission, Activity activity, Fragment compatFragment, boolean forceRationale) {
        requestPermission(permission, activity, compatFragment, forceRationale, false);
    }


    /**
     * Requests a single permission unless it is already granted. The permission's own code becomes
     * the request code, and its group is marked pending.
     */
    public static void requestPermission(String permission, Activity activity, Activity compatActivity,
                                         boolean forceRationale, boolean showToast) {
        if (!isPermissionGranted(permission, activity)) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            // With forceRationale set, the method calls itself once with the flag false, so it
            // ends in the same branch as a plain request.
            if (forceRationale) {
                resetRationale(permission, activity);
                requestPermission(permission, activity, compatActivity, false, showToast);
            } else {
                // When the permission is blocked, the settings dialog is shown in place of the
                // system prompt.
                if (canRequestPermission(permission, activity)) {
                    // The flags are reset before the pending check, so they are rewritten even
                    // when the request is then skipped because its group is pending.
                    resetPermissionFlags(permission, activity);
                    // A pending entry for the group suppresses the request. E.g. asking for
                    // READ_SMS while a SEND_SMS request is open finds group 33 already listed and
                    // does nothing.
                    if (!isRequestPending(permission)) {
                        int requestCode = getRequestCode(permission);
                        // A name unknown to getRequestCode yields -1 and is never sent.
                        if (requestCode != -1) {
                            pendingRequestCodes.add(getPermissionGroupCode(permission));
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    }
                } else {
                    createSettingsDialog(activity).show();
                }
            }
        }
    }

    /**
     * Fragment counterpart of the method above. The request goes through compatFragment, and the
     * dialog uses activity.
     */
    public static void requestPermission(String permission, Activity activity, Fragment compatFragment,
                                         boolean forceRationale, boolean showToast) {
        if (!isPermissionGranted(permission, activity)) {
            if (forceRationale) {
                resetRationale(permission, activity);
                requestPermission(permission, activity, compatFragment, false, showToast);
            } else {
                if (canRequestPermission(permission, activity)) {
                    resetPermissionFlags(permission, activity);
                    if (!isRequestPending(permission)) {
                        int requestCode = getRequestCode(permission);
                        if (requestCode != -1) {
                            pendingRequestCodes.add(getPermissionGroupCode(permission));
                            compatFragment.requestPermissions(new String[]{permission}, requestCode);
                        }
                    }
                } else {
                    createSettingsDialog(activity).show();
                }
            }
        }
    }


    /**
     * Compares by group, not by permission, so all permissions of one group share a single pending
     * slot.
     */
    private static boolean isRequestPending(String permission) {
        // contains compares the boxed group code by value, so a fresh Integer from
        // getPermissionGroupCode matches the stored one.
        return pendingRequestCodes.contains(getPermissionGroupCode(permission));
    }


    /**
     * Accepts either a permission name or a group name, because getPermissionGroupCode recognises
     * both.
     */
    public static void clearPendingRequest(String permission) {
        if (isRequestPending(permission)) {
            int tmpGroup = getPermissionGroupCode(permission);
            int i = 0;
            boolean contains = false;
            // The loop increments i once more after a match sets contains, so the match sits at i
            // - 1. E.g. with [33, 35] and group 35, the match is at index 1, i ends at 2, and
            // index 1 is removed.
            for (i = 0; i < pendingRequestCodes.size() && !contains; i++) {
                // The stored Integer is unboxed for ==, so values are compared as numbers.
                if (pendingRequestCodes.get(i) == tmpGroup) {
                    contains = true;
                }
            }
            if (contains) {
                // remove gets an int, so it removes by index rather than by value. Only the first
                // matching entry is removed.
                pendingRequestCodes.remove(i - 1);
            }
        }
    }

    /**
     * Takes a permission code, such as the request code sent with a request, and maps it to its
     * group name. E.g. 8 -> "android.permission-group.SMS" -> group 33. A code with no permission
     * name, including the group codes 31 to 38, gives null, and nothing is removed.
     */
    public static void clearPendingRequest(int permission) {
        clearPendingRequest(getPermissionGroupName(permission));
    }


    /**
     * Maps a permission name to its code by exact string match. Any other string, including group
     * names, returns -1. permission must not be null, since equals is called on it.
     */
    public static int getRequestCode(String permission) {
        int result = -1;
        if (permission.equals("android.permission.READ_CONTACTS")) {
            result = READ_CONTACTS;
        } else if (permission.equals("android.permission.WRITE_CONTACTS")) {
            result = WRITE_CONTACTS;
        } else if (permission.equals("android.permission.GET_ACCOUNTS")) {
            result = GET_ACCOUNTS;
        } else if (permission.equals("android.permission.CAPTURE_AUDIO_OUTPUT")) {
            result = CAPTURE_AUDIO_OUTPUT;
        } else if (permission.equals("android.permission.MODIFY_AUDIO_SETTINGS")) {
            result = MODIFY_AUDIO_SETTINGS;
        } else if (permission.equals("android.permission.RECORD_AUDIO")) {
            result = RECORD_AUDIO;
        } else if (permission.equals("android.permission.ACCESS_NOTIFICATION_POLICY")) {
            result = ACCESS_NOTIFICATION_POLICY;
        } else if (permission.equals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")) {
            result = BIND_NOTIFICATION_LISTENER_SERVICE;
        } else if (permission.equals("android.permission.BROADCAST_SMS")) {
            result = BROADCAST_SMS;
        } else if (permission.equals("android.permission.READ_SMS")) {
            result = READ_SMS;
        } else if (permission.equals("android.permission.RECEIVE_SMS")) {
            result = RECEIVE_SMS;
        } else if (permission.equals("android.permission.SEND_SMS")) {
            result = SEND_SMS;
        } else if (permission.equals("android.permission.RECEIVE_WAP_PUSH")) {
            result = RECEIVE_WAP_PUSH;
        } else if (permission.equals("android.permission.RECEIVE_MMS")) {
            result = RECEIVE_MMS;
        } else if (permission.equals("android.permission.READ_EXTERNAL_STORAGE")) {
            result = READ_EXTERNAL_STORAGE;
        } else if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
            result = WRITE_EXTERNAL_STORAGE;
        } else if (permission.equals("android.permission.LOCATION_HARDWARE")) {
            result = LOCATION_HARDWARE;
        } else if (permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            result = ACCESS_COARSE_LOCATION;
        } else if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
            result = ACCESS_FINE_LOCATION;
        } else if (permission.equals("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS")) {
            result = ACCESS_LOCATION_EXTRA_COMMANDS;
        } else if (permission.equals("android.permission.CONTROL_LOCATION_UPDATES")) {
            result = CONTROL_LOCATION_UPDATES;
        } else if (permission.equals("android.permission.INSTALL_LOCATION_PROVIDER")) {
            result = INSTALL_LOCATION_PROVIDER;
        } else if (permission.equals("android.permission.CALL_PHONE")) {
            result = CALL_PHONE;
        } else if (permission.equals("android.permission.MODIFY_PHONE_STATE")) {
            result = MODIFY_PHONE_STATE;
        } else if (permission.equals("android.permission.READ_PHONE_STATE")) {
            result = READ_PHONE_STATE;
        } else if (permission.equals("android.permission.READ_CALL_LOG")) {
            result = READ_CALL_LOG;
        } else if (permission.equals("android.permission.WRITE_CALL_LOG")) {
            result = WRITE_CALL_LOG;
        } else if (permission.equals("com.android.voicemail.permission.ADD_VOICEMAIL")) {
            result = ADD_VOICEMAIL;
        } else if (permission.equals("android.permission.USE_SIP")) {
            result = USE_SIP;
        } else if (permission.equals("android.permission.PROCESS_OUTGOING_CALLS")) {
            result = PROCESS_OUTGOING_CALLS;
        } else if (permission.equals("android.permission.CAMERA")) {
            result = CAMERA;
        } else if (permission.equals("android.permission.BODY_SENSORS")) {
            result = BODY_SENSORS;
        }
        return result;
    }

    /**
     * Inverse of getRequestCode for codes 0 to 30 and 39. Any other value, including the group
     * codes, returns null.
     */
    public static String getPermissionName(int permission) {
        String result = null;
        if (permission == READ_CONTACTS) {
            result = "android.permission.READ_CONTACTS";
        } else if (permission == WRITE_CONTACTS) {
            result = "android.permission.WRITE_CONTACTS";
        } else if (permission == GET_ACCOUNTS) {
            result = "android.permission.GET_ACCOUNTS";
        } else if (permission == CAPTURE_AUDIO_OUTPUT) {
            result = "android.permission.CAPTURE_AUDIO_OUTPUT";
        } else if (permission == MODIFY_AUDIO_SETTINGS) {
            result = "android.permission.MODIFY_AUDIO_SETTINGS";
        } else if (permission == RECORD_AUDIO) {
            result = "android.permission.RECORD_AUDIO";
        } else if (permission == ACCESS_NOTIFICATION_POLICY) {
            result = "android.permission.ACCESS_NOTIFICATION_POLICY";
        } else if (permission == BIND_NOTIFICATION_LISTENER_SERVICE) {
            result = "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE";
        } else if (permission == BROADCAST_SMS) {
            result = "android.permission.BROADCAST_SMS";
        } else if (permission == READ_SMS) {
            result = "android.permission.READ_SMS";
        } else if (permission == RECEIVE_SMS) {
            result = "android.permission.RECEIVE_SMS";
        } else if (permission == SEND_SMS) {
            result = "android.permission.SEND_SMS";
        } else if (permission == RECEIVE_WAP_PUSH) {
            result = "android.permission.RECEIVE_WAP_PUSH";
        } else if (permission == RECEIVE_MMS) {
            result = "android.permission.RECEIVE_MMS";
        } else if (permission == READ_EXTERNAL_STORAGE) {
            result = "android.permission.READ_EXTERNAL_STORAGE";
        } else if (permission == WRITE_EXTERNAL_STORAGE) {
            result = "android.permission.WRITE_EXTERNAL_STORAGE";
        } else if (permission == LOCATION_HARDWARE) {
            result = "android.permission.LOCATION_HARDWARE";
        } else if (permission == ACCESS_COARSE_LOCATION) {
            result = "android.permission.ACCESS_COARSE_LOCATION";
        } else if (permission == ACCESS_FINE_LOCATION) {
            result = "android.permission.ACCESS_FINE_LOCATION";
        } else if (permission == ACCESS_LOCATION_EXTRA_COMMANDS) {
            result = "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS";
        } else if (permission == CONTROL_LOCATION_UPDATES) {
            result = "android.permission.CONTROL_LOCATION_UPDATES";
        } else if (permission == INSTALL_LOCATION_PROVIDER) {
            result = "android.permission.INSTALL_LOCATION_PROVIDER";
        } else if (permission == CALL_PHONE) {
            result = "android.permission.CALL_PHONE";
        } else if (permission == MODIFY_PHONE_STATE) {
            result = "android.permission.MODIFY_PHONE_STATE";
        } else if (permission == READ_PHONE_STATE) {
            result = "android.permission.READ_PHONE_STATE";
        } else if (permission == READ_CALL_LOG) {
            result = "android.permission.READ_CALL_LOG";
        } else if (permission == WRITE_CALL_LOG) {
            result = "android.permission.WRITE_CALL_LOG";
        } else if (permission == ADD_VOICEMAIL) {
            result = "com.android.voicemail.permission.ADD_VOICEMAIL";
        } else if (permission == USE_SIP) {
            result = "android.permission.USE_SIP";
        } else if (permission == PROCESS_OUTGOING_CALLS) {
            result = "android.permission.PROCESS_OUTGOING_CALLS";
        } else if (permission == CAMERA) {
            result = "android.permission.CAMERA";
        } else if (permission == BODY_SENSORS) {
            result = "android.permission.BODY_SENSORS";
        }
        return result;
    }

    /**
     * Accepts both a permission name and a group name: "android.permission.SEND_SMS" and
     * "android.permission-group.SMS" both give 33. Anything else, including null, gives -1. No
     * permission appears in two group lists, so the order of the tests does not change the result.
     */
    public static int getPermissionGroupCode(String permission) {
        int result = -1;
        if (microphonePermissions.contains(permission)
                || "android.permission-group.MICROPHONE".equals(permission)) {
            result = PermissionHelper.MICROPHONE_GROUP;
        } else if (smsPermissions.contains(permission)
                || "android.permission-group.SMS".equals(permission)) {
            result = PermissionHelper.SMS_GROUP;
        } else if (storagePermissions.contains(permission)
                || "android.permission-group.STORAGE".equals(permission)) {
            result = PermissionHelper.STORAGE_GROUP;
        } else if (phonePermissions.contains(permission)
                || "android.permission-group.PHONE".equals(permission)) {
            result = PermissionHelper.PHONE_GROUP;
        } else if (sensorsPermissions.contains(permission)
                || "android.permission-group.SENSORS".equals(permission)) {
            result = PermissionHelper.SENSOR_GROUP;
        } else if (locationPermissions.contains(permission)
                || "android.permission-group.LOCATION".equals(permission)) {
            result = PermissionHelper.LOCATION_GROUP;
        } else if (cameraPermissions.contains(permission)
                || "android.permission-group.CAMERA".equals(permission)) {
            result = PermissionHelper.CAMERA_GROUP;
        } else if (contactsPermissions.contains(permission)
                || "android.permission-group.CONTACTS".equals(permission)) {
            result = PermissionHelper.CONTACTS_GROUP;
        }
        return result;
    }

    /**
     * Goes code -> permission name -> group code -> group name, repeating the lookup in each
     * branch. E.g. 21 (CALL_PHONE) -> group 36 -> "android.permission-group.PHONE". Codes without
     * a permission name give null.
     */
    public static String getPermissionGroupName(int permissionCode) {
        String result = null;
        if (MICROPHONE_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.MICROPHONE";
        } else if (SMS_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.SMS";
        } else if (STORAGE_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.STORAGE";
        } else if (PHONE_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.PHONE";
        } else if (SENSOR_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.SENSORS";
        } else if (LOCATION_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.LOCATION";
        } else if (CAMERA_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.CAMERA";
        } else if (CONTACTS_GROUP == getPermissionGroupCode(getPermissionName(permissionCode))) {
            result = "android.permission-group.CONTACTS";
        }
        return result;
    }


    private static void resetRationale(String permission, Activity activity) {
    }

    /**
     * Acts only on a permanently denied permission. It removes the "NAA_" key and the permission's
     * own flag, so canRequestPermission becomes true and isPermanentlyDenied false until the next
     * request writes the flag again. The group flag is left in place.
     */
    public static void forgetDeniedPermission(String permission, Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (isPermanentlyDenied(permission, activity)) {
            clearNeverAskAgain(permission, activity);
            preferences.edit().remove(permission).commit();
        }
    }

    /**
     * Expects the arrays from the platform's permission result, with grantResults at least as long
     * as permissions. Granted entries are ignored. The pending group is not cleared here; that is
     * clearPendingRequest's job.
     */
    public static void handlePermissionResult(String[] permissions, Activity activity, int[] grantResults) {
        int len = permissions.length;
        PreferenceManager.getDefaultSharedPreferences(activity);
        for (int i = 0; i < len; i++) {
            // Each denied permission goes to forgetDeniedPermission, which changes stored state
            // only if the platform no longer offers a rationale for it.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                forgetDeniedPermission(permissions[i], activity);
            }
        }
    }

    /**
     * Builds the dialog but does not show it; each call in this class calls show() on the result.
     * The dialog's text, button labels and title come from string resources.
     */
    public static Dialog createSettingsDialog(final Activity activity) {
        Dialog result = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(at.g4g.shakeit.R.string.permissions_dialog_splash_activity)
                .setPositiveButton(at.g4g.shakeit.R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system's details page for this app, addressed by a "package:"
                        // URI built from the activity's package name, where the user can change
                        // permissions.
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(at.g4g.shakeit.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel has no action of its own; the AlertDialog closes itself when the
                    // button is pressed.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_alert_missing_permissions);

        // create() returns the configured dialog without displaying it.
        result = builder.create();

        return result;
    }


}
