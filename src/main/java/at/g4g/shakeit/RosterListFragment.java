/*
 * Lists contacts, chats, shakes or blocked users from a database loader, using one of several row
 * adapters chosen by name from the fragment arguments. onCreateView builds the list, the
 * empty-state text and the optional multi-select button. onActivityCreated creates the adapter and
 * starts loader 0, and onCreateLoader picks the content URI. onLoadFinished swaps the cursor into
 * the adapter and switches between the list and the empty text. Taps go to the host's
 * RosterListFragmentListener: a single tap passes the row's userId, siteId and username, while in
 * multi-select mode the button first resolves the checked ids through ShakeItDatabase.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

import java.util.ArrayList;

public class RosterListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    public interface RosterListFragmentListener {
        public void onContactSelected(long userId, int siteId, String username, String tag, Cursor cursor);

        public void onMultipleContactsSelected(ArrayList<User> selectedUsers, String tag, Object[] extras);

        public void onMultipleChatsSelected(ArrayList<Chat> allItemsFromCursor, String tag, Object[] extras);

        public void onShowUserProfile(User u);
    }

    /**
     * Passed unchanged to the DatabaseLoader and to the multi-select callbacks; it stays null
     * unless a subclass sets it before the loader is created.
     */
    protected Object[] extras = null;

    private RosterListFragmentListener listener;
    private CursorAdapter adapter;
    private ListView listView;
    /**
     * The "tag" argument, echoed back in every selection callback so a host can tell several
     * instances apart.
     */
    private String tag;
    private TextView emptyText;
    private Button selectButton;

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader is raw-typed, so the result arrives as Object and is cast back to the Cursor
        // that the loader from onCreateLoader produces.
        updateCursor(loader, (Cursor) o);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        // A missing or zero "layout" argument means the default roster layout. Any other layout
        // must contain android.R.id.list, txtNoContacts and btnSelectMultiple, since the lookups
        // below use them.
        if (getArguments() != null && getArguments().getInt("layout") != 0) {
            v = inflater.inflate(getArguments().getInt("layout"), container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_roster, container, false);
        }

        listView = (ListView) v.findViewById(android.R.id.list);
        // The list starts visible and the empty text hidden; updateCursor switches them once data
        // arrives.
        listView.setVisibility(View.VISIBLE);
        listView.setItemsCanFocus(false);

        emptyText = (TextView) v.findViewById(R.id.txtNoContacts);
        emptyText.setVisibility(View.GONE);

        tag = null;
        if (getArguments() != null) {
            tag = getArguments().getString("tag");
        }

        selectButton = (Button) v.findViewById(R.id.btnSelectMultiple);

        if (getArguments() != null && getArguments().getBoolean("selectMultiple", false)) {
            selectButton.setVisibility(View.VISIBLE);
            // Disabled until onListItemClick sees at least one checked row.
            selectButton.setEnabled(false);
            selectButton.setText(getArguments().getString("buttonLabel") != null ? getArguments().getString("buttonLabel") : "Button");
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShakeItDatabase db = ShakeItDatabase.getInstance(getActivity());

                    // With "getChats" the checked ids are treated as chat ids, otherwise as user
                    // ids. These are the adapter's row ids, which CursorAdapter takes from the
                    // cursor's _id column, so that column must hold the matching ids.
                    if (getArguments().getBoolean("getChats", false)) {
                        ArrayList<Chat> chats = new ArrayList<Chat>();
                        for (long chatId : listView.getCheckedItemIds()) {
                            try {
                                Chat c = db.getChatById(chatId);
                                chats.add(c);
                            } catch (ModelException modelException) {
                                modelException.printStackTrace();
                            }
                        }
                        listener.onMultipleChatsSelected(chats, tag, extras);
                    } else {
                        ArrayList<User> users = new ArrayList<User>();
                        for (long userId : listView.getCheckedItemIds()) {
                            try {
                                User u = db.getUserById(userId);
                                users.add(u);
                            } catch (ModelException modelException) {
                                modelException.printStackTrace();
                            }
                        }
                        listener.onMultipleContactsSelected(users, tag, extras);
                    }

                }
            });
            // Multiple choice mode is what makes the list record checked rows; getCheckedItemIds
            // reports none without it.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            selectButton.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failing at attach time makes a host without the callback error here rather than on
            // the first tap.
            listener = (RosterListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RosterListFragment.Listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getBoolean without a default returns false for a missing key, which matches the check in
        // onCreateView.
        boolean multiSelectAllowed = (getArguments() != null && getArguments().getBoolean("selectMultiple"));
        // Adapter names are matched exactly; an unknown name is only logged by the final branch.
        String adapterName = (getArguments() != null && getArguments().getString("adapter") != null) ? getArguments().getString("adapter") : "RosterListCursorAdapter";
        //Build the ListAdapter
        if (adapterName.equals("RosterListCursorAdapter")) {
            Log.d("alright","right");

            adapter = new RosterListCursorAdapter(getActivity(), null, false, multiSelectAllowed);
        } else if (adapterName.equals("ShakeItReplyToShakeCursorAdapter")) {
            adapter = new ReplyToShakeCursorAdapter(getActivity(), null, false);
        } else if (adapterName.equals("ShakeItReplyToSexyRequestCursorAdapter")) {
            adapter = new ReplyToSexyRequestCursorAdapter(getActivity(), null, false);
        } else if (adapterName.equals("ChatListCursorAdapter")) {
            // Chats are listed with the roster rows, as the share screen's chat list is.
            adapter = new RosterListCursorAdapter(getActivity(), null, false, multiSelectAllowed);
        } else if (adapterName.equals("OldShakesCursorAdapter")) {
            // Profile taps look the ids up as a User in the database before handing it to the
            // host; a failed lookup is only logged.
            adapter = new OldShakesCursorAdapter(getActivity(), null, false,
                    new OldShakesCursorAdapter.OldShakesProfileListener() {
                @Override
                public void showUserProfile(Long userId, Integer siteId) {
                    ShakeItDatabase db = ShakeItDatabase.getInstance(getActivity());
                    try {
                        User u = db.getUserByUserId(userId, siteId);
                        listener.onShowUserProfile(u);
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (adapterName.equals("BlockedUsersCursorAdapter")) {
            // Same profile lookup as above, plus an unblock callback that asks for confirmation
            // first.
            adapter = new BlockedUsersCursorAdapter(getActivity(), null, false,
                    new BlockedUsersCursorAdapter.BlockedUserListener() {
                @Override
                public void showUserProfile(Long userId, Integer siteId) {
                    ShakeItDatabase db = ShakeItDatabase.getInstance(getActivity());
                    try {
                        User u = db.getUserByUserId(userId, siteId);
                        listener.onShowUserProfile(u);
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unblockUser(long userId, int siteId) {
                    // OK starts the app service with request code 65 and the user's ids in the
                    // extras; Cancel just closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_unblock_user_title)
                            .setMessage(R.string.dialog_unblock_user_text)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Bundle params = new Bundle();
                                    params.putLong("userId", userId);
                                    params.putInt("siteId", siteId);
                                    Intent intent = Utils.createServiceIntent(getActivity(), 65, params);
                                    getActivity().startService(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                }
            });
        } else {
            Log.wtf("RosterListFragment", "Unknown adapter " + adapterName);
        }

        //run the Loader
        getLoaderManager().initLoader(0, null, this);

        // The adapter was already created before initLoader, because a loader that already holds
        // data may deliver it straight to onLoadFinished, which swaps it into the adapter.
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() == null || getArguments().getString("label") == null) {
            // Without a "label" argument the activity title falls back to the roster title.
            getActivity().setTitle(R.string.title_activity_roster);
        } else {
            getActivity().setTitle(getArguments().getString("label"));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (getArguments() != null && getArguments().getBoolean("selectMultiple", false)) {
            // In multi-select mode a tap only toggles the row's check; the button stays enabled
            // while at least one row is checked.
            selectButton.setEnabled(listView.getCheckedItemIds().length > 0);
        } else {
            //retrieve the Cursor
            Cursor cursor = (Cursor) l.getItemAtPosition(position);

            //retrieve the userId, siteId and username
            long userId = cursor.getLong(cursor.getColumnIndex("userId"));
            // getItemAtPosition returns the adapter's cursor moved to the tapped row, so these
            // reads come from that row. The columns userId, siteId and username must exist.
            int siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
            String username = cursor.getString(cursor.getColumnIndex("username"));

            listener.onContactSelected(userId, siteId, username, tag, cursor);
        }
    }

    //Loader ---------------------------------------------------------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defaults to the roster URI; a "contentUri" argument overrides it.
        String contentUri = "at.g4g.shakeit.db.roster";
        if (getArguments() != null && getArguments().getString("contentUri") != null) {
            contentUri = getArguments().getString("contentUri");
        }
        // For the blocked-users list, creating the loader also starts the app service with request
        // code 64.
        if (contentUri.equals("at.g4g.shakeit.db.blockedusers")) {
            Intent i = Utils.createServiceIntent(getActivity(), 64, null);
            getActivity().startService(i);
        }
        return new DatabaseLoader(getActivity(), contentUri, extras);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Zero rows hide the list and show the txtNoContacts text; any rows bring the list back.
        if (data.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the loader's cursor when the loader resets, so the list
        // stops reading from it.
        adapter.swapCursor(null);
    }
}
