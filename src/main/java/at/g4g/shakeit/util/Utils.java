package at.g4g.shakeit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TabWidget;
import android.widget.TextView;

import at.g4g.shakeit.R;
import at.g4g.shakeit.TelephoneVerificationActivity;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.ShakeMePhoneStateListener;
import at.g4g.shakeit.model.Visit;

import com.google.i18n.phonenumbers.NumberParseException;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the activities, fragments, services and the database.
 */
public class Utils {

    /** 2014-01-01 00:00 UTC in seconds since 1970, the start of the server's clock (as TypedWriter.writeDate). */
    private static final long EPOCH_2014 = 1388534400L;

    /**
     * The intent that starts ShakeItService on task taskId; the extras, if any, are the task's
     * parameters. The service is named by its class name, as ShakeItService itself builds on Utils.
     */
    public static Intent createServiceIntent(Context context, int taskId, Bundle extras) {
        Intent intent = new Intent().setClassName(context, "at.g4g.shakeit.services.ShakeItService");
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

    /** Null stays null (a query's "all columns", "no arguments"). */
    public static String[] toStringArray(List<String> list) {
        return list == null ? null : list.toArray(new String[list.size()]);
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
        preferences.put(key, count);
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

    /** The part of a path that names the file in its storage folder, e.g. "/42_7.jpg". */
    public static String getStorageFileName(Context context, int storageType, Long fileId, Integer fileSiteId, String fileName) {
        FileUtil fileUtil = new FileUtil();
        if (!fileUtil.isExternalStorageMounted())
            return null;
        return fileUtil.sanitizeFileName(fileUtil.buildFileName(context, storageType, fileId, fileSiteId, fileName));
    }

    public static String buildFileName(Context context, int storageType, Long fileId, Integer fileSiteId, String fileName) {
        return getStorageFileName(context, storageType, fileId, fileSiteId, fileName);
    }

    /**
     * first is true when no name can be given (storage not mounted), second is the name as
     * getStorageFileName gives it.
     */
    public static Pair<Boolean, String> getStorageFileInfo(Context context, int storageType, Long fileId, Integer fileSiteId, String fileName) {
        String name = getStorageFileName(context, storageType, fileId, fileSiteId, fileName);
        return new Pair<Boolean, String>(name == null, name);
    }

    public static String getStoragePath(Context context, int storageType) {
        return getStorageDirectory(context, storageType);
    }

    public static String getContentDirectory(Context context, int storageType) {
        return getStorageDirectory(context, storageType);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static String getMimeType(File file) {
        return new FileUtil().getFileExtension(file.getName());
    }

    /** A new file for the camera or a picked picture, in the shared ShakeIt folder. */
    public static File createMediaFile(Context context, String extension) throws IOException {
        return File.createTempFile("IMG_", "." + extension, new File(getStorageDirectory(context, 0)));
    }

    /** A new file in the external cache folder, which other apps may read (sharing). */
    public static File createTempFile(Context context, String extension) throws IOException {
        return File.createTempFile("tmp", "." + extension, context.getExternalCacheDir());
    }

    public static File createTempUploadFile(Context context, String extension) throws IOException {
        return createTempFile(context, extension);
    }

    /** A copy of the file, under its name, in a new cache folder: an upload deletes the file it has sent. */
    public static File createTempUploadCopy(Context context, File file) throws IOException {
        File copy = new File(new File(context.getExternalCacheDir(), UUID.randomUUID().toString()), file.getName());
        FileUtils.copyFile(file, copy);
        return copy;
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    public static void shareFile(Activity activity, String fileName, int storageType) {
        shareFile(activity, new File(getStoragePath(activity, storageType) + fileName));
    }

    public static void shareFile(Activity activity, File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        String type = getMimeType(file);
        share.setType(type == null ? "*/*" : type);
        activity.startActivity(share);
    }

    // ---- downloads through ShakeItService (task 95 one file, task 96 several) ----

    private static Pair<Long, Integer> fileIdsOf(Context context, String path) {
        return ShakeItDatabase.getInstance(context).getFileIdByFilename(new FileUtil().sanitizeFileName(path));
    }

    /** Downloads the stored file that path names; a path the file store doesn't know is ignored. */
    public static void requestDownload(String path, Context context) {
        Pair<Long, Integer> ids = fileIdsOf(context, path);
        if (ids == null)
            return;
        Bundle extras = new Bundle();
        extras.putLong("fileId", ids.first);
        extras.putInt("fileSiteId", ids.second);
        context.startService(createServiceIntent(context, 95, extras));
    }

    public static void requestDownloads(StringListHolder paths, Context context) {
        ArrayList<Pair<Long, Integer>> fileIds = new ArrayList<Pair<Long, Integer>>();
        for (String path : paths.getValues()) {
            Pair<Long, Integer> ids = fileIdsOf(context, path);
            if (ids != null)
                fileIds.add(ids);
        }
        Bundle extras = new Bundle();
        extras.putSerializable("fileIds", fileIds);
        context.startService(createServiceIntent(context, 96, extras));
    }

    /** A file the file store knows is finished at progress 100; any other file as it is. */
    public static boolean isDownloadFinished(String path, Context context) {
        Pair<Long, Integer> ids = fileIdsOf(context, path);
        if (ids == null)
            return true;
        StoredFile file = ShakeItDatabase.getInstance(context).getFileByFileId(ids.first, ids.second);
        return file == null || file.getStatus() == 100;
    }

    // ---- images ----

    /** The largest power of two that keeps both sides at least the requested size. */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while ((height / (inSampleSize * 2)) >= reqHeight && (width / (inSampleSize * 2)) >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes source as a JPEG into dest that fits maxWidth x maxHeight. square cuts the middle
     * square first (avatars); fromCamera turns the picture as its EXIF orientation says and, with
     * a captureTime, dates dest to that time. False when source can't be decoded or dest written.
     */
    public static boolean scaleImage(Context context, File source, File dest, int maxWidth, int maxHeight, boolean square, boolean fromCamera, Long captureTime) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null)
            return false;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int side = Math.min(w, h);
        int x = square ? (w - side) / 2 : 0, y = square ? (h - side) / 2 : 0;
        if (square)
            w = h = side;
        Matrix matrix = new Matrix();
        int rotation = fromCamera ? exifRotation(source) : 0;
        boolean turned = rotation % 180 != 0;
        float scale = Math.min(1f, Math.min((float) (turned ? maxHeight : maxWidth) / w, (float) (turned ? maxWidth : maxHeight) / h));
        matrix.postScale(scale, scale);
        if (fromCamera)
            matrix.postRotate(rotation);
        Bitmap scaled = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    return false;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (fromCamera && captureTime != null)
            dest.setLastModified(captureTime);
        return true;
    }

    private static int exifRotation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return ViewFactory.dpToPx(Math.round(dp), context);
    }

    /**
     * Reads the vCard that the contacts provider serves at uri to its end, as its declared length
     * may be unknown. The text uses the platform default charset.
     */
    public static String readVcard(Context context, Uri uri) throws IOException {
        AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        FileInputStream fis = null;
        try {
            fis = fd.createInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray());
        } finally {
            if (fis != null)
                fis.close();
            fd.close();
        }
    }

    // ---- notifications ----

    /**
     * Shows a notification keyed by the sender (or group) id pair; a newer one for the same pair
     * replaces it. Without a pendingIntent, intent opens on a tap.
     */
    public static void showChatNotification(Context context, Long id, Integer siteId, String title, String ticker, String text, String largeIconFile, Intent intent, PendingIntent pendingIntent) {
        notify(context, (int) (id * 31 + siteId), title, ticker, text, largeIconFile, intent, pendingIntent);
    }

    /** As showChatNotification, keyed by the chat. */
    public static void showNotificationForChat(Context context, long chatId, String title, String ticker, String text, String largeIconFile, Intent intent, PendingIntent pendingIntent) {
        notify(context, (int) chatId, title, ticker, text, largeIconFile, intent, pendingIntent);
    }

    private static void notify(Context context, int id, String title, String ticker, String text, String largeIconFile, Intent intent, PendingIntent pendingIntent) {
        if (pendingIntent == null)
            pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(android.app.Notification.DEFAULT_ALL);
        if (largeIconFile != null) {
            Bitmap icon = BitmapFactory.decodeFile(largeIconFile);
            if (icon != null)
                builder.setLargeIcon(icon);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    // ---- phone numbers ----

    /** The line number the SIM reports, "" when it reports none or may not be read. */
    public static String getPhoneNumber(Context context) {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The SIM's country as an upper-case region code, "" without a SIM. */
    public static String getSimRegion(Context context) {
        String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        return iso == null ? "" : iso.toUpperCase(Locale.US);
    }

    /** The region a number typed on the verification screen is read in: the selected country. */
    public static String getPhoneRegion(String phoneNumber, TelephoneVerificationActivity activity) {
        return activity.GetCountryZipCode();
    }

    /**
     * The number in E.164 form ("+436641234567"), read in the region getPhoneRegion gives; null
     * when it can't be read as a phone number.
     */
    public static String formatPhoneNumberE164(String phoneNumber, TelephoneVerificationActivity activity) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phoneNumber, getPhoneRegion(phoneNumber, activity)), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    // ---- other helpers of the screens ----

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getRingtoneName(Uri uri, Context context) {
        return RingtoneManager.getRingtone(context, uri).getTitle(context);
    }

    /** Moments mode to the service's moment mode: 0 to 2, 2 to 1, 4 to 3, others (1 and 3) to 0. */
    public static int convertStatusCode(int mode) {
        switch (mode) {
            case 0: return 2;
            case 4: return 3;
            case 2: return 1;
            default: return 0;
        }
    }

    /**
     * Group settings are kept only where they differ from the general notification settings; a
     * group switched off differs (matches leaves the switch out).
     */
    public static boolean shouldStoreGroupSettings(ContactNotificationSettings settings, Context context) {
        NotificationSettings general = ShakeItDatabase.getInstance(context).getNotificationSettings();
        return general == null || !settings.matches(general) || !settings.isEnabled();
    }

    /** Colours of the senders in a group chat, by the order they first appear. */
    private static final int[] PALETTE = {0xFF1E88E5, 0xFFE53935, 0xFF8E24AA, 0xFFF57C00};
    private static final int[] BUBBLES = {R.drawable.chat_bubble_left_0, R.drawable.chat_bubble_left_1, R.drawable.chat_bubble_left_2, R.drawable.chat_bubble_left_3};

    public static int getPaletteColor(int index) {
        return PALETTE[Math.abs(index) % PALETTE.length];
    }

    /** The bubble whose border has the sender's palette colour. */
    public static int getBubbleDrawable(int index) {
        return BUBBLES[Math.abs(index) % BUBBLES.length];
    }

    public static Pair<String, String> formatDateTime(Context context, Date date) {
        return new Pair<String, String>(DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date));
    }

    /**
     * first: "" for today, else the day relative to today ("Yesterday", "3 days ago", a date);
     * second: the time of day when withTime, else "".
     */
    public static Pair<String, String> formatRelativeTime(Context context, Date date, boolean withTime) {
        long time = date.getTime();
        String day = DateUtils.isToday(time) ? "" : DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        return new Pair<String, String>(day, withTime ? DateFormat.getTimeFormat(context).format(date) : "");
    }

    public static View createTabIndicator(Activity activity, TabWidget tabWidget, String title) {
        TextView view = new TextView(activity);
        view.setText(title);
        view.setGravity(Gravity.CENTER);
        int padding = ViewFactory.dpToPx(8, activity);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * An emoji popup over root whose emoji go into input at the cursor; the root's
     * R.id.imgEmoticons button, where it has one, shows and hides it.
     */
    public static EmojiconsPopup createEmoticonPopup(View root, Activity activity, final EditText input) {
        final EmojiconsPopup popup = new EmojiconsPopup(root, activity);
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            public void onEmojiconClicked(Emojicon emojicon) {
                int start = Math.max(input.getSelectionStart(), 0), end = Math.max(input.getSelectionEnd(), 0);
                input.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            public void onEmojiconBackspaceClicked(View v) {
                input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        View button = root.findViewById(R.id.imgEmoticons);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (popup.isShowing())
                        popup.dismiss();
                    else
                        popup.showAtBottom();
                }
            });
        return popup;
    }

    public static EmojiconsPopup setupEmojiconPopup(View root, Activity activity, EditText input) {
        return createEmoticonPopup(root, activity, input);
    }

    public static EmojiconsPopup setupEmoticons(View root, Activity activity, EditText input) {
        return createEmoticonPopup(root, activity, input);
    }

    // ---- spinner item lists of the profile, keyed by their position in the string array ----

    /** A spinner entry: first is the stored key, second the label shown. */
    public static class SpinnerItemPair extends Pair<Integer, String> {
        public SpinnerItemPair(Integer key, String label) {
            super(key, label);
        }

        @Override
        public String toString() {
            return second;
        }
    }

    /** A spinner entry with a text key (country codes). */
    public static class SpinnerItemStringPair extends Pair<String, String> {
        public SpinnerItemStringPair(String key, String label) {
            super(key, label);
        }

        @Override
        public String toString() {
            return second;
        }
    }

    private static ArrayList<SpinnerItemPair> items(Context context, int arrayId) {
        String[] labels = context.getResources().getStringArray(arrayId);
        ArrayList<SpinnerItemPair> items = new ArrayList<SpinnerItemPair>();
        for (int i = 0; i < labels.length; i++)
            items.add(new SpinnerItemPair(i, labels[i]));
        return items;
    }

    public static ArrayList<SpinnerItemPair> genderItems(Context context) { return items(context, R.array.profile_gender); }
    public static ArrayList<SpinnerItemPair> genderItemsAlias(Context context) { return items(context, R.array.profile_gender_alias); }
    public static ArrayList<SpinnerItemPair> sexualOrientationItems(Context context) { return items(context, R.array.profile_sexual_orientation); }
    public static ArrayList<SpinnerItemPair> colorItems(Context context) { return items(context, R.array.profile_colors); }
    public static ArrayList<SpinnerItemPair> hairColorItems(Context context) { return items(context, R.array.profile_hair_colors); }
    public static ArrayList<SpinnerItemPair> bodyTypeItems(Context context) { return items(context, R.array.profile_body_types); }
    public static ArrayList<SpinnerItemPair> hairLengthItems(Context context) { return items(context, R.array.profile_hair_length); }
    public static ArrayList<SpinnerItemPair> jewelryItems(Context context) { return items(context, R.array.profile_jewelry); }
    public static ArrayList<SpinnerItemPair> yesNoItems(Context context) { return items(context, R.array.profile_yes_no); }
    public static ArrayList<SpinnerItemPair> religionItems(Context context) { return items(context, R.array.profile_religion); }
    public static ArrayList<SpinnerItemPair> educationItems(Context context) { return items(context, R.array.profile_education); }
    public static ArrayList<SpinnerItemPair> relationshipStatusItems(Context context) { return items(context, R.array.profile_relationship_status); }
    public static ArrayList<SpinnerItemPair> lookingForItems(Context context) { return items(context, R.array.profile_looking_for); }

    /** The countries of R.array.CountryCodes, keyed by code, labelled in the device's language. */
    public static ArrayList<SpinnerItemStringPair> countryItems(Context context) {
        ArrayList<SpinnerItemStringPair> items = new ArrayList<SpinnerItemStringPair>();
        for (String code : context.getResources().getStringArray(R.array.CountryCodes))
            items.add(new SpinnerItemStringPair(code, new Locale("", code).getDisplayCountry()));
        return items;
    }

    // ---- dialogs ----

    /**
     * A date picker that reports to listener, or after a re-creation to the target fragment or
     * the activity.
     */
    public static class DatePickerFragment extends DialogFragment {
        private DatePickerDialog.OnDateSetListener listener;

        /** Opens at today. */
        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
            Calendar today = Calendar.getInstance();
            return newInstance(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), listener);
        }

        public static DatePickerFragment newInstance(int year, int month, int day, DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putInt("year", year);
            args.putInt("month", month);
            args.putInt("day", day);
            fragment.setArguments(args);
            fragment.listener = listener;
            if (listener instanceof Fragment)
                fragment.setTargetFragment((Fragment) listener, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (listener == null)
                listener = (DatePickerDialog.OnDateSetListener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
            Bundle args = getArguments();
            return new DatePickerDialog(getActivity(), listener, args.getInt("year"), args.getInt("month"), args.getInt("day"));
        }
    }

    /**
     * Picks a number in min..max; OK hands it to the target fragment's onActivityResult as the
     * extra "value" with RESULT_OK.
     */
    public static class NumberPickerFragment extends DialogFragment {
        public static NumberPickerFragment newInstance(Integer value, int min, int max) {
            NumberPickerFragment fragment = new NumberPickerFragment();
            Bundle args = new Bundle();
            args.putInt("value", value);
            args.putInt("min", min);
            args.putInt("max", max);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final NumberPicker picker = new NumberPicker(getActivity());
            picker.setMinValue(getArguments().getInt("min"));
            picker.setMaxValue(getArguments().getInt("max"));
            picker.setValue(getArguments().getInt("value"));
            return new AlertDialog.Builder(getActivity())
                    .setView(picker)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("value", picker.getValue()));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
