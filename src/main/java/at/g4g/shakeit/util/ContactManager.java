/*
 * Reads the device's contacts through the Android contacts provider, normalizes their phone
 * numbers to E.164 and syncs them with the server's user data. In startContactSync, readContacts
 * gathers the contacts, filterNewContacts drops those whose numbers already match a stored user,
 * the user API matches the rest, mergeContacts copies user ids back by first phone number, and
 * insertContacts stores contacts and matched users. Results travel as Messenger messages whose
 * arg1 is 1 for an added user and -1 for an error. createHandler turns those same codes and bundle
 * keys back into UserCallback calls on the main thread.
 */
package at.g4g.shakeit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.download.UserCallback;
import at.g4g.shakeit.exceptions.InsertException;
import at.g4g.shakeit.exceptions.MissingContactsPermissionException;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.IPhoneContact;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.interfaces.services.IdPairConverter;
import at.g4g.shakeit.interfaces.services.PhoneContactDao;
import at.g4g.shakeit.interfaces.services.PhoneContactProvider;
import at.g4g.shakeit.interfaces.services.UserDao;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.services.UserService;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactManager
 * <p/>
 * Compares the local phone contacts with the API data.
 */

public class ContactManager implements PhoneContactProvider {

    /**
     * Returns a PhoneContact built with no arguments; no device data is read here.
     */
    @Override
    public IPhoneContact getOwnContact() {
        return new PhoneContact();
    }

    public IPhoneContact createContact(final String name, final String id) {
        return new PhoneContact(name, id);
    }

    /**
     * The permission check comes before any query, so without contact permissions nothing is read
     * and MissingContactsPermissionException is thrown. Each contact row yields one contact named
     * by DISPLAY_NAME and keyed by LOOKUP_KEY. Phone and email rows are fetched only when
     * HAS_PHONE_NUMBER is above zero, so a contact without a phone number is still returned, but
     * with no numbers and no emails.
     */
    @Override
    public List<IPhoneContact> readContacts(Context context) throws MissingContactsPermissionException{
        final ArrayList<IPhoneContact> contacts = new ArrayList<IPhoneContact>();
        if (!PermissionHelper.areAllGranted(Defaults.PermissionGroups.contactPermissions, context)) throw new MissingContactsPermissionException();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // The row _ID, not the lookup key, is what the phone and email tables reference
                // through CONTACT_ID.
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                final IPhoneContact c = createContact(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    // Every number is normalized first, and a number that fails to parse is added
                    // as an empty string rather than skipped.
                    while (pCur.moveToNext()) {
                        c.addPhoneNumber(formatPhoneNumber(context, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    }
                    pCur.close();

                    pCur = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    while (pCur.moveToNext()) {
                        c.addEmailAddress(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                    }
                    pCur.close();
                }
                contacts.add(c);
            }
        }
        cur.close();
        return contacts;
    }

    /**
     * Parses the number against the region chosen by getCountryCode and formats it as E.164; for
     * example "0664 1234567" with region AT becomes "+436641234567". Any parse or format failure
     * prints the stack trace and returns an empty string instead of throwing.
     */
    public String formatPhoneNumber(Context context, String str) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = getCountryCode(str, context);
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = phoneUtil.parse(str, countryCode);
            str = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    /**
     * Runs the same sync as requestContacts but with a null callback, so syncContacts gets a null
     * handler and no results come back.
     */
    @Override
    public void stopContactSync(Context context) throws MissingContactsPermissionException {
        requestContacts(context, (UserCallback) null);
    }


    /**
     * A non-null callback is wrapped by createHandler in a main-looper Handler, so sync results
     * reach the callback on the UI thread.
     */
    @Override
    public void requestContacts(Context context, final UserCallback callback) throws MissingContactsPermissionException {
        UserService.syncContacts(context, callback != null ? createHandler(callback) : null);
    }

    @Override
    public void checkContactsPermission(Context context) throws MissingContactsPermissionException {
        // Only the contacts permission group is checked; nothing is read or synced.
        if (!PermissionHelper.areAllGranted(Defaults.PermissionGroups.contactPermissions, context)) throw new MissingContactsPermissionException();
    }

    /**
     * An exception from matching, merging or inserting ends the sync with one error message
     * carrying an empty reason. Failures while fetching single users are caught inside
     * insertContacts and do not stop it. Contacts are read through the provider registered in
     * ServiceLocator.
     */
    @Override
    public void startContactSync(Context context, Messenger messenger) throws MissingContactsPermissionException {
        ArrayList<IPhoneContact> matchedContacts = filterNewContacts(context, (ArrayList<IPhoneContact>) ServiceLocator.getPhoneContactProvider().readContacts(context));
        UserApi userService = ServiceLocator.getUserService();
        try {
            List<IPhoneContact> matchingContacts = userService.matchContacts(context, matchedContacts);
            matchedContacts = mergeContacts(matchedContacts, (ArrayList<IPhoneContact>) matchingContacts);

            insertContacts(context, matchedContacts, messenger);
        }
        catch (Exception ex) {
            sendError(messenger, "");
        }
    }

    /**
     * Each API match is found among the local contacts by its first phone number, and that
     * contact's user id and site id are overwritten in place; the same list is returned.
     */
    private ArrayList<IPhoneContact> mergeContacts(ArrayList<IPhoneContact> localContacts, ArrayList<IPhoneContact> apiMatchedContacts) {
        for (IPhoneContact c: apiMatchedContacts) {
            IPhoneContact localContact = findContact(localContacts, c.getPhoneNumber(0));
            localContact.setUserId(c.getUserId());
            localContact.setUserSiteId(c.getUserSiteId());
        }
        return localContacts;
    }

    /**
     * Every contact is stored as a phone contact. Only contacts with a user id above zero are then
     * loaded from the user API, given the contact's first number, updated in the user DAO and sent
     * to the messenger. A failure for one user is printed and the loop goes on.
     */
    private void insertContacts(Context context, ArrayList<IPhoneContact> matchedContacts, Messenger messenger) throws InsertException {
        IdPairConverter idPairConverter = ServiceLocator.getIdPairConverter();
        UserApi userService = ServiceLocator.getUserService();
        UserDao userDao = ServiceLocator.getUserDao();
        PhoneContactDao phoneContactDao = ServiceLocator.getPhoneContactDao();
        for (IPhoneContact c: matchedContacts) {
            // Telefonkontakt vor User einfuegen
            phoneContactDao.insertPhoneContact(context, c);

            if (c.getUserId() > 0) {
                IIdPair idPair = idPairConverter.createIdPair(c.getUserId(), c.getUserSiteId());
                try {
                    IUser user = userService.getUser(context, idPair);
                    user.setPhoneNumber(c.getPhoneNumber(0));
                    sendAddedUser(messenger, userDao.updateUser(context, user));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps contacts for which no phone number is found by getUserByName, so numbers are looked up
     * as user names. The inner loop stops at the first hit. A NotInDatabaseException counts as no
     * hit, and a contact whose number list is null is kept.
     */
    private ArrayList<IPhoneContact> filterNewContacts(Context context, ArrayList<IPhoneContact> localContacts) {
        ArrayList<IPhoneContact> newContacts = new ArrayList<IPhoneContact>();
        UserDao userDao = ServiceLocator.getUserDao();
        for (IPhoneContact pc: localContacts) {
            boolean contains = false;
            for (int i = 0; pc.getPhoneNumberList() != null && i < pc.getPhoneNumberList().size() && !contains; i++) {
                IUser user = null;
                try {
                    user = userDao.getUserByName(context, pc.getPhoneNumber(i));
                }
                catch (NotInDatabaseException ni) {
                    // Intentionally empty
                }
                contains = (user != null);
            }
            if (!contains)
                newContacts.add(pc);
        }
        return newContacts;
    }


    /**
     * Starts from AT and replaces it with the upper-cased region the library reads from the
     * number; for example a number starting with +49 yields DE, while a number with no country
     * prefix is parsed against AT. On a parse failure AT is returned.
     */
    private  String getCountryCode(String phoneNo, Context context) {
        String result = "AT";
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNo, result);
            String tmpResult = phoneUtil.getRegionCodeForNumber(number);
            if (tmpResult != Defaults.noString())
                result = tmpResult.toUpperCase();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return(result);
    }

    /**
     * Returns the first contact in list order that holds a number equal to the given string, or
     * null when none matches or the list is null. Matching is exact string equality, so both sides
     * must use the same number format.
     */
    @Override
    public IPhoneContact findContact(List<IPhoneContact> contacts, String phoneNumber) {
        IPhoneContact foundContact = null;
        for (int i = 0; contacts != null && i < contacts.size() && (foundContact == null); i++) {
            IPhoneContact c = contacts.get(i);
            for (String number: c.getPhoneNumberList()) {
                foundContact = (number.equals(phoneNumber)? c : foundContact);
            }
        }
        return foundContact;
    }

    /**
     * The codes and keys here must stay in step with sendError and sendAddedUser. An arg1 of 1
     * carries the added user under ADDED_CONTACT, and an arg1 of -1 carries the reason under
     * REASON. Messages with other codes or without data are ignored.
     */
    private static Handler createHandler(final UserCallback callback) {
        return callback != null ? new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Integer ident = msg.arg1;
                Bundle data = msg.getData();
                switch (ident) {
                    case 1:
                        if (data != null) {
                            IUser user = (IUser)data.getSerializable("at.g4g.shakeit.listener.extra.ADDED_CONTACT");
                            callback.onUserAdded(user);
                        }
                        break;
                    case -1:
                        if (data != null) {
                            String reason = data.getString("at.g4g.shakeit.listener.extra.REASON", null);
                            callback.onError(reason);
                        }
                        break;
                    default:
                        break;
                }
            }
        } : null;
    }

    /**
     * Sends arg1 -1 with the reason in the bundle. With a null messenger nothing is sent, and a
     * RemoteException is only printed.
     */
    private static void sendError(Messenger messenger, String reason) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = -1;
            Bundle data = new Bundle();
            data.putString("at.g4g.shakeit.listener.extra.REASON", reason);
            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the stored user with arg1 1, which createHandler turns into onUserAdded.
     */
    private static void sendAddedUser(Messenger messenger, IUser user) {
        if (messenger != null) {
            Message msg = new Message();
            msg.arg1 = 1;
            Bundle data = new Bundle();
            data.putSerializable("at.g4g.shakeit.listener.extra.ADDED_CONTACT", user);
            msg.setData(data);
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
}
