/*
 * Runs as an IntentService that pulls chats from the server and stores them in the local database,
 * together with their groups, users, avatars, recent messages and read history. onHandleIntent
 * builds a fresh 10-thread executor, starts the shared static timer and calls runSync. runSync
 * works in phases (groups, users, messages, then avatar tasks), each collected in TaskQueues and
 * awaited with invokeAll. A per-chat path, syncChat, is reached from ChatSyncTask through
 * runChatSync. Most server calls go through runWithRetry on a separate cached pool, each with a
 * ServerClient from newClient that the caller closes.
 */
package at.g4g.shakeit.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import at.g4g.shakeit.R;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.FileWithInformation;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.IdPair;
import at.g4g.shakeit.model.IdPairList;
import at.g4g.shakeit.model.Interaction;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.SynchroniseWakefulReceiver;
import at.g4g.shakeit.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SynchronisationService extends IntentService {
	
	/**
	 * Shared bound for every retry loop here and in ChatSyncTask; with 2, each operation runs at
	 * most twice.
	 */
	static int maxAttempts = 2;
	/**
	 * Used as the type argument of collectIdsForType and as the limit in pullStartDateMessage;
	 * lastSyncDate queries only while it is above -1.
	 */
	private static int historyLimit = 20;
	/**
	 * Number of IDs per fetchMessages call. For example, 45 IDs give ceil(45/20) = 3 batches of
	 * 20, 20 and 5.
	 */
	private static int batchSize = 20;
	/**
	 * Static, so it is shared by all instances and by ChatSyncTask. It is reset and started in
	 * onHandleIntent and stopped when runSync or ChatSyncTask.run finishes.
	 */
	static org.apache.commons.lang3.time.StopWatch timer = new org.apache.commons.lang3.time.StopWatch();

	/**
	 * Built in onCreate and passed to every ServerClient.
	 */
	AppConfiguration coreService = null;

	ShakeItDatabase database = null;

	/**
	 * Long-lived client built in onCreate; fetchChats is its only user here, and onDestroy closes
	 * it.
	 */
	ServerClient serverClient = null;

	public SynchronisationService() {
		super("SynchronisationService");
	}

	/**
	 * Returned by onBind; LocalBinder declares no members, so bound clients get no methods from
	 * it.
	 */
	private final IBinder binder = new LocalBinder();

	// LOCAL BINDER
	public class LocalBinder extends Binder {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaced on every intent. syncChat, the avatar runnables, runSync and ChatSyncTask all
	 * submit to it.
	 */
	ExecutorService executor = null;

	@Override
	protected void onHandleIntent(Intent intent) {
		// shutdown() lets tasks already submitted, such as avatar runnables, finish, but the old
		// pool then rejects new work, so a fresh pool is needed.
		if (executor != null) {
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(10);
		timer.reset();
		timer.start();
		// Values 1 and 2 both run runSync. Any other value, including a missing extra (-1), syncs
		// nothing but still releases the wake lock.
		int syncType = intent.getIntExtra("sync", -1);

		if (syncType == 1) { // sync
			try {
				runSync();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (syncType == 2) {
			try {
				runSync();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Releases the wake lock held for this intent. It is reached even when runSync fails,
		// because the exceptions are caught above.
		SynchroniseWakefulReceiver.completeWakefulIntent(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("SynchronisationService", "SynchronisationService onBind: a new client attached");
		return binder;
	}
	
	/**
	 * Runs the phases in dependency order. Group loads add member user tasks, user loads add
	 * avatar tasks, message tasks run next, and avatar tasks run last so they read users and
	 * groups already saved. An ExecutionException from any f.get() leaves runSync at once and ends
	 * the sync. The loop repeats while attempts remain and the chats are null or fewer than the
	 * sync limit; with limit -1, only a null fetch repeats.
	 */
	private void runSync() throws InterruptedException, ExecutionException {
		int syncLimit = getSyncLimit();
		
		int numAttempts = 0;
		ArrayList<Chat> currentChats = new ArrayList<>();
		
		do {
			numAttempts++;
			// Fresh queues each attempt, so tasks from an earlier pass are not run again.
			pendingTasks = new TaskQueues();
			// Uses the shared serverClient with no retry and returns null on failure.
			currentChats = fetchChats();
			
			if(currentChats != null) {
				database.saveChats(currentChats);
				
				for(Chat c : currentChats) {
					// Queues a user task for direct chats (type 0) or a group task for group chats
					// (type 1), to run in the phases below.
					queueChatTask(c);
					pendingTasks.getMessageTasks().add(createMessageTask(c));
				}

				// invokeAll blocks until every group task has finished, so all group results exist
				// before user tasks are queued.
				List<Future<Pair<Group, ArrayList<Pair<Long,Integer>>>>> groups = executor.invokeAll(pendingTasks.getGroupTasks());
				for(Future<Pair<Group, ArrayList<Pair<Long,Integer>>>> f : groups) {
					Pair<Group, ArrayList<Pair<Long, Integer>>> pair = f.get();
					Group g = pair.first;
					ArrayList<Pair<Long,Integer>> members = pair.second;

					database.saveGroup(g, members);

					for(Pair<Long,Integer> member : members) {
						// Each member adds a user load, so a group of 5 members queues 5 user
						// tasks on top of those from direct chats.
						pendingTasks.getUserTasks().add(createLoadUserTask(member.first, member.second));
					}

					pendingTasks.getVoidTasks().add(createGroupTask(g, members));
				}

				List<Future<User>> users = executor.invokeAll(pendingTasks.getUserTasks());
				for (Future<User> uTask : users) {
					User result = uTask.get();
					database.saveUser(result);
					pendingTasks.getVoidTasks().add(createUserTask(result));
				}

				// Message fetches run only after groups and users are stored; their results are
				// only waited on here, since each task saves its own messages.
				List<Future<ArrayList<Message>>> messages = executor.invokeAll(pendingTasks.getMessageTasks());
				for (Future<ArrayList<Message>> task : messages) {
					task.get(); // wait for all message tasks to complete
				}

				// Avatar tasks for groups and users run last and overwrite the saved rows with
				// avatar filenames.
				List<Future<Void>> voids = executor.invokeAll(pendingTasks.getVoidTasks());
				for (Future<Void> v : voids) {
					v.get(); // wait for all users and groups to complete
				}
			}
		} while (numAttempts < maxAttempts && (currentChats == null || currentChats.size() < syncLimit));

		timer.stop();
		Log.d("Sync Timer", timer.toString());
	}

	// Lets ChatSyncTask run the private chat sync
	static void runChatSync(SynchronisationService service, Chat chat) {
		// Gives ChatSyncTask access to the private syncChat.
		service.syncChat(chat);
	}
	
	/**
	 * Fetches read history, then syncs participants synchronously (avatars go to the executor).
	 * Next it fixes the start date, collects message IDs since that date and fetches them in
	 * batches on the executor. IDs whose messages came back are removed, and a pass repeats while
	 * any remain and attempts are left. Messages that match a history entry get read state
	 * applied.
	 */
	private void syncChat(Chat c) {
		final Chat chat = c;

		//prefetch history
		final ArrayList<Interaction> history = loadHistory(chat.getUserId(), chat.getSiteId(), chat.getType(), null, null);
		
		syncParticipants(chat);

		// Stored as epoch milliseconds, or 0 when the server gave no date.
		Date sinceDate = lastSyncDate(chat);
		
		if(sinceDate != null) {
			database.setChatStartDate(chat.getId(), sinceDate.getTime());
		}
		else {
			database.setChatStartDate(chat.getId(), 0);
		}
		
		// Declared outside the loop and never cleared, so a second pass also waits on and reads
		// first-pass results, removing their IDs from the fresh ID list too.
		ArrayList<Future<ArrayList<Message>>> futures = new ArrayList<Future<ArrayList<Message>>>();

		int numAttempts = 0;

		try {
			IdPairList allIds;
			do {
				numAttempts++;
				allIds = collectIds(chat, sinceDate, null);
				int numBatches = (int)Math.ceil((double)allIds.getSize() / (double)batchSize);

				for (int i = 0; i < numBatches; i++) {
					final int index = i;
					final IdPairList batch = new IdPairList();
					// Takes IDs index*20 to index*20+19, capped at the list size; for 45 IDs,
					// batch 2 takes indexes 40 to 44.
					for (int j = 0; j < batchSize && index * batchSize + j < allIds.getSize(); j++) {
						batch.addPair(allIds.getPair(index * batchSize + j));
					}
					Callable<ArrayList<Message>> messageThread = new Callable<ArrayList<Message>>() {
						public ArrayList<Message> syncMessages() {
							ArrayList<Message> messages = new ArrayList<>();
							messages = loadMessages(batch.getFirstIds(),
									batch.getSecondIds());
							if (messages != null) {
								database.saveMessages(Utils.prepareForStorage(messages), chat,
										Utils.currentTimestamp());
								for (Message m : messages) {
									if (isSyncableType(m)) {
									}

									// A message matches a history entry when the entry's id equals
									// the message ID and its type equals the message site ID.
									if (containsMatch(m, history)) {
										applyMessageInteraction(chat, m,
												findMatch(m, history));
									}
								}
							}
							return messages;
						}

						@Override
						public ArrayList<Message> call() {
							return syncMessages();
						}
					};

					futures.add(executor.submit(messageThread));
				}

				for (Future<ArrayList<Message>> f : futures) {
					// get() rethrows a task failure as ExecutionException, which the catch below
					// prints, ending this chat's sync.
					ArrayList<Message> messages = f.get();
					if (messages == null) continue;
					for (Message m : messages) {
						allIds.removePair(new IdPair(m.getMessageId(), m.getMessageSiteId()));
					}
				}
			} while (numAttempts < maxAttempts && (allIds == null || allIds.getSize() > 0));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Holds one list per runSync phase; runSync fills the lists and passes each to invokeAll in a
	 * fixed order.
	 */
	private class TaskQueues {
		private ArrayList<Callable<User>> userTasks = new ArrayList<>();
		private ArrayList<Callable<Pair<Group, ArrayList<Pair<Long, Integer>>>>> groupTasks = new ArrayList<>();
		private ArrayList<Callable<Void>> voidTasks = new ArrayList<>();
		private ArrayList<Callable<ArrayList<Message>>> messageTasks = new ArrayList<>();

		public ArrayList<Callable<User>> getUserTasks() {
			return userTasks;
		}

		public ArrayList<Callable<Void>> getVoidTasks() {
			return voidTasks;
		}

		public ArrayList<Callable<ArrayList<Message>>> getMessageTasks() {
			return messageTasks;
		}

		public ArrayList<Callable<Pair<Group, ArrayList<Pair<Long, Integer>>>>> getGroupTasks() { return groupTasks; }
	}

	private TaskQueues pendingTasks = new TaskQueues();

	/**
	 * Builds a task with its own ServerClient that collects IDs via collectIdsForType using
	 * historyLimit, then fetches them in batches of batchSize. Each batch is saved, and the task
	 * returns every message fetched. Exceptions are printed and the messages gathered so far are
	 * returned; the client is closed in both cases.
	 */
	private Callable<ArrayList<Message>> createMessageTask(Chat c) {
		final Chat chat = c;

		Callable<ArrayList<Message>> messageTask = new Callable<ArrayList<Message>>() {
			public ArrayList<Message> fetchMessages() {
				ServerClient localClient = newClient();
				IdPairList allIds;
				ArrayList<Message> messageList = new ArrayList<>();
				try {
					allIds = collectIdsForType(chat, historyLimit, null, localClient);
					int numBatches = (int) Math.ceil((double) allIds.getSize() / (double) batchSize);

					for (int i = 0; i < numBatches; i++) {
						final int index = i;
						final IdPairList batch = new IdPairList();
						for (int j = 0; j < batchSize && index * batchSize + j < allIds.getSize(); j++) {
							batch.addPair(allIds.getPair(index * batchSize + j));
						}
						List<? extends IMessage> messages = localClient.fetchMessages(batch.getFirstIds(), batch.getSecondIds());

						if (messages != null) {
							database.saveMessages(Utils.prepareForStorage(messages), chat, Utils.currentTimestamp());
							for (IMessage m : messages) {
								messageList.add((Message) m);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				localClient.close();

				return messageList;
			}

			@Override
			public ArrayList<Message> call() {
				return fetchMessages();
			}
		};

		return messageTask;
	}

	/**
	 * Linear scan that returns the first entry matching on ID and site ID, or null when none does.
	 */
	private Interaction findMatch(Message message, ArrayList<Interaction> history) {
		Interaction item = null;

		for(int i = 0; i < history.size() && item == null; i++) {
			Interaction test = history.get(i);
			if(test.getId() == message.getMessageId().longValue() && test.getType() == message.getMessageSiteId().intValue())
				item = test;
		}

		return item;
	}

	/**
	 * Uses the same matching rule as findMatch but returns only whether a match exists.
	 */
	private boolean containsMatch(Message message, ArrayList<Interaction> history) {
		boolean match = false;
		for(int i = 0; i < history.size() && !match; i++) {
			Interaction test = history.get(i);
			if(test.getId() == message.getMessageId().longValue() && test.getType() == message.getMessageSiteId().intValue())
				match = true;
		}

		return match;
	}
	
	/**
	 * Reads the stored copy of the message to get its local ID. Direct chats (type 0) mark it read
	 * at the interaction date. Group chats (type 1) add a read receipt for the reading user, then
	 * mark the message read once all members have received it. Exceptions are printed, and the
	 * result is true in every case.
	 */
	private boolean applyMessageInteraction(Chat chat, Message message, Interaction item) {
		try {
			Message m = database.getMessageByIds(message.getMessageId(), message.getMessageSiteId());
			Date d = item.getDate();

			if (chat.getType() == 0) {
				database.markMessageRead(m.getId(), d.getTime());
			} else if (chat.getType() == 1) {
				User u = database.getUserByUserId(item.getUserId(), item.getSiteId());
				database.addReadReceipt(u.getId(), chat.getId(), d.getTime(), item.getUserId(), item.getSiteId(), m.getId());

				database.markReadIfAllReceivedById(chat.getId(), item.getUserId(), item.getSiteId(), m.getId(), d.getTime());
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns null when both attempts return null or fail.
	 */
	private ArrayList<Interaction> loadHistory(Long userId, Integer siteId, Integer chatType, Date startDate, Date endDate) {
		ArrayList<Interaction> newlyRead = new ArrayList<Interaction>();
		
		ServerClient localClient = newClient();
		
		Callable<Object> callThread = new Callable<Object>() {
			public ArrayList<Interaction> loadHistory() throws Exception {
				ArrayList<Interaction> items = localClient.fetchInteractions(userId, siteId, chatType, startDate, endDate);
				
				return items;
			}
			
			@Override
			public Object call() throws Exception {
				return loadHistory();
			}
		};
		
		newlyRead = (ArrayList<Interaction>)runWithRetry(callThread);
		
		localClient.close();
		return newlyRead;
	}

	private boolean isSyncableType(Message m) {
		return (m.getContentType() == 3 ||
				m.getContentType() == 2 ||
				m.getContentType() == 4 ||
				m.getContentType() == 8 ||
				m.getContentType() == 5);
	}

	/**
	 * Fetches one batch of messages by parallel ID and site ID lists, with retry; the result is
	 * null when every attempt fails.
	 */
	private ArrayList<Message> loadMessages(List<Long> ids, List<Integer> typeIds) {
		ServerClient localClient = newClient();
		
		final List<Long> messageIds = ids;
		final List<Integer> messageTypeIds = typeIds;
		
		Callable<Object> syncMessages = new Callable<Object>() {
			public ArrayList<Message> syncMessages() throws Exception {
				ArrayList<Message> messageList = localClient.fetchMessages(messageIds, messageTypeIds);
				
				return messageList;
			}
			
			@Override
			public Object call() throws Exception {
				return syncMessages();
			}
		};
		
		ArrayList<Message> messages = (ArrayList<Message>)runWithRetry(syncMessages);
		
		localClient.close();
		return messages;
	}
	
	/**
	 * countRange gives the total number of IDs and the number of chunks. Each chunk is loaded with
	 * retry, and the whole collection restarts from empty when fewer IDs than the total arrive.
	 * For example, total 45 over 3 chunks with one chunk null gives 30 < 45, which triggers a
	 * second attempt.
	 */
	private IdPairList collectIds(Chat chat, Date startDate, Date endDate) {
		IdPairList allIds = new IdPairList();

		Pair<Integer, Integer> info = countRange(chat, startDate, endDate);
		int totalItems = info.first;
		int numChunks = info.second;
		int numAttempts = 0;

		do {
			numAttempts++;
			allIds = new IdPairList();
			for (int i = 0; i < numChunks; i++) {
				IdPairList items = loadIdBatch(i, chat, startDate, endDate);
				if(items != null) {
					allIds.addAllPairs(items);
				}
			}
		} while(numAttempts < maxAttempts && (allIds == null || allIds.getSize() < totalItems));

		return allIds;
	}
	
	/**
	 * Same collection loop as collectIds, but it calls the given client directly without
	 * runWithRetry. An exception returns whatever the current attempt had gathered, possibly an
	 * empty list.
	 */
	private IdPairList collectIdsForType(Chat chat, int type, IdPairList existingIds,
			ServerClient localClient) {
		IdPairList allIds = new IdPairList();
		try {
			Pair<Integer, Integer> info = localClient.countIdsWithLimit(chat, type, existingIds);
			int totalItems = info.first;
			int numChunks = info.second;
			int numAttempts = 0;

			do {
				numAttempts++;
				allIds = new IdPairList();
				for (int i = 0; i < numChunks; i++) {
					IdPairList items = localClient.fetchIdChunkWithLimit(i, chat, type, existingIds);
					if (items != null) {
						allIds.addAllPairs(items);
					}
				}
			} while (numAttempts < maxAttempts && (allIds == null || allIds.getSize() < totalItems));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return allIds;
	}
	
	/**
	 * Loads the chunk at the given index within the date range, with retry; the result is null
	 * when every attempt fails.
	 */
	private IdPairList loadIdBatch(final int index, final Chat chat, final Date startDate, final Date endDate) {
		IdPairList pair = new IdPairList();
		ServerClient localClient = newClient();
		
		Callable<Object> idTask = new Callable<Object>() {	
			public IdPairList loadIdBatch() throws Exception {
				IdPairList pairLocal = localClient.fetchIdChunkInRange(index, chat, startDate, endDate);
				
				return pairLocal;
			}
			
			@Override
			public Object call() throws Exception {
				return loadIdBatch();
			}
		};
		
		pair = (IdPairList)runWithRetry(idTask);

		localClient.close();
		return pair;
	}
	
	/**
	 * Returns a pair of the total ID count and the number of chunks for the range, or null when
	 * every attempt fails.
	 */
	private Pair<Integer, Integer> countRange(Chat chat, Date startDate, Date endDate) {
		ServerClient localClient = newClient();
		
		Callable<Object> callable = new Callable<Object>() {
			public Pair<Integer, Integer> countRange() throws Exception {
				Pair<Integer, Integer> pair = localClient.countIdsInRange(chat, startDate, endDate);
				
				return pair;
			}
			
			@Override
			public Object call() throws Exception {
				return countRange();
			}
		};
		
		Pair<Integer, Integer> range = (Pair<Integer, Integer>)runWithRetry(callable);
		localClient.close();
		return range;
	}
	
	/**
	 * The callable catches its own errors and returns null, so runWithRetry treats a failure like
	 * an empty answer and tries again. The client is created and closed even when no query is
	 * made.
	 */
	private Date lastSyncDate(Chat chat) {
		ServerClient localClient = newClient();
		
		Date startDate = null;
		
		if(SynchronisationService.historyLimit > -1) {
			Callable<Object> dateCallable = new Callable<Object>() {

				public Date lastSyncDate() {
					Date day = null;
					
					try {
						day = localClient.pullStartDateMessage(chat.getUserId(), chat.getSiteId(), chat.getType(), null, SynchronisationService.historyLimit);
					}
					catch(Exception ex) {ex.printStackTrace();}
					
					return day;
				}
				
				@Override
				public Object call() throws Exception {
					return lastSyncDate();
				}
			};
			
			startDate = (Date)runWithRetry(dateCallable);
		}
		
		localClient.close();
		return startDate;
	}
	
	/**
	 * Loads and saves participants on the calling thread, so the chat's users and group are stored
	 * before its messages are fetched. Avatar work is only submitted to the executor and is not
	 * waited on.
	 */
	private void syncParticipants(Chat c) {
		final Chat chat = c;
		
		if(chat.getType() == 0) {
			User u = loadUser(c.getUserId(), c.getSiteId());
			database.saveUser(u);
			syncUserAvatar(u);
		}
		else if(chat.getType() == 1) {
			Pair<Group, ArrayList<Pair<Long, Integer>>> items = loadGroupMembers(c.getUserId(), c.getSiteId());
			Group g = items.first;
			ArrayList<Pair<Long, Integer>> members = items.second;
			
			database.saveGroup(g, members);
			
			for(Pair<Long, Integer> user : members) {
				User u = loadUser(user.first, user.second);
				database.saveUser(u);
				
				syncUserAvatar(u);
			}
			
			syncGroup(g, members);
		}
	}

	private void queueChatTask(Chat c) {
		final Chat chat = c;
		ArrayList<Pair<Long, Integer>> store = new ArrayList<>();

		if(chat.getType() == 0) {
			pendingTasks.getUserTasks().add(createLoadUserTask(c.getUserId(), c.getSiteId()));
		}
		else if(chat.getType() == 1) {
			pendingTasks.getGroupTasks().add(createLoadGroupTask(c.getUserId(), c.getSiteId()));
		}
	}

	/**
	 * Builds a task that keeps an avatar filename already stored for this user, or else prepares a
	 * file for the user's avatar. The finally block saves the user whether or not that step
	 * failed; a null user is skipped.
	 */
	private Callable<Void> createUserTask(final User u) {
		final User user = u;

		Callable<Void> userTask = new Callable<Void>() {
			public Void syncUser() {
				if(user != null) {
					try {
						User storedUser = database.getUserByUserId(user.getUserId(), user.getSiteId());
						if(storedUser != null && storedUser.getAvatarFilename() != null) {
							user.setAvatarFilename(storedUser.getAvatarFilename());
						}
						else if(user.getAvatarSiteId() != null && user.getAvatarId() != null && user.getAvatarId() != 0) {
							File file = prepareFileOnDisk(user.getAvatarId(), user.getAvatarSiteId(), 1);
							user.setAvatarFilename(file.getAbsolutePath());
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					finally {
						database.saveUser(user);
					}
				}

				return null;
			}

			@Override
			public Void call() {
				return syncUser();
			}
		};

		return userTask;
	}
	/**
	 * Does the same work as createUserTask, but submits it to the executor immediately and never
	 * waits for it.
	 */
	private void syncUserAvatar(User user) {
		final User u = user;

		Runnable syncUserTask = new Runnable() {
			public void run() {
				if(u != null) {
					try {
						User storedUser = database.getUserByUserId(u.getUserId(), u.getSiteId());
						if(storedUser != null && storedUser.getAvatarFilename() != null) {
							u.setAvatarFilename(storedUser.getAvatarFilename());
						}
						else if(u.getAvatarSiteId() != null && u.getAvatarId() != null && u.getAvatarId() != 0) {
							File file = prepareFile(u.getAvatarId(), u.getAvatarSiteId(), 1);
							u.setAvatarFilename(file.getAbsolutePath());
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					finally {
						database.saveUser(u);
					}
				}
			}
		};

		executor.submit(syncUserTask);
	}

	/**
	 * Builds the group counterpart of createUserTask; it saves the group with its members in every
	 * case.
	 */
	private Callable<Void> createGroupTask(final Group g, final ArrayList<Pair<Long, Integer>> m) {
		final Group group = g;
		final ArrayList<Pair<Long, Integer>> members = m;

		Callable<Void> groupTask = new Callable<Void>() {
			public Void syncGroupTask() {
				try {
					Group storedGroup = database.getGroup(g.getGroupId(), g.getGroupSiteId());
					if(storedGroup != null && storedGroup.getAvatarFilename() != null) {
						group.setAvatarFilename(storedGroup.getAvatarFilename());
					}
					else if(group.getAvatarSiteId() != null && group.getAvatarId() != null && group.getAvatarId() != 0) {
						File file = prepareFileOnDisk(group.getAvatarId(), group.getAvatarSiteId(), 1);
						group.setAvatarFilename(file.getAbsolutePath());
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				finally {
					database.saveGroup(group, members);
				}
				return null;
			}

			@Override
			public Void call() {
				return syncGroupTask();
			}
		};
		return groupTask;
	}

	/**
	 * Does the same work as createGroupTask, but submits it to the executor immediately without
	 * waiting.
	 */
	private void syncGroup(Group grp, final ArrayList<Pair<Long, Integer>> stuff) {
		final Group group = grp;
		final ArrayList<Pair<Long, Integer>> members = stuff;

		Runnable syncGroupTask = new Runnable() {
			public void run() {
				try {
					Group storedGroup = database.getGroup(group.getGroupId(), group.getGroupSiteId());
					if (storedGroup != null && storedGroup.getAvatarFilename() != null) {
						group.setAvatarFilename(storedGroup.getAvatarFilename());
					} else if (group.getAvatarSiteId() != null && group.getAvatarId() != null && group.getAvatarId() != 0) {
						File file = prepareFile(group.getAvatarId(), group.getAvatarSiteId(), 1);
						group.setAvatarFilename(file.getAbsolutePath());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					database.saveGroup(group, members);
				}
			}
		};

		executor.submit(syncGroupTask);
	}
	
	private FileWithInformation prepareFile(Long ownerId,
			Integer ownerSiteId, int contentType) {
		FileInfo info = loadFileInfo(ownerId, ownerSiteId);
		if(info != null) {
			String file = buildFilePath(ownerId, ownerSiteId, contentType, info);

			new FileWithInformation(file, info);
		}
		
		return null;
	}

	private File prepareFileOnDisk(Long ownerId,
					   Integer ownerSiteId, int contentType) {
		FileInfo info = loadFileInfo(ownerId, ownerSiteId);
		if(info != null) {
			String file = buildFilePath(ownerId, ownerSiteId, contentType, info);

			new FileWithInformation(file, info);
		}

		return null;
	}

	/**
	 * Joins the content-type directory with a file name built from owner IDs and the server's file
	 * name.
	 */
	private String buildFilePath(Long userId, Integer siteId, int contentType, FileInfo info) {
		return Utils.getContentDirectory(getApplicationContext(), contentType) + Utils.buildFileName(getApplicationContext(), contentType, userId, siteId, info.filename);
	}

	/**
	 * The callable returns null on error, so runWithRetry retries it.
	 */
	private FileInfo loadFileInfo(Long ownerId, Integer ownerSiteId) {
		final Long userId = ownerId;
		final Integer siteId = ownerSiteId;

		ServerClient localClient = newClient();
		
		Callable<Object> callable = new Callable<Object>() {
			
			public FileInfo loadFileInfo() {
				FileInfo info = null;
				
				try {
					info = localClient.fetchFileInfo(userId, siteId);
				}
				catch(Exception ex) {ex.printStackTrace();}
				
				return info;
			}			
			
			@Override
			public Object call() throws Exception {
				return loadFileInfo();
			}
		};
		
		FileInfo info = (FileInfo)runWithRetry(callable);
		localClient.close();
		return info;
	}
	
	private User loadUser(Long userId, Integer userSiteId) {
		final Long mUserId = userId;
		final Integer mUserSiteId = userSiteId;
		
		ServerClient localClient = newClient();
		
		User u = null;
		
		Callable<Object> callable = new Callable<Object>() {
			public User loadUser() {
				User user = null;
				
				try {
					user = localClient.fetchUser(mUserId, mUserSiteId);
				}
				catch(Exception ex) {ex.printStackTrace();}
				
				return user;
			}
			@Override
			public Object call() throws Exception {
				return loadUser();
			}
		};
		
		u = (User)runWithRetry(callable);
		localClient.close();
		return u;
	}

	/**
	 * Unlike loadUser, there is no retry, and exceptions propagate into the Future, so the user
	 * phase in runSync rethrows them.
	 */
	private Callable<User> createLoadUserTask(final Long userId, final Integer userSiteId) {
		final Long mUserId = userId;
		final Integer mUserSiteId = userSiteId;

		Callable<User> loadUserTask = new Callable<User>() {

			public User fetchUser() throws Exception {
				ServerClient localClient = newClient();
				try {
					return localClient.fetchUser(mUserId, mUserSiteId);
				} finally {
					localClient.close();
				}
			}

			@Override
			public User call() throws Exception {
				return fetchUser();
			}
		};

		return loadUserTask;
	}

	private Pair<Group, ArrayList<Pair<Long, Integer>>> loadGroupMembers(Long threadId, Integer threadSiteId) {
		final Long mThreadId = threadId;
		final Integer mThreadSiteId = threadSiteId;
		
		ServerClient localClient = newClient();
		
		Callable<Object> callable = new Callable<Object>() {
			public Pair<Group, ArrayList<Pair<Long, Integer>>> fetchGroupMembers() throws Exception {
				Pair<Group, ArrayList<Pair<Long, Integer>>> pair = localClient.fetchGroup(mThreadId, mThreadSiteId);
				return pair;
			}
			@Override
			public Object call() throws Exception {
				return fetchGroupMembers();
			}
		};
		

		Pair<Group, ArrayList<Pair<Long, Integer>>> result = (Pair<Group, ArrayList<Pair<Long, Integer>>>)runWithRetry(callable);
		localClient.close();
		return result;
	}

	/**
	 * Each call of the task opens and closes its own client; failures propagate to the Future as
	 * in createLoadUserTask.
	 */
	private Callable<Pair<Group, ArrayList<Pair<Long, Integer>>>> createLoadGroupTask(final Long threadId, final Integer threadSiteId) {
		final Long mThreadId = threadId;
		final Integer mThreadSiteId = threadSiteId;

		Callable<Pair<Group, ArrayList<Pair<Long, Integer>>>> loadGroupTask = new Callable<Pair<Group, ArrayList<Pair<Long, Integer>>>>() {
			public Pair<Group, ArrayList<Pair<Long, Integer>>> fetchGroupMembers() throws Exception {

				ServerClient localClient = newClient();
				try {
					return localClient.fetchGroup(mThreadId, mThreadSiteId);
				} finally {
					localClient.close();
				}
			}

			@Override
			public Pair<Group, ArrayList<Pair<Long, Integer>>> call() throws Exception {
				return fetchGroupMembers();
			}
		};

		return loadGroupTask;
	}
	
	/**
	 * Package-visible for ChatSyncTask; uses its own client plus retry, unlike fetchChats.
	 */
	final ArrayList<Chat> loadChats() {
		ServerClient localClient = newClient();
				
		Callable<Object> callable = new Callable<Object>() {

			public ArrayList<Chat> loadChats() throws Exception {
				ArrayList<Chat> chats = localClient.fetchChats();
				
				return chats;
			}
			
			@Override
			public Object call() throws Exception {
				return loadChats();
			}
			
		};
		
		ArrayList<Chat> result = (ArrayList<Chat>)runWithRetry(callable);
		localClient.close();
		return result;
	}

	private ArrayList<Chat> fetchChats() {
		ArrayList<Chat> chats = null;

		try {
			chats = serverClient.fetchChats();
		}
		catch(Exception ex) { ex.printStackTrace(); }

		return chats;
	}
	
	/**
	 * The server's -1 is turned into null so runWithRetry retries. For example, 50 gives 50, while
	 * -1 on both attempts leaves null, which becomes -1.
	 */
	final int getSyncLimit() {
		ServerClient localClient = newClient();
		
		Callable<Object> callable = new Callable<Object>() {

			public Object loadSyncLimit() {
				int limit = localClient.fetchSyncLimit();
				return (limit!=-1?limit:null);
			}
			
			@Override
			public Object call() throws Exception {
				return loadSyncLimit();
			}
		};
		
		Object l = runWithRetry(callable);
		
		int limit = (Integer)(l!=null?l:-1);
		
		localClient.close();
		return limit;
	}
	
	/**
	 * Submits the callable and blocks on it. A null result or an exception each use up one
	 * attempt, so the callable runs at most maxAttempts times and the result is null if every
	 * attempt fails.
	 */
	private Object runWithRetry(Callable<Object> callable) {
		Object result = null;
		int numAttempts = 0;

		while(numAttempts < maxAttempts && result == null) {
			try {
				result = threadPool.submit(callable).get();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			numAttempts++;
		}

		return result;
	}

	/**
	 * runWithRetry is called from tasks already running on executor; this separate cached pool
	 * means those nested blocking calls never wait for a free executor thread.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("SynchronisationService", "onCreate()");
		coreService = new AppConfiguration(getApplicationContext());
		database = ShakeItDatabase.getInstance(this);
		KeyStore trustStore = null;
		
		try {
			char[] trustStorePassword = "shakeit".toCharArray();

			trustStore = KeyStore.getInstance("BKS");
			final InputStream in = getResources().openRawResource(R.raw.shakeit_trusted_certificates_store);
			try {
				trustStore.load(in, trustStorePassword);
			} finally {
				in.close();
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
		
		try {
			serverClient = new ServerClient(coreService, trustStore, getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, getApplicationContext());
		}
		catch(Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Builds a new client with a freshly loaded trust store on each call; callers close it. The
	 * result is null if construction fails.
	 */
	private ServerClient newClient() {
		ServerClient client = null;
		
		KeyStore trustStore = null;
		
		try {
			char[] trustStorePassword = "shakeit".toCharArray();

			trustStore = KeyStore.getInstance("BKS");
			final InputStream in = getResources().openRawResource(R.raw.shakeit_trusted_certificates_store);
			try {
				trustStore.load(in, trustStorePassword);
			} finally {
				in.close();
			}
		}
		catch(Exception ex) { ex.printStackTrace(); }
		
		try {
			client = new ServerClient(coreService, trustStore, getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode, getApplicationContext());
		}
		catch(Exception ex) {ex.printStackTrace();}
		
		return client;
	}
	
	@Override
	public void onDestroy() {
		Log.d("SynchronisationService", "onDestroy()");
		// Closes the shared client on a background thread, so onDestroy does not wait for it.
		Thread endSessionThread = new Thread(new Runnable() {
			public void run() {
				try {
					serverClient.close();		
					serverClient = null;
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		endSessionThread.start();
		if (executor != null) {
			// shutdown() lets queued tasks finish but accepts no new ones.
			executor.shutdown();
		}
		threadPool.shutdown();
		super.onDestroy();
	}
}
