/*
 * Builds one object of each app service in static fields when the class is first touched, in the
 * order they are declared, and hands them out through static getters typed by interface. Several
 * getters under different names return the same field, so state kept inside one service is seen by
 * every caller, whichever getter they used. Preferences are the exception: each call wraps the
 * given Context in a fresh AppConfiguration. Because the fields are set during class
 * initialization, a service constructor that calls back into a getter for a field declared further
 * down gets null. A constructor that throws leaves the class unusable for the rest of the process.
 */
package at.g4g.shakeit.services;

import android.content.Context;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.interfaces.services.CurrentUserIdProvider;
import at.g4g.shakeit.interfaces.services.DatabaseHelper;
import at.g4g.shakeit.interfaces.services.FileDao;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.interfaces.services.FileTransferService;
import at.g4g.shakeit.interfaces.services.IdPairConverter;
import at.g4g.shakeit.interfaces.services.InteractionDao;
import at.g4g.shakeit.interfaces.services.MessageStore;
import at.g4g.shakeit.interfaces.services.MessageSync;
import at.g4g.shakeit.interfaces.services.MessengerRegistry;
import at.g4g.shakeit.interfaces.services.PageDateProvider;
import at.g4g.shakeit.interfaces.services.PageDateSource;
import at.g4g.shakeit.interfaces.services.PhoneContactDao;
import at.g4g.shakeit.interfaces.services.PhoneContactProvider;
import at.g4g.shakeit.interfaces.services.SessionManager;
import at.g4g.shakeit.interfaces.services.UserApi;
import at.g4g.shakeit.interfaces.services.UserDao;
import at.g4g.shakeit.interfaces.services.UserFactory;
import at.g4g.shakeit.util.AccountHelper;
import at.g4g.shakeit.util.ChatManager;
import at.g4g.shakeit.util.ContactManager;
import at.g4g.shakeit.util.DefaultIdPairFactory;
import at.g4g.shakeit.util.DownloadUtil;
import at.g4g.shakeit.util.FileUploader;
import at.g4g.shakeit.util.FileUtil;
import at.g4g.shakeit.util.MessageHelper;
import at.g4g.shakeit.util.MessageListenerRegistry;
import at.g4g.shakeit.util.MessageNotifier;
import at.g4g.shakeit.util.PageDateAdapter;
import at.g4g.shakeit.util.UserInserter;
import at.g4g.shakeit.util.database.ChatStore;
import at.g4g.shakeit.util.database.DataFactory;
import at.g4g.shakeit.util.database.FileStore;
import at.g4g.shakeit.util.database.MomentDateStore;

/**
 * Hands out the one instance of each service, by the interface its callers use. The instances
 * are made when the class is first used; the names that return the same object call one getter.
 */
public class ServiceLocator {

    /**
     * Declaration order below is construction order, so a service must come after any other
     * service its constructor fetches from here.
     */
    private static final DatabaseHelper databaseHelper = new DataFactory();
    private static final FileManager fileManager = new FileUtil();
    private static final FileDao fileDao = new FileStore();
    private static final FileTransferService fileTransferService = new DownloadUtil();
    private static final InteractionDao interactionDao = new ChatStore();
    private static final SessionManager sessionManager = new ChatManager();
    private static final MessageStore messageStore = new MessageHelper();
    private static final MessageSync listenerRegistry = new MessageListenerRegistry();
    private static final MessageNotifier messageNotifier = new MessageNotifier();
    private static final PageDateProvider pageDateService = new MomentDateStore();
    private static final PageDateSource pageDateSource = new PageDateAdapter();
    private static final MessengerRegistry accountHandler = new AccountHelper();
    private static final PhoneContactProvider phoneContactProvider = new ContactManager();
    /**
     * The class name is written out in full because the interface with the same simple name is
     * imported; the field is typed by that interface and holds the database class.
     */
    private static final PhoneContactDao phoneContactDao = new at.g4g.shakeit.util.database.PhoneContactDao();
    /**
     * The same name clash as the line above, here between the UserDao interface and the database
     * UserDao class.
     */
    private static final UserDao userDao = new at.g4g.shakeit.util.database.UserDao();
    private static final UserFactory userFactory = new UserInserter();
    /**
     * The shown UserService methods fetch other services from this class only when they are
     * called, after every field here has been set.
     */
    private static final UserApi userService = new UserService();
    private static final IdPairConverter idPairConverter = new DefaultIdPairFactory();
    private static final CurrentUserIdProvider updateTracker = new FileUploader();

    /** Nothing to do beyond loading this class, which makes the instances. */
    public static void ensureInitialized() {
    }

    /**
     * Unlike every other getter here, this one caches nothing: each call returns a new object
     * built on the given context.
     */
    public static Preferences getPreferences(Context context) {
        return new AppConfiguration(context);
    }

    /**
     * Behaves exactly like getPreferences, including a new object on each call.
     */
    public static Preferences currentSession(Context context) {
        return getPreferences(context);
    }

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static DatabaseHelper databaseHelper() {
        return getDatabaseHelper();
    }

    /**
     * One DatabaseHelper object answers to all three names: getDatabaseHelper, databaseHelper and
     * getStatementFactory.
     */
    public static DatabaseHelper getStatementFactory() {
        return getDatabaseHelper();
    }

    public static FileManager getFileManager() {
        return fileManager;
    }

    public static FileManager fileManager() {
        return getFileManager();
    }

    /**
     * getImageLoader and getBitmapService return the same FileUtil instance as getFileManager, not
     * an object of their own.
     */
    public static FileManager getImageLoader() {
        return getFileManager();
    }

    public static FileManager getBitmapService() {
        return getFileManager();
    }

    public static FileDao getFileDao() {
        return fileDao;
    }

    public static FileTransferService getFileTransferService() {
        return fileTransferService;
    }

    public static InteractionDao getInteractionDao() {
        return interactionDao;
    }

    public static SessionManager sessionManager() {
        return sessionManager;
    }

    public static MessageStore getMessageStore() {
        return messageStore;
    }

    public static MessageSync getListenerRegistry() {
        return listenerRegistry;
    }

    public static MessageNotifier getMessageNotifier() {
        return messageNotifier;
    }

    public static PageDateProvider getPageDateService() {
        return pageDateService;
    }

    public static PageDateSource getPageDateSource() {
        return pageDateSource;
    }

    public static MessengerRegistry getAccountHandler() {
        return accountHandler;
    }

    /**
     * Returns the AccountHelper held in accountHandler, the same object that getAccountHandler
     * returns.
     */
    public static MessengerRegistry getInstance() {
        return getAccountHandler();
    }

    public static PhoneContactProvider getPhoneContactProvider() {
        return phoneContactProvider;
    }

    /**
     * getContactProvider, getPhoneContactFactory and getSyncService all return the one
     * ContactManager held in phoneContactProvider.
     */
    public static PhoneContactProvider getContactProvider() {
        return getPhoneContactProvider();
    }

    public static PhoneContactProvider getPhoneContactFactory() {
        return getPhoneContactProvider();
    }

    public static PhoneContactProvider getSyncService() {
        return getPhoneContactProvider();
    }

    public static PhoneContactDao getPhoneContactDao() {
        return phoneContactDao;
    }

    public static UserDao getUserDao() {
        return userDao;
    }

    public static UserFactory getUserFactory() {
        return userFactory;
    }

    public static UserApi getUserService() {
        return userService;
    }

    /**
     * Returns the same UserService object as getUserService.
     */
    public static UserApi getMessageService() {
        return getUserService();
    }

    public static IdPairConverter getIdPairConverter() {
        return idPairConverter;
    }

    /**
     * getIdPairFactory, idPairFactory and getFactory all return the one DefaultIdPairFactory held
     * in idPairConverter.
     */
    public static IdPairConverter getIdPairFactory() {
        return getIdPairConverter();
    }

    public static IdPairConverter idPairFactory() {
        return getIdPairConverter();
    }

    public static IdPairConverter getFactory() {
        return getIdPairConverter();
    }

    /** The upload chunk size (FileUploader reads it from the settings). */
    public static CurrentUserIdProvider getUpdateTracker() {
        return updateTracker;
    }
}
