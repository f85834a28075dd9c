package at.g4g.shakeit.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.core.TypedReader;
import at.g4g.shakeit.core.TypedWriter;
import at.g4g.shakeit.interfaces.classes.Preferences;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Checkin;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.Counters;
import at.g4g.shakeit.model.Dimensions;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.IdPairList;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.LookAroundResult;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.IncomingRequest;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.NotificationSettings;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.SerializeableList;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Triple;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app's connection to its server. Each call is one HTTP POST to host/name of the call: its
 * arguments are one TypedWriter record (serialize(), with the field count in the header
 * X-Fields), the account's username and password from the settings go along as Basic
 * credentials. The answer is a record in the same layout, read with TypedReader; its first field
 * is a status code, 0 when the server did the call. Any other status and any transport failure
 * throw an IllegalStateException, which the callers turn into null, false or their own default.
 * The host comes from the setting server_hostname ("host:port", or a URL; an https URL is checked
 * against the given trust store) and defaults to this machine.
 */
public class ServerClient {

	public static final int INT_LIST = 1;
	public static final int LONG_LIST = 2;
	public static final int BOOLEAN_LIST = 3;
	public static final int DECIMAL_LIST = 4;
	public static final int STRING_LIST = 5;
	public static final int NULLABLE_INT_LIST = 6;
	public static final int NULLABLE_LONG_LIST = 7;
	public static final int DATE_LIST = 8;
	public static final int SIZED_DATE_LIST = 9;
	public static final int BINARY_LIST = 10;

	static final String DEFAULT_HOST = "127.0.0.1:8080";

	private final Preferences preferences;
	private final KeyStore trustStore;
	private final int versionCode;
	private boolean closed = false;

	/**
	 * trustStore may be null or unloaded, which matters only for an https host; versionCode goes
	 * into the version field of every record. The transport needs nothing from the context.
	 */
	public ServerClient(Preferences preferences, KeyStore trustStore, int versionCode, Context context) {
		this.preferences = preferences;
		this.trustStore = trustStore;
		this.versionCode = versionCode;
	}

	/**
	 * A client for code that has only a Context: the app's settings, the installed version and no
	 * trust store of its own (an https host is then checked against the system's).
	 */
	public static ServerClient from(Context context) {
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new ServerClient(new AppConfiguration(context), null, version, context);
	}

	/**
	 * Every call opens its own connection, so closing only stops this client from making more.
	 */
	public void close() {
		closed = true;
	}

	public static String hexDump(byte[] data) {
		if (data == null)
			return "null";
		StringBuilder s = new StringBuilder();
		for (byte b : data)
			s.append(String.format("%02x ", b & 0xff));
		return s.toString().trim();
	}

	/**
	 * The length, then the bytes as text where they are printable ASCII and as \xNN elsewhere.
	 */
	public static String toDebugString(byte[] data) {
		if (data == null)
			return "null";
		StringBuilder s = new StringBuilder(data.length + " bytes: ");
		for (byte b : data)
			s.append(b >= 32 && b < 127 ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xff));
		return s.toString();
	}

	// ---- transport ---------------------------------------------------------------------------

	private interface Decoder<T> {
		T read(TypedReader r) throws Exception;
	}

	/**
	 * Sends one call and returns its answer, status field unread.
	 */
	private TypedReader send(String call, Object... args) {
		if (closed)
			throw new IllegalStateException("ServerClient is closed");
		try {
			TypedWriter w = new TypedWriter();
			w.setVersion(versionCode);
			for (Object a : args)
				write(w, a);
			String host = preferences.getString("server_hostname");
			if (host == null || host.trim().isEmpty())
				host = DEFAULT_HOST;
			if (!host.contains("://"))
				host = "http://" + host;
			HttpURLConnection c = (HttpURLConnection) new URL(host + (host.endsWith("/") ? "" : "/") + call).openConnection();
			if (c instanceof HttpsURLConnection && trustStore != null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, tmf.getTrustManagers(), null);
				((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
			}
			c.setConnectTimeout(15000);
			c.setReadTimeout(60000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/octet-stream");
			c.setRequestProperty("X-Fields", String.valueOf(args.length));
			String username = preferences.getString("username"), password = preferences.getString("password");
			if (username != null && password != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			try {
				OutputStream out = c.getOutputStream();
				out.write(w.serialize());
				out.close();
				if (c.getResponseCode() != 200)
					throw new IllegalStateException(call + ": HTTP status " + c.getResponseCode());
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				in.close();
				return new TypedReader(body.toByteArray(), Integer.parseInt(c.getHeaderField("X-Fields")));
			} finally {
				c.disconnect();
			}
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(call + " failed: " + e, e);
		}
	}

	/**
	 * Sends one call and returns its answer after the status, which must be 0.
	 */
	private TypedReader call(String call, Object... args) {
		TypedReader r = send(call, args);
		int status = r.readInt();
		if (status != 0)
			throw new IllegalStateException(call + " refused by the server with status " + status);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static void write(TypedWriter w, Object a) {
		if (a instanceof Long)
			w.writeLong((Long) a);
		else if (a instanceof Integer)
			w.writeInt((Integer) a);
		else if (a instanceof Boolean)
			w.writeBoolean((Boolean) a);
		else if (a instanceof Date)
			w.writeDate((Date) a);
		else if (a instanceof Double)
			w.writeDouble((Double) a);
		else if (a instanceof byte[])
			w.writeBytes((byte[]) a);
		else if (a instanceof List) {
			List<Object> l = (List<Object>) a;
			w.writeList(new ArrayList<Object>(l), l.isEmpty() || l.get(0) instanceof Long ? LONG_LIST : INT_LIST);
		} else
			w.writeString((String) a);
	}

	private static <T> T decode(TypedReader r, Decoder<T> d) {
		try {
			return d.read(r);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("unreadable answer: " + e, e);
		}
	}

	/** A count, then that many items. */
	private static <T> ArrayList<T> list(TypedReader r, Decoder<T> d) {
		int n = r.readInt();
		ArrayList<T> out = new ArrayList<T>();
		for (int i = 0; i < n; i++)
			out.add(decode(r, d));
		return out;
	}

	private static Pair<Long, Integer> idPair(TypedReader r) {
		return new Pair<Long, Integer>(r.readLong(), r.readInt());
	}

	private static Triple<Long, Integer, Date> dated(TypedReader r) {
		return new Triple<Long, Integer, Date>(r.readLong(), r.readInt(), r.readDate());
	}

	private static Message message(TypedReader r) throws Exception {
		return new Message(r.readLong(), r.readInt(), r.readLong(), r.readInt(), r.readInt(), r.readLong(), r.readInt(), r.readInt(), r.readBytes(), r.readDate(), r.readBoolean());
	}

	private static IncomingRequest incomingRequest(TypedReader r) {
		return new IncomingRequest(r.readLong(), r.readInt(), r.readString(), r.readDate());
	}

	private static Checkin checkin(TypedReader r) {
		Long id = r.readLong();
		return id == null ? null : new Checkin(id, r.readInt(), r.readDate(), r.readDouble(), r.readDouble(), r.readLong());
	}

	private static Pair<Moment, ArrayList<Pair<Long, Integer>>> moment(TypedReader r) {
		Moment m = new Moment();
		m.setMomentId(r.readLong());
		m.setMomentSiteId(r.readInt());
		m.setUserId(r.readLong());
		m.setSiteId(r.readInt());
		m.setAuthorId(m.getUserId());
		m.setAuthorSiteId(m.getSiteId());
		m.setText(r.readString());
		m.setTimestamp(r.readDate());
		m.setNumberOfLikes(r.readInt());
		m.setCanComment(r.readBoolean());
		m.setLiked(r.readBoolean());
		m.setIsPublic(r.readBoolean());
		m.setLatitude(r.readDouble());
		m.setLongitude(r.readDouble());
		return new Pair<Moment, ArrayList<Pair<Long, Integer>>>(m, list(r, ServerClient::idPair));
	}

	private static ArrayList<Chat> chats(TypedReader r) {
		return list(r, x -> new Chat(x.readInt(), x.readLong(), x.readInt()));
	}

	private static IdPairList idPairList(TypedReader r) {
		IdPairList ids = new IdPairList();
		for (Pair<Long, Integer> p : list(r, ServerClient::idPair))
			ids.addPair(new IdPair(p.first, p.second));
		return ids;
	}

	/**
	 * A settings object as one nested TypedWriter record: the fields of its class, then of its
	 * superclasses, in declaration order, each written as TypedWriter writes its type. The server
	 * keeps the record as sent and hands it back; fromRecord fills an object the same way.
	 */
	private static byte[] toRecord(Object settings) throws IllegalAccessException {
		TypedWriter w = new TypedWriter();
		for (Field f : recordFields(settings.getClass())) {
			if (f.getType() == ArrayList.class)
				w.writeList((ArrayList<?>) f.get(settings), BOOLEAN_LIST);
			else
				write(w, f.get(settings));
		}
		return w.toBytes();
	}

	private static <T> T fromRecord(byte[] record, T settings) throws Exception {
		if (record == null)
			return null;
		List<Field> fields = recordFields(settings.getClass());
		TypedReader r = new TypedReader(record, fields.size());
		for (Field f : fields) {
			Class<?> t = f.getType();
			Object v;
			if (t == ArrayList.class)
				v = r.readBooleanList();
			else if (t == int.class || t == Integer.class)
				v = r.readInt();
			else if (t == long.class || t == Long.class)
				v = r.readLong();
			else if (t == boolean.class || t == Boolean.class)
				v = r.readBoolean();
			else if (t == double.class || t == Double.class)
				v = r.readDouble();
			else if (t == Date.class)
				v = r.readDate();
			else if (t == byte[].class) {
				byte[] b = r.readBytes();
				v = b == null ? new byte[0] : b;
			} else
				v = r.readString();
			if (v != null || !t.isPrimitive())
				f.set(settings, v);
		}
		return settings;
	}

	private static final List<Class<?>> RECORD_TYPES = Arrays.<Class<?>>asList(int.class, Integer.class, long.class, Long.class,
			boolean.class, Boolean.class, double.class, Double.class, Date.class, byte[].class, String.class, ArrayList.class);

	private static List<Field> recordFields(Class<?> c) {
		List<Field> out = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && RECORD_TYPES.contains(f.getType())) {
					f.setAccessible(true);
					out.add(f);
				}
		return out;
	}

	private static Object record(Object settings) {
		try {
			return toRecord(settings);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- accounts and login --------------------------------------------------------------------

	/**
	 * Asks the server to send an SMS code to a number not yet registered.
	 */
	public boolean startAccountCreation(byte[] challenge, byte[] response, String phoneNumber, String token) {
		return call("startAccountCreation", challenge, response, phoneNumber, token).readBoolean();
	}

	/**
	 * Asks the server to send an SMS code to the number of an existing account.
	 */
	public boolean startAccountCreation2(byte[] challenge, byte[] response, String phoneNumber, String token) {
		return call("startAccountCreation2", challenge, response, phoneNumber, token).readBoolean();
	}

	/**
	 * Creates the account for a number with the code the server sent to it; stores the own id pair
	 * and returns (password, username).
	 */
	public Pair<String, String> attemptAccountCreation(String authCode, String displayName, int gender, String status, Date birthday, String phoneNumber, String language) {
		return credentials(call("attemptAccountCreation", authCode, displayName, gender, status, birthday, phoneNumber, language));
	}

	/**
	 * New credentials for the account of a number, with the code the server sent to it.
	 */
	public Pair<String, String> recoverExistingAccount(String authCode, String phoneNumber) {
		return credentials(call("recoverExistingAccount", authCode, phoneNumber));
	}

	private Pair<String, String> credentials(TypedReader r) {
		Pair<String, String> credentials = new Pair<String, String>(r.readString(), r.readString());
		preferences.setLoginPair(idPair(r));
		return credentials;
	}

	public boolean checkRegistration(String phoneNumber) {
		return call("checkRegistration", phoneNumber).readBoolean();
	}

	/** Whether an account has this Facebook id linked. */
	public boolean checkFacebookRegistration(String facebookId) {
		return call("checkFacebookRegistration", facebookId).readBoolean();
	}

	/**
	 * New credentials for the account this Facebook id is linked to; stores the own id pair and
	 * returns (password, username).
	 */
	public Pair<String, String> recoverFacebookAccount(String facebookId) {
		return credentials(call("recoverFacebookAccount", facebookId));
	}

	/** The id pair of the account registered with this phone number, or null when there is none. */
	public Pair<Long, Integer> matchContact(String phoneNumber) {
		Pair<Long, Integer> user = idPair(call("matchContact", phoneNumber));
		return user.first == null ? null : user;
	}

	/**
	 * Logs in with the username and password settings; on success stores the own id pair. False
	 * when the server refuses them.
	 */
	public Boolean login() {
		TypedReader r = call("login");
		Boolean ok = r.readBoolean();
		if (Boolean.TRUE.equals(ok))
			preferences.setLoginPair(idPair(r));
		return ok;
	}

	/**
	 * Starts moving the account from its number to a new one; the server sends a code to the new
	 * number, which checkContactPairStatus confirms.
	 */
	public boolean checkContactLink(String oldPhoneNumber, String newPhoneNumber) {
		return call("checkContactLink", oldPhoneNumber, newPhoneNumber).readBoolean();
	}

	public boolean checkContactPairStatus(String phoneNumber, String authCode) {
		return call("checkContactPairStatus", phoneNumber, authCode).readBoolean();
	}

	/**
	 * Links a Facebook id to the account: 0 when linked now, 11 when it already was.
	 */
	public Integer facebookId(String facebookId) {
		return call("facebookId", facebookId).readInt();
	}

	public void updateClientCodeLevel() {
		call("updateClientCodeLevel", versionCode);
	}

	public boolean registerNotificationToken(String token) {
		return call("registerNotificationToken", token).readBoolean();
	}

	/**
	 * Deletes the own account on the server.
	 */
	public boolean clearLikePictures() {
		return call("clearLikePictures").readBoolean();
	}

	/** The server's time. */
	public Date getTimestamp() {
		return call("getTimestamp").readDate();
	}

	public boolean purchaseAddon(int addonId, byte[] signature) {
		return call("purchaseAddon", addonId, signature).readBoolean();
	}

	// ---- users, profiles, presence ---------------------------------------------------------------

	public User fetchUser(long userId, int siteId) {
		return decode(call("fetchUser", userId, siteId), r -> new User(r.readString(), r.readInt(), r.readLong(), r.readInt(), r.readString(),
				r.readLong(), r.readInt(), r.readString(), r.readString(), r.readDouble(), r.readDouble(), null, r.readBoolean(), r.readDate(),
				r.readBoolean(), r.readDate()));
	}

	/**
	 * Another user's profile (the server counts the visit); a profile never saved holds what the
	 * account was created with.
	 */
	public Profile pullProfile(long userId, int siteId) {
		return decode(call("pullProfile", userId, siteId), r -> {
			byte[] record = r.readBytes();
			Profile p = record == null ? new Profile() : fromRecord(record, new Profile());
			p.setUsername(r.readString());
			Integer gender = r.readInt();
			Date birthDate = r.readDate();
			if (record == null) {
				p.setGender(gender);
				p.setBirthDate(birthDate);
			}
			p.setDistance(r.readDouble());
			return p;
		});
	}

	public boolean updateProfile(Profile profile) {
		return call("updateProfile", record(profile)).readBoolean();
	}

	public boolean changeAvatar(long fileId, int fileSiteId) {
		return call("changeAvatar", fileId, fileSiteId).readBoolean();
	}

	public boolean changeStatus(String status) {
		return call("changeStatus", status).readBoolean();
	}

	/** (visitor id, site, date of the visit) */
	public ArrayList<Triple<Long, Integer, Date>> pullVisitors() {
		return list(call("pullVisitors"), ServerClient::dated);
	}

	public boolean wentOnline() {
		return call("wentOnline").readBoolean();
	}

	public boolean wentOffline() {
		return call("wentOffline").readBoolean();
	}

	public boolean updatePosition(double latitude, double longitude) {
		return call("updatePosition", latitude, longitude).readBoolean();
	}

	/**
	 * The date since which the user is a contact, null if not.
	 */
	public Date deletePictureDate(long userId, int siteId) {
		return call("deletePictureDate", userId, siteId).readDate();
	}

	public boolean removeContact(long userId, int siteId) {
		return call("removeContact", userId, siteId).readBoolean();
	}

	public ArrayList<Pair<Long, Integer>> pullBlockedUsers() {
		return list(call("pullBlockedUsers"), ServerClient::idPair);
	}

	/** The id pairs of the own account's friends. */
	public ArrayList<Pair<Long, Integer>> pullFriends() {
		return list(call("pullFriends"), ServerClient::idPair);
	}

	public Counters pullUsageStatistics() {
		TypedReader r = call("pullUsageStatistics");
		Counters c = new Counters();
		c.setShakeCount(r.readInt());
		c.setMatchCount(r.readInt());
		c.setLikeCount(r.readInt());
		c.setViewCount(r.readInt());
		c.setMessageCount(r.readInt());
		c.setVisitCount(r.readInt());
		c.setPhotoCount(r.readInt());
		c.setBlockCount(r.readInt());
		c.setReportCount(r.readInt());
		c.setFriendCount(r.readInt());
		c.setContactCount(r.readInt());
		c.setFavoriteCount(r.readInt());
		c.setCommentCount(r.readInt());
		c.setNoteCount(r.readInt());
		c.setSharedCount(r.readInt());
		return c;
	}

	// ---- settings (null when none was ever saved) ---------------------------------------------

	public ShakeSettings pullShakeSettings() {
		return decode(call("pullShakeSettings"), r -> fromRecord(r.readBytes(), new ShakeSettings()));
	}

	public boolean updateShakeSettings(ShakeSettings settings) {
		return call("updateShakeSettings", record(settings)).readBoolean();
	}

	public LookAroundSettings pullLookAroundSettings() {
		return decode(call("pullLookAroundSettings"), r -> fromRecord(r.readBytes(), new LookAroundSettings()));
	}

	public boolean updateLookAroundSettings(LookAroundSettings settings) {
		return call("updateLookAroundSettings", record(settings)).readBoolean();
	}

	public DisplayOptions pullChatSettings() {
		return decode(call("pullChatSettings"), r -> fromRecord(r.readBytes(), new DisplayOptions()));
	}

	public boolean updateChatSettings(DisplayOptions settings) {
		return call("updateChatSettings", record(settings)).readBoolean();
	}

	public NotificationSettings pullNotificationSettings() {
		return decode(call("pullNotificationSettings"), r -> fromRecord(r.readBytes(), new NotificationSettings()));
	}

	public boolean updateNotificationSettings(NotificationSettings settings) {
		return call("updateNotificationSettings", record(settings)).readBoolean();
	}

	/** The own settings for a contact. */
	public ContactSettings pullContactSettings(long userId, int siteId) {
		return decode(call("pullContactSettings", userId, siteId), r -> fromRecord(r.readBytes(), new ContactSettings()));
	}

	/** The contact's settings for the own user. */
	public ContactSettings pullContactSettingsRecord(long userId, int siteId) {
		return decode(call("pullContactSettingsRecord", userId, siteId), r -> fromRecord(r.readBytes(), new ContactSettings()));
	}

	/** A locked contact is blocked: the server refuses its messages and requests. */
	public boolean updateContactSettings(long userId, int siteId, ContactSettings settings) {
		return call("updateContactSettings", userId, siteId, settings.isContactLocked(), record(settings)).readBoolean();
	}

	/** For one contact, or for all with (0, 0). */
	public ArrayList<ContactNotificationSettings> pullContactNotificationSettings(long userId, int siteId) {
		return list(call("pullContactNotificationSettings", userId, siteId), r -> fromRecord(r.readBytes(), new ContactNotificationSettings()));
	}

	public boolean addContactNotificationSettings(long userId, int siteId, ContactNotificationSettings settings) {
		return call("addContactNotificationSettings", userId, siteId, record(settings)).readBoolean();
	}

	public boolean removeContactNotificationSettings(long userId, int siteId) {
		return call("removeContactNotificationSettings", userId, siteId).readBoolean();
	}

	/** For one group, or for all with (0, 0). */
	public ArrayList<ContactNotificationSettings> pullGroupNotificationSettings(long groupId, int siteId) {
		return list(call("pullGroupNotificationSettings", groupId, siteId), r -> fromRecord(r.readBytes(), new ContactNotificationSettings()));
	}

	public boolean updateGroupNotificationSettings(long groupId, int siteId, ContactNotificationSettings settings) {
		return call("updateGroupNotificationSettings", groupId, siteId, record(settings)).readBoolean();
	}

	// ---- chats and messages --------------------------------------------------------------------

	/**
	 * Sends a message into a chat and gives it the server's ids and date. A refusal comes back as
	 * an unsuccessful result with the server's status as its protocol error code (7: the
	 * recipient blocked the sender).
	 */
	public ShakeItResult sendMessage(Chat chat, Message message) {
		return sendMessage(chat, message, false);
	}

	/** As sendMessage, for a message marked as sent to a phone contact. */
	public ShakeItResult sendPhoneMessage(Chat chat, Message message) {
		return sendMessage(chat, message, true);
	}

	private ShakeItResult sendMessage(final Chat chat, final Message message, boolean phone) {
		TypedReader r = send("sendMessage", chat.getType(), chat.getUserId(), chat.getSiteId(), message.getContentType(),
				message.getContent(), message.isForcedReceipt(), phone);
		int status = r.readInt();
		if (status != 0) {
			ShakeItResult refused = new ShakeItResult(false);
			refused.setProtocolErrorCode(status);
			return refused;
		}
		return decode(r, x -> {
			message.setMessageId(x.readLong());
			message.setMessageSiteId(x.readInt());
			message.setTimestamp(x.readDate());
			return new ShakeItResult(true);
		});
	}

	/** Every chat of the own user: with a contact (type 0) or a group (type 1). */
	public ArrayList<Chat> fetchChats() {
		return chats(call("fetchChats"));
	}

	/**
	 * Marks the chat's messages as read by the own user, now.
	 */
	public boolean openChat(long userId, int siteId, int chatType) {
		return call("openChat", userId, siteId, chatType).readBoolean();
	}

	/** The messages with these ids, those the own user may see. */
	public SerializeableList<Message> fetchMessages(List<Long> ids, List<Integer> siteIds) {
		SerializeableList<Message> out = new SerializeableList<Message>();
		out.addAll(list(call("fetchMessages", ids, siteIds), ServerClient::message));
		return out;
	}

	/** A chat's messages from startDate (inclusive) to endDate (exclusive); null leaves a side open. */
	public ArrayList<Message> fetchMessages(Chat chat, Date startDate, Date endDate) {
		return list(call("fetchChatMessages", chat.getType(), chat.getUserId(), chat.getSiteId(), startDate, endDate), ServerClient::message);
	}

	/** Messages others sent to the own user since the date. */
	public ArrayList<Message> pullNewMessagesSince(Date since) {
		return list(call("pullNewMessagesSince", since), ServerClient::message);
	}

	/**
	 * (number of ids, number of chunks) of a chat's newest messages, at most limit of them
	 * (all with -1), less those in existingIds.
	 */
	public Pair<Integer, Integer> countIdsWithLimit(Chat chat, int limit, IdPairList existingIds) {
		TypedReader r = call("countIdsWithLimit", chat.getType(), chat.getUserId(), chat.getSiteId(), limit,
				existingIds == null ? null : existingIds.getFirstIds(), existingIds == null ? null : existingIds.getSecondIds());
		return new Pair<Integer, Integer>(r.readInt(), r.readInt());
	}

	/** Chunk index (from 0) of the ids countIdsWithLimit counts. */
	public IdPairList fetchIdChunkWithLimit(int index, Chat chat, int limit, IdPairList existingIds) {
		return idPairList(call("fetchIdChunkWithLimit", index, chat.getType(), chat.getUserId(), chat.getSiteId(), limit,
				existingIds == null ? null : existingIds.getFirstIds(), existingIds == null ? null : existingIds.getSecondIds()));
	}

	/** (number of ids, number of chunks) of a chat's messages in a date range. */
	public Pair<Integer, Integer> countIdsInRange(Chat chat, Date startDate, Date endDate) {
		TypedReader r = call("countIdsInRange", chat.getType(), chat.getUserId(), chat.getSiteId(), startDate, endDate);
		return new Pair<Integer, Integer>(r.readInt(), r.readInt());
	}

	/** Chunk index (from 0) of the ids countIdsInRange counts. */
	public IdPairList fetchIdChunkInRange(int index, Chat chat, Date startDate, Date endDate) {
		return idPairList(call("fetchIdChunkInRange", index, chat.getType(), chat.getUserId(), chat.getSiteId(), startDate, endDate));
	}

	/**
	 * The date from which a chat holds count messages before the given date (null: now); the
	 * oldest message's date when it holds fewer, null when none.
	 */
	public Date pullStartDateMessage(Long userId, Integer siteId, int chatType, Date before, int count) {
		return call("pullStartDateMessage", userId, siteId, chatType, before, count).readDate();
	}

	/**
	 * How many of each chat's newest messages a sync loads; -1 (also when the server can't be
	 * asked) for no limit.
	 */
	public int fetchSyncLimit() {
		try {
			return call("fetchSyncLimit").readInt();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * When which user read which message of a chat, read dates between startDate and endDate (null
	 * leaves a side open): id and type of each Interaction are the message's id pair.
	 */
	public ArrayList<Interaction> fetchInteractions(long userId, int siteId, int chatType, Date startDate, Date endDate) {
		return list(call("fetchInteractions", userId, siteId, chatType, startDate, endDate),
				r -> new Interaction(r.readLong(), r.readInt(), r.readDate(), r.readLong(), r.readInt()));
	}

	/** Confirms reading a message; returns when it was read. */
	public Date sendReadConfirmation(long messageId, int messageSiteId) {
		return call("sendReadConfirmation", messageId, messageSiteId).readDate();
	}

	/** Hides the chat's messages so far from the own user. */
	public boolean clearChatLog(int chatType, long userId, int siteId) {
		return call("clearChatLog", chatType, userId, siteId).readBoolean();
	}

	public boolean reportAbuse(int contentType, long objectId, int siteId, int reason, String text) {
		return call("reportAbuse", contentType, objectId, siteId, reason, text).readBoolean();
	}

	/** (content type, file id, file site) of the files exchanged with a contact. */
	public ArrayList<Triple<Integer, Long, Integer>> pullExchangedMedia(long userId, int siteId) {
		return list(call("pullExchangedMedia", userId, siteId), r -> new Triple<Integer, Long, Integer>(r.readInt(), r.readLong(), r.readInt()));
	}

	// ---- groups ------------------------------------------------------------------------------

	public Pair<Long, Integer> createGroupchat(String name, String description, Long pictureId, Integer pictureSiteId) {
		return idPair(call("createGroupchat", name, description, pictureId, pictureSiteId));
	}

	public boolean sendGroupchatInvitation(long groupId, int groupSiteId, long userId, int userSiteId) {
		return call("sendGroupchatInvitation", groupId, groupSiteId, userId, userSiteId).readBoolean();
	}

	/** The group and its members' id pairs. */
	public Pair<Group, ArrayList<Pair<Long, Integer>>> fetchGroup(long groupId, int siteId) {
		return decode(call("fetchGroup", groupId, siteId), r -> new Pair<Group, ArrayList<Pair<Long, Integer>>>(
				new Group(r.readLong(), r.readInt(), r.readString(), r.readString(), r.readLong(), r.readInt(), r.readLong(), r.readInt(), null),
				list(r, ServerClient::idPair)));
	}

	public boolean deleteGroup(long groupId, int siteId) {
		return call("deleteGroup", groupId, siteId).readBoolean();
	}

	public boolean removeGroupMember(long groupId, int groupSiteId, long userId, int userSiteId) {
		return call("removeGroupMember", groupId, groupSiteId, userId, userSiteId).readBoolean();
	}

	public boolean updateGroup(long groupId, int groupSiteId, String name, String description, Long pictureId, Integer pictureSiteId) {
		return call("updateGroup", groupId, groupSiteId, name, description, pictureId, pictureSiteId).readBoolean();
	}

	public boolean sendInvitation(int receiverSiteId, String receiverLoginName) {
		return call("sendInvitation", receiverSiteId, receiverLoginName).readBoolean();
	}

	// ---- files -------------------------------------------------------------------------------

	/** Announces an upload; returns the file's id pair. */
	public Pair<Long, Integer> createFile(String name, long length, long chunkSize, long numChunks, String mimeType) {
		return idPair(call("createFile", name, length, chunkSize, numChunks, mimeType));
	}

	/**
	 * Appends the next chunk; returns how many chunks the server has now, null when it refuses
	 * the chunk.
	 */
	public Integer putPartOfFile(long fileId, int fileSiteId, byte[] chunk) {
		TypedReader r = send("putPartOfFile", fileId, fileSiteId, chunk);
		return r.readInt() == 0 ? r.readInt() : null;
	}

	public FileInfo fetchFileInfo(long fileId, int fileSiteId) {
		TypedReader r = call("fetchFileInfo", fileId, fileSiteId);
		FileInfo info = new FileInfo();
		info.setOwnerId(r.readLong());
		info.setOwnerSiteId(r.readInt());
		info.setFileName(r.readString());
		info.uploadedSize = r.readInt();
		info.setChunkSize(r.readLong());
		info.setChunks(r.readInt());
		info.setFileSize(r.readLong());
		info.setComplete(r.readBoolean());
		info.setFileId(r.readLong());
		info.setFileSiteId(r.readInt());
		info.setTotalChunks(r.readInt());
		info.setMimeType(r.readString());
		return info;
	}

	/** Chunk number chunk, counted from 1. */
	public byte[] fetchFilePart(long fileId, int fileSiteId, int chunk) {
		return call("fetchFilePart", fileId, fileSiteId, chunk).readBytes();
	}

	// ---- profile pictures --------------------------------------------------------------------

	/** Types: 1 public, 2 private (contacts), 3 secret (those granted access). */
	public boolean addPicture(int type, String title, String description, String tags, long fileId, int fileSiteId, byte[] thumbnail) {
		return call("addPicture", type, title, description, tags, fileId, fileSiteId, thumbnail).readBoolean();
	}

	/** (picture, file id, file site) of a user's pictures of one type that the own user may see. */
	public ArrayList<Triple<Picture, Long, Integer>> pullPictures(long userId, int siteId, int type) {
		return list(call("pullPictures", userId, siteId, type), r -> {
			Picture p = new Picture();
			p.setTitle(r.readString());
			p.setDescription(r.readString());
			p.setTags(r.readString());
			p.setData(r.readBytes());
			p.setDate(r.readDate());
			p.setRating(r.readInt());
			p.setFlagged(r.readBoolean());
			return new Triple<Picture, Long, Integer>(p, r.readLong(), r.readInt());
		});
	}

	/** Pictures are named by their file's id pair. */
	public boolean deletePicture(long fileId, int fileSiteId) {
		return call("deletePicture", fileId, fileSiteId).readBoolean();
	}

	public boolean createLikePicture(long fileId, int fileSiteId) {
		return call("createLikePicture", fileId, fileSiteId).readBoolean();
	}

	public boolean deleteLikePicture(long fileId, int fileSiteId) {
		return call("deleteLikePicture", fileId, fileSiteId).readBoolean();
	}

	// ---- moments -----------------------------------------------------------------------------

	/** A moment with its attached files' id pairs; returns the moment's id pair. */
	public Pair<Long, Integer> createMoment(String text, ArrayList<Pair<Long, Integer>> files, boolean canComment, boolean friendsOnly, Double latitude, Double longitude) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Integer> siteIds = new ArrayList<Integer>();
		for (Pair<Long, Integer> f : files) {
			ids.add(f.first);
			siteIds.add(f.second);
		}
		return idPair(call("createMoment", text, ids, siteIds, canComment, friendsOnly, latitude, longitude));
	}

	/**
	 * A user's moments, or the public ones with a null user, between the dates (null leaves a side
	 * open), newest first, each with its attached files' id pairs.
	 */
	public ArrayList<Pair<Moment, ArrayList<Pair<Long, Integer>>>> pullMoments(Long userId, Integer siteId, Date from, Date till) {
		return list(call("pullMoments", userId, siteId, from, till), ServerClient::moment);
	}

	public Pair<Moment, ArrayList<Pair<Long, Integer>>> pullMoment(long momentId, int momentSiteId) {
		return moment(call("pullMoment", momentId, momentSiteId));
	}

	/** As pullStartDateMessage, for a user's (or the public) moments. */
	public Date pullStartDateMoment(Long userId, Integer siteId, Date before, int count) {
		return call("pullStartDateMoment", userId, siteId, before, count).readDate();
	}

	public boolean updateMoment(long momentId, int momentSiteId, String text) {
		return call("updateMoment", momentId, momentSiteId, text).readBoolean();
	}

	public boolean deleteMoment(long momentId, int momentSiteId) {
		return call("deleteMoment", momentId, momentSiteId).readBoolean();
	}

	public Pair<Long, Integer> createComment(long momentId, int momentSiteId, String text) {
		return idPair(call("createComment", momentId, momentSiteId, text));
	}

	public boolean deleteComment(long commentId, int commentSiteId) {
		return call("deleteComment", commentId, commentSiteId).readBoolean();
	}

	public ArrayList<Moment.Comment> pullComments(long momentId, int momentSiteId) {
		// As task 28 stores a comment: its id pair in authorId/authorSiteId, its writer in
		// targetId/targetSiteId; commentId is the local row, found by the id pair when saved.
		return list(call("pullComments", momentId, momentSiteId), r -> {
			Moment.Comment c = new Moment.Comment();
			c.setAuthorId(r.readLong());
			c.setAuthorSiteId(r.readInt());
			c.setTargetId(r.readLong());
			c.setTargetSiteId(r.readInt());
			c.setText(r.readString());
			c.setTimestamp(r.readDate());
			return c;
		});
	}

	public boolean createLike(long momentId, int momentSiteId) {
		return call("createLike", momentId, momentSiteId).readBoolean();
	}

	public boolean deleteLike(long momentId, int momentSiteId) {
		return call("deleteLike", momentId, momentSiteId).readBoolean();
	}

	// ---- shakes, look-around and requests ------------------------------------------------------

	/**
	 * A shake at the own user's last position; waits for someone near who shakes within a short
	 * time. Returns that user's checkin, or null when nobody did.
	 */
	public Checkin sendShake(String pattern) {
		return checkin(call("sendShake", pattern));
	}

	/** The users matched by earlier shakes. */
	public ArrayList<Checkin> pullOldShakes() {
		return list(call("pullOldShakes"), ServerClient::checkin);
	}

	/** A contact request after a shake: 1 when sent, 2 when one is already waiting. */
	public long sendShakeRequest(long userId, int siteId, String text) {
		return call("sendShakeRequest", userId, siteId, text).readLong();
	}

	/** Waiting shake requests: id and type are the sender's id pair. */
	public ArrayList<IncomingRequest> pullIncomingShakes() {
		return list(call("pullIncomingShakes"), ServerClient::incomingRequest);
	}

	/** The same requests as (sender id, site, date). */
	public ArrayList<Triple<Long, Integer, Date>> pullShakeRequests() {
		return list(call("pullShakeRequests"), ServerClient::dated);
	}

	/** verdict 1 accepts (the two become contacts), 2 puts off, 3 blocks; 1 when done. */
	public long replyToShake(long userId, int siteId, int verdict) {
		return call("replyToShake", userId, siteId, verdict).readLong();
	}

	/** A contact request from look-around. */
	public boolean sendShakeRequest2(long userId, int siteId, String text) {
		return call("sendShakeRequest2", userId, siteId, text).readBoolean();
	}

	public ArrayList<IncomingRequest> pullLookAroundRequests() {
		return list(call("pullLookAroundRequests"), ServerClient::incomingRequest);
	}

	public boolean replyToLookAroundRequest(long userId, int siteId, int verdict) {
		return call("replyToLookAroundRequest", userId, siteId, verdict).readBoolean();
	}

	/** Asks for access to a user's secret pictures. */
	public boolean sendSexyRequest(long userId, int siteId) {
		return call("sendSexyRequest", userId, siteId).readBoolean();
	}

	public ArrayList<Triple<Long, Integer, Date>> pullSexyRequests() {
		return list(call("pullSexyRequests"), ServerClient::dated);
	}

	public boolean replyToSexyRequest(long userId, int siteId, boolean accept) {
		return call("replyToSexyRequest", userId, siteId, accept).readBoolean();
	}

	/**
	 * Look-around around a position (null: the own last position): (users per page, pages), or
	 * null when nobody is around.
	 */
	public Dimensions findShakeMatch(Double latitude, Double longitude) {
		TypedReader r = call("findShakeMatch", latitude, longitude);
		Integer width = r.readInt();
		return width == null ? null : new Dimensions(width, r.readInt());
	}

	/** One page of the users around a position, nearest first. */
	public ArrayList<LookAroundResult> findNearbyUsers(Double latitude, Double longitude, int page) {
		return list(call("findNearbyUsers", latitude, longitude, page), r -> new LookAroundResult(r.readLong(), r.readInt(), r.readString(),
				r.readLong(), r.readInt(), r.readString(), r.readString(), r.readDouble(), r.readDouble(), r.readInt()));
	}
}
