/*
 * Stand-in for the app's server, which can't be had. It answers every call that
 * at.g4g.shakeit.services.ServerClient makes, keeps everything in memory and computes each answer
 * from what earlier calls stored.
 *
 * Protocol (as ServerClient speaks it): POST /<call> with the arguments as one TypedWriter record
 * (TypedWriter.serialize(), CRC32 included), the number of fields in the header X-Fields and the
 * account's username and password as HTTP Basic credentials. The answer is a record in the same
 * layout (no CRC), its field count in X-Fields; its first field is a status code, 0 = done.
 * The SMS codes it would send are written to its log. The pushes it would send wait in an outbox
 * per registered push token, with the keys GcmIntentService reads; GET /push?token=... returns
 * them as a JSON array and empties the outbox.
 *
 * Start: java -cp target/classes stubserver.StubServer <port>   (listens on 127.0.0.1 only)
 */
package stubserver;

import at.g4g.shakeit.core.TypedReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Routes each POST by its path to the handler registered under that name, runs it holding this
 * object's monitor with a Call built from the request's TypedReader, a fresh answer Record that
 * already holds status OK, and the user whose Basic credentials match, and refuses with
 * NOT_LOGGED_IN any call outside PUBLIC when no user matches. A thrown Refused replaces the whole
 * answer with its code alone, and any other exception gets its stack trace logged and becomes a
 * lone BAD_REQUEST. All state lives in the maps and lists below, often keyed by composed strings:
 * an unordered pair "min:max" for friendships, "blocker>other" for blocks and picture grants, and
 * "user:kind:target" for stored settings records. sendShake waits on the monitor, which releases
 * it so other calls can run meanwhile, and a later matching shake's notifyAll wakes it. push only
 * queues a map in the outbox of a user who has a push token, and GET /push drains that outbox.
 */
public class StubServer {

    /** Status codes; BLOCKED is the one the app tells apart (a message to someone who blocked you). */
    public static final int OK = 0, BAD_REQUEST = 1, NOT_LOGGED_IN = 2, WRONG_CODE = 3, NOT_FOUND = 4,
            FORBIDDEN = 5, IN_USE = 6, BLOCKED = 7;
    /** The one site this server hosts: every id pair it hands out carries it. */
    public static final int SITE = 1;
    static final long EPOCH_2014 = 1388534400L;
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("startAccountCreation",
            "startAccountCreation2", "attemptAccountCreation", "recoverExistingAccount",
            "checkRegistration", "checkFacebookRegistration", "recoverFacebookAccount", "login", "getTimestamp"));
    static final int SHAKE = 0, LOOK_AROUND = 1, SEXY = 2;

    /** Two shakes match when they come this close in time and space. */
    public long shakeWindowMillis = 10000;
    public double shakeRadiusKm = 5;
    public int pageSize = 20, idChunkSize = 50, syncLimit = 100;

    final HttpServer http;
    final PrintStream log;
    final SecureRandom random = new SecureRandom();
    final Map<String, Call.Handler> calls = new HashMap<>();

    long lastId = 0;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<Long, String> pendingPhones = new HashMap<>();
    final Map<String, Date> friends = new HashMap<>();
    final Set<String> blocks = new HashSet<>(), grants = new HashSet<>(), openChats = new LinkedHashSet<>();
    final Map<String, Date> cleared = new HashMap<>();
    final Map<String, byte[]> settings = new TreeMap<>();
    final Map<Long, Msg> messages = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, FileRec> files = new LinkedHashMap<>();
    final Map<Long, Picture> pictures = new LinkedHashMap<>();
    final Map<Long, Moment> moments = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Shake> shakes = new ArrayList<>();
    final List<Request> requests = new ArrayList<>();
    final List<Object[]> visits = new ArrayList<>(), reports = new ArrayList<>(), invitations = new ArrayList<>();
    final Map<String, List<Map<String, String>>> outbox = new HashMap<>();

    static class User {
        long id; String phone, username, password, name, statusMessage, facebookId, language, pushToken;
        Integer gender, clientVersion; Date birthday, lastOnline; Long avatarId; Integer avatarSite;
        Double lat, lng; boolean online;
    }
    static class Msg {
        long id, from, to; int type, contentType; byte[] content; Date date; boolean forced, phone;
        final Map<Long, Date> readBy = new LinkedHashMap<>();
    }
    static class Group {
        long id, owner; String name, description; Long pictureId; Integer pictureSite;
        final Set<Long> members = new LinkedHashSet<>();
    }
    static class FileRec {
        long id, owner, size, chunkSize; int chunks; String name, mime; Date date;
        final List<byte[]> parts = new ArrayList<>();
    }
    static class Picture {
        long fileId, owner; int type; String title, description, tags; byte[] thumbnail; Date date;
        final Set<Long> likes = new HashSet<>();
    }
    static class Moment {
        long id, author; String text; Date date; boolean canComment, friendsOnly; Double lat, lng;
        final List<long[]> files = new ArrayList<>(); final Set<Long> likes = new HashSet<>();
    }
    static class Comment { long id, moment, author; String text; Date date; }
    static class Shake { long user, at; Double lat, lng; String pattern; Shake match; }
    static class Request { long from, to; int kind; String text; Date date; boolean open = true; }

    static class Refused extends RuntimeException {
        final int code;
        Refused(int code) { super("refused with " + code); this.code = code; }
    }

    public StubServer(int port, PrintStream log) throws IOException {
        this.log = log;
        registerCalls();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log.println("stand-in server listening on 127.0.0.1:" + port());
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), System.out);
    }

    // ---- transport -------------------------------------------------------------------------

    void handle(HttpExchange x) throws IOException {
        try {
            String name = x.getRequestURI().getPath().substring(1);
            if (name.equals("push")) {
                String query = x.getRequestURI().getQuery();
                respond(x, drainOutbox(query == null ? "" : query.replaceFirst("^token=", "")), null);
                return;
            }
            byte[] body = x.getRequestBody().readAllBytes();
            Record out = new Record().add(OK);
            try {
                Call.Handler handler = calls.get(name);
                if (handler == null)
                    throw new Refused(BAD_REQUEST);
                TypedReader in = TypedReader.fromSerialized(body, Integer.parseInt(x.getRequestHeaders().getFirst("X-Fields")));
                synchronized (this) {
                    Call c = new Call(this, in, out, login(x.getRequestHeaders().getFirst("Authorization")));
                    if (c.me == null && !PUBLIC.contains(name))
                        throw new Refused(NOT_LOGGED_IN);
                    handler.run(c);
                }
            } catch (Refused r) {
                out = new Record().add(r.code);
            } catch (Exception e) {
                e.printStackTrace(log);
                out = new Record().add(BAD_REQUEST);
            }
            log.println(name + " -> " + (out.fields.get(0)[0]));
            respond(x, out.toBytes(), String.valueOf(out.fields.size()));
        } finally {
            x.close();
        }
    }

    static void respond(HttpExchange x, byte[] body, String fields) throws IOException {
        if (fields != null)
            x.getResponseHeaders().set("X-Fields", fields);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
    }

    User login(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String[] up = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        for (User u : users.values())
            if (u.username.equals(up[0]) && up.length == 2 && up[1].equals(u.password))
                return u;
        return null;
    }

    synchronized byte[] drainOutbox(String token) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> push : outbox.getOrDefault(token, new ArrayList<>())) {
            json.append(json.length() > 1 ? ",{" : "{");
            int n = 0;
            for (Map.Entry<String, String> e : push.entrySet())
                json.append(n++ > 0 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            json.append('}');
        }
        outbox.remove(token);
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** Encodes each value as TypedWriter does, so TypedReader reads the answer back. */
    static class Record {
        final List<byte[]> fields = new ArrayList<>();

        Record add(Object... values) {
            for (Object v : values)
                fields.add(encode(v));
            return this;
        }

        static byte[] encode(Object v) {
            if (v == null) return new byte[0];
            if (v instanceof byte[]) return (byte[]) v;
            if (v instanceof String) return ((String) v).getBytes(StandardCharsets.UTF_8);
            if (v instanceof Boolean) return new byte[]{(byte) ((Boolean) v ? 1 : 0)};
            if (v instanceof Double) return v.toString().getBytes(StandardCharsets.UTF_8);
            long l = v instanceof Date ? seconds((Date) v) : ((Number) v).longValue();
            int n = 1;
            while (n < 8 && (l >>> (8 * n)) != 0) n++;
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = (byte) (l >>> (8 * i));
            return b;
        }

        byte[] toBytes() {
            int size = 2 + 4 * fields.size();
            for (byte[] f : fields) size += f.length;
            ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1);
            for (byte[] f : fields) b.putInt(f.length);
            for (byte[] f : fields) b.put(f);
            return b.array();
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    static long seconds(Date d) { return d.getTime() / 1000 - EPOCH_2014; }

    /** Dates go over the wire in whole seconds, so the server keeps them that way too. */
    static Date now() { return new Date(System.currentTimeMillis() / 1000 * 1000); }

    long nextId() { return ++lastId; }

    static String pairKey(long a, long b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    Date friendsSince(long a, long b) { return friends.get(pairKey(a, b)); }

    boolean blocked(long blocker, long other) { return blocks.contains(blocker + ">" + other); }

    void block(long blocker, long other, boolean on) {
        if (on) blocks.add(blocker + ">" + other); else blocks.remove(blocker + ">" + other);
    }

    User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone)) return u;
        return null;
    }

    User byFacebookId(String facebookId) {
        for (User u : users.values())
            if (facebookId != null && facebookId.equals(u.facebookId)) return u;
        return null;
    }

    void sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        log.println("SMS to " + phone + ": authentication code " + code);
    }

    void checkCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone)))
            throw new Refused(WRONG_CODE);
        smsCodes.remove(phone);
    }

    void credentials(Call c, User u) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        u.password = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        c.out.add(u.password, u.username, u.id, SITE);
    }

    void push(User to, String type, Object... keysAndValues) {
        if (to == null || to.pushToken == null) return;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("push_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2)
            p.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        outbox.computeIfAbsent(to.pushToken, t -> new ArrayList<>()).add(p);
    }

    static double km(Double lat1, Double lng1, Double lat2, Double lng2) {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return Double.MAX_VALUE;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** The chat a message belongs to, seen from user me: "type:partner or group". */
    static String chatOf(Msg m, long me) { return m.type + ":" + (m.type == 1 || m.from != me ? (m.type == 1 ? m.to : m.from) : m.to); }

    boolean visible(Msg m, long me) {
        boolean mine = m.type == 0 ? (m.from == me || m.to == me) : groups.containsKey(m.to) && groups.get(m.to).members.contains(me);
        Date clearedAt = cleared.get(me + ":" + chatOf(m, me));
        return mine && (clearedAt == null || m.date.after(clearedAt));
    }

    /** A chat's messages visible to me, oldest first, in [from, till) where given. */
    List<Msg> chat(long me, int type, long partner, Date from, Date till) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : messages.values())
            if (visible(m, me) && chatOf(m, me).equals(type + ":" + partner)
                    && (from == null || !m.date.before(from)) && (till == null || m.date.before(till)))
                out.add(m);
        return out;
    }

    /** The date of the count-th newest item before the given date, or of the oldest when fewer. */
    static Date startDate(List<Date> datesOldestFirst, int count) {
        if (datesOldestFirst.isEmpty()) return null;
        return datesOldestFirst.get(Math.max(0, datesOldestFirst.size() - Math.max(count, 1)));
    }

    boolean canSee(Moment m, long me) {
        return m.author == me || !m.friendsOnly || friendsSince(m.author, me) != null;
    }

    boolean mayView(Picture p, long me) {
        return p.owner == me || p.type == 1 || (p.type == 2 && friendsSince(p.owner, me) != null)
                || (p.type == 3 && grants.contains(p.owner + ">" + me));
    }

    /**
     * The users around a position (null: my last one) that my look-around filter admits: within
     * its distance (0, as the radar reads it, is 100 km), gender and ages, friends left out when
     * it hides them.
     */
    List<User> nearby(User me, Double lat, Double lng) throws IOException {
        final double la = lat != null ? lat : me.lat == null ? 0 : me.lat, ln = lng != null ? lng : me.lng == null ? 0 : me.lng;
        List<User> out = new ArrayList<>();
        if (lat == null && me.lat == null) return out;
        Filter f = filter(me.id, "lookAround");
        for (User u : users.values())
            if (u != me && u.lat != null && !blocked(u.id, me.id) && !blocked(me.id, u.id) && f.admits(u)
                    && km(la, ln, u.lat, u.lng) * 1000 <= (f.metres == 0 ? 100000 : f.metres)
                    && !(f.hideFriends && friendsSince(me.id, u.id) != null)) out.add(u);
        out.sort(Comparator.comparingDouble(u -> km(la, ln, u.lat, u.lng)));
        return out;
    }

    /** A stored shake or look-around filter: the fields of ShakeSettings or LookAroundSettings it admits by. */
    static class Filter {
        int metres; Integer gender, minAge, maxAge; boolean hideFriends;

        /** gender 0 (or none) admits both, 1 men, 2 women; an age bound left empty is open. */
        boolean admits(User u) {
            int age = u.birthday == null ? -1 : Period.between(u.birthday.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).getYears();
            return (gender == null || gender == 0 || gender.equals(u.gender)) && (minAge == null || age >= minAge) && (maxAge == null || age <= maxAge);
        }
    }

    /**
     * A user's filter of the kind "shake" or "lookAround", read from the record the app stored
     * (ServerClient writes the settings' fields in declaration order); none stored admits all.
     */
    Filter filter(long user, String kind) throws IOException {
        Filter f = new Filter();
        byte[] b = settings.get(user + ":" + kind + ":0");
        boolean lookAround = kind.equals("lookAround");
        if (b == null) return f;
        TypedReader r = new TypedReader(b, lookAround ? 7 : 5);
        if (lookAround) f.metres = r.readInt();
        f.gender = r.readInt(); f.minAge = r.readInt(); f.maxAge = r.readInt();
        r.readBytes(); r.readBytes();
        f.hideFriends = lookAround && Boolean.TRUE.equals(r.readBoolean());
        return f;
    }

    Request openRequest(long from, long to, int kind) {
        for (Request r : requests)
            if (r.open && r.from == from && r.to == to && r.kind == kind) return r;
        return null;
    }

    boolean request(Call c, User to, int kind, String text, String pushType) {
        if (blocked(to.id, c.me.id)) throw new Refused(BLOCKED);
        if (openRequest(c.me.id, to.id, kind) != null) return false;
        Request r = new Request();
        r.from = c.me.id; r.to = to.id; r.kind = kind; r.text = text; r.date = now();
        requests.add(r);
        push(to, pushType, "sender_id", c.me.id, "sender_site_id", SITE, "message", text);
        return true;
    }

    /** verdict 1 accepts, 2 puts off, 3 blocks the sender. */
    void reply(Call c, User from, int kind, int verdict, String acceptPush) {
        Request r = openRequest(from.id, c.me.id, kind);
        if (r == null) throw new Refused(NOT_FOUND);
        r.open = false;
        if (verdict == 1) {
            if (kind == SEXY) grants.add(c.me.id + ">" + from.id);
            else friends.putIfAbsent(pairKey(c.me.id, from.id), now());
            push(from, acceptPush, "sender_id", c.me.id, "sender_site_id", SITE);
        } else if (verdict == 3) {
            block(c.me.id, from.id, true);
        }
    }

    void incoming(Call c, int kind, boolean withText) {
        List<Request> in = new ArrayList<>();
        for (Request r : requests)
            if (r.open && r.to == c.me.id && r.kind == kind && users.containsKey(r.from)) in.add(r);
        c.out.add(in.size());
        for (Request r : in) {
            c.out.add(r.from, SITE);
            if (withText) c.out.add(r.text);
            c.out.add(r.date);
        }
    }

    void setting(Call c, String kind, long target, boolean put) {
        String key = c.me.id + ":" + kind + ":" + target;
        if (put) settings.put(key, c.in.readBytes());
        c.out.add(put ? Boolean.TRUE : settings.get(key));
    }

    /** The first field of a record as TypedWriter writes it: version, the fields' lengths, the fields. */
    static String firstField(byte[] record) throws IOException {
        int n = 0;
        for (int size = 2; size < record.length; n++)
            size += 4 + ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(2 + 4 * n);
        return new TypedReader(record, n).readString();
    }

    /** All records of one kind (target 0) or the one for a target, as a counted list. */
    void settingList(Call c, String kind, long target) {
        List<byte[]> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : settings.entrySet())
            if (e.getKey().startsWith(c.me.id + ":" + kind + ":") && (target == 0 || e.getKey().endsWith(":" + target)))
                list.add(e.getValue());
        c.out.add(list.size());
        for (byte[] b : list) c.out.add(b);
    }

    void presence(Call c, boolean online) {
        c.me.online = online;
        c.me.lastOnline = now();
        for (User u : users.values())
            if (friendsSince(u.id, c.me.id) != null)
                push(u, online ? "is_online_now" : "is_offline_now", "sender_id", c.me.id, "sender_site_id", SITE);
        c.out.add(true);
    }

    Set<String> chatsOf(long me) {
        Set<String> out = new LinkedHashSet<>();
        for (String k : openChats)
            if (k.startsWith(me + ":")) out.add(k.substring(k.indexOf(':') + 1));
        for (Msg m : messages.values())
            if (visible(m, me)) out.add(chatOf(m, me));
        for (Group g : groups.values())
            if (g.members.contains(me)) out.add("1:" + g.id);
        return out;
    }

    /** The bytes a user sent from the given date on: message contents and uploaded file parts. */
    long sentBytes(long me, Date since) {
        long n = 0;
        for (Msg m : messages.values()) if (m.from == me && !m.date.before(since) && m.content != null) n += m.content.length;
        for (FileRec f : files.values()) if (f.owner == me && !f.date.before(since)) n += uploaded(f);
        return n;
    }

    int count(Iterable<?> items, Predicate<Object> p) {
        int n = 0;
        for (Object o : items) if (p.test(o)) n++;
        return n;
    }

    void deleteAccount(User u) {
        users.remove(u.id);
        friends.keySet().removeIf(k -> Arrays.asList(k.split(":")).contains(String.valueOf(u.id)));
        for (Group g : groups.values()) g.members.remove(u.id);
        pictures.values().removeIf(p -> p.owner == u.id);
        moments.values().removeIf(m -> m.author == u.id);
        log.println("account " + u.id + " deleted");
    }

    // ---- the calls -------------------------------------------------------------------------

    void on(String name, Call.Handler h) { calls.put(name, h); }

    void registerCalls() {
        // accounts, login, phone numbers
        on("startAccountCreation", c -> {
            c.in.readBytes(); c.in.readBytes();
            String phone = c.in.readString();
            if (phone == null || byPhone(phone) != null) throw new Refused(IN_USE);
            sendSms(phone);
            c.out.add(true);
        });
        on("startAccountCreation2", c -> {
            c.in.readBytes(); c.in.readBytes();
            String phone = c.in.readString();
            if (phone == null || byPhone(phone) == null) throw new Refused(NOT_FOUND);
            sendSms(phone);
            c.out.add(true);
        });
        on("attemptAccountCreation", c -> {
            String code = c.in.readString(), name = c.in.readString();
            Integer gender = c.in.readInt();
            String status = c.in.readString();
            Date birthday = c.in.readDate();
            String phone = c.in.readString(), language = c.in.readString();
            checkCode(phone, code);
            if (byPhone(phone) != null) throw new Refused(IN_USE);
            User u = new User();
            u.id = nextId(); u.phone = phone; u.username = phone; u.name = name; u.gender = gender;
            u.statusMessage = status; u.birthday = birthday; u.language = language;
            users.put(u.id, u);
            credentials(c, u);
        });
        on("recoverExistingAccount", c -> {
            String code = c.in.readString(), phone = c.in.readString();
            checkCode(phone, code);
            User u = byPhone(phone);
            if (u == null) throw new Refused(NOT_FOUND);
            credentials(c, u);
        });
        on("checkRegistration", c -> c.out.add(byPhone(c.in.readString()) != null));
        on("checkFacebookRegistration", c -> c.out.add(byFacebookId(c.in.readString()) != null));
        on("recoverFacebookAccount", c -> {
            User u = byFacebookId(c.in.readString());
            if (u == null) throw new Refused(NOT_FOUND);
            credentials(c, u);
        });
        on("matchContact", c -> {
            User u = byPhone(c.in.readString());
            c.out.add(u == null ? null : u.id, u == null ? null : SITE);
        });
        on("login", c -> {
            if (c.me == null) c.out.add(false);
            else c.out.add(true, c.me.id, SITE);
        });
        on("checkContactLink", c -> {
            String oldPhone = c.in.readString(), newPhone = c.in.readString();
            if (!c.me.phone.equals(oldPhone)) throw new Refused(FORBIDDEN);
            if (newPhone == null || byPhone(newPhone) != null) throw new Refused(IN_USE);
            pendingPhones.put(c.me.id, newPhone);
            sendSms(newPhone);
            c.out.add(true);
        });
        on("checkContactPairStatus", c -> {
            String phone = c.in.readString(), code = c.in.readString();
            if (phone == null || !phone.equals(pendingPhones.get(c.me.id))) throw new Refused(NOT_FOUND);
            checkCode(phone, code);
            c.me.phone = pendingPhones.remove(c.me.id);
            c.out.add(true);
        });
        on("facebookId", c -> {
            String fb = c.in.readString();
            User owner = byFacebookId(fb);
            if (owner != null && owner != c.me) throw new Refused(IN_USE);
            int linked = fb != null && fb.equals(c.me.facebookId) ? 11 : 0;
            c.me.facebookId = fb;
            c.out.add(linked);
        });
        on("updateClientCodeLevel", c -> { c.me.clientVersion = c.in.readInt(); c.out.add(true); });
        on("registerNotificationToken", c -> { c.me.pushToken = c.in.readString(); c.out.add(c.me.pushToken != null); });
        on("clearLikePictures", c -> { deleteAccount(c.me); c.out.add(true); });
        on("getTimestamp", c -> c.out.add(now()));
        // The stand-in never takes a payment: every purchase is answered unpaid.
        on("purchaseAddon", c -> c.out.add(false));

        // users, profiles, presence, positions
        on("fetchUser", c -> {
            User u = c.user();
            Date since = friendsSince(c.me.id, u.id);
            c.out.add(u.name, u.online ? 1 : 0, u.id, SITE, u.statusMessage, u.avatarId, u.avatarSite,
                    since != null || u == c.me ? u.phone : null, u.facebookId, u.lat, u.lng, u.online, u.lastOnline,
                    since != null, since);
        });
        on("pullProfile", c -> {
            User u = c.user();
            if (u != c.me) {
                visits.add(new Object[]{c.me.id, u.id, now()});
                push(u, "new_visitor", "sender_id", c.me.id, "sender_site_id", SITE);
            }
            double km = km(c.me.lat, c.me.lng, u.lat, u.lng);
            c.out.add(settings.get(u.id + ":profile:0"), u.name, u.gender, u.birthday, km == Double.MAX_VALUE ? null : km);
        });
        on("updateProfile", c -> { setting(c, "profile", 0, true); c.me.name = firstField(settings.get(c.me.id + ":profile:0")); });
        on("changeAvatar", c -> { c.me.avatarId = c.in.readLong(); c.me.avatarSite = c.in.readInt(); c.out.add(true); });
        on("changeStatus", c -> { c.me.statusMessage = c.in.readString(); c.out.add(true); });
        on("pullVisitors", c -> {
            List<Object[]> mine = new ArrayList<>();
            for (Object[] v : visits) if (v[1].equals(c.me.id)) mine.add(v);
            c.out.add(mine.size());
            for (Object[] v : mine) c.out.add(v[0], SITE, v[2]);
        });
        on("wentOnline", c -> presence(c, true));
        on("wentOffline", c -> presence(c, false));
        on("updatePosition", c -> { c.me.lat = c.in.readDouble(); c.me.lng = c.in.readDouble(); c.out.add(true); });
        on("deletePictureDate", c -> c.out.add(friendsSince(c.me.id, c.user().id)));
        on("removeContact", c -> c.out.add(friends.remove(pairKey(c.me.id, c.user().id)) != null));
        on("pullBlockedUsers", c -> {
            List<Long> ids = new ArrayList<>();
            for (String b : blocks) if (b.startsWith(c.me.id + ">")) ids.add(Long.valueOf(b.substring(b.indexOf('>') + 1)));
            c.out.add(ids.size());
            for (Long id : ids) c.out.add(id, SITE);
        });
        on("pullFriends", c -> {
            List<Long> ids = new ArrayList<>();
            for (User u : users.values()) if (friendsSince(c.me.id, u.id) != null) ids.add(u.id);
            c.out.add(ids.size());
            for (Long id : ids) c.out.add(id, SITE);
        });
        on("pullUsageStatistics", c -> {
            long me = c.me.id, stored = 0;
            int likes = 0;
            for (Moment m : moments.values()) if (m.author == me) likes += m.likes.size();
            for (Picture p : pictures.values()) if (p.owner == me) likes += p.likes.size();
            for (FileRec f : files.values()) if (f.owner == me) stored += uploaded(f);
            // in the order task 84 copies them into the usage page's labels
            c.out.add(count(friends.keySet(), k -> Arrays.asList(((String) k).split(":")).contains(String.valueOf(me))),
                    sentBytes(me, new Date(0)), sentBytes(me, Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant())),
                    chatsOf(me).size(), count(pictures.values(), p -> ((Picture) p).owner == me), stored,
                    count(messages.values(), m -> ((Msg) m).from == me), count(shakes, s -> ((Shake) s).user == me && ((Shake) s).match != null),
                    count(messages.values(), m -> ((Msg) m).from == me && ((Msg) m).contentType == 3),
                    count(messages.values(), m -> ((Msg) m).from == me && ((Msg) m).contentType == 1),
                    count(requests, r -> ((Request) r).from == me), count(requests, r -> ((Request) r).to == me),
                    count(moments.values(), m -> ((Moment) m).author == me), count(comments.values(), k -> ((Comment) k).author == me), likes);
        });

        // settings records: stored as the client sent them, handed back unchanged; the shake and
        // look-around filters also decide whom sendShake and nearby admit (see filter)
        on("pullShakeSettings", c -> setting(c, "shake", 0, false));
        on("updateShakeSettings", c -> setting(c, "shake", 0, true));
        on("pullLookAroundSettings", c -> setting(c, "lookAround", 0, false));
        on("updateLookAroundSettings", c -> setting(c, "lookAround", 0, true));
        on("pullChatSettings", c -> setting(c, "chat", 0, false));
        on("updateChatSettings", c -> setting(c, "chat", 0, true));
        on("pullNotificationSettings", c -> setting(c, "notification", 0, false));
        on("updateNotificationSettings", c -> setting(c, "notification", 0, true));
        on("pullContactSettings", c -> setting(c, "contact", c.user().id, false));
        on("pullContactSettingsRecord", c -> {
            User u = c.user();
            c.out.add(settings.get(u.id + ":contact:" + c.me.id));
        });
        on("updateContactSettings", c -> {
            User u = c.user();
            block(c.me.id, u.id, Boolean.TRUE.equals(c.in.readBoolean()));
            setting(c, "contact", u.id, true);
            push(u, "contact_settings_were_updated", "sender_id", c.me.id, "sender_site_id", SITE);
        });
        on("pullContactNotificationSettings", c -> { Long id = c.in.readLong(); settingList(c, "contactNotification", id == null ? 0 : id); });
        on("addContactNotificationSettings", c -> setting(c, "contactNotification", c.user().id, true));
        on("removeContactNotificationSettings", c -> {
            Long id = c.in.readLong();
            c.out.add(settings.remove(c.me.id + ":contactNotification:" + id) != null);
        });
        on("pullGroupNotificationSettings", c -> { Long id = c.in.readLong(); settingList(c, "groupNotification", id == null ? 0 : id); });
        on("updateGroupNotificationSettings", c -> { Long id = c.in.readLong(); c.in.readInt(); setting(c, "groupNotification", id, true); });

        // chats and messages
        on("sendMessage", c -> sendMessage(c));
        on("fetchChats", c -> {
            Set<String> chats = chatsOf(c.me.id);
            c.out.add(chats.size());
            for (String k : chats) c.out.add(Integer.valueOf(k.split(":")[0]), Long.valueOf(k.split(":")[1]), SITE);
        });
        on("openChat", c -> {
            long partner = c.in.readLong();
            c.in.readInt();
            int type = c.in.readInt();
            Date at = now();
            openChats.add(c.me.id + ":" + type + ":" + partner);
            for (Msg m : chat(c.me.id, type, partner, null, null))
                if (m.from != c.me.id) m.readBy.putIfAbsent(c.me.id, at);
            if (type == 0) {
                push(users.get(partner), "has_read_message_by_opening_chat", "sender_id", c.me.id, "sender_site_id", SITE, "date_time_diff", seconds(at));
            } else if (groups.containsKey(partner)) {
                for (long member : groups.get(partner).members)
                    if (member != c.me.id)
                        push(users.get(member), "has_read_message_by_opening_chat_group", "sender_id", c.me.id, "sender_site_id", SITE,
                                "group_chat_id", partner, "group_chat_site_id", SITE, "date_time_diff", seconds(at));
            }
            c.out.add(true);
        });
        on("fetchMessages", c -> {
            List<Msg> out = new ArrayList<>();
            for (Long id : c.in.readLongList()) {
                Msg m = messages.get(id);
                if (m != null && visible(m, c.me.id)) out.add(m);
            }
            c.in.readIntList();
            messages(c, out);
        });
        on("fetchChatMessages", c -> { long[] chat = c.chat(); messages(c, chat(c.me.id, (int) chat[0], chat[1], c.in.readDate(), c.in.readDate())); });
        on("pullNewMessagesSince", c -> {
            Date since = c.in.readDate();
            List<Msg> out = new ArrayList<>();
            for (Msg m : messages.values())
                if (visible(m, c.me.id) && m.from != c.me.id && (since == null || !m.date.before(since))) out.add(m);
            messages(c, out);
        });
        on("countIdsWithLimit", c -> { int n = lastIds(c).size(); c.out.add(n, (n + idChunkSize - 1) / idChunkSize); });
        on("fetchIdChunkWithLimit", c -> { int index = c.in.readInt(); ids(c, lastIds(c), index); });
        on("countIdsInRange", c -> { long[] chat = c.chat(); int n = chat(c.me.id, (int) chat[0], chat[1], c.in.readDate(), c.in.readDate()).size(); c.out.add(n, (n + idChunkSize - 1) / idChunkSize); });
        on("fetchIdChunkInRange", c -> { int index = c.in.readInt(); long[] chat = c.chat(); ids(c, chat(c.me.id, (int) chat[0], chat[1], c.in.readDate(), c.in.readDate()), index); });
        on("pullStartDateMessage", c -> {
            Long partner = c.in.readLong();
            c.in.readInt();
            int type = c.in.readInt();
            Date before = c.in.readDate();
            List<Date> dates = new ArrayList<>();
            for (Msg m : chat(c.me.id, type, partner, null, before)) dates.add(m.date);
            c.out.add(startDate(dates, c.in.readInt()));
        });
        on("fetchSyncLimit", c -> c.out.add(syncLimit));
        on("fetchInteractions", c -> {
            Long partner = c.in.readLong();
            c.in.readInt();
            int type = c.in.readInt();
            Date from = c.in.readDate(), till = c.in.readDate();
            List<Object[]> reads = new ArrayList<>();
            for (Msg m : chat(c.me.id, type, partner, null, null))
                for (Map.Entry<Long, Date> r : m.readBy.entrySet())
                    if ((from == null || !r.getValue().before(from)) && (till == null || r.getValue().before(till)))
                        reads.add(new Object[]{m.id, SITE, r.getValue(), r.getKey(), SITE});
            c.out.add(reads.size());
            for (Object[] r : reads) c.out.add(r);
        });
        on("sendReadConfirmation", c -> {
            Msg m = messages.get(c.in.readLong());
            if (m == null || !visible(m, c.me.id) || m.from == c.me.id) throw new Refused(NOT_FOUND);
            m.readBy.putIfAbsent(c.me.id, now());
            push(users.get(m.from), "read_message_confirmed", "message_id", m.id, "message_site_id", SITE);
            c.out.add(m.readBy.get(c.me.id));
        });
        on("clearChatLog", c -> {
            int type = c.in.readInt();
            cleared.put(c.me.id + ":" + type + ":" + c.in.readLong(), now());
            c.out.add(true);
        });
        on("reportAbuse", c -> {
            reports.add(new Object[]{c.me.id, c.in.readInt(), c.in.readLong(), c.in.readInt(), c.in.readInt(), c.in.readString()});
            c.out.add(true);
        });
        on("pullExchangedMedia", c -> {
            List<Msg> media = new ArrayList<>();
            for (Msg m : chat(c.me.id, 0, c.user().id, null, null))
                if (Arrays.asList(2, 3, 4, 5, 8).contains(m.contentType) && m.content != null && m.content.length >= 12) media.add(m);
            c.out.add(media.size());
            for (Msg m : media) {
                ByteBuffer b = ByteBuffer.wrap(m.content).order(ByteOrder.LITTLE_ENDIAN);
                c.out.add(m.contentType, b.getLong(), b.getInt());
            }
        });

        // groups
        on("createGroupchat", c -> {
            Group g = new Group();
            g.id = nextId(); g.owner = c.me.id; g.name = c.in.readString(); g.description = c.in.readString();
            g.pictureId = c.in.readLong(); g.pictureSite = c.in.readInt();
            g.members.add(c.me.id);
            groups.put(g.id, g);
            c.out.add(g.id, SITE);
        });
        on("sendGroupchatInvitation", c -> {
            Group g = c.group(true);
            User u = c.user();
            g.members.add(u.id);
            push(u, "you_were_added_to_a_group", "group_id", g.id, "group_site_id", SITE);
            c.out.add(true);
        });
        on("fetchGroup", c -> {
            Group g = c.group(false);
            c.out.add(g.id, SITE, g.name, g.description, g.owner, SITE, g.pictureId, g.pictureSite, g.members.size());
            for (long m : g.members) c.out.add(m, SITE);
        });
        on("deleteGroup", c -> {
            Group g = c.group(true);
            if (g.owner != c.me.id) throw new Refused(FORBIDDEN);
            groups.remove(g.id);
            for (long m : g.members)
                if (m != c.me.id) push(users.get(m), "group_deleted", "sender_id", c.me.id, "sender_site_id", SITE, "group_id", g.id, "group_site_id", SITE);
            c.out.add(true);
        });
        on("removeGroupMember", c -> {
            Group g = c.group(true);
            User u = c.user();
            if (g.owner != c.me.id && u != c.me) throw new Refused(FORBIDDEN);
            for (long m : g.members)
                if (m != c.me.id) push(users.get(m), "group_member_removed", "sender_id", c.me.id, "sender_site_id", SITE,
                        "group_id", g.id, "group_site_id", SITE, "removed_user_id", u.id, "removed_user_site_id", SITE);
            c.out.add(g.members.remove(u.id));
        });
        on("updateGroup", c -> {
            Group g = c.group(true);
            g.name = c.in.readString(); g.description = c.in.readString();
            g.pictureId = c.in.readLong(); g.pictureSite = c.in.readInt();
            for (long m : g.members)
                if (m != c.me.id) push(users.get(m), "has_updated_group", "group_id", g.id, "group_site_id", SITE);
            c.out.add(true);
        });
        on("sendInvitation", c -> {
            invitations.add(new Object[]{c.me.id, c.in.readInt(), c.in.readString()});
            c.out.add(invitations.get(invitations.size() - 1)[2] != null);
        });

        // files in chunks
        on("createFile", c -> {
            FileRec f = new FileRec();
            f.id = nextId(); f.owner = c.me.id; f.date = now(); f.name = c.in.readString(); f.size = c.in.readLong();
            f.chunkSize = c.in.readLong(); f.chunks = c.in.readInt(); f.mime = c.in.readString();
            if (f.chunks <= 0 && f.chunkSize > 0) f.chunks = (int) ((f.size + f.chunkSize - 1) / f.chunkSize);
            files.put(f.id, f);
            c.out.add(f.id, SITE);
        });
        on("putPartOfFile", c -> {
            FileRec f = c.file();
            if (f.owner != c.me.id) throw new Refused(FORBIDDEN);
            byte[] part = c.in.readBytes();
            if (part == null || uploaded(f) + part.length > f.size) throw new Refused(BAD_REQUEST);
            f.parts.add(part);
            c.out.add(f.parts.size());
        });
        on("fetchFileInfo", c -> {
            FileRec f = c.file();
            c.out.add(f.owner, SITE, f.name, uploaded(f), f.chunkSize, f.parts.size(), f.size, uploaded(f) == f.size, f.id, SITE, f.chunks, f.mime);
        });
        on("fetchFilePart", c -> {
            FileRec f = c.file();
            int n = c.in.readInt();
            if (n < 1 || n > f.parts.size()) throw new Refused(NOT_FOUND);
            c.out.add(f.parts.get(n - 1));
        });

        // profile pictures
        on("addPicture", c -> {
            Picture p = new Picture();
            p.owner = c.me.id; p.type = c.in.readInt(); p.title = c.in.readString(); p.description = c.in.readString();
            p.tags = c.in.readString(); p.fileId = c.in.readLong(); c.in.readInt(); p.thumbnail = c.in.readBytes(); p.date = now();
            pictures.put(p.fileId, p);
            c.out.add(true);
        });
        on("pullPictures", c -> {
            User u = c.user();
            int type = c.in.readInt();
            List<Picture> list = new ArrayList<>();
            for (Picture p : pictures.values())
                if (p.owner == u.id && p.type == type && mayView(p, c.me.id)) list.add(p);
            c.out.add(list.size());
            for (Picture p : list)
                c.out.add(p.title, p.description, p.tags, p.thumbnail, p.date, p.likes.size(), p.likes.contains(c.me.id), p.fileId, SITE);
        });
        on("deletePicture", c -> {
            Picture p = pictures.get(c.in.readLong());
            c.out.add(p != null && p.owner == c.me.id && pictures.remove(p.fileId) != null);
        });
        on("createLikePicture", c -> likePicture(c, true));
        on("deleteLikePicture", c -> likePicture(c, false));

        // moments
        on("createMoment", c -> {
            Moment m = new Moment();
            m.id = nextId(); m.author = c.me.id; m.text = c.in.readString(); m.date = now();
            for (Long f : c.in.readLongList()) m.files.add(new long[]{f, SITE});
            c.in.readIntList();
            m.canComment = Boolean.TRUE.equals(c.in.readBoolean()); m.friendsOnly = Boolean.TRUE.equals(c.in.readBoolean());
            m.lat = c.in.readDouble(); m.lng = c.in.readDouble();
            moments.put(m.id, m);
            c.out.add(m.id, SITE);
        });
        on("pullMoments", c -> {
            List<Moment> list = moments(c, c.in.readLong(), c.in.readInt(), c.in.readDate(), c.in.readDate());
            c.out.add(list.size());
            for (Moment m : list) moment(c, m);
        });
        on("pullMoment", c -> moment(c, c.moment()));
        on("pullStartDateMoment", c -> {
            Long user = c.in.readLong();
            List<Date> dates = new ArrayList<>();
            for (Moment m : moments(c, user, c.in.readInt(), null, c.in.readDate())) dates.add(0, m.date);
            c.out.add(startDate(dates, c.in.readInt()));
        });
        on("updateMoment", c -> { Moment m = c.moment(); if (m.author != c.me.id) throw new Refused(FORBIDDEN); m.text = c.in.readString(); c.out.add(true); });
        on("deleteMoment", c -> {
            Moment m = c.moment();
            if (m.author != c.me.id) throw new Refused(FORBIDDEN);
            moments.remove(m.id);
            comments.values().removeIf(k -> k.moment == m.id);
            c.out.add(true);
        });
        on("createComment", c -> {
            Moment m = c.moment();
            if (!m.canComment && m.author != c.me.id) throw new Refused(FORBIDDEN);
            Comment k = new Comment();
            k.id = nextId(); k.moment = m.id; k.author = c.me.id; k.text = c.in.readString(); k.date = now();
            comments.put(k.id, k);
            if (m.author != c.me.id) push(users.get(m.author), "new_moment_is_commented", "local_moment_id", m.id, "moment_site_id", SITE);
            c.out.add(k.id, SITE);
        });
        on("deleteComment", c -> {
            Comment k = comments.get(c.in.readLong());
            if (k == null) throw new Refused(NOT_FOUND);
            Moment m = moments.get(k.moment);
            if (k.author != c.me.id && (m == null || m.author != c.me.id)) throw new Refused(FORBIDDEN);
            c.out.add(comments.remove(k.id) != null);
        });
        on("pullComments", c -> {
            Moment m = c.moment();
            List<Comment> list = new ArrayList<>();
            for (Comment k : comments.values()) if (k.moment == m.id) list.add(k);
            c.out.add(list.size());
            for (Comment k : list) c.out.add(k.id, SITE, k.author, SITE, k.text, k.date);
        });
        on("createLike", c -> likeMoment(c, true));
        on("deleteLike", c -> likeMoment(c, false));

        // shakes, look-around, requests
        on("sendShake", c -> sendShake(c));
        on("pullOldShakes", c -> {
            List<Shake> mine = new ArrayList<>();
            for (Shake s : shakes) if (s.user == c.me.id && s.match != null && users.containsKey(s.match.user)) mine.add(s);
            c.out.add(mine.size());
            for (Shake s : mine) checkin(c, s.match);
        });
        on("sendShakeRequest", c -> { User u = c.user(); c.out.add(request(c, u, SHAKE, c.in.readString(), "new_shake_request") ? 1L : 2L); });
        on("pullIncomingShakes", c -> incoming(c, SHAKE, true));
        on("pullShakeRequests", c -> incoming(c, SHAKE, false));
        on("replyToShake", c -> { User u = c.user(); reply(c, u, SHAKE, c.in.readInt(), "accept_shake"); c.out.add(1L); });
        on("sendShakeRequest2", c -> { User u = c.user(); c.out.add(request(c, u, LOOK_AROUND, c.in.readString(), "new_look_around_request")); });
        on("pullLookAroundRequests", c -> incoming(c, LOOK_AROUND, true));
        on("replyToLookAroundRequest", c -> { User u = c.user(); reply(c, u, LOOK_AROUND, c.in.readInt(), "accept_shake"); c.out.add(true); });
        on("sendSexyRequest", c -> c.out.add(request(c, c.user(), SEXY, null, "new_sexy_request")));
        on("pullSexyRequests", c -> incoming(c, SEXY, false));
        on("replyToSexyRequest", c -> { User u = c.user(); reply(c, u, SEXY, Boolean.TRUE.equals(c.in.readBoolean()) ? 1 : 2, "sexy_accept"); c.out.add(true); });
        on("findShakeMatch", c -> {
            int n = nearby(c.me, c.in.readDouble(), c.in.readDouble()).size();
            if (n == 0) c.out.add((Object) null);
            else c.out.add(pageSize, (n + pageSize - 1) / pageSize);
        });
        on("findNearbyUsers", c -> {
            Double lat = c.in.readDouble(), lng = c.in.readDouble();
            List<User> all = nearby(c.me, lat, lng);
            int from = Math.min(all.size(), c.in.readInt() * pageSize), to = Math.min(all.size(), from + pageSize);
            c.out.add(to - from);
            for (int i = from; i < to; i++) {
                User u = all.get(i);
                c.out.add(u.id, SITE, u.name, u.avatarId, u.avatarSite, u.statusMessage, u.facebookId, u.lat, u.lng, i + 1);
            }
        });
    }

    void sendMessage(Call c) {
        int type = c.in.readInt();
        long to = c.in.readLong();
        c.in.readInt();
        List<User> recipients = new ArrayList<>();
        if (type == 0) {
            User u = users.get(to);
            if (u == null) throw new Refused(NOT_FOUND);
            if (blocked(u.id, c.me.id)) throw new Refused(BLOCKED);
            recipients.add(u);
        } else {
            Group g = groups.get(to);
            if (g == null || !g.members.contains(c.me.id)) throw new Refused(FORBIDDEN);
            for (long m : g.members) if (m != c.me.id) recipients.add(users.get(m));
        }
        Msg m = new Msg();
        m.id = nextId(); m.from = c.me.id; m.type = type; m.to = to; m.contentType = c.in.readInt();
        m.content = c.in.readBytes(); m.forced = Boolean.TRUE.equals(c.in.readBoolean());
        m.phone = Boolean.TRUE.equals(c.in.readBoolean()); m.date = now();
        messages.put(m.id, m);
        for (User u : recipients)
            push(u, type == 0 ? "new_message" : "new_message_group", "LocalMessageID", m.id, "MessageSiteID", SITE, "date_time_diff", seconds(m.date));
        c.out.add(m.id, SITE, m.date);
    }

    void messages(Call c, List<Msg> list) {
        c.out.add(list.size());
        for (Msg m : list)
            c.out.add(m.id, SITE, m.from, SITE, m.type, m.to, SITE, m.contentType, m.content, m.date, m.forced);
    }

    /** The ids of a chat's newest messages, as many as the limit, less those the client has. */
    List<Msg> lastIds(Call c) throws IOException {
        long[] chat = c.chat();
        int limit = c.in.readInt();
        Set<Long> known = new HashSet<>(c.in.readLongList());
        c.in.readIntList();
        List<Msg> all = chat(c.me.id, (int) chat[0], chat[1], null, null);
        List<Msg> out = new ArrayList<>(all.subList(limit < 0 ? 0 : Math.max(0, all.size() - limit), all.size()));
        out.removeIf(m -> known.contains(m.id));
        return out;
    }

    void ids(Call c, List<Msg> list, int index) {
        int from = Math.min(list.size(), index * idChunkSize), to = Math.min(list.size(), from + idChunkSize);
        c.out.add(to - from);
        for (Msg m : list.subList(from, to)) c.out.add(m.id, SITE);
    }

    static long uploaded(FileRec f) {
        long n = 0;
        for (byte[] p : f.parts) n += p.length;
        return n;
    }

    void likePicture(Call c, boolean like) {
        Picture p = pictures.get(c.in.readLong());
        if (p == null || !mayView(p, c.me.id)) throw new Refused(NOT_FOUND);
        boolean changed = like ? p.likes.add(c.me.id) : p.likes.remove(c.me.id);
        if (changed && p.owner != c.me.id)
            push(users.get(p.owner), like ? "new_picture_is_liked" : "new_picture_is_disliked", "local_file_id", p.fileId, "file_site_id", SITE);
        c.out.add(true);
    }

    void likeMoment(Call c, boolean like) {
        Moment m = c.moment();
        boolean changed = like ? m.likes.add(c.me.id) : m.likes.remove(c.me.id);
        if (changed && like && m.author != c.me.id)
            push(users.get(m.author), "new_moment_is_liked", "local_moment_id", m.id, "moment_site_id", SITE);
        c.out.add(true);
    }

    /**
     * A user's moments (with no user, the public ones; with user 1 on site 0, those of all my
     * friends) that I may see, newest first.
     */
    List<Moment> moments(Call c, Long user, Integer site, Date from, Date till) {
        List<Moment> out = new ArrayList<>();
        for (Moment m : moments.values())
            if (canSee(m, c.me.id) && (user == null ? !m.friendsOnly
                    : site != null && site == 0 && user == 1 ? friendsSince(m.author, c.me.id) != null : m.author == user)
                    && (from == null || !m.date.before(from)) && (till == null || !m.date.after(till)))
                out.add(0, m);
        return out;
    }

    void moment(Call c, Moment m) {
        c.out.add(m.id, SITE, m.author, SITE, m.text, m.date, m.likes.size(), m.canComment, m.likes.contains(c.me.id),
                !m.friendsOnly, m.lat, m.lng, m.files.size());
        for (long[] f : m.files) c.out.add(f[0], (int) f[1]);
    }

    /**
     * Waits up to the shake window for a shake by someone else near the caller's last position
     * whom each side's shake filter admits;
     * the earlier shaker is woken with the same match and also gets a push.
     */
    void sendShake(Call c) throws InterruptedException, IOException {
        Shake s = new Shake();
        s.user = c.me.id; s.at = System.currentTimeMillis(); s.lat = c.me.lat; s.lng = c.me.lng; s.pattern = c.in.readString();
        for (Shake o : shakes)
            if (o.match == null && o.user != s.user && s.at - o.at <= shakeWindowMillis && km(s.lat, s.lng, o.lat, o.lng) <= shakeRadiusKm
                    && !blocked(o.user, s.user) && !blocked(s.user, o.user)
                    && filter(o.user, "shake").admits(c.me) && filter(s.user, "shake").admits(users.get(o.user))) {
                o.match = s;
                s.match = o;
                push(users.get(o.user), "someone_has_shaked_you", "sender_id", s.user, "sender_site_id", SITE);
                notifyAll();
                break;
            }
        shakes.add(s);
        for (long left = shakeWindowMillis; s.match == null && left > 0; left = s.at + shakeWindowMillis - System.currentTimeMillis())
            wait(left);
        if (s.match == null) c.out.add((Object) null);
        else checkin(c, s.match);
    }

    /** The shaker's ids, shake time and position, and its distance from the caller in metres. */
    void checkin(Call c, Shake s) {
        double km = km(c.me.lat, c.me.lng, s.lat, s.lng);
        c.out.add(s.user, SITE, new Date(s.at / 1000 * 1000), s.lat, s.lng, km == Double.MAX_VALUE ? null : Math.round(km * 1000));
    }
}
