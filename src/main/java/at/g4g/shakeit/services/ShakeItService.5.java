package at.g4g.shakeit.services;
import android.app.Service;
import android.content.pm.PackageManager;
import android.util.Log;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.Message2;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Counters;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;
import at.g4g.shakeit.util.ModelListBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Bound service that wraps the ServerClient calls. Each wrapper catches every Exception, logs it
 * and prints the stack trace, then returns a fallback instead of throwing. The fallback is false
 * for boolean calls and null for object calls.
 */
public class ShakeItService extends Service {

    public static Preferences appPreferences = null;
    public static ArrayList<Object> pendingObjects = new ArrayList<Object>();
    ShakeItDatabase database;
    private ServerClient apiClient;
    private long lastTimestamp;
    private LinkedList<Integer> pendingIds = new LinkedList<Integer>();
    private int failureCount = 0;

    /**
     * A false return covers both a refusal from the server and a thrown exception.
     */
    public boolean replyToSexyRequest(long userId, int siteId, boolean accept) {
        boolean success = false;
        try {
            success = apiClient.replyToSexyRequest(userId, siteId, accept);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToSexyRequest");
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Returns null when the call throws. The preset ShakeSettings is always overwritten, so it
     * never reaches the caller.
     */
    public ShakeSettings pullShakeSettings() {
        ShakeSettings shakeSettings = new ShakeSettings();
        try {
            shakeSettings = apiClient.pullShakeSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullShakeSettings");
            e.printStackTrace();
            shakeSettings = null;
        }
        return shakeSettings;
    }

    public boolean updateShakeSettings(ShakeSettings shakeSettings) {
        boolean success = false;
        try {
            success = apiClient.updateShakeSettings(shakeSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateShakeSettings");
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns 2 when the call throws, so callers cannot tell a failure apart from a server reply
     * of 2.
     */
    public long replyToShake(long userId, int siteId, int shakeType) {
        long returnType = 2L;
        try {
            returnType = apiClient.replyToShake(userId, siteId, shakeType);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToShake");
            e.printStackTrace();
            returnType = 2L;
        }
        return returnType;
    }

    public ArrayList<Message2> pullIncomingShakes() {
        // The empty list is overwritten by the call result or by null on failure, so callers must
        // check for null rather than for an empty list.
        ArrayList<Message2> shakeList = new ArrayList<Message2>();
        try {
            shakeList = apiClient.pullIncomingShakes();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullIncomingShakes");
            e.printStackTrace();
            shakeList = null;
        }
        return shakeList;
    }

    public ArrayList<Triple<Long, Integer, Date>> pullShakeRequests() {
        // As with the other pull methods, the preset empty list is never returned. A failure
        // yields null.
        ArrayList<Triple<Long, Integer, Date>> shakeRequests = new ArrayList<Triple<Long, Integer, Date>>();
        try {
            shakeRequests = apiClient.pullShakeRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullShakeRequests");
            e.printStackTrace();
            shakeRequests = null;
        }
        return shakeRequests;
    }

    /**
     * Unlike the other wrappers, this one builds the list through ModelListBuilder with the
     * service as context rather than calling apiClient directly. It returns null if the build
     * throws.
     */
    public ArrayList<LookAroundResult> requestLookAround(Double lat, Double lng) {
        ArrayList<LookAroundResult> checkinList = null;
        try {
            checkinList = ModelListBuilder.buildChatEntries(this, lng, lat);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during requestLookAround");
            e.printStackTrace();
            checkinList = null;
        }
        return checkinList;
    }

    public LookAroundSettings pullLookAroundSettings() {
        LookAroundSettings lookAroundSettings = new LookAroundSettings();
        try {
            lookAroundSettings = apiClient.pullLookAroundSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullLookAroundSettings");
            e.printStackTrace();
            lookAroundSettings = null;
        }
        return lookAroundSettings;

    }

    public boolean updateLookAroundSettings(LookAroundSettings lookAroundSettings) {
        boolean success = false;
        try {
            success = apiClient.updateLookAroundSettings(lookAroundSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateLookAroundSettings");
            e.printStackTrace();
        }
        return success;
    }

    public boolean sendShakeRequest2(long userId, int siteId, String message) {
        boolean success = false;
        try {
            success = apiClient.sendShakeRequest2(userId, siteId, message);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during sendShakeRequest");
            e.printStackTrace();

        }
        return success;
    }

    public ArrayList<Message2> pullLookAroundRequests() {
        // A failure yields null, not the preset empty list.
        ArrayList<Message2> lookAroundRequests = new ArrayList<Message2>();
        try {
            lookAroundRequests = apiClient.pullLookAroundRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullLookAroundRequests");
            e.printStackTrace();

            lookAroundRequests = null;
        }
        return lookAroundRequests;
    }

    public boolean replyToLookAroundRequest(long friendUserId, int friendSiteId, int messageReturnType) {
        boolean success = false;
        try {
            success = apiClient.replyToLookAroundRequest(friendUserId, friendSiteId, messageReturnType);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during replyToLookAroundRequest");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * Returns null on failure. Each entry pairs a moment with a list of id pairs.
     */
    public ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> pullMoments(Long authorUserId, Integer authorSiteId, Date fromTS, Date till) {
        ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> wall = null;
        try {
            wall = apiClient.pullMoments(authorUserId, authorSiteId, fromTS, till);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullMoments");
            e.printStackTrace();

        }
        return wall;
    }

    public Pair<Long, Integer> createMoment(String text, ArrayList<Pair<Long, Integer>> visibleFor, boolean anyoneCanComment, boolean attachLocation, Double latitude, Double longitude) {
        Pair<Long, Integer> momentId = null;
        try {
            momentId = apiClient.createMoment(text, visibleFor, anyoneCanComment, attachLocation, latitude, longitude);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createMoment");
            e.printStackTrace();

        }
        return momentId;
    }

    public Pair<Long, Integer> createComment(long momentUserId, int momentSiteId, String message) {
        Pair<Long, Integer> comment = null;
        try {
            comment = apiClient.createComment(momentUserId, momentSiteId, message);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createComment");
            e.printStackTrace();

        }
        return comment;
    }

    public boolean createLike(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.createLike(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during createLike");
            e.printStackTrace();

        }
        return success;
    }

    public boolean deleteMoment(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteMoment(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteMoment");
            e.printStackTrace();

        }
        return success;
    }

    public boolean deleteComment(long commentUserId, int commentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteComment(commentUserId, commentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteComment");
            e.printStackTrace();

        }
        return success;
    }

    public ArrayList<Moment.Comment> pullComments(long momentUserId, int momentSiteId) {
        ArrayList<Moment.Comment> comments = null;
        try {
            comments = apiClient.pullComments(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullComments");
            e.printStackTrace();

        }
        return comments;
    }

    public boolean deleteLike(long momentUserId, int momentSiteId) {
        boolean success = false;
        try {
            success = apiClient.deleteLike(momentUserId, momentSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during deleteLike");
            e.printStackTrace();

        }
        return success;
    }

    /**
     * The boxed ids are unboxed inside the try block, so a null id causes a NullPointerException
     * that is caught, and the method returns null.
     */
    public Pair<Moment, ArrayList<Pair<Long, Integer>>> pullMoment(final Long momentUserId, final Integer momentSiteId) {
        Pair<Moment, ArrayList<Pair<Long, Integer>>> moment = null;
        try {
            moment = apiClient.pullMoment(momentUserId.longValue(), momentSiteId.intValue());
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullMoments");
            e.printStackTrace();

        }
        return moment;
    }

    public Profile pullProfile(long userId, int siteId) {
        Profile profile = null;
        try {
            profile = apiClient.pullProfile(userId, siteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullProfile");
            e.printStackTrace();

        }
        return profile;
    }

    public boolean changeAvatar(long avatarUserId, int avatarSiteId) {
        boolean success = false;
        try {
            success = apiClient.changeAvatar(avatarUserId, avatarSiteId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during changeAvatar");
            e.printStackTrace();

        }
        return success;
    }

    public boolean changeStatus(String status) {
        boolean success = false;
        try {
            success = apiClient.changeStatus(status);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during changeStatus");
            e.printStackTrace();

        }
        return success;
    }

    public ArrayList<Triple<Picture, Long, Integer>> pullPictures(long userId, int siteId, int maxPicturesCount) {
        ArrayList<Triple<Picture, Long, Integer>> pictures = null;
        try {
            pictures = apiClient.pullPictures(userId, siteId, maxPicturesCount);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullPictures");
            e.printStackTrace();

        }
        return pictures;
    }

    public ArrayList<Triple<Long, Integer, Date>> pullSexyRequests() {
        // A failure yields null, not the preset empty list.
        ArrayList<Triple<Long, Integer, Date>> sexyRequestList = new ArrayList<Triple<Long, Integer, Date>>();
        try {
            sexyRequestList = apiClient.pullSexyRequests();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullSexyRequests");
            e.printStackTrace();

            sexyRequestList = null;
        }
        return sexyRequestList;
    }

    public boolean addPicture(int pictureType, String description, String keyword, String helptext, long ts, int encrypted, byte[] imageData) {
        boolean success = false;
        try {
            success = apiClient.addPicture(pictureType, description, keyword, helptext, ts, encrypted, imageData);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during addPicture");
            e.printStackTrace();

        }
        return success;
    }

    public boolean updateProfile(Profile profile) {
        boolean success = false;
        try {
            success = apiClient.updateProfile(profile);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateProfile");
            e.printStackTrace();

        }
        return success;
    }

    public DisplayOptions pullChatSettings() {
        DisplayOptions displayOptions = null;
        try {
            displayOptions = apiClient.pullChatSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during ChatSettings");
            e.printStackTrace();
            displayOptions = null;
        }
        return displayOptions;
    }

    public boolean updateChatSettings(DisplayOptions displayOptions) {
        boolean success = false;
        try {
            success = apiClient.updateChatSettings(displayOptions);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateChatSettings");
            e.printStackTrace();

        }
        return success;
    }

    public ArrayList<Pair<Long, Integer>> pullBlockedUsers() {
        ArrayList<Pair<Long, Integer>> blockedUsers = null;
        try {
            blockedUsers = apiClient.pullBlockedUsers();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullBlockedUsers");
            e.printStackTrace();

            blockedUsers = null;
        }
        return blockedUsers;
    }

    public boolean purchaseAddon(int addonId, byte[] receipt) {
        boolean success = false;
        try {
            success = apiClient.purchaseAddon(addonId, receipt);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during purchaseAddon");
            e.printStackTrace();

        }
        return success;
    }

    public at.g4g.shakeit.model.NotificationSettings pullNotificationSettings() {
        at.g4g.shakeit.model.NotificationSettings notificationSettings = null;
        try {
            notificationSettings = apiClient.pullNotificationSettings();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullNotificationSettings");
            e.printStackTrace();
            notificationSettings = null;
        }
        return notificationSettings;
    }

    /**
     * The object passed in is changed in place before it is sent, so the caller sees the cleared
     * fields afterwards. The argument must not be null: it is used outside the try block, so a
     * null throws straight to the caller instead of returning false.
     */
    public boolean updateNotificationSettings(at.g4g.shakeit.model.NotificationSettings notificationSettings) {
        boolean success = false;

        if (notificationSettings.isLimitByTime()) {
            notificationSettings.setStartTime(null);
            notificationSettings.setEndTime(null);
        }

        if (notificationSettings.getType() != NotificationSettings.TYPE_SILENT) {
            notificationSettings.setSoundName((String) null);
            notificationSettings.setSoundVolume((Integer) null);
        }

        try {
            success = apiClient.updateNotificationSettings(notificationSettings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateNotificationSettings");
            e.printStackTrace();

        }
        return success;
    }

    public Counters pullUsageStatistics() {
        Counters usageStatistics = null;
        try {
            usageStatistics = apiClient.pullUsageStatistics();
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during pullUsageStatistics");
            e.printStackTrace();

            usageStatistics = null;
        }
        return usageStatistics;
    }

    public boolean startAccountCreation(byte[] publicKey, byte[] salt, String gcmRegistrationId, String deviceId) {
        boolean success = false;
        try {
            success = apiClient.startAccountCreation(publicKey, salt, gcmRegistrationId, deviceId);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during startAccountCreation");
            e.printStackTrace();

        }
        return success;
    }

    public Pair<String, String> recoverExistingAccount(String publicKey, String secretKey) {
        Pair<String, String> recoveredAccount = null;
        try {
            recoveredAccount = apiClient.recoverExistingAccount(publicKey, secretKey);
        } catch (Exception e) {
            Log.e("ShakeItService", "Exception caught during recoverExistingAccount");
            e.printStackTrace();

        }
        return recoveredAccount;
    }

    public Pair<String, String> attemptAccountCreation(String publicKey, String secretKey, int year, String firstName, Date dob, String lastName, String userName) {
        Pair<String, String> newAccount = null;
        try {
            newAccount = apiClient.attemptAccountCreation(publicKey, secretKey, year, firstName, dob, lastName, userName);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during attemptAccountCreation");
            e.printStackTrace();

        }
        return newAccount;
    }

    /**
     * Updates the client code level on the server.
     *
     * @return true if successful
     */
    public boolean updateClientCodeLevel() {
        boolean success = false;
        try {
            int verCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            apiClient.updateClientCodeLevel();
            success = true;
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during update client code level");
            e.printStackTrace();

        }
        return success;
    }

    public boolean updateGroupNotificationSettings(ContactNotificationSettings settings, long groupUserId, int groupSiteId) {
        boolean success = false;

        try {
            success = apiClient.updateGroupNotificationSettings(groupUserId, groupSiteId, settings);
        } catch (Exception e) {
            Log.e("ShakeItService","Exception caught during updateGroupNotificationSettings");
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Runs the sync steps in a fixed order with the synchronizing flag set throughout. Each sync*
     * step catches its own exceptions, so one failing step does not stop the later ones. Only the
     * preference lookup, pullGroupNotificationSettings and pullOwnUserData can end the run early.
     * A normal return is always true, even if every step failed.
     */
    public boolean synchronize2() {
        Log.d("ShakeItService", "synchronize()");

        // Raised here and lowered in the finally block, so after every call, thrown or not, the
        // count is back to its earlier value. It stays raised only while a sync is in progress.
        ++failureCount;

        Preferences pref = ServiceLocator.getPreferences(getApplicationContext());
        pref.setSyncRunning(true);

        try {

            // appPreferences is static and is dereferenced here without a check, so it must be
            // assigned before synchronize2 runs.
            Pair<Long, Integer> loginId = appPreferences.getLoginPair();

            pullGroupNotificationSettings();

            pullOwnUserData(loginId);

            // Synchronize Chat List
            syncChatList();

            // Synchronize Look Around
            syncLookAround();

            // Synchronize Roster
            syncRoster();

            // Synchronize Shakes
            syncShakes();

            syncNotificationSettings();

            return true;

        } finally {
            failureCount -= 1;
            pref.setSyncRunning(false);
        }
    }

    /**
     * Stores the server's notification settings locally when the pull succeeds.
     */
    private void syncNotificationSettings() {
        try {
            NotificationSettings notificationSettings = pullNotificationSettings();
            // A null result means the pull failed, and the stored settings are then left
            // untouched.
            if (notificationSettings != null) {
                Log.d("ShakeItService", "pulled notification settings: " + notificationSettings);
                database.saveNotificationSettings(notificationSettings);
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull NotificationSettings failed");
        }
    }

    /**
     * Incoming shakes and old shakes are pulled in separate try blocks, so a failure in the first
     * does not prevent the second.
     */
    private void syncShakes() {
        try {
            pullIncomingShakes2();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Incoming-Shakes failed");
        }
        try {
            ArrayList<Checkin> oldShakes = pullOldShakes();
            if (oldShakes != null) {
                Log.d("ShakeItService", "pullOldShakes: success!");
                for (Checkin found : oldShakes) {
                    Log.d("ShakeItService", "   " + found.getUserId() + ", " + found.getSiteId());
                }
                // Reached only when the pull returned a list, so a failed pull leaves the stored
                // old shakes in place.
                database.replaceOldShakes(oldShakes);
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull Old Shakes failed");
        }
    }

    /**
     * A user's friends-since date is written before that user is saved. Contact settings are
     * updated only after the whole list is saved. An exception partway through skips the remaining
     * users and the contact settings.
     */
    private void syncRoster() {
        try {
            ArrayList<IUser> users = syncContactsWithPermission();
            if (users == null) {
                Log.e("ShakeItService", "Error during syncRoster!");
            }
            if (users != null) {
                for (IUser sUser : users) {
                    Date ts = deletePictureDate(sUser.getUserId().longValue(), sUser.getSiteId().intValue());
                    database.updateFriendsSinceDate(sUser.getUserId().longValue(), sUser.getSiteId().intValue(), ts);
                    database.saveUser(sUser);
                }

                updateContactSettings(users);
            } else {
                Log.e("ShakeItService", "Cannot sync contact settings because earlier roster sync failed!");
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Roster-Entries failed");
        }
    }

    /**
     * Settings, results and requests are three separate try blocks, so a failure in one still lets
     * the next one run.
     */
    private void syncLookAround() {
        try {
            LookAroundSettings lookAroundSettings = pullLookAroundSettings();
            if (lookAroundSettings != null) {
                if (database.saveLookAroundSettings(lookAroundSettings)) {
                    Log.d("ShakeItService", "successfully pulled look around settings!");
                }
            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Pull Look Around Settings failed");
        }
        try {
            // Passes null for both coordinates, which requestLookAround hands to ModelListBuilder
            // unchanged.
            ArrayList<LookAroundResult> lookAroundResults = requestLookAround(null, null);
            if (lookAroundResults != null) {
                Log.d("ShakeItService", "requestLookAround success!");
                for (LookAroundResult found : lookAroundResults) {
                    Log.d("ShakeItService", "   " + found.toString());
                }
                // Stored results are replaced only when the request returned a list. A null
                // result, meaning failure, keeps the previous results.
                database.replaceLookAroundResults(lookAroundResults);

                // A user whose fetch returns null is skipped. An exception here ends the loop for
                // all remaining users, but pullLookAroundRequests2 still runs.
                for (final LookAroundResult user : lookAroundResults) {
                    User newUser = fetchAndStoreUser(user.getUserId().longValue(), user.getSiteId().intValue());
                    if (newUser != null) {
                        fetchUserAvatar(newUser);
                        database.saveUser((IUser) newUser);
                    }

                }

            }
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Look Around failed");
        }
        try {
            pullLookAroundRequests2();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Look Around Requests failed");
        }
    }

    private void syncChatList() {
        try {
            pullOpenChats2();
        } catch (Exception e) {
            Log.e("ShakeItService", "Synchronizing Chat List failed");
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing ShakeItService.
     */
    public abstract class TransferCallback {

        public abstract void onFileInfo(StoredFile file, FileInfo result);

        public abstract void onFileNamed(StoredFile file, String name);

        public abstract void onChatStatus(StoredFile file, int status);

        public abstract void onChatUpdated(StoredFile file);
    }

    /**
     * Also non-static. onComplete and onError may throw, so whoever calls them has to handle the
     * exception.
     */
    public abstract class TransferCallback2 {

        public abstract void onStart();

        public abstract void onProgress(int completed);

        public abstract void onComplete(StoredFile file) throws Exception;

        public abstract void onError(StoredFile file) throws Exception;

    }
}
