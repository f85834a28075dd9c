/*
 * Shows a searchable list of contacts loaded through a DatabaseLoader and passes taps and long
 * presses to the host activity, which must implement ContactsListener. Fragment arguments read in
 * onActivityCreated choose which contact set onCreateLoader queries (listType) and whether a tap
 * opens a contact or picks it for sharing (selectionMode). Each finished cursor goes through
 * showCursor into the cursor adapter and into the search box's suggestions. Typing in the search
 * box sends a lowercase filter to the loader kept by onCreateLoader. Removing a contact starts
 * service request 102, and a matching TaskResult event received while the fragment is resumed
 * starts contacts sync request 103.
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import de.greenrobot.event.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsListFragment extends ListFragment
    implements
		LoaderManager.LoaderCallbacks, ContactsCursorAdapter.ContactClickListener {


    // The loader's unique id. Loader ids are specific to the Activity or
    // Fragment in which they reside.
    private static final int                    LOADER_ID = 0;

    // The adapter that binds our data to the ListView
    private ContactsCursorAdapter               contactsAdapter;

    /**
     * These view references are set once in setupViews; onActivityCreated and the listeners rely
     * on them being non-null, which holds because onCreateView runs before onActivityCreated.
     */
    private ListView                            listView;
    private TextView                            noContactsView;
    private AutoCompleteTextView                searchView;
    private Button                              selectMultipleButton;

    /**
     * Holds the loader built by onCreateLoader so the search box can push filter text into it; it
     * stays null if listType is not 0, 1 or 2.
     */
    private DatabaseLoader                      loader;

    // Event Listener
    private ContactsListener                    listener;

    // Selection Mode
    private boolean                             selectMultiple = false;
    protected Object[]                          extras = null;

    // Database
    private ShakeItDatabase                     database;

    // List Type
    private int                                 listType = 0;

    // Selection Mode
    private int                                 selectionMode;

    // Lock contacts
    private boolean                             lockedContacts = false;

    /**
     * Caches the inflated view tree across onCreateView calls, so the views and their listeners
     * are built only once per fragment instance.
     */
    private View                                rootView = null;

	private ArrayList<String> requiredPermissions = new ArrayList<String>(Arrays.asList(
	new String[]{
			"android.permission.READ_CONTACTS"}));


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The untyped result is cast to Cursor, which matches the DatabaseLoader created in
        // onCreateLoader.
        showCursor(loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the first inflated tree, so when the fragment's view is recreated the same views,
        // check states and listeners come back instead of fresh ones.
        if (rootView == null) {
            setupViews(inflater, container);
        }
        return rootView;
    }

    private void setupViews(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.fragment_contacts_list,
                container, false);

        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        listView.setVisibility(View.VISIBLE);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(true);

        noContactsView = (TextView) fragmentView.findViewById(R.id.txtNoContacts);
        // Stays hidden until showCursor receives an empty cursor.
        noContactsView.setVisibility(View.GONE);

        searchView = (AutoCompleteTextView) fragmentView.findViewById(R.id.txtSearchContacts);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // set filter value in the loader
                String value = searchView.getText().toString().toLowerCase(Locale.getDefault());
                // The loader only exists after onCreateLoader has run, and never exists for an
                // unknown listType; until then typed text is not passed on.
                if (loader != null)
                    loader.setContactsFilter(value);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        selectMultipleButton = (Button) fragmentView.findViewById(R.id.btnSelectMultiple);
        // Stays hidden until a long press in selectionMode 1 turns on multiple choice.
        selectMultipleButton.setVisibility(View.GONE);
        selectMultipleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check state is keyed by list position, so the loop walks positions 0 to count-1
                // and reads the cursor row at each checked position.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<JSONObject> selectedContacts = new ArrayList<JSONObject>();
                for (int i = 0; i < contactsAdapter.getCount(); i++) {
                    if (checked.get(i)) {
                        // Rows become share entries only in selectionMode 1; in any other mode the
                        // loop collects nothing and the listener is not called.
                        if (selectionMode == 1) {
                            // MultiSelect
                            Cursor item = (Cursor) listView.getItemAtPosition(i);
                            JSONObject shareContent = new JSONObject();
                            // A row lacking userId or siteId is a phone-only contact and is shared
                            // as its vCard text under userId 0 and siteId 0, whereas an app
                            // contact is shared by its ids and username.
                            if (item.isNull(item.getColumnIndex("userId")) || item.isNull(item.getColumnIndex("siteId"))) {
                                // vcard
                                long phoneContactId = item.getLong(item.getColumnIndex("phone_contact_id"));
                                PhoneContact pc = database.getPhoneContact(phoneContactId);
                                // Skipped when the phone contact id has no matching record in the
                                // local database.
                                if (pc == null)
                                    continue;
                                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, pc.getLookupKey());
                                // If reading the vCard throws, the contact is skipped.
                                String vcardString = "";
                                try {
                                    vcardString = Utils.readVcard(getActivity(), uri);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    continue;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                try {
                                    shareContent.put("userId", Long.valueOf(0L));
                                    shareContent.put("siteId", Integer.valueOf(0));
                                    shareContent.put("content", vcardString);
                                    selectedContacts.add(shareContent);
                                } catch (JSONException e) {
                                    // On a JSON error the entry is dropped and the loop moves on.
                                    e.printStackTrace();
                                }
                            } else {
                                // Shakeit Contact
                                try {
                                    shareContent.put("userId", item.getLong(item.getColumnIndex("userId")));
                                    shareContent.put("siteId", item.getInt(item.getColumnIndex("siteId")));
                                    shareContent.put("content", item.getString(item.getColumnIndex("username")));
                                    selectedContacts.add(shareContent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Called even when no entry was collected, in which case the listener receives an
                // empty list.
                if (selectionMode == 1)
                    listener.onMultipleContactsSelected(selectedContacts);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor item = (Cursor) listView.getItemAtPosition(position);
                final long userId;
                final int siteId;
                // Only rows that carry both app ids get the remove popup; phone-only rows go
                // straight to the multi-select check below.
                if (!item.isNull(item.getColumnIndex("userId")) && !item.isNull(item.getColumnIndex("siteId"))) {
                    userId = item.getLong(item.getColumnIndex("userId"));
                    siteId = item.getInt(item.getColumnIndex("siteId"));
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.context_menu_remove_user, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.conmenu_remove_contact:
                                    Bundle args = new Bundle();
                                    // The ids travel as serializable extras under user_id and
                                    // user_site_id with request 102; a TaskResult for 102 arriving
                                    // in onEventMainThread then starts a sync.
                                    args.putSerializable("user_id", userId);
                                    args.putSerializable("user_site_id", siteId);
                                    Intent serviceIntent = Utils.createServiceIntent(getActivity(),
                                            102, args);
                                    getActivity().startService(serviceIntent);
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
                // A first long press in selectionMode 1 switches the list to multiple choice,
                // shows the confirm button, turns on selection drawing in the adapter and checks
                // the pressed row; later long presses leave the mode unchanged.
                if (selectionMode == 1 && !selectMultiple) {
                    selectMultiple = true;
                    selectMultipleButton.setVisibility(View.VISIBLE);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    contactsAdapter.setSelectionEnabled(true);
                    listView.setItemChecked(position, true);
                }
                // Returning true consumes the long press, so onListItemClick does not also fire
                // for it.
                return true;
            }
        });

        rootView = fragmentView;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so items added earlier by the activity or other fragments do
        // not stay alongside these.
        menu.clear();
        inflater.inflate(R.menu.contact_list_fragment, menu);
        inflater.inflate(R.menu.main, menu);

        // Item id 0 is the id that onOptionsItemSelected matches to open the app invite dialog.
        menu.add(0, 0, 0, "Facebook Invite");

        // action_allMessagesRead comes from R.menu.main and is hidden on this screen.
        menu.findItem(R.id.action_allMessagesRead).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_blocked_users) {
            listener.setActionBarTitle(getResources().getString(R.string.action_blocked_users));
            listener.onShowBlockedContacts();
        }
        else if (item.getItemId() == 0 && AppInviteDialog.canShow()) {
            // The invite dialog opens only when AppInviteDialog.canShow() returns true; otherwise
            // the selection just passes to the superclass.
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                    .setPreviewImageUrl("http://images.example/preview.jpg")
                    .build();
            AppInviteDialog.show(this.getActivity(), content);

        }
        // Always passes to the superclass, even after an item was handled here.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ContactsListener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (ContactsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactsListFragment.Listener");
        }
    }


    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Fragment arguments
        if (getArguments() != null && getArguments().getBoolean("selectMultiple")) {
			// Boolean flags are only set to true here; a missing or false argument leaves the
			// current value.
			this.selectMultiple = true;
        }
        // Bundle.getInt returns 0 for a missing key, so a missing listType sets 0 and only an
        // explicit -1 keeps the current value; for example {listType: 2} gives 2 and {listType:
        // -1} leaves 0. selectionMode is handled the same way.
        if (getArguments() != null && getArguments().getInt("listType") != -1) {
            this.listType = getArguments().getInt("listType");
        }
        if (getArguments() != null && getArguments().getInt("selectionMode") != -1) {
            this.selectionMode = getArguments().getInt("selectionMode");
        }
        if (getArguments() != null && getArguments().getBoolean("lockedContacts")) {
            this.lockedContacts = true;
        }


		// Create an empty adapter we will use to display the loaded data.
		contactsAdapter = new ContactsCursorAdapter(getActivity (), null, false,
                selectMultiple, this.lockedContacts, this);

        // Database
        database = ShakeItDatabase.getInstance(getActivity());

        // Fast scrolling is turned on only if the adapter class implements SectionIndexer.
        if (contactsAdapter instanceof SectionIndexer) {
            listView.setFastScrollEnabled(true);
        }

        // Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(LOADER_ID, null, this);

        // The adapter starts with a null cursor; rows appear once the loader delivers a cursor to
        // showCursor.
        setListAdapter(contactsAdapter);
	}

    @Override
    public void onStart() {
        super.onStart();

        // Set titlebar
        if (getArguments() != null && getArguments().getString("label") != null) {
            // A label argument overrides the default roster title.
            getActivity ().setTitle(getArguments().getString("label"));
        } else {
            getActivity ().setTitle(R.string.title_activity_roster);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long listId) {
        // While multiple choice is on, a tap only toggles the row's check, and the confirm button
        // is enabled while at least one row is checked.
        if (selectMultiple) {
            // Select contact for multiselection, enable ok button
            selectMultipleButton.setEnabled (listView.getCheckedItemIds().length > 0);
            return;
        }

        // selectionMode 0 opens what was tapped; selectionMode 1 hands the tapped contact back as
        // a single pick.
        if (selectionMode == 0) {
            Cursor item = (Cursor) l.getItemAtPosition(position);
            long userId = item.getLong(item.getColumnIndex("userId"));
            int siteId = item.getInt(item.getColumnIndex("siteId"));

            // The condition reduces to userId > 0 for every listType, so any row with a positive
            // app user id opens that contact.
            if ((listType == 1 ||
                    listType == 0) && userId > 0 || userId > 0) {
                String username = item.getString(item.getColumnIndex("username"));
                listener.onContactSelected(userId, siteId, username);
            }
            //show details
            if ((listType == 1 ||
                    listType == 2) && userId == 0) {
                // A row with userId 0 in list types 1 or 2 is a phone-only contact; its details
                // open only if phone_contact_id is not -1 and the database has a record for it.
                if (userId == 0) {
                    long phoneContactId = item.getLong(item.getColumnIndex("phone_contact_id"));
                    if (phoneContactId != -1) {
                        PhoneContact pc = database.getPhoneContact(phoneContactId);
                        if (pc != null) {
                            listener.onShowContactDetails(pc);
                        }
                    }
                }
            }
        } else if (selectionMode == 1) {
            if (!selectMultiple) {
                Cursor item = (Cursor) l.getItemAtPosition(position);
                // Phone-only rows are returned as vCard text with ids 0 and 0, and app contacts by
                // their ids and username.
                if (item.isNull(item.getColumnIndex("userId")) ||
                        item.isNull(item.getColumnIndex("siteId"))) {
                    // vcard
                    long phoneContactId = item.getLong(
                            item.getColumnIndex("phone_contact_id"));
                    PhoneContact pc = database.getPhoneContact(phoneContactId);
                    Uri uri;
                    if (pc != null) {
                        uri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_VCARD_URI, pc.getLookupKey());
                        String vcardString = null;
                        try {
                            vcardString = Utils.readVcard(getActivity(), uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // If reading the vCard threw, vcardString is still null here and is passed
                        // on as the username.
                        listener.onContactSelected(0, 0, vcardString);
                    }
                } else {
                    // Shakeit Contact
                    long userId = item.getLong(item.getColumnIndex("userId"));
                    int siteId = item.getInt(item.getColumnIndex("siteId"));
                    String username = item.getString(item.getColumnIndex("username"));
                    listener.onContactSelected(userId, siteId, username);
                }
            }
        }
    }

    @Override
	@SuppressLint("InlinedApi")
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The query names show the choice: listType 0 gives app contacts, 2 phone contacts, 1
        // both; any other value returns null and leaves the loader field unchanged.
        Loader<Cursor> cursorLoader = null;

        // Show ShakeIt (App) Contacts
        if (listType == 0) {
            // Also stored in the field so the search box can set its filter.
            loader = new DatabaseLoader(getActivity(),
                    "at.g4g.shakeit.db.contacts.shakeit", null);
            cursorLoader = loader;
        }

        // Show Phone Contacts
        else if (listType == 2) {
            loader = new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.contacts.phone", null);
            cursorLoader = loader;
        }

        else if (listType == 1) {
            loader = new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.contacts.all", null);
            cursorLoader = loader;
        }

		return cursorLoader;
	}


	public void showCursor(Loader<Cursor> loader, Cursor c) {
        // swapCursor returns the old cursor without closing it, leaving its lifetime to the
        // loader.
        contactsAdapter.swapCursor(c);
        // An empty result replaces the list with the no-contacts text.
        if (c.getCount() == 0) {
            noContactsView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noContactsView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // Suggestions are rebuilt from every row's username on each non-empty load; an empty load
        // keeps the previous suggestion list.
        if (c.getCount() != 0) {
            // Update Adapter for Autocomplete contactname
            ArrayList<String> list = new ArrayList<String>();
            // Walking the rows moves the cursor's position, which the cursor adapter sets again
            // for each row it binds.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                list.add(c.getString(c.getColumnIndex("username")));
                c.moveToNext();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, list);
            searchView.setAdapter(adapter);
        }
	}

    @Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's reference before the loader releases the cursor.
		contactsAdapter.swapCursor(null);
	}

    @Override
    public void onAvatarClicked(Long userId, Integer siteId) {
        try {
            // Opens the profile only for a user found in the local database; a ModelException is
            // printed and nothing is shown.
            User user = database.getUserByUserId (userId.longValue(), siteId.intValue());
            if (user != null) {
                listener.onShowUserProfile (user);
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Events are received only between onResume and onPause, so a service result that arrives
        // while paused is not seen here.
        EventBus.getDefault().register(this);
        Log.d("ContactsListFragment", "registered eventBusContactsListFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        Log.d("ContactsListFragment", "unregistered eventBusContactsListFragment");
    }

    /**
     * EventBus delivers this on the main thread; only a result with count 102, the code of the
     * remove request, and active state starts a sync.
     */
    public void onEventMainThread(TaskResult event) {
        Log.d("ContactsListFragment", "serviceBusEvent");
        if (event.getCount() == 102
                && Boolean.valueOf(event.isActive())) {
            startContactsSync();
        }
    }

    public void startContactsSync() {
        // Request 103 goes to Utils.createServiceIntent with no arguments and is started as a
        // service.
        Intent serviceIntent = Utils.createServiceIntent(getActivity(),
                103, null);
        getActivity().startService(serviceIntent);
    }

	/**
	 * The host activity implements these callbacks; onAttach enforces this.
	 */
	public interface ContactsListener {
		public void onContactSelected (long userId, int siteId, String username);
        public void onShowContactDetails (PhoneContact result);
        public void onShowUserProfile (User user);
        public void onShowBlockedContacts ();
        public void onMultipleContactsSelected (ArrayList<JSONObject> contacts);
        public void setActionBarTitle (String username);
    }
}
