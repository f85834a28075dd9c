/*
 * Exercises ShakeItDatabase directly under Robolectric. setUp takes the singleton for the
 * application context; tearDown closes it and clears its static instance, so each test starts on a
 * new database file. chatWithTwoMessages saves a chat, reads it back by user and type to get the
 * stored Chat, then saves two messages into it with a default visit. The first tests build on that
 * chat, while the others save users and check lookups, requests and group membership.
 */
package at.g4g.shakeit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.classes.IUser;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ShakeItDatabaseTest {

    private Context context;
    private ShakeItDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = ShakeItDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        // the helper is a process-wide singleton; each test starts from a fresh database file
        Field instance = ShakeItDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Only the id, text and time vary between the messages this builds; the text is stored as
     * UTF-8 bytes.
     */
    private Message message(long id, String text, long time) throws Exception {
        return new Message(id, 1, 42L, 1, 0, text.getBytes(StandardCharsets.UTF_8), new Date(time), false);
    }

    /** A one-to-one chat with user 42/1 and two incoming messages, stored as the service stores them. */
    private Chat chatWithTwoMessages() throws Exception {
        ArrayList<Chat> chats = new ArrayList<>();
        chats.add(new Chat(0, 42L, 1));
        assertTrue(db.saveChats(chats));
        // The chat is read back by user 42, site 1 and type 0, and the returned Chat is what later
        // calls use for its id.
        Chat chat = db.findChatByTypeAndUser(42L, 1, 0);
        ArrayList<IMessage> messages = new ArrayList<>();
        messages.add(message(100L, "hello", 1500000000000L));
        messages.add(message(101L, "again", 1500000060000L));
        // The second message is 60 s later than the first, which gives the two a fixed order by
        // time.
        assertTrue(db.saveMessages(messages, chat, Utils.createDefaultVisit()));
        return chat;
    }

    @Test
    public void chatAndMessagesAreReadBack() throws Exception {
        Chat chat = chatWithTwoMessages();
        Chat byId = db.getChatById(chat.getId());
        assertEquals(Long.valueOf(42L), byId.getUserId());
        assertEquals(Integer.valueOf(0), byId.getType());
        // Containment in a HashSet checks that equals and hashCode agree between the two reads of
        // the same chat.
        assertTrue(new HashSet<>(Arrays.asList(chat)).contains(byId));

        Cursor cursor = db.getLatestChatMessages(chat.getId(), null);
        // With a null second argument all of the chat's messages are returned.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        String first = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The first row is the older message, so rows come oldest first.
        assertEquals("hello", first);
        assertEquals(100L, cursor.getLong(cursor.getColumnIndex("messageId")));
        cursor.close();
    }

    @Test
    public void markChatReadClearsTheUnreadCount() throws Exception {
        Chat chat = chatWithTwoMessages();
        // Both saved messages count as unread until markChatRead sets the count to 0.
        assertEquals(2, db.getUnreadCount(chat.getId()));
        db.markChatRead(chat.getId());
        assertEquals(0, db.getUnreadCount(chat.getId()));
    }

    @Test
    public void savedUserIsFoundByUserId() throws Exception {
        User user = new User("anna", 1, 7L, 1, "hi", null, null, "+43123", null, null, null, null, false, null, true, new Date(0));
        assertTrue(db.saveUser(user));
        // The user is looked up by user id 7 and site 1.
        User found = db.getUserByUserId(7L, 1);
        assertNotNull(found);
        assertEquals("anna", found.getUsername());
    }

    @Test
    public void everyContactSentASecretPictureRequestIsListed() throws Exception {
        User anna = new User("anna", 1, 7L, 1, "hi", null, null, "+43123", null, null, null, null, false, null, true, new Date(0));
        User bert = new User("bert", 1, 8L, 1, "hi", null, null, "+43456", null, null, null, null, false, null, true, new Date(0));
        assertTrue(db.saveUser(anna) && db.saveUser(bert));
        // Each call records one request; two contacts give two rows.
        assertTrue(db.insertSentSexyRequest(anna) && db.insertSentSexyRequest(bert));
        assertEquals(2, db.getContactsWithSexyRequest().getCount());
    }

    @Test
    public void userDaoFindsTheInsertedUser() throws Exception {
        User user = new User("bert", 1, 8L, 1, "hi", null, null, "+43456", null, null, null, null, false, null, true, new Date(0));
        // This goes through the UserDao from ServiceLocator instead of db, with the same
        // application context.
        ServiceLocator.getUserDao().insertUser(context, user);
        IUser found = ServiceLocator.getUserDao().getUserById(context, 8L, 1);
        assertEquals("bert", found.getUsername());
    }

    @Test
    public void removedGroupMemberLeavesTheGroup() throws Exception {
        assertTrue(db.saveUser(new User("anna", 1, 7L, 1, "hi", null, null, "+43123", null, null, null, null, false, null, true, new Date(0))));
        assertTrue(db.saveUser(new User("bert", 1, 8L, 1, "hi", null, null, "+43456", null, null, null, null, false, null, true, new Date(0))));
        Group group = new Group(50L, 1, "Friends", "", 7L, 1, null, null, null);
        ArrayList<Pair<Long, Integer>> members = new ArrayList<>();
        // Members are (id, site) pairs that match the two users saved above.
        members.add(new Pair<>(7L, 1));
        members.add(new Pair<>(8L, 1));
        assertTrue(db.saveGroup(group, members));
        // The member to remove is passed as the user read back from the database.
        assertTrue(db.removeGroupMember(db.getUserByUserId(8L, 1), group));
    }
}
