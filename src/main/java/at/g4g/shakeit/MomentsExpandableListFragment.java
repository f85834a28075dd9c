/*
 * Shows a list of moments that each expand into their comments, and lets the user post, edit,
 * delete, like, comment on and report them, with image attachments. The int "mode" argument (0 to
 * 4) chooses three things: the DatabaseLoader table that the group loader (id -1) queries, the
 * mode sent to the service, and whether the input bar is shown. No user action writes locally;
 * each one becomes a service intent built by Utils.createServiceIntent from a request code and a
 * bundle. DatabaseLoader cursors reach MomentsExpandableListAdapter through onLoadFinished, with
 * loader id -1 for moments and other ids for a group's comments. EventBus delivers task results
 * only between onResume and onPause. Global layout listeners infer keyboard and attachment-grid
 * visibility and toggle the input bar, tab bar, badges and list to match.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.ui.AttachmentPickerFragment;
import at.g4g.shakeit.ui.HTMLPasteAcceptingEditText;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;
import at.g4g.shakeit.util.ViewFactory;

import de.greenrobot.event.EventBus;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fragment is both the loader callback for every moment and comment cursor and the adapter's
 * MomentActionListener. onActivityCreated passes it to the adapter twice, so row buttons call back
 * into the on...Clicked methods below.
 */
public class MomentsExpandableListFragment extends AttachmentPickerFragment implements LoaderManager.LoaderCallbacks<Cursor>, MomentsExpandableListAdapter.MomentActionListener {

    /**
     * Decodes the Base64 "content" column into text when a moment's edit dialog is prefilled.
     */
    final Charset charset = Charset.forName("UTF-8");
    /**
     * Shared database access used to load moments and users for menus, avatars and comment
     * sending.
     */
    private ShakeItDatabase database = ShakeItDatabase.getInstance(getActivity());
    /**
     * Flat list position of the row whose comment box took focus, or -1 when none. While it is
     * set, keyboardListener leaves the input bar alone. onLoadFinished consumes it once, and it
     * survives recreation through onSaveInstanceState.
     */
    private long focusedPosition = -1;
    /**
     * Read from the arguments in modes 3 and 4. Only mode 3 passes it as the loader argument in
     * onCreateLoader.
     */
    private long userId;
    /**
     * Position of the single expanded group, or -1 when none. The expand and collapse listeners
     * keep it so that at most one group stays open.
     */
    private int expandedGroup = -1;
    /**
     * Toggled from the attach menu and sent as "isCoordinationPost" with the next moment.
     */
    private boolean attachCoordinates = false;
    private DatabaseLoader currentLoader = null;
    /**
     * True while the attachment grid is visible. Group expansion then does not record the group or
     * hide the input bar.
     */
    private boolean ignoreGroupExpand = false;
    /**
     * Created once and reused across onCreateView calls. onDestroyView detaches it from its parent
     * so it can be attached again.
     */
    private View rootView = null;
    /**
     * Id of the last row of the most recent moment cursor, updated from the second load onward.
     */
    private long lastMomentId = -1;
    private boolean firstLoad = true;
    /**
     * Pixel bounds passed to Utils.scaleImage for each picked image.
     */
    private int imageMaxWidth = 400;
    private int imageMaxHeight = 400;
    private GridView attachmentGrid;
    private AttachmentAdapter attachmentAdapter;
    private MomentsExpandableListAdapter momentsAdapter;
    private EditText messageInput;
    private TextView emptyText;
    private ExpandableListView listView;
    private LinearLayout inputLayout;
    private BaseConfiguration sessionManager;
    private EmojiconsPopup emojiHandler;
    private boolean inputHidden;
    /**
     * Static, so it is shared by every instance of this fragment. A mode that differs from the
     * last loaded one forces a page-0 request when the list is at the top.
     */
    private static int lastLoadedMode = -1;
    /**
     * 0 to 4, read from the arguments in onCreateView. Compared throughout to decide loader table,
     * input bar visibility and keyboard handling.
     */
    private int mode;
    private String loaderTable;
    /**
     * Mode value sent to the service, derived from mode in onCreateView and reused by the scroll
     * listener below the first row.
     */
    private int loaderMode;

    /**
     * Emoji popups registered by the adapter through addEmojiconPopUp; each is dismissed in
     * onDestroyView.
     */
    private ArrayList<EmojiconsPopup> emojiHandlers = new ArrayList<EmojiconsPopup>();
    private Listener listener;
    private boolean publicMode = false;
    /**
     * onCreateView requests these storage permissions when PermissionHelper.canRequestAll returns
     * false for them.
     */
    private ArrayList<String> requiredPermissions = new ArrayList<String>(Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    ));
    /**
     * Last keyboard state seen, so the layout listener acts only when visibility flips.
     */
    private boolean keyboardVisible = false;
    /**
     * List scroll state captured in onPause and applied again in onResume.
     */
    private Parcelable savedListState;
    private int savedFirstVisible;
    private ViewTreeObserver.OnGlobalLayoutListener attachmentLayoutListener;

    /**
     * Runs on every layout of rootView and infers whether the soft keyboard is open. Registered in
     * onCreateView and removed in onDestroyView.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // Height the visible window frame has lost against the root view. For example, a 1920
            // px root and a frame of 1100 px give 820, which counts as a keyboard.
            int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

            boolean vis = heightDiff > 100; // if more than 100 pixels, its probably a keyboard...

            if (keyboardVisible != vis) {
                View currentFocus = getActivity().getCurrentFocus();

                // The keyboard was opened for something other than the new-moment input, for
                // example a comment box. Outside mode 4 the input bar is hidden while the keyboard
                // shows, but only when no comment row is being focused. In mode 4 only the tab bar
                // buttons and badges follow the keyboard.
                if (!messageInput.equals(currentFocus)) {
                    if (mode != 4) {
                        if (focusedPosition == -1) {
                            listView.setVisibility(View.VISIBLE);
                            hideInputBar(vis);
                        }
                    } else {
                        listener.hideTabBarButtons(vis);
                        listener.hideBadges(vis);
                    }
                } else {
                    // The keyboard belongs to the new-moment input. The list is made invisible
                    // while typing and shown again, with the input bar and tab bar, when the
                    // keyboard closes; in mode 4 closing does nothing here.
                    if (!vis) {
                        if (mode != 4) {
                            listView.setVisibility(View.VISIBLE);
                            hideInputBar(vis);
                            listener.hideTabBarButtons(vis);
                            listener.hideBadges(vis);
                        }
                    } else {
                        listener.hideTabBarButtons(vis);
                        listener.hideBadges(vis);
                        listView.setVisibility(View.INVISIBLE);
                    }
                }

                keyboardVisible = vis;
            }
        }
    };

    /**
     * The host activity must implement Listener. Otherwise the ClassCastException is rethrown with
     * a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MomentsExpandableListFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the focused comment row saved by onSaveInstanceState so onLoadFinished can
        // scroll back to it.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            focusedPosition = savedInstanceState.getLong("oldPosition");
            hideInputBar(false);
        }
    }


    /**
     * Stores the focused position so it survives recreation of the fragment.
     *
     * @param outState Bundle state to be stored
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("oldPosition", focusedPosition);

        super.onSaveInstanceState(outState);
    }


    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs on every onCreateView. When all permissions are later granted,
        // onRequestPermissionsResult replaces this fragment with a new one built from the same
        // arguments.
        if (!PermissionHelper.canRequestAll(requiredPermissions, getActivity())) {
            PermissionHelper.requestPermissions(requiredPermissions, getActivity(), this);
        }

        mode = getArguments().getInt("mode");

        // Picks the DatabaseLoader table for the mode; modes 3 and 4 also read "user_id" from the
        // arguments. Any other mode value leaves loaderTable null.
        if (mode == 0) {
            publicMode = true;
            loaderTable = "at.g4g.shakeit.db.moments.public";
        } else if (mode == 1) {
            publicMode = false;
            loaderTable = "at.g4g.shakeit.db.moments.allfriends";
        } else if (mode == 2) {
            publicMode = true;
            loaderTable = "at.g4g.shakeit.db.moments.own";
        } else if (mode == 3) {
            publicMode = false;
            loaderTable = "at.g4g.shakeit.db.moments.friend";
            userId = getArguments().getLong("user_id");
        } else if (mode == 4) {
            publicMode = false;
            loaderTable = "at.g4g.shakeit.db.moments.newlikeandcomment";
            userId = getArguments().getLong("user_id");
        }


        // The view tree and its click, long-click and scroll listeners are built only on the first
        // call; later calls reuse rootView as it is.
        if (rootView == null) {
            // Resizing the window for the keyboard is what makes the height difference in
            // keyboardListener measurable.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            View view = inflater.inflate(R.layout.fragment_moments_expandable_list, container, false);
            rootView = view;
            sessionManager = new AppConfiguration(getActivity());
            inputLayout = (LinearLayout) view.findViewById(R.id.NewMomentInput);
            listView = (ExpandableListView) view.findViewById(R.id.expandable_list);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id passed for an ExpandableListView item is a packed position, so its
                    // type tells a comment row (child) from a moment row (group).
                    int type = ExpandableListView.getPackedPositionType(id);

                    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        // The child cursor positioned on the long-pressed comment. The closures
                        // below keep the reference and read the row's ids from it when an item is
                        // clicked.
                        final Cursor cursor = (Cursor) (listView.getItemAtPosition(position));
                        // The comment row's "moment_id" column names its parent moment. Loading
                        // that moment supplies the author ids for the delete check further down.
                        final long commentId = cursor.getLong(cursor.getColumnIndex("moment_id"));
                        final Moment moment = database.loadMoment(commentId);
                        final long senderId = cursor.getLong(cursor.getColumnIndex("senderId"));
                        final int siteId = cursor.getInt(cursor.getColumnIndex("senderSiteId"));
                        Pair userPair = sessionManager.getLoginPair();
                        PopupMenu menu = new PopupMenu(getActivity(), view);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.action_deletecomment) {
                                    final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                                    final long momentId = cursor.getLong(cursor.getColumnIndex("commentId"));
                                    final int siteId = cursor.getInt(cursor.getColumnIndex("commentSiteId"));

                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.really_delete_comment_title)
                                            .setMessage(R.string.really_delete_comment_text)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putLong("commentId", momentId);
                                                    bundle.putInt("commentSiteId", siteId);
                                                    bundle.putLong("comment_id", rowId);
                                                    // Service request 29 carries the comment's server
                                                    // id, site id and local row id.
                                                    Intent deleteMomentIntent = Utils.createServiceIntent(getActivity(), 29, bundle);
                                                    getActivity().startService(deleteMomentIntent);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // nothing, just close dialog
                                                }
                                            })
                                            .create();

                                    dialog.show();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.action_report_abuse) {
                                    // For a comment, the report screen gets content type 5
                                    // together with the comment's server id and site id.
                                    final long momentId = cursor.getLong(cursor.getColumnIndex("commentId"));
                                    final int siteId = cursor.getInt(cursor.getColumnIndex("commentSiteId"));

                                    Intent reportAbuseIntent = new Intent(getActivity(), ReportAbuseActivity.class);
                                    reportAbuseIntent.putExtra("contentType", 5);
                                    reportAbuseIntent.putExtra("objectId", momentId);
                                    reportAbuseIntent.putExtra("siteId", siteId);
                                    startActivity(reportAbuseIntent);
                                }

                                // Also reached after the report branch above, so that click is
                                // reported as not consumed.
                                return false;
                            }
                        });

                        menu.inflate(R.menu.moment_comments_context_menu);

                        // only the comment's sender or the moment's author may delete a comment
                        if (((Long) userPair.first != senderId || (Integer) userPair.second != siteId) && (!userPair.first.equals(moment.getAuthorId()) || !userPair.second.equals(moment.getAuthorSiteId()))) {
                            menu.getMenu().removeItem(R.id.action_deletecomment);
                        }

                        menu.show();
                        return true;
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        final Cursor cursor = (Cursor) (listView.getItemAtPosition(position));
                        // Logs every column name of the moment cursor at debug level on each
                        // long-press.
                        for (String name : cursor.getColumnNames()) {
                            Log.d("MomentsExpandableListFragment CursorName:", name);
                        }
                        final long userId = cursor.getLong(cursor.getColumnIndex("userId"));
                        final int siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
                        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                        final long momentId = cursor.getLong(cursor.getColumnIndex("momentId"));
                        final int momentSiteId = cursor.getInt(cursor.getColumnIndex("momentSiteId"));

                        // The moment text is stored Base64 encoded and decoded here as UTF-8 so
                        // the edit dialog can show it.
                        final String momentText = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), charset);

                        Pair userPair = sessionManager.getLoginPair();

                        PopupMenu menu = new PopupMenu(getActivity(), view);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.action_deletemoment) {
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.really_delete_moment_title)
                                            .setMessage(R.string.really_delete_moment_text)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putLong("momentId", momentId);
                                                    bundle.putInt("momentSiteId", momentSiteId);
                                                    bundle.putLong("moment_id", rowId);
                                                    // Service request 27 carries the moment's server id,
                                                    // site id and local row id.
                                                    Intent deleteMomentIntent = Utils.createServiceIntent(getActivity(), 27, bundle);
                                                    getActivity().startService(deleteMomentIntent);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // nothing, just close dialog
                                                }
                                            })
                                            .create();

                                    dialog.show();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.action_editmoment) {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                                    ViewGroup editLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.input_txt_message, null);

                                    final HTMLPasteAcceptingEditText editText = (HTMLPasteAcceptingEditText) editLayout.getChildAt(0);
                                    final ImageButton emojiButton = (ImageButton) editLayout.getChildAt(1);

                                    editLayout.removeAllViews();

                                    alert.setTitle(R.string.title_update_moment);

                                    editText.setText(momentText);
                                    // Puts the cursor after the last character of the prefilled
                                    // text.
                                    editText.setSelection(editText.getText().length());

                                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            editText.getText();

                                            Bundle bundle = new Bundle();
                                            bundle.putLong("momentId", momentId);
                                            bundle.putInt("momentSiteId", momentSiteId);
                                            bundle.putLong("moment_id", rowId);
                                            bundle.putString("content", editText.getText().toString());
                                            // Service request 79 carries the moment's ids and the
                                            // edited text as "content".
                                            Intent editMomentIntent = Utils.createServiceIntent(getActivity(), 79, bundle);
                                            getActivity().startService(editMomentIntent);
                                        }
                                    });

                                    alert.setNegativeButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });

                                    editLayout.addView(editText);

                                    alert.setView(editLayout);
                                    AlertDialog dialog = alert.create();
                                    // Opens the keyboard as soon as the edit dialog appears.
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    dialog.show();

                                } else if (menuItem.getItemId() == R.id.action_report_abuse) {
                                    Intent reportAbuseIntent = new Intent(getActivity(), ReportAbuseActivity.class);
                                    // For a moment, the report screen gets content type 4 with the
                                    // moment's server id and site id.
                                    reportAbuseIntent.putExtra("contentType", 4);
                                    reportAbuseIntent.putExtra("objectId", momentId);
                                    reportAbuseIntent.putExtra("siteId", momentSiteId);
                                    startActivity(reportAbuseIntent);
                                }

                                return false;
                            }
                        });
                        menu.inflate(R.menu.moments_context_menu);

                        // A user's own moment can be edited or deleted but not reported; a moment
                        // by anyone else can only be reported.
                        if ((Long) userPair.first == userId && (Integer) userPair.second == siteId) {
                            menu.getMenu().removeItem(R.id.action_report_abuse);
                        } else {
                            menu.getMenu().removeItem(R.id.action_deletemoment);
                            menu.getMenu().removeItem(R.id.action_editmoment);
                        }

                        menu.show();

                        return true;
                    }

                    return false;
                }

            });

            messageInput = (EditText) view.findViewById(R.id.txtMessage);
            ImageButton sendMessageButton = (ImageButton) view.findViewById(R.id.btnSend);
            sendMessageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    sendMessage(view);
                }
            });

            ImageButton attachFileButton = (ImageButton) view.findViewById(R.id.imgAttach);
            attachFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Camera and gallery both go through openImagePicker with different
                            // source arguments. Picked images come back through
                            // onImagesPickedFromImagePicker.
                            if (menuItem.getItemId() == R.id.action_attach_camera) {
                                openImagePicker(false, 2);
                            } else if (menuItem.getItemId() == R.id.action_attach_gallery) {
                                openImagePicker(false, 1);
                            } else if (menuItem.getItemId() == R.id.action_attach_file) {
                                openFilePicker();
                            } else if (menuItem.getItemId() == R.id.action_attach_coordinates) {
                                if (menuItem.isChecked()) {
                                    attachCoordinates = false;
                                } else {
                                    attachCoordinates = true;
                                }

                                menuItem.setChecked(true);
                            }

                            // Every item click is reported as consumed, including unknown ids.
                            return true;
                        }
                    });
                    menu.inflate(R.menu.moment_attach_button);

                    menu.getMenu().findItem(R.id.action_attach_coordinates).setChecked(attachCoordinates);

                    menu.show();

                }

            });

            emptyText = (TextView) view.findViewById(R.id.txtNoMoments);

            attachmentGrid = (GridView) rootView.findViewById(R.id.grdAttachmentsInput);
            attachmentGrid.setVisibility(View.GONE);
            attachmentAdapter = new AttachmentAdapter(getActivity());
            attachmentGrid.setAdapter(attachmentAdapter);
            // Tapping a thumbnail asks for confirmation before the attachment is dropped.
            attachmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.really_delete_attachment_title)
                            .setMessage(R.string.really_delete_attachment_text)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The File is taken before removal so it can be deleted from
                                    // storage once the list and grid are updated.
                                    File deletedAttachment = attachmentAdapter.getAttachments().get(position);
                                    attachmentAdapter.getAttachments().remove(position);
                                    attachmentAdapter.notifyDataSetChanged();
                                    // An empty attachment list hides the grid, which also lets
                                    // attachmentLayoutListener clear ignoreGroupExpand again.
                                    if (attachmentAdapter.getAttachments().size() == 0) {
                                        attachmentGrid.setVisibility(View.GONE);
                                    }

                                    deletedAttachment.delete();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // nothing, just close dialog
                                }
                            })
                            .create();

                    dialog.show();
                }
            });

            // requests the next page of moments (10 per page) while scrolling
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Last page requested from the service; -1 until the first request so that page 0
                // always goes out.
                int lastPage = -1;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // lastItem is one past the last visible flat row. With firstVisibleItem 3 and
                    // 4 visible rows it is 7.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    int page = 0;
                    Bundle bundle = new Bundle();
                    int convertedMode;

                    // At the top of the list the mode is recomputed from mode with
                    // Utils.convertStatusCode. Lower down, the loaderMode set in onCreateView is
                    // used.
                    if (firstVisibleItem == 0) {
                        convertedMode = Utils.convertStatusCode(mode);
                    } else {
                        convertedMode = loaderMode;
                    }

                    // Scrolling back to the top asks for page 0 again when the last request was
                    // another page or the shared lastLoadedMode differs.
                    if ((firstVisibleItem == 0 && lastPage != 0) || (firstVisibleItem == 0 && lastLoadedMode != convertedMode)) {
                        page = 0;
                        bundle.putInt("mode", convertedMode);
                    } else {
                        // Integer division already floors. lastItem 7 gives page 1, and lastItem
                        // 15 gives page 2.
                        page = (int) Math.floor(lastItem / 10) + 1;
                        bundle.putInt("mode", convertedMode);
                    }

                    lastLoadedMode = convertedMode;

                    // A new page is requested only once the user is at least halfway into the
                    // current block of 10. For example, lastItem 12 with page 2 does not request,
                    // and lastItem 15 then requests page 2. Page 0 always requests.
                    if (((page != lastPage) && ((lastItem % 10) >= 5)) || (page == 0)) {
                        lastPage = page;
                        bundle.putInt("page", page);
                        Intent publicMomentServiceIntent = Utils.createServiceIntent(getActivity(), 53, bundle);
                        getActivity().startService(publicMomentServiceIntent);
                    }
                }

            });
        }

        // Added on each onCreateView and removed in onDestroyView, so the reused rootView never
        // has it registered twice.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        // A new emoji popup is bound to the message input each time the view is created.
        // onDestroyView dismisses it when rootView had a parent.
        emojiHandler = Utils.createEmoticonPopup(rootView, getActivity(), messageInput);

        Bundle bundle = new Bundle();

        // Maps mode to the service's moment modes (2 public, 1 own, 0 friends): 0 to 2, 2 to 1, 4 to 3,
        // and 1 or 3 to 0. Modes 2 and 4 send
        // the logged-in user and site, 1 and 3 send 0 and 0, and mode 0 sends neither. The input
        // bar is shown only in modes 0 and 2.
        loaderMode = 0;

        if (mode == 0) {
            inputLayout.setVisibility(View.VISIBLE);
            loaderMode = 2;
        } else if (mode == 2) {
            inputLayout.setVisibility(View.VISIBLE);
            loaderMode = 1;
            Pair userPair = sessionManager.getLoginPair();
            bundle.putLong("userId", (Long) userPair.first);
            bundle.putInt("siteId", (Integer) userPair.second);
        } else if (mode == 4) {
            inputLayout.setVisibility(View.GONE);
            loaderMode = 3;
            Pair userPair = sessionManager.getLoginPair();
            bundle.putLong("userId", (Long) userPair.first);
            bundle.putInt("siteId", (Integer) userPair.second);
        } else if (mode == 1 || mode == 3) {
            inputLayout.setVisibility(View.GONE);
            loaderMode = 0;
            bundle.putLong("userId", 0);
            bundle.putInt("siteId", 0);
        }

        // The "no moments" text replaces the list while the adapter has no groups.
        listView.setEmptyView(emptyText);

        bundle.putInt("mode", loaderMode);
        // Service request 56 carries the mode and, depending on the mode, user and site ids. When
        // it completes, onEventMainThread answers with request 74.
        Intent publicMomentServiceIntent = Utils.createServiceIntent(getActivity(), 56, bundle);
        getActivity().startService(publicMomentServiceIntent);

        // Restores the tab bar buttons, which keyboardListener or a focused comment box may have
        // hidden.
        listener.hideTabBarButtons(false);
        getActivity().invalidateOptionsMenu();

        // While the attachment grid is visible, the input bar is forced visible and any open
        // moment is collapsed, because expanding a group would otherwise hide the bar. Any
        // exception from the collapse is printed and ignored.
        attachmentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (attachmentGrid.getVisibility() == View.VISIBLE) {
                    ignoreGroupExpand = true;
                    inputLayout.setVisibility(View.VISIBLE);
                    try {
                        listView.collapseGroup(expandedGroup);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    ignoreGroupExpand = false;
                }
            }
        };
        attachmentGrid.getViewTreeObserver().addOnGlobalLayoutListener(attachmentLayoutListener);

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // After 100 ms the list scrolls so that the expanded group is selected.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectedGroup(groupPosition);
                    }
                }, 100);

                if (!ignoreGroupExpand) {
                    // Collapsing the old group runs onGroupCollapse synchronously, which resets
                    // expandedGroup to -1 and shows the input bar. Execution then returns here to
                    // record the new group and hide the bar again in modes 0 and 2.
                    if (expandedGroup != -1) {
                        listView.collapseGroup(expandedGroup);
                        expandedGroup = groupPosition;
                    } else {
                        expandedGroup = groupPosition;
                    }

                    if (mode == 0 || mode == 2) {
                        inputLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // When the collapsed group is not the tracked one, the tracked group is collapsed
                // too, so no group stays open.
                if (expandedGroup == groupPosition) {
                    expandedGroup = -1;
                } else if (expandedGroup != groupPosition) {
                    listView.collapseGroup(expandedGroup);
                    expandedGroup = -1;
                }

                // The new-moment bar exists only in modes 0 and 2, so only there does it return
                // when a group closes.
                if (mode == 0 || mode == 2) {
                    inputLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with a null group cursor. The -1 loader supplies the moments cursor through
        // onLoadFinished.
        momentsAdapter = new MomentsExpandableListAdapter(null, getActivity(), this, this, mode);
        // Id -1 marks the moments loader. onCreateLoader and onLoadFinished treat every other id
        // as a comments loader.
        getLoaderManager().initLoader(-1, null, this);
        listView.setAdapter(momentsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MomentsExpandableListFragment", "onResume");
        // Task results and table updates arrive only while the fragment is resumed; onPause
        // unregisters.
        EventBus.getDefault().register(this);

        if (savedListState != null) {
            listView.onRestoreInstanceState(savedListState);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Only mode 3 gets a query argument (the friend's user id); every other mode queries its
        // table with no arguments.
        if (i == -1) {
            Object[] args = null;
            if (mode == 3) {
                args = new Object[]{userId};
            }
            currentLoader = new DatabaseLoader(getActivity(), loaderTable, args);
            return currentLoader;
        } else {
            // A comments loader must be started with a bundle holding "moment_id"; otherwise
            // getLong returns 0.
            Object[] args = new Object[]{bundle.getLong("moment_id")};
            return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.moment.comments", args);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor cursor) {
        Log.d("MomentsExpandableListFragment", "oldPosition:" + String.valueOf(focusedPosition));

        // Restores the focused comment row once, or else re-selects the first visible row so
        // swapping the cursor does not jump the list.
        if (focusedPosition != -1) {
            // Consumed on the first load after it was set, so later loads fall back to keeping the
            // first visible row.
            listView.setSelection((int) focusedPosition);
            focusedPosition = -1;
        } else {
            int position = listView.getFirstVisiblePosition();
            listView.setSelection(position);
        }

        if (cursorLoader.getId() == -1) {
            long currentMomentId = 0;

            // Computed before the cursor swap because it compares against the adapter's old group
            // count.
            boolean isOnLastMoment = listView.getLastVisiblePosition() == momentsAdapter.getGroupCount() - 1;

            // currentMomentId is the _id of the last row, or 0 when the cursor is empty.
            if (cursor.moveToLast()) {
                currentMomentId = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            momentsAdapter.setGroupCursor(cursor);


            if (!firstLoad) {
                if (lastMomentId != currentMomentId && isOnLastMoment) {
                }
                lastMomentId = currentMomentId;
            }

            firstLoad = false;
        } else {
            // A comments loader id is used as a group position. Its cursor is applied only when
            // the adapter still has that group.
            if (cursor != null && momentsAdapter.getGroup(cursorLoader.getId()) != null) {
                momentsAdapter.setChildrenCursor(cursorLoader.getId(), cursor);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the pending request code, then hands the results to PermissionHelper before
        // checking whether the fragment should be rebuilt.
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);

        if (PermissionHelper.canRequestAll(requiredPermissions, getActivity())) {
            ViewFactory.replaceFragment(this, getArguments());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        int position = listView.getFirstVisiblePosition();
        listView.setSelection(position);

        // Drops the adapter's reference to a cursor the loader is about to close. A failure while
        // clearing a group's children is ignored.
        if (cursorLoader.getId() == -1) {
            Log.d("MomentsExpandableListFragment", "Cleaned Group Cursor");
            momentsAdapter.setGroupCursor(null);
        } else {
            Log.d("MomentsExpandableListFragment", "Cleaned Children Cursor");
            try {
                momentsAdapter.setChildrenCursor(cursorLoader.getId(), null);
            } catch (Exception ex) {

            }
        }
    }

    public void onCommentButtonClicked(long commentId) {
    }

    /**
     * Sends the text even when it is empty. Attachments are passed as absolute paths, and the
     * on-screen input and attachment list are cleared right after the request starts.
     */
    protected void sendMessage(View view) {
        String message = messageInput.getEditableText().toString();

        Bundle extras = new Bundle();
        extras.putString("message", message);
        extras.putBoolean("canComment", true);
        extras.putInt("mode", mode);

        if (attachmentAdapter.getAttachments().size() > 0) {
            ArrayList<String> attachmentStrings = new ArrayList<String>();
            for (File f : attachmentAdapter.getAttachments()) {
                attachmentStrings.add(f.getAbsolutePath());
            }
            extras.putStringArrayList("attachments", attachmentStrings);
            Toast.makeText(getActivity(), "Moment wird hochgeladen...", Toast.LENGTH_LONG).show();
        }

        extras.putBoolean("unlinkFile", true);
        extras.putBoolean("isCoordinationPost", attachCoordinates);
        // Service request 26 carries the message, mode, attachment paths and the "unlinkFile" and
        // "isCoordinationPost" flags.
        Intent messageServiceIntent = Utils.createServiceIntent(getActivity(), 26, extras);
        getActivity().startService(messageServiceIntent);

        messageInput.setText("");

        // Only the list is cleared here; the attachment files themselves are not deleted by this
        // method.
        attachmentAdapter.getAttachments().clear();
        attachmentAdapter.notifyDataSetChanged();
        attachmentGrid.setVisibility(View.GONE);

        int position = listView.getFirstVisiblePosition();
        listView.setSelection(position);
    }

    /**
     * EventBus calls this on the main thread. The result's getCount value is read as the request
     * type it answers.
     */
    public void onEventMainThread(TaskResult result) {
        Log.d("MomentsExpandableListFragment", "serviceBroadcastReceiver: onReceive()");
        int requestType = result.getCount();

        // After the initial request 56 or a page request 53 completes, service request 74 is
        // started with no extras.
        if (requestType == 56) {
            Intent resetIntent = Utils.createServiceIntent(getActivity(), 74, null);
            getActivity().startService(resetIntent);
        } else if (requestType == 53) {
            Intent resetIntent = Utils.createServiceIntent(getActivity(), 74, null);
            getActivity().startService(resetIntent);
        }

    }

    /**
     * Only logs whether the "moment" table was among the updated tables; a null array logs a
     * warning.
     */
    public void onEventMainThread(StringArrayHolder arrayHolder) {
        Log.d("MomentsExpandableListFragment", "intent received");
        String tableNames[] = arrayHolder.getValues();

        if (tableNames != null) {
            for (String tableName : tableNames) {
                if (tableName.equals("moment")) {
                    Log.d("MomentsExpandableListFragment", "Table moment has new or updated information ");
                    break;
                }
            }
        } else {
            Log.w("MomentsExpandableListFragment", "update intent received but no affected tables extra was set!");
        }
    }

    @Override
    public void onShowMomentAttachment(ArrayList<String> fileNames, int imagePos) {
        listener.onShowImageInImageViewer(fileNames, imagePos);
    }

    @Override
    public void onLikeButtonClicked(long momentId) {
        Bundle bundle = new Bundle();
        bundle.putLong("moment_id", momentId);
        Intent requestIntent = Utils.createServiceIntent(getActivity(), 30, bundle);
        getActivity().startService(requestIntent);
    }

    @Override
    public void onUnlikeButtonClicked(long momentId) {
        Bundle bundle = new Bundle();
        bundle.putLong("moment_id", momentId);
        Intent requestIntent = Utils.createServiceIntent(getActivity(), 31, bundle);
        getActivity().startService(requestIntent);
    }

    @Override
    public void onAvatarClicked(long momentId) {
        try {
            // Resolves the moment's author from the local database. Nothing happens when the
            // moment or the user is missing, and a ModelException is only printed.
            Moment moment = database.loadMoment(momentId);
            if (moment != null) {
                User user = database.getUserByUserId(moment.getAuthorId(), moment.getAuthorSiteId());
                if (user != null) {
                    listener.onShowUserProfile(user);
                }
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAvatarClicked(long senderId, int senderSiteId) {
        try {
            User user = database.getUserByUserId(senderId, senderSiteId);
            if (user != null) {
                listener.onShowUserProfile(user);
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the grid visible before adding, which triggers attachmentLayoutListener on the next
     * layout.
     */
    private void addAttachment(File image) {
        attachmentGrid.setVisibility(View.VISIBLE);
        attachmentAdapter.getAttachments().add(image);
        attachmentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> images) {
        // Each picked image is scaled into a new temporary jpg within imageMaxWidth by
        // imageMaxHeight. The original is deleted and the copy attached only when scaling
        // succeeds. An IOException skips that image and the loop continues.
        for (File image : images) {
            try {
                File tempFile = Utils.createTempUploadFile(getActivity(), "jpg");

                boolean success = Utils.scaleImage(getActivity(), image, tempFile, imageMaxWidth, imageMaxHeight, false, false, null);
                if (success) {
                    image.delete();
                    addAttachment(tempFile);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> image, int size) {
    }

    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> imagesHD, ArrayList<String> outputFiles) {
    }

    @Override
    public void onFilesPicked(File[] files) {
    }

    @Override
    public void onLoadMoreCommentsClicked(int momentId) {
        // Looks up the running loader whose id equals the given value; nothing happens when there
        // is none.
        Loader loader = getLoaderManager().getLoader(momentId);
        if (loader != null) {
            ((DatabaseLoader) loader).loadMoreComments();
        }
    }

    @Override
    public void onPause() {
        // Captured before super.onPause so onResume can restore the scroll position.
        savedListState = listView.onSaveInstanceState();
        savedFirstVisible = listView.getFirstVisiblePosition();
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Shows the input bar again so the fragment does not resume with it hidden.
        hideInputBar(false);
    }

    /**
     * Acts only when the requested state differs from inputHidden, and the tab bar buttons follow
     * the same state. Hiding is delayed by the animation_duration resource. Showing is immediate
     * and skipped in modes 1 and 3, and the grid returns only when it still holds attachments.
     */
    public void hideInputBar(boolean hide) {
        if (hide != inputHidden) {
            if (hide) {
                inputLayout.postDelayed(new Runnable() {
                    public void run() {
                        inputLayout.setVisibility(View.GONE);
                        attachmentGrid.setVisibility(View.GONE);
                    }
                }, getResources().getInteger(R.integer.animation_duration));
            } else {
                if (mode != 3 && mode != 1) {
                    if (!attachmentGrid.getAdapter().isEmpty()) {
                        attachmentGrid.setVisibility(View.VISIBLE);
                    }
                    inputLayout.setVisibility(View.VISIBLE);
                }
            }

            inputHidden = hide;
            listener.hideTabBarButtons(hide);
        }
    }

    @Override
    public void onSendCommentClicked(EditText commentEdit, long momentId) {
        // Empty comments are ignored. Otherwise the full Moment is serialized into service request
        // 28 with the text, and the box is cleared.
        String message = commentEdit.getEditableText().toString();

        if (!message.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putSerializable("moment", database.loadMoment(momentId));
            Intent messageServiceIntent = Utils.createServiceIntent(getActivity(), 28, bundle);
            getActivity().startService(messageServiceIntent);

            commentEdit.setText("");
            hideInputBar(false);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.empty, menu);
        // The options menu inflated here hides its action_allMessagesRead item.
        menu.findItem(R.id.action_allMessagesRead).setVisible(false);

        return true;
    }


    @Override
    public void onEditTextNewCommentFocusChanged(int groupPosition) {
        // Collapses by index up to the list adapter's flat row count, which covers every group
        // position.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            listView.collapseGroup(i);
        }
        Log.d("MomentsExpandableListFragment", "EditText with Position: " + String.valueOf(groupPosition));
        // The row at the given position is read as a cursor, and its first column is passed to
        // onShowMoment as the moment id.
        Cursor cursor = (Cursor) listView.getItemAtPosition(groupPosition);

        listener.hideTabBarButtons(true);
        listener.hideBadges(true);

        // Storing the position makes keyboardListener leave the input bar alone until
        // onLoadFinished has scrolled back to this row.
        focusedPosition = groupPosition;

        listener.onShowMoment(cursor.getLong(0));
    }

    @Override
    public void addEmojiconPopUp(EmojiconsPopup emojiconPopUp) {
        // Kept so onDestroyView can dismiss every adapter popup along with the fragment's own.
        emojiHandlers.add(emojiconPopUp);
    }

    @Override
    public void onDestroyView() {
        // Both layout listeners are removed first, so neither runs against this view tree after
        // the fragment's view is gone.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        attachmentGrid.getViewTreeObserver().removeOnGlobalLayoutListener(attachmentLayoutListener);
        // Detaching rootView lets the next onCreateView return the same tree into a new container.
        // The popups are dismissed only when the view still had a parent.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            emojiHandler.dismiss();

            for (EmojiconsPopup emojiconHandler : emojiHandlers) {
                emojiconHandler.dismiss();
            }

            emojiHandler = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Leaving the mode 4 list clears the stored new likes and comments in the database.
        if (mode == 4) {
            database.clearNewLikesAndComments();
        }

        super.onDestroy();
        Log.d("MomentsExpandableListFragment", "onDestroy");
    }

    /**
     * Implemented by the host activity, which onAttach checks. Handles navigation, the image
     * viewer, and hiding the tab bar buttons and badges.
     */
    public interface Listener {
        public void onShowUserProfile(User user);

        public void onShowMoment(long momentId);

        public void onShowImageInImageViewer(ArrayList<String> fileName, int index);

        public void hideTabBarButtons(boolean hideButtons);

        void hideBadges(boolean hideButtons);
    }

    /**
     * Thumbnail grid for the files waiting to be sent with the next moment. getAttachments returns
     * the live list, which the fragment edits directly before calling notifyDataSetChanged.
     */
    private class AttachmentAdapter extends BaseAdapter {
        private float thumbnailSize;
        private Context context;
        private ArrayList<File> attachments = new ArrayList<File>();

        public AttachmentAdapter(Context c) {
            context = c;
            // Converts 64 dp into pixels for the square thumbnail cells.
            thumbnailSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                    getResources().getDisplayMetrics()
            );
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are never looked up by position, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ArrayList<File> getAttachments() {
            return attachments;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled view is reused. Only a new cell gets the thumbnail size, center crop and
            // 8 px padding.
            if (convertView == null) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams((int) thumbnailSize, (int) thumbnailSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
                view = imageView;
            }

            ImageView imageView = (ImageView) view;
            // Decodes the whole file on every getView call and lets the ImageView crop it to the
            // cell.
            Bitmap original = BitmapFactory.decodeFile(attachments.get(position).getAbsolutePath());

            imageView.setImageBitmap(original);

            return imageView;
        }
    }
}
