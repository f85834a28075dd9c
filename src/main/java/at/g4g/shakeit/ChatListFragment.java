/*
 * Shows the chat and group list from a cursor that a DatabaseLoader supplies, and passes each
 * action on a row to the host activity through OnChatSelectedListener. onActivityCreated builds
 * the adapter and starts the loader, and onLoadFinished hands each result cursor to showCursor,
 * which swaps it into the adapter and switches between the list and the empty text. Context menu
 * items and swipe delete requests look up the row's chat, group or user in ShakeItDatabase and
 * check group ownership against the login pair. They then confirm in a dialog, start a service
 * intent or call the listener. While a preference flag allows it, a chain of ShowcaseView steps
 * walks through the action bar items, and tutorialView holds whichever step is on screen.
 */
package at.g4g.shakeit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the list of chats and groups.
 */
public class ChatListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, ChatListAdapter.ChatRowListener, OnShowcaseEventListener {

    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this type. The
     * fragment only decides which action applies and asks for confirmation where needed. It then
     * hands the Chat, Group, User or chat id it found to these methods to carry the action out.
     */
    public static interface OnChatSelectedListener {
        public void onChatSelected(long id);
        public void onRemoveGroup(Group group);
        public void onShowUserProfile(User user);
        public void onLeaveGroup(Group group);
        public void onRemoveGroupHistory(Group group);
        public void onShowGroupInformation(Group group);
        public void onHideChat(Chat chat);
        public void onUnhideChat(Chat chat);
        public void onShowContactSettings(User user);
    }

    /**
     * Shared instance from ShakeItDatabase.getInstance, used for every chat, group and user lookup
     * in the menu, swipe and avatar handlers.
     */
    private ShakeItDatabase database;
    /**
     * Supplies getLoginPair. Its first element is compared as a Long owner id and its second as an
     * Integer owner site id, and a group counts as the user's own only when both match.
     */
    private BaseConfiguration currentUserSource;
    /**
     * showCursor shows either the list or the no chats text, never both.
     */
    private ListView listView;
    private TextView emptyView;

    /**
     * Host activity, set in onAttach; every confirmed action is delegated through it.
     */
    private OnChatSelectedListener listener;
    private ChatListAdapter adapter;

    /**
     * Inflated once and kept when the view is recreated: onCreateView returns the same instance,
     * and onDestroyView detaches it from its old container so it can be attached again.
     */
    private View rootView;
    /**
     * True while a row's swipe panel is open, so the next row click only clears the flag instead
     * of opening the chat.
     */
    private boolean suppressItemClick = false;
    /**
     * The tutorial step on screen. Each step reassigns it, and the skip and abort buttons act on
     * whichever step it holds when they are clicked.
     */
    private ShowcaseView tutorialView;

    // Tutorial Steps
    private SharedPreferences preferences;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChatListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Configuration and database are set up before super.onCreate, so the view, loader and
        // menu callbacks that follow can use them.
        currentUserSource = new AppConfiguration(getActivity());
        // Without this, onCreateOptionsMenu is not called and the chat_list_fragment menu is not
        // inflated.
        setHasOptionsMenu(true);
        database=ShakeItDatabase.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hierarchy is inflated only on the first call; later calls reuse the kept rootView,
        // so the list, context menu and empty view are set up once.
        if (rootView == null) {
            rootView=inflater.inflate(R.layout.fragment_chatlist, container, false);
            listView = (ListView)rootView.findViewById(android.R.id.list);
            listView.setVisibility(View.VISIBLE);

            // Render the list in software
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // setLayerType exists only from Honeycomb on, which is why the call is behind the
                // SDK check.
                listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // A long press on a row then calls onCreateContextMenu with that row's
            // AdapterContextMenuInfo.
            registerForContextMenu(listView);
            emptyView = (TextView)rootView.findViewById(R.id.txtNoChats);
            // Hidden until showCursor knows whether the cursor has any rows.
            emptyView.setVisibility(View.GONE);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // This check runs on every onCreateView, including when rootView is reused, so the
        // tutorial starts each time the view is created until an end path stores false under this
        // key. The default true runs it on first use.
        if(preferences.getBoolean("tutorial_activate_chatlist", true)) {
            startTutorial();
        }

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader objectLoader, Object data){
        // The raw LoaderCallbacks type delivers an Object. The only loader this fragment creates
        // is the DatabaseLoader from onCreateLoader, and the result is cast to Cursor.
        final Cursor cursor = (Cursor)data;
        showCursor((Loader<Cursor>) objectLoader,cursor);

    }

    @Override
    public void onChatDeleteRequested(long chatid, int contentType,int siteId) {
        // Called from the adapter's swipe delete. The chat is found by id, content type and site
        // id. Type 0 is a one-to-one chat deleted through the service; any other type takes the
        // group path.
        final Chat chat=database.findChatByTypeAndUser(chatid, contentType, siteId);
        // User chats are deleted through the service
        if(chat.getType()==0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_chat_from_list)
                    .setTitle(R.string.delete_chat_from_list_title);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // The service gets the chat as type, user id and site id rather than the local
                    // row id. The action_removechat branch of onContextItemSelected sends the same
                    // request code and bundle keys, so both delete paths send the same request.
                    Bundle b = new Bundle();
                    b.putInt("type", chat.getType());
                    b.putLong("userId", chat.getUserId());
                    b.putInt("siteId", chat.getSiteId());
                    Intent intent = Utils.createServiceIntent(ChatListFragment.this.getActivity(),
                            76, b);
                    getActivity().startService(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            builder.show();

        } else {
            // An active group can be removed only by its owner, and anyone else gets an
            // explanatory dialog. For a group already marked deleted, only its history can be
            // dropped.
            if(!database.isGroupDeleted(chat.getId())) {
                final Group group;
                try {
                    // If the lookup fails, the method returns before notifyDataSetChanged and
                    // leaves the list as it was.
                    group=database.getGroup(chatid, contentType);
                } catch (ModelException e) {
                    e.printStackTrace();
                    return;
                }

                if(group!=null) {
                    Pair currentUser = currentUserSource.getLoginPair();
                    Log.d("ChatListFragment","remove group: I am: "+currentUser.toString()+
                            ", group is "+group.toString());

                    // Casting the pair's elements unboxes them, so the ids are compared by value.
                    // Example: owner 42 on site 1 matches a login pair of (42L, 1) but not (42L,
                    // 2).
                    if(group.getOwnerId()==(Long)currentUser.first &&
                            group.getOwnerSiteId()==(Integer)currentUser.second) {

                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.really_remove_group_title)
                                .setMessage(R.string.really_remove_group_text)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.onRemoveGroup(group);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nothing happens. Just abort!
                            }
                        }).create();
                        dialog.show();

                    } else {

                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.cant_delete_foreign_group)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // nothing happens. Just abort!
                                                    }
                                                }).create();
                        dialog.show();
                    }
                }
            }
            else {
                // group is deleted. Only allow delete the history
                final Group group;
                try {
                    group=database.getGroup(chatid, contentType);
                } catch (ModelException e) {
                    e.printStackTrace();
                    return;
                }
                // A deleted group's history is dropped here without a confirmation, unlike the
                // remove history item in the context menu.
                listener.onRemoveGroupHistory(group);
            }
        }
        // This runs right after a dialog is shown, not after the user answers, so it does not
        // reflect the dialog's outcome.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here means listener is non-null in every later callback; the new exception
            // names the activity in its message.
            listener = (OnChatSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChatSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.chat_list_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // For a ListView row, menuInfo carries the position. The item at that position is the
        // adapter's cursor moved to that row, so columns are read straight from it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) listView.getItemAtPosition(info.position);

        // chatType 1 marks a group row and 0 a user row. Any other value gets no type-specific
        // menu, only hide or show and export.
        if(cursor.getInt(cursor.getColumnIndex("chatType"))==1) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.chatlist_context_group, menu);

            // If the lookup throws or finds nothing, group stays null and the else branch offers
            // the foreign group item.
            Group group=null;
            try {
                group = database.getGroup(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
            }
            Pair currentUser = currentUserSource.getLoginPair();
            // Whichever removal item the inflated menu holds is removed, and the one that applies
            // is added with order 100. The owner gets action_removegroup and everyone else gets
            // action_removeforeigngroup.
            if(group!=null && group.getOwnerId()==(Long)currentUser.first &&
                    group.getOwnerSiteId()==(Integer)currentUser.second) {
                menu.removeItem(R.id.action_removeforeigngroup);
                menu.add(0, R.id.action_removegroup, 100, getString(R.string.action_removegroup));
            } else {
                menu.removeItem(R.id.action_removegroup);
                menu.add(0, R.id.action_removeforeigngroup, 100, getString(R.string.action_removeforeigngroup));
            }

            // A deleted group overrides the ownership choice: both removal items go and only
            // remove history is offered. This check uses the row's _id, while the group lookup
            // above uses userId and siteId.
            if(database.isGroupDeleted(cursor.getLong(cursor.getColumnIndex("_id")))) {
                menu.removeItem(R.id.action_removeforeigngroup);
                menu.removeItem(R.id.action_removegroup);
                menu.add(0, R.id.action_removegrouphistory, 100, getString(R.string.action_removegrouphistory));
            }
        }
        else if(cursor.getInt(cursor.getColumnIndex("chatType"))==0) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.chatlist_context_user, menu);
        }

        // A nonzero hidden value offers show and zero offers hide, so exactly one of the two items
        // is added.
        if(cursor.getInt(cursor.getColumnIndex("hidden"))!=0)
            menu.add(0, R.id.action_showchat, 100, getString(R.string.action_show_chat));
        else
            menu.add(0, R.id.action_hidechat, 100, getString(R.string.action_hide_chat));

        // Order 0 sorts export ahead of the items added with order 100.
        menu.add(0, R.id.action_export_chat, 0, R.string.action_export_chat);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Each branch re-reads the long-pressed row from the list and finds its model object using
        // the same columns onCreateContextMenu used.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Cursor cursor = (Cursor) listView.getItemAtPosition(info.position);
        Group selectedGroup;
        final User user;
        Chat chat;
        // Branches that handle their item return true. The hide, show, export, remove history and
        // remove chat branches, except on a failed lookup, fall through to
        // super.onContextItemSelected and return its result.
        if (item.getItemId() == R.id.action_removegroup) {
            try {
                selectedGroup = database.getGroup(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            Pair currentUser = currentUserSource.getLoginPair();
            // Same ownership rule as onChatDeleteRequested: only the owner gets the confirmation
            // that calls onRemoveGroup.
            if(selectedGroup.getOwnerId()==(Long)currentUser.first &&
                    selectedGroup.getOwnerSiteId()==(Integer)currentUser.second) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.really_remove_group_title)
                        .setMessage(R.string.really_remove_group_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onRemoveGroup(selectedGroup);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing happens. Just abort!
                    }
                }).create();
                dialog.show();
            } else {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.cant_delete_foreign_group)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing happens. Just abort!
                    }
                }).create();
                dialog.show();
            }
            return true;
        }
        else if(item.getItemId() == R.id.action_removeforeigngroup) {
            try {
                selectedGroup = database.getGroup(cursor.getLong(cursor.getColumnIndex("userId")),
                                    cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                 e.printStackTrace();
                return true;
            }
            // A group that cannot be found ends the action without a message.
            if(selectedGroup==null) {
                return true;
            }
            Pair currentUser = currentUserSource.getLoginPair();
            // The reverse of removal: the owner may not leave, so only non-owners reach the
            // confirmation that calls onLeaveGroup.
            if(selectedGroup.getOwnerId()==(Long)currentUser.first &&
                    selectedGroup.getOwnerSiteId()==(Integer)currentUser.second) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.cant_leave_own_group)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing happens. Just abort!
                    }
                }).create();
                dialog.show();
            } else {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.really_leave_group_title)
                        .setMessage(R.string.really_leave_group_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onLeaveGroup(selectedGroup);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing happens. Just abort!
                    }
                }).create();
                dialog.show();
            }
            return true;
        }
        else if(item.getItemId() == R.id.action_showgroupinfo) {
            try {
                selectedGroup = database.getGroup(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            if(selectedGroup!=null) {
                // Group information is shown straight away without a dialog; a null group does
                // nothing.
                listener.onShowGroupInformation(selectedGroup);
            }
            return true;
        }
        else if(item.getItemId() == R.id.action_contactsettings) {
            try {
                // Contact settings and the user profile both look the user up by the row's userId
                // and siteId and skip the call when no user is found.
                user = database.getUserByUserId(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            if(user!=null) {
                listener.onShowContactSettings(user);
            }
            return true;
        }
        else if(item.getItemId() == R.id.action_showuserprofile) {
            try {
                user = database.getUserByUserId(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            if(user!=null) {
                listener.onShowUserProfile(user);
            }
            return true;
        }
        else if (item.getItemId() == R.id.action_hidechat) {
            try {
                // Hide and show look the chat up by the row's _id and call the listener at once,
                // without confirmation; a lookup error is only logged.
                chat = database.getChatById(cursor.getLong(cursor.getColumnIndex("_id")));
                listener.onHideChat(chat);
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }
        else if (item.getItemId() == R.id.action_showchat) {
            try {
                chat = database.getChatById(cursor.getLong(cursor.getColumnIndex("_id")));
                listener.onUnhideChat(chat);
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }
        else if(item.getItemId() == R.id.action_export_chat) {
            try {
                // Export writes the chat's text messages to a temporary .txt file and sends it
                // with ACTION_SEND. Any exception, including no activity to handle the intent,
                // ends in the chat_export_failed toast.
                File exportToFile = Utils.createTempUploadFile(getActivity(), "txt");
                PrintWriter writer = new PrintWriter(exportToFile);
                Cursor messages = null;
                try {
                    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    messages = database.getLatestChatMessages(cursor.getLong(cursor.getColumnIndex("_id")), (Integer) null);

                    while(messages.moveToNext()) {
                        // only text messages are exported
                        if(messages.getInt(messages.getColumnIndex("contentType"))!=0) {
                            continue;
                        }
                        // The timestamp column is multiplied by 1000 because Date takes
                        // milliseconds; a stored 90 becomes 90000 ms. The long literal keeps the
                        // product in long arithmetic.
                        Date date = new Date(messages.getLong(messages.getColumnIndex("timestamp"))*1000L);
                        // Content is stored Base64-encoded, and the decoded bytes are read as
                        // UTF-8 text.
                        String content = new String(Base64.decode(messages.getString(messages.getColumnIndex("content")),
                                Base64.DEFAULT),Charset.forName("UTF-8"));
                        // Each message becomes "[date time] username: text" followed by a blank
                        // line, with date and time in the device's medium format.
                        writer.format("[%s] %s: %s\n\n", format.format(date),
                                messages.getString(messages.getColumnIndex("username")),
                                content);
                    }
                } finally {
                    // Closing the writer flushes it before the file is shared. On a read error,
                    // both the cursor and the writer are still released before the outer catch
                    // shows the toast.
                    if(messages!=null) {
                        messages.close();
                    }
                    writer.close();
                }

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // The temp file is attached as a file Uri with type text/plain.
                share.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(exportToFile));
                share.setType("text/plain");
                startActivity(share);
            } catch(Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), R.string.chat_export_failed, Toast.LENGTH_LONG).show();
            }
        }
        else if(item.getItemId() == R.id.action_removegrouphistory) {

            try {
                selectedGroup = database.getGroup(cursor.getLong(cursor.getColumnIndex("userId")),
                        cursor.getInt(cursor.getColumnIndex("siteId")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            // Unlike the swipe path for deleted groups, removing history from the menu asks for
            // confirmation first.
            if(selectedGroup!=null) {
                Pair currentUser = currentUserSource.getLoginPair();
                Log.d("ChatListFragment","remove group history: I am: "+currentUser.toString()+
                        ", group is "+selectedGroup.toString());

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.really_remove_group_history_title)
                        .setMessage(R.string.really_remove_group_history_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onRemoveGroupHistory(selectedGroup);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing happens. Just abort!
                    }
                }).create();
                dialog.show();
            }
        }
        else if (item.getItemId() == R.id.action_removechat) {

            try {
                // Sends the same deletion request as the user chat path of onChatDeleteRequested,
                // for any row whose menu offers action_removechat.
                chat = database.getChatById(cursor.getLong(cursor.getColumnIndex("_id")));
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_chat_from_list)
                    .setTitle(R.string.delete_chat_from_list_title);

            final Chat chatToDelete = chat;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    Bundle b = new Bundle();
                    b.putInt("type", chatToDelete.getType());
                    b.putLong("userId", chatToDelete.getUserId());
                    b.putInt("siteId", chatToDelete.getSiteId());
                    Intent intent = Utils.createServiceIntent(ChatListFragment.this.getActivity(),
                            76, b);
                    getActivity().startService(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            builder.show();
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor until onLoadFinished supplies one. Passing this makes
        // the fragment receive the swipe, delete and avatar callbacks.
        adapter=new ChatListAdapter(getActivity(),null, false,this);
        // initLoader reuses an existing loader with this id instead of creating a new one, so a
        // recreated fragment gets the current result again.
        getLoaderManager().initLoader(1010, null, this);
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set on every start, so returning to the list brings back the app name.
        getActivity().setTitle(R.string.app_name);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        // Example: the user swipes a row open, which sets the flag, then taps the row; that tap
        // only clears the flag, and the next tap opens the chat.
        if(!suppressItemClick) {
            // Notify the parent activity of selected item
            listener.onChatSelected(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        else {
            suppressItemClick=false;
        }
    }

    @Override
    public void onSwipeOpenChanged(boolean open) {
        // Closing a swipe (false) also clears any pending suppression, so a later tap opens the
        // chat normally.
        suppressItemClick=open;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // id and args are ignored, so every call builds the same chat list loader.
        return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.chatlist", null);
    }

    public void showCursor(Loader<Cursor> objectLoader,final  Cursor newCursor) {
        // Hand the new cursor to the adapter
        adapter.swapCursor(newCursor);
        //Test if we load some content
        if (newCursor.getCount()==0) {
            // An empty cursor shows the no chats text in place of the list, and any row count
            // above zero shows the list again.
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onAvatarClicked(Long userId, Integer siteId) {

        try {
            // A tap on an avatar opens the profile directly. An unknown user does nothing, and a
            // lookup error is only logged.
            User user = database.getUserByUserId(userId, siteId);
            if(user!=null) {
                listener.onShowUserProfile(user);
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {

        // Because rootView is kept and returned again from onCreateView, it is detached from its
        // old container first: a view that already has a parent cannot be added to another.
        if(rootView.getParent()!=null) {
            Log.d("ChatListFragment","destroyme");
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    /*******************************************
     * Implementation of (@link OnShowcaseEventListener)
     *******************************************/


    @Override
    public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

    }

    /**
     * The fragment's own OnShowcaseEventListener callbacks are all empty; the tutorial steps
     * install their own listeners.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

    }


    /*******************************************
     * Tutorial
     *******************************************/

    public void startTutorial() {

        // The tutorial is a chain of four steps. Each step is built from the previous step's
        // onShowcaseViewDidHide callback, and the last one stores false under
        // "tutorial_activate_chatlist" so the tutorial does not start again. The underlined white
        // paint is used for the first step only.
        TextPaint paint = new TextPaint(TextPaint.UNDERLINE_TEXT_FLAG);
        paint.setColor(Color.WHITE);

        // Step one is the introduction; when it hides, step two is built, targeting the new chat
        // action.
        OnShowcaseEventListener listener1 = new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {

                // When step two hides, step three is built, targeting the new group chat action.
                OnShowcaseEventListener new_chat_listener2 = new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {

                        // When step three hides, step four is built, targeting the hide chat
                        // unlock view.
                        OnShowcaseEventListener new_groupchat_listener3 = new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {

                                OnShowcaseEventListener hide_chat_listener4 = new OnShowcaseEventListener() {
                                    @Override
                                    public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {

                                        // Only the normal end of step four stores false here.
                                        // Skipping stores it through the skip button's own
                                        // listener instead.
                                        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                        preferences.edit().putBoolean("tutorial_activate_chatlist", false).commit();
                                    }

                                    @Override
                                    public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {

                                    }
                                };

                                // Each step looks up its target in the activity when it is built,
                                // after the previous step has hidden.
                                tutorialView = new ShowcaseView.Builder(getActivity())
                                        .withMaterialShowcase()
                                        .hideOnTouchOutside()
                                        .setTarget(new ViewTarget(getActivity().findViewById(R.id.action_hidechat_unlock)))
                                        .setContentText(R.string.tutorial_hide_chat)
                                        .setStyle(R.style.CustomShowcaseTheme2)
                                        .replaceEndButton(R.layout.tutorial_button_continue)
                                        .setShowcaseEventListener(hide_chat_listener4)
                                        .build();
                                // Called right after tutorialView is assigned, so the button is
                                // added to the step being shown.
                                addSkipButton();

                            }

                            @Override
                            public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

                            }

                            @Override
                            public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {
                            }
                        };

                        tutorialView = new ShowcaseView.Builder(getActivity())
                                    .withMaterialShowcase()
                                    .hideOnTouchOutside()
                                    .setTarget(new ViewTarget(getActivity().findViewById(R.id.action_newgroupchat)))
                                    .setContentTitle(R.string.tutorial_title)
                                    .setContentText(R.string.tutorial_new_groupchat)
                                    .setStyle(R.style.CustomShowcaseTheme2)
                                    .setShowcaseEventListener(new_groupchat_listener3)
                                    .replaceEndButton(R.layout.tutorial_button_continue)
                                    .build();
                        addSkipButton();
                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {
                    }
                };

                tutorialView = new ShowcaseView.Builder(getActivity())
                            .withMaterialShowcase()
                            .hideOnTouchOutside()
                            .setTarget(new ViewTarget(getActivity().findViewById(R.id.action_newchat)))
                            .setContentText(R.string.tutorial_new_chat)
                            .setStyle(R.style.CustomShowcaseTheme2)
                            .setShowcaseEventListener(new_chat_listener2)
                            .replaceEndButton(R.layout.tutorial_button_continue)
                            .build();
                addSkipButton();
            }

            @Override
            public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {
            }
        };

        // The introduction uses the accept end button and the underlined title paint, while later
        // steps use the continue button.
        tutorialView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .hideOnTouchOutside()
                .setContentTitle(R.string.tutorial_title)
                .setContentTitlePaint(paint)
                .setContentText(R.string.tutorial_introduction)
                .setStyle(R.style.CustomShowcaseTheme2)
                .setShowcaseEventListener(listener1)
                .replaceEndButton(R.layout.tutorial_button_accept)
                .build();
        // Only the first step gets the abort button, which after confirmation turns off every
        // tutorial flag listed in addAbortButton. The later steps get the skip button.
        addAbortButton();
    }

    public void addSkipButton() {
        // Adds a bottom-aligned button to the current tutorialView. It must be called after
        // tutorialView holds the new step, or the button lands on the previous one.
        Button abort = new Button(getActivity());
        abort.setId(R.id.tutorial_button_abort);
        abort.setBackgroundResource(R.drawable.ic_action_content_remove_white);
        abort.setAllCaps(true);
        abort.setTextColor(getResources().getColor(R.color.white));
        abort.setPadding(15, 15, 15, 15);

        abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Replacing the listener breaks the chain: onShowcaseViewDidHide now marks the chat
                // list tutorial as done instead of building the next step.
                tutorialView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {

                        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        preferences.edit().putBoolean("tutorial_activate_chatlist", false).commit();

                    }
                        @Override
                        public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {

                        }
                });
                // The listener is swapped before hide, so the replacement handles this step's hide
                // and step four's own listener never runs.
                tutorialView.hide();
            }
        });

        // ShowcaseView is a RelativeLayout, so these params pin the button to the bottom with a 40
        // pixel margin on every side.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.setMargins(40, 40, 40, 40);
        abort.setLayoutParams(lps);

        tutorialView.addView(abort);
    }

    public void addAbortButton() {
        // Same look and id as the skip button, but a click asks for confirmation before ending
        // anything.
        Button abort = new Button(getActivity());
        abort.setId(R.id.tutorial_button_abort);
        abort.setBackgroundResource(R.drawable.ic_action_content_remove_white);
        abort.setAllCaps(true);
        abort.setTextColor(getResources().getColor(R.color.white));
        abort.setPadding(15, 15, 15, 15);

        abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tutorial_abort_title)
                        .setMessage(R.string.tutorial_abort_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Confirming swaps in a listener that, once the step hides, turns
                                // off this tutorial and the chat, profile, diary, shakeme and look
                                // around tutorials.
                                tutorialView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                                    @Override
                                    public void onShowcaseViewShow(ShowcaseView paramShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseViewDidHide(ShowcaseView paramShowcaseView) {



                                        // Each key is written in its own edit and commit.
                                        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                        preferences.edit().putBoolean("tutorial_activate_chatlist", false).commit();
                                        preferences.edit().putBoolean("tutorial_activate_chat", false).commit();
                                        preferences.edit().putBoolean("tutorial_activate_profile", false).commit();
                                        preferences.edit().putBoolean("tutorial_activate_diary", false).commit();
                                        preferences.edit().putBoolean("tutorial_activate_shakeme", false).commit();
                                        preferences.edit().putBoolean("tutorial_activate_look_around", false).commit();

                                    }

                                    @Override
                                    public void onShowcaseViewHide(ShowcaseView paramShowcaseView) {

                                    }

                                    @Override
                                    public void onShowcaseViewTouchBlocked(MotionEvent paramMotionEvent) {

                                    }
                                });
                                tutorialView.hide();

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            // Choosing no only closes the dialog and leaves the tutorial running.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        });

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.setMargins(40, 40, 40, 40);
        abort.setLayoutParams(lps);

        tutorialView.addView(abort);
    }
}
