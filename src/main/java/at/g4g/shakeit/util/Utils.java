package at.g4g.shakeit.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.ShakeMePhoneStateListener;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.services.ShakeItService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the activities, fragments, services and the database.
 */
public class Utils {

    /** 2014-01-01 00:00 UTC in seconds since 1970, the start of the server's clock (as TypedWriter.writeDate). */
    private static final long EPOCH_2014 = 1388534400L;

    /**
     * The intent that starts ShakeItService on task taskId; the extras, if any, are the task's
     * parameters.
     */
    public static Intent createServiceIntent(Context context, int taskId, Bundle extras) {
        Intent intent = new Intent(context, ShakeItService.class);
        intent.putExtra("taskId", taskId);
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    // ---- times on the server's clock (seconds since 2014-01-01 00:00 UTC) ----

    /**
     * Seconds since 2014-01-01 00:00 UTC, as the server sends them, to milliseconds since 1970.
     */
    public static long offsetMillisFrom2014(long secondsSince2014) {
        return (EPOCH_2014 + secondsSince2014) * 1000L;
    }

    /**
     * Now on the server's clock (whole seconds since 2014), in milliseconds since 1970, the unit
     * of offsetMillisFrom2014.
     */
    public static long getMillisSince2014() {
        return offsetMillisFrom2014(System.currentTimeMillis() / 1000L - EPOCH_2014);
    }

    // ---- message flags ----

    /**
     * Flags of a message that arrives from the server: unread, send status 0, no read
     * confirmation. The message id is set when the message is saved.
     */
    public static Visit createDefaultVisit() {
        return new Visit(0L, 1, 0, 0);
    }

    public static Visit createDefaultSettings() {
        return createDefaultVisit();
    }

    public static Visit currentTimestamp() {
        return createDefaultVisit();
    }

    // ---- list conversions ----

    public static ArrayList<IMessage> toIMessages(List<? extends IMessage> messages) {
        return new ArrayList<IMessage>(messages);
    }

    public static ArrayList<IMessage> toSerializableList(List<? extends IMessage> messages) {
        return toIMessages(messages);
    }

    public static ArrayList<IMessage> toMessageList(List<? extends IMessage> messages) {
        return toIMessages(messages);
    }

    public static ArrayList<IMessage> prepareForStorage(List<? extends IMessage> messages) {
        return toIMessages(messages);
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    public static String[] listToArray(List<String> list) {
        return toStringArray(list);
    }

    /**
     * Null elements stay null. A list that holds no Doubles throws ClassCastException.
     */
    public static ArrayList<BigDecimal> toBigDecimals(List<Double> values) {
        ArrayList<BigDecimal> result = new ArrayList<BigDecimal>();
        for (Double d : values)
            result.add(d == null ? null : BigDecimal.valueOf(d));
        return result;
    }

    public static Integer toInteger(Long value) {
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    // ---- badge counters, kept in the preferences under their key ----

    public static void setBadgeCount(BaseConfiguration preferences, Context context, String key, int count) {
        preferences.putInteger(key, count);
    }

    public static void storeBadgeCount(BaseConfiguration preferences, Context context, String key, int count) {
        setBadgeCount(preferences, context, key, count);
    }

    public static void incrementBadgeCount(BaseConfiguration preferences, Context context, String key) {
        setBadgeCount(preferences, context, key, getBadgeCount(preferences, key) + 1);
    }

    public static void decrementBadgeCount(BaseConfiguration preferences, int by, Context context, String key) {
        setBadgeCount(preferences, context, key, getBadgeCount(preferences, key) - by);
    }

    public static void decreaseBadgeCount(BaseConfiguration preferences, int by, Context context, String key) {
        decrementBadgeCount(preferences, by, context, key);
    }

    private static int getBadgeCount(BaseConfiguration preferences, String key) {
        Integer count = preferences.getInteger(key);
        return count == null ? 0 : count;
    }

    // ---- phone state ----

    public static void startPhoneStateListening(Context context, int events) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new ShakeMePhoneStateListener(context), events);
    }

    /**
     * "2G", "3G", "4G" or "" for a TelephonyManager network type.
     */
    public static String getNetworkGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "";
        }
    }

    // ---- storage ----

    /**
     * The folder of a storage type (see FileUtil.getStorageDirectory), without a trailing
     * separator.
     */
    public static String getStorageDirectory(Context context, int storageType) {
        return new FileUtil().getStorageDirectory(context, storageType);
    }
}
