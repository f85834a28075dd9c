/*
 * Builds a new group chat in two steps. First a properties fragment collects a description and an
 * avatar, then a roster list in multi-select mode picks the contacts. The final roster callback
 * returns the description, the contacts and, if set, the avatar with RESULT_OK. The description
 * and avatar live in fields that survive recreation through saved instance state.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.User;

import java.io.File;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewGroupChatActivity extends Activity implements
        NewGroupChatPropertiesFragment.NewGroupChatPropertiesFragmentListener,
        RosterListFragment.RosterListFragmentListener {

    /**
     * These values are saved in instance state and restored on recreation.
     */
    private String description = "";
    private File avatar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgroupchat);
        // On recreation the FragmentManager restores the shown fragment itself, so only the two
        // fields need restoring.
        if (savedInstanceState == null) {
            NewGroupChatPropertiesFragment fragment = new NewGroupChatPropertiesFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment).commit();
        } else {
            description = savedInstanceState.getString("description");
            avatar = (File) savedInstanceState.getSerializable("avatar");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("description", description);
        outState.putSerializable("avatar", avatar);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext( new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onContactSelected(long contactId, int type, String name, String role, Cursor list) {
        // this is activated when the user selects something in the roster
        // we do nothing
    }

    @Override
    public void onMultipleContactsSelected(ArrayList<User> contacts, String action, Object[] list) {
        // this is the final callback in this class
        Intent data = new Intent();
        data.putExtra("description", description);
        data.putExtra("contacts", contacts);
        // The avatar extra is left out when none was chosen, so a missing key means no avatar.
        if (avatar != null) {
            data.putExtra("avatar", avatar);
        }
        setResult( Activity.RESULT_OK, data );
        finish();
    }

    @Override
    public void onMultipleChatsSelected(ArrayList<Chat> chats, String action, Object[] list) {
        // we do nothing
    }

    @Override
    public void onPropertiesSubmitted(String description, File avatar) {

        Log.d("NewGroupChatActivity", "new group chat properties result: description = " + description + ", avatar = " + (avatar == null ? "(null)" : avatar.getAbsolutePath()));
        // Kept for onMultipleContactsSelected, which sends them back in the result.
        this.description = description;
        this.avatar = avatar;

        RosterListFragment fragment = new RosterListFragment();
        Bundle args = new Bundle();
        // The roster opens in multi-select mode, with the invite label on its button and a content
        // URI string that selects the roster.
        args.putBoolean("selectMultiple", true);
        args.putString("buttonLabel", getString(R.string.groupinvitegroupchat));
        args.putString("label", getString(R.string.action_newgroupchat));
        args.putString("contentUri", "at.g4g.shakeit.db.roster.withoutself");
        fragment.setArguments(args);

        // Added to the back stack so Back returns to the properties step.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onShowUserProfile(User user) {
    }
}
