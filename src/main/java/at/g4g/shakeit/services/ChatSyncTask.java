/*
 * Loads the chat list and fans out one background sync per chat, calling
 * SynchronisationService.runChatSync on the service's executor. The service field must be set
 * before run(), because every step reads its executor, database and limits. After the load loop
 * ends, run() waits on every submitted future and then stops the shared static timer.
 */
package at.g4g.shakeit.services;

import android.util.Log;

import at.g4g.shakeit.model.Chat;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

class ChatSyncTask
  implements Runnable
{
  SynchronisationService service;

  @Override
  public void run() {
    int syncLimit = this.service.getSyncLimit();
    ArrayList<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
    int numAttempts = 0;
    ArrayList<Chat> currentChats;
    // Repeats while attempts remain and the load failed or returned fewer chats than the limit.
    // For example, with limit 50 and 30 chats there is a second pass, and that pass submits every
    // chat again. With limit -1 the size is never below it, so only a null load repeats.
    do { numAttempts++;
      currentChats = this.service.loadChats();
      if (currentChats != null) {
        this.service.database.saveChats(currentChats);

        for (final Chat c : currentChats) {
          Callable<Boolean> syncThread = new Callable<Boolean>() {
            public Boolean runSyncChat() {
              SynchronisationService.runChatSync(ChatSyncTask.this.service, c);
              return Boolean.valueOf(true);
            }

            @Override
            public Boolean call() {
              return runSyncChat();
            }
          };
          futures.add(this.service.executor.submit(syncThread));
        }
      }
    }
    while ((numAttempts < SynchronisationService.maxAttempts) && ((currentChats == null) || (currentChats.size() < syncLimit)));

    for (Future<Boolean> f : futures) {
      try {
        f.get();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    }

    // StopWatch.stop() requires a running watch, so the service's onHandleIntent must have started
    // the timer before this runs.
    SynchronisationService.timer.stop();
    Log.d("Sync Timer", SynchronisationService.timer.toString());
  }
}
