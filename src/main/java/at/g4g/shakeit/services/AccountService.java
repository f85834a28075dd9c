/*
 * Runs account work for facebook ids in an IntentService. The two static helpers pack an action,
 * the id and, when a Handler is given, a Messenger wrapping it into an Intent and start the
 * service. onHandleIntent later reads them back on the service's worker and passes the id and
 * messenger to the account handler from ServiceLocator: register for the duplicate check and
 * unregister for recovery.
 */
package at.g4g.shakeit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

public class AccountService extends IntentService {

    public AccountService() {
        super("AccountService");
    }

    public static void startDuplicateCheck(Context context, String facebookId, Handler target) {

        Intent intent = new Intent(context, AccountService.class);

        intent.setAction("at.g4g.shakeit.services.action.CHECK_FOR_DUPLICATE_FACEBOOK");
        intent.putExtra("at.g4g.shakeit.services.extra.FACEBOOKID", facebookId);

        // Without a Handler no Messenger extra is set, so onHandleIntent reads null and the
        // account handler gets a null messenger.
        if(target != null)
            intent.putExtra("at.g4g.shakeit.services.extra.HANDLER", new Messenger(target));

        context.startService(intent);
    }

    public static void startFacebookRecovery(Context context, String facebookId, Handler target){

        Intent intent = new Intent(context, AccountService.class);

        intent.setAction("at.g4g.shakeit.services.action.RECOVER_FACEBOOK_ACCOUNT");
        intent.putExtra("at.g4g.shakeit.services.extra.FACEBOOKID", facebookId);

        if(target != null)
            intent.putExtra("at.g4g.shakeit.services.extra.HANDLER", new Messenger(target));

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;

        Messenger messenger = intent.getParcelableExtra("at.g4g.shakeit.services.extra.HANDLER");
        final String action = intent.getAction();
        if ("at.g4g.shakeit.services.action.CHECK_FOR_DUPLICATE_FACEBOOK".equals(action)) {
            final String facebookId = intent
                    .getStringExtra("at.g4g.shakeit.services.extra.FACEBOOKID");

            checkDuplicateFacebook(facebookId, messenger);

        } else {
            // Any action other than the two known ones falls through and does nothing.
            if ("at.g4g.shakeit.services.action.RECOVER_FACEBOOK_ACCOUNT".equals(action)) {
                final String facebookId = intent
                        .getStringExtra("at.g4g.shakeit.services.extra.FACEBOOKID");

                recoverFacebookAccount(facebookId, messenger);

            }
        }
    }

    private void recoverFacebookAccount(String facebookId, Messenger messenger) {

        ServiceLocator.getAccountHandler().unregister(this, facebookId, messenger);
    }

    private void checkDuplicateFacebook(String facebookId, Messenger messenger) {

        ServiceLocator.getAccountHandler().register(this, facebookId, messenger);
    }
}
