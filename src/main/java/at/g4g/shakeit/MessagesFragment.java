/*
 * Shows one chat's messages in a list fed by a cursor loader. It also lets the user type text with
 * emoticons, record voice clips, attach pictures, files or contacts, play audio messages and act
 * on single messages through a context menu. Sending, saving and most navigation go to the hosting
 * activity through MessagesFragmentEventsListener, which is bound in onAttach. Background work is
 * started as service intents that carry numeric request codes. onCreateView builds the view once,
 * onActivityCreated loads the chat with its contact or group and the adapter, and onResume
 * registers the EventBus subscriber and the broadcast receiver and starts the loader. onPause and
 * onStop undo this and tear down the media player. Shared fields coordinate audio playback
 * (mPlayer, playingAudioHolder, audioPlaying) and scrolling (firstLoad, loadingMore,
 * lastSeenTimestamp, lastMessageId).
 */
package at.g4g.shakeit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.style.ImageSpan;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.download.MarkerCallback;
import at.g4g.shakeit.messages.MessageListener;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.ChatRecord;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IMessage;
import at.g4g.shakeit.interfaces.services.UserDao;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.ui.AttachmentPickerFragment;
import at.g4g.shakeit.ui.TopBarSlidingLayout;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.SoftKeyboardHeightWatcher;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This fragment shows the messages in the specified chat.
 */
public class MessagesFragment extends AttachmentPickerFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener, MessagesCursorAdapter.MessageChangeListener, DownloadListener, MarkerCallback, MessageListener {
    /**
     * Assigned in onAttach from the host activity, before any view is built. Every send, save and
     * navigation request below goes through it.
     */
    private MessagesFragmentEventsListener eventsListener;

    /**
     * The hosting activity must implement this interface; otherwise onAttach throws
     * ClassCastException.
     */
    public interface MessagesFragmentEventsListener {
        /**
         * Called when the fragment wants to set the action bar title.
         *
         * @param title The new title to set.
         */
        void setActionBarTitle(String title);

        /**
         * Called from onStart only when an avatar filename was found for the chat's contact or
         * group in onActivityCreated.
         */
        void setActionBarIcon(String url);

        /**
         * Called when the fragment wants to show an image in the image viewer
         *
         * @param path The path of the image file.
         */
        void onShowImageInImageViewer(String path);

        /**
         * Called when the fragment wants to send some voice data through the chat mechanism
         *
         * @param chatId      The id of the chat where the data goes.
         * @param voiceData   The voice data.
         * @param requireRead Whether the message should require a read confirmation or not.
         */
        void onSendVoiceData(long chatId, File voiceData, boolean requireRead);

        /**
         * Called when the fragment wants to send a message.
         *
         * @param chatId      The chat id.
         * @param text        The text of the message.
         * @param requireRead Whether the message should require a read confirmation or not.
         */
        void onSendMessage(long chatId, String text, boolean requireRead);

        /**
         * Called when the fragment wants to send a picture.
         *
         * @param chatId      The chat id.
         * @param picture     The picture to send.
         * @param requireRead Whether the message should require a read confirmation or not.
         */
        void onSendPicture(long chatId, File picture, boolean requireRead, boolean scale, String caption);

        /**
         * Used for multi-picture picks. The files are temporary copies that were already scaled,
         * and the captions list is passed on exactly as the picker delivered it, which may be
         * null.
         */
        void onSendPictures(long activeChatId, ArrayList<File> files, boolean requireConfirmation, boolean scaled, ArrayList<String> captions);

        /**
         * Called when the user selects the 'Save file' option in the context menu.
         *
         * @param filename  The filename of the saved file.
         * @param directory The directory constant of the file type of the saved file.
         */
        void onSaveFile(String filename, String directory);

        /**
         * Called when the user selects the option by himself.
         *
         * @param fileId            The file id of the saved file.
         * @param recommendedFilename The recommended filename.
         */
        void onOpenSaveFileDialog(long fileId, String recommendedFilename);

        /**
         * Called when the fragment wants to send a file attachment.
         *
         * @param chatId      The chat id.
         * @param file        The file to send.
         * @param mimetype    The mimetype of the file.
         * @param requireRead Whether the message should require a read confirmation or not.
         */
        void onSendFileAttachment(long chatId, File file, String mimetype, boolean requireRead);

        /**
         * Called when the fragment wants to show the contact details in a details fragment.
         *
         * @param contactData The string describing the contact.
         */
        void onShowContactDetails(String contactData);

        /**
         * Called when the fragment wants to show the user information
         */
        void onShowUserProfile(User user);

        /**
         * Receives the fileId column of the long-pressed row, not a path.
         */
        void onCopyPictureMessageToClipboard(long fileId);

        /**
         * Receives the sender of the long-pressed message, looked up by sender id and site id.
         */
        void onShowContactSettings(User selectedUser);

        /**
         * Receives the group loaded in onActivityCreated; it stays null for chats that are not of
         * type 1.
         */
        void onShowGroupInformation(Group selectedGroup);

        /**
         * Hide or show the tab bar buttons
         */
        void hideTabBarButtons(boolean hidden);

        /**
         * Hide or show the badges
         */
        void hideBadges(boolean hidden);

    }

    /**
     * Messages loader.
     */
    private DatabaseLoader messagesLoader = null;

    /**
     * Database connection instance.
     */
    private ShakeItDatabase database = ShakeItDatabase.getInstance(getActivity());

    /**
     * The application preferences.
     */
    private AppConfiguration preferences = null;

    /**
     * The contact that corresponds to this chat. If this is a group chat, this is null.
     */
    private User contact;

    /**
     * The MessagesCursorAdapter associated with this fragment.
     */
    private MessagesCursorAdapter messagesAdapter;

    /**
     * The message input.
     */
    private EmojiconEditText messageInput;

    /**
     * Attached to messageInput. It is created anew on every onCreateView, even when the cached
     * rootView is reused.
     */
    private github.ankushsachdeva.emojicon.EmojiconsPopup emojiconHandler;

    /**
     * Raw touch coordinates from the latest event on the record button during a recording. They
     * are compared against the window positions of the record and cancel buttons to decide what a
     * release means.
     */
    private int touchRawX, touchRawY;


    /**
     * The previous item count.
     */
    private int previousItemCount;

    /**
     * _id of the last cursor row from the previous non-"load more" load. It starts at -1, while an
     * empty cursor yields 0, so a load whose last _id differs from this value counts as bringing a
     * new message.
     */
    private long lastMessageId = -1l;
    /**
     * Timestamp of the last message the user saw, read from the arguments. -1 means there is
     * nothing to search for, so scrolling goes straight to the bottom. After the first delayed
     * scroll it is reset to -1 so later loads stop jumping back.
     */
    private int lastSeenTimestamp = -1;

    /**
     * Whole input area. It is hidden when the group of this chat is deleted and is tracked by the
     * soft-keyboard height watcher.
     */
    private ViewGroup inputBarLayout;

    /**
     * Text entry row. While recording it is replaced by the chronometer and the cancel button, and
     * it is shown again when the recording stops or is cancelled.
     */
    private ViewGroup chatInputLayout;

    // Audio-related stuff
    private AudioManager.OnAudioFocusChangeListener audioListener = null;
    /**
     * Fetched in onCreateView and used to request and abandon audio focus for voice message
     * playback.
     */
    private AudioManager audioManager;
    /**
     * One recorder per recording: startRecording creates it and stopRecording releases it and sets
     * it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * The single player for audio messages. onPause, onStop, permanent focus loss and a click on a
     * different audio row release it and set it to null; the null check then decides whether a new
     * clip has to be prepared.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Temporary mp4 file the recorder writes to. After a release over the record button it is
     * either handed to onSendVoiceData or deleted when it is too short.
     */
    private File recordFile = null;
    /**
     * requireReadConfirmation is seeded in onActivityCreated, toggled from the attach popup and
     * passed to every send callback. loadingMore is true from a "load more" click until a pause or
     * a notification broadcast. imagePickerUsed skips the user-info request in onResume once after
     * a pick.
     */
    private boolean requireReadConfirmation = false, loadingMore = false, imagePickerUsed = false;
    /**
     * True until the first onLoadFinished after a resume. onPause sets it back so the next resume
     * scrolls to the last seen message again.
     */
    private boolean firstLoad = true;
    /**
     * Cursor walked by scrollToLastSeen. scrollAfterLoad sets it before posting its runnables.
     */
    private Cursor currentCursor = null;

    /**
     * Makes sure the scroll listener is set only once across repeated first loads.
     */
    private boolean scrollListenerAttached = false;

    /**
     * View holder of the row whose clip is playing or played last. playbackProgressUpdater writes
     * its seek bar, timer and icon, and because list rows are recycled, onMessageHasChanged checks
     * whether this holder still shows that message.
     */
    private MessagesCursorAdapter.ViewHolder playingAudioHolder;
    /**
     * Keeps playbackProgressUpdater reposting itself. When it turns false the updater draws the
     * finished state once and stops.
     */
    private boolean audioPlaying;



    /**
     * Cap the maximum size of pictures that we're going to be sending.
     */
    private int imageMaxWidth = 400, imageMaxHeight = 400;

    /**
     * Title to display in the action bar.
     */
    private String actionBarTitle = null;

    /**
     * Avatar filename of the contact or group, or null when there is none.
     */
    private String actionBarIconUrl = null;

    /**
     * Loaded in onActivityCreated from the chatId argument. The lifecycle, menu and click handlers
     * dereference it, so they rely on onActivityCreated having run.
     */
    private Chat chat;

    /**
     * Visible only while a recording is running. A release of the record button over it also
     * triggers its click.
     */
    private Button cancelRecordButton;

    private Chronometer recordChronometer;

    /**
     * Loaded only for chats of type 1; it is passed to the group information and settings screens.
     */
    private Group group;

    /**
     * The message list. A "load more" button is added as a header, so list positions are one
     * higher than cursor positions.
     */
    private ListView messagesListView;

    /**
     * All three must be granted before the record button does anything beyond asking for them.
     */
    private final ArrayList<String> recordPermissions = new ArrayList<String>(Arrays.asList(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /**
     * Needed before the camera picker opens.
     */
    private final ArrayList<String> cameraPermissions2 = new ArrayList<String>(Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /**
     * Needed before the gallery, audio and office pickers open and before stored files of pictures
     * or documents are opened from the list.
     */
    private final ArrayList<String> storagePermissions2 = new ArrayList<String>(Arrays.asList(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    private boolean unusedFlag = false;
    /**
     * Inflated once and reused on later onCreateView calls, so the listeners set up inside the
     * null check are wired only once per fragment instance.
     */
    private View rootView = null;
    /**
     * Set just before a picker or contact share is launched so that onStop does not finish the
     * activity for a hidden chat. onResume clears it, and setActivityResume can set it from
     * outside.
     */
    private boolean returningFromPicker = false;
    /**
     * True between view creation or resume and pause or stop. A regained audio focus restarts
     * playback only while it is true.
     */
    private boolean visible = false;

    /**
     * The download callbacks do no work in this fragment.
     */
    @Override
    public void onDownloadStarted(IFile file) {

    }

    @Override
    public void onDownloadProgressChanged(IFile file) {

    }

    @Override
    public void onDownloadFinished(IFile file) {
    }

    @Override
    public void onDownloadError(IFile file, String errorMessage) {

    }

    /**
     * Upload progress is not shown by this fragment; the upload callbacks do nothing.
     */
    public void onUploadStarted() {

    }

    public void onUploadProgressChanged(Integer percent) {

    }

    public void onUploadFinished(IFile file) {


    }

    public void onUploadError(String fileId) {


    }

    /**
     * Callbacks from the listener registry that was joined in onCreateView and onResume. The
     * single-message callback does nothing and the batch callback only logs.
     */
    @Override
    public void receivedNewMessage(IMessage message) {
    }

    @Override
    public <T extends Collection<IMessage> & List<IMessage>> void receivedNewMessages(T messages) {
        Log.d("MessagesFragment", "receivedNewMessages: ");
    }


    /**
     * Receives new message notifications while the chat is shown.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        // Registered in onResume with priority 2 and unregistered in onPause, so it runs only
        // while the chat is in the foreground.
        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.d("MessagesFragment.notificationBroadcastReceiver", "new messages notification received!");

            // Clears loadingMore so the reload that follows is handled as possible new messages
            // rather than as an older page being prepended.
            loadingMore = false;

            // The chat is on screen, so pending notifications are cancelled.
            Utils.cancelNotifications(getActivity());

            Bundle arguments = new Bundle();
            arguments.putLong("chat_id", chat.getId());

            // Sends the same request 42 with the chat id that onResume sends.
            Intent readIntent = Utils.createServiceIntent(getActivity(), 42, arguments);
            getActivity().startService(readIntent);

        }
    };

    /**
     * Turns on the options menu. The sensor orientation is applied only on a fresh creation, and
     * onResume applies it again in any case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MessagesFragment", "onCreate");

        Runtime.getRuntime();

        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Registers with the listener registry, hides the tab bar buttons and badges through the host
     * and builds the view the first time only. The emoticon popup, background, visibility flag,
     * last-seen timestamp and one-time hint run on every call.
     */
    @SuppressLint("NewApi")
    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ServiceLocator.getListenerRegistry().addListener(this);
        Log.d("MessagesFragment", "OnCreateView");
        eventsListener.hideTabBarButtons(true);
        eventsListener.hideBadges(true);
        // Resize mode makes the window shrink above the soft keyboard so the input bar stays
        // visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_messages, container, false);
            View view = rootView;

            preferences = new AppConfiguration(getActivity());


            messagesListView = (ListView) view.findViewById(android.R.id.list);

            // Long presses on rows lead to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(messagesListView);

            ImageButton sendButton = (ImageButton) view.findViewById(R.id.btnSend);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(v);
                }
            });
            cancelRecordButton = (Button) view.findViewById(R.id.quitRecordVoice);
            recordChronometer = (Chronometer) view.findViewById(R.id.chronometer);

            final ImageButton recordButton = (ImageButton) view.findViewById(R.id.btnRecordVoice);
            final MessagesFragment fragment = this;
            // A short click only shows a hint, because recording is started by a long press;
            // without the permissions it asks for them instead.
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PermissionHelper.areAllGranted(recordPermissions, getActivity())) {
                        Toast.makeText(getActivity(), R.string.recordVoiceMessage, Toast.LENGTH_LONG).show();
                    } else {
                        PermissionHelper.requestPermissions(recordPermissions, getActivity(), fragment, false, true);
                    }
                }
            });

            // A long press starts the recording and hides the input row. It then installs a touch
            // listener that waits for the finger to lift.
            recordButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (PermissionHelper.areAllGranted(recordPermissions, getActivity())) {
                        recordChronometer.setVisibility(View.VISIBLE);
                        cancelRecordButton.setVisibility(View.VISIBLE);
                        chatInputLayout.setVisibility(View.GONE);

                        // Setting the base to the current elapsed time makes the chronometer count
                        // from 00:00.
                        recordChronometer.setBase(SystemClock.elapsedRealtime());
                        recordChronometer.start();
                        startRecording(v);
                        // Installed in the middle of the press; the later move and up events of
                        // the same gesture reach it.
                        recordButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // Example: if the cancel button sits at window x 40 and is 100
                                // wide, a release at raw x 90 falls inside 40 to 140 on that axis.
                                touchRawX = (int) event.getRawX();
                                touchRawY = (int) event.getRawY();

                                int[] recordLocation = new int[2];
                                recordButton.getLocationInWindow(recordLocation);
                                int recordActionX = recordLocation[0];
                                int recordActionY = recordLocation[1];

                                int[] cancelLocation = new int[2];
                                cancelRecordButton.getLocationInWindow(cancelLocation);
                                int cancelActionX = cancelLocation[0];
                                int cancelActionY = cancelLocation[1];

                                // Released over the cancel button
                                if (event.getAction() == MotionEvent.ACTION_UP && touchRawX >= cancelActionX && touchRawX <= cancelActionX + cancelRecordButton.getWidth() && touchRawY >= cancelActionY && touchRawY <= cancelActionY + cancelRecordButton.getHeight()) {
                                    // Runs the cancel listener, which stops the recorder, restores
                                    // the input row and removes this touch listener. A release
                                    // outside both buttons matches neither branch, so the
                                    // recording goes on and this listener stays until a later
                                    // release over one of them.
                                    cancelRecordButton.performClick();
                                }
                                // Released over the record button
                                else if (event.getAction() == MotionEvent.ACTION_UP && touchRawX >= recordActionX && touchRawX <= recordActionX + recordButton.getWidth() && touchRawY >= recordActionY && touchRawY <= recordActionY + recordButton.getHeight()) {

                                    recordChronometer.setVisibility(View.GONE);
                                    cancelRecordButton.setVisibility(View.GONE);
                                    chatInputLayout.setVisibility(View.VISIBLE);

                                    // stopRecording releases the recorder, which finishes the file
                                    // that the metadata retriever reads next.
                                    recordChronometer.stop();
                                    stopRecording(v);

                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                    mmr.setDataSource(recordFile.getPath());
                                    // Duration in milliseconds as a string. For example "850"
                                    // leads to the too-short toast and deletes the file, while
                                    // "2300" sends it.
                                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    try {
                                        mmr.release();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    //Only send the recording if it is greater than 1000ms.
                                    if (duration != null && Integer.parseInt(duration) > 1000) {
                                        // Uses the chatId argument rather than chat.getId().
                                        eventsListener.onSendVoiceData(getArguments().getLong("chatId"), recordFile, requireReadConfirmation);
                                    }
                                    else{
                                        Toast.makeText(getActivity(), getString(R.string.too_short_recording), Toast.LENGTH_SHORT).show();
                                        recordFile.delete();
                                    }


                                    // Removing the listener makes later touches on the button
                                    // behave normally again.
                                    recordButton.setOnTouchListener(null);
                                }
                                // Returning false leaves the event to the button's default touch
                                // handling.
                                return false;
                            }
                        });
                    } else {
                        PermissionHelper.requestPermissions(recordPermissions, getActivity(), fragment, false, true);
                    }
                    // Consuming the long click stops the click listener's hint toast from also
                    // firing on release.
                    return true;
                }
            });

            // Cancels a running recording: the recorder is stopped and released and the file is
            // not sent.
            cancelRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    recordChronometer.setVisibility(View.GONE);
                    cancelRecordButton.setVisibility(View.GONE);
                    chatInputLayout.setVisibility(View.VISIBLE);

                    recordChronometer.stop();
                    stopRecording(v);
                    Toast.makeText(getActivity(), R.string.record_cancelled, Toast.LENGTH_LONG).show();
                    recordButton.setOnTouchListener(null);
                }
            });

            // Header button that starts request 82 for the chat and asks the loader for older
            // messages. Because loadingMore is set, the next onLoadFinished keeps the current row
            // in view instead of treating the load as new messages.
            Button loadMoreButton = new Button(getActivity());
            loadMoreButton.setText(getString(R.string.load_more));
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("chat", chat);
                    Intent i = Utils.createServiceIntent(getActivity(), 82,
                            bundle);
                    getActivity().startService(i);
                    if (messagesLoader != null) {
                        // The count includes the header row; restoreScrollPosition subtracts it
                        // from the count after the load.
                        previousItemCount = messagesListView.getAdapter().getCount();
                        messagesLoader.loadMoreMessages();
                        loadingMore = true;
                    }
                }
            });
            messagesListView.addHeaderView(loadMoreButton);

            messageInput = (EmojiconEditText) view.findViewById(R.id.txtMessage);

            ImageButton attachButton = (ImageButton) rootView.findViewById(R.id.imgAttach);
            final MessagesFragment messagesFragment = this;

            // The popup is built anew on every click, which is why the confirmation check state is
            // copied from the field each time.
            attachButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId() == R.id.action_attach_camera) {
                                // Set before the picker opens so that onStop, which runs while the
                                // picker is shown, does not finish the activity for a hidden chat.
                                returningFromPicker = true;
                                if (PermissionHelper.areAllGranted(cameraPermissions2, getActivity())) {
                                    // The camera opens the picker with the value 2 and the gallery
                                    // with 1. onImagesPickedFromImagePicker(paths, type) sends
                                    // type 2 as file attachments and scales any other type as
                                    // pictures.
                                    openImagePickerWithDescription(false, 2);
                                } else {
                                    PermissionHelper.requestPermissions(cameraPermissions2, getActivity(), messagesFragment, false, true);
                                }
                            } else if (item.getItemId() == R.id.action_attach_gallery) {
                                returningFromPicker = true;
                                if (PermissionHelper.areAllGranted(storagePermissions2, getActivity())) {
                                    openImagePickerWithDescription(false, 1);
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions2, getActivity(), messagesFragment, false, true);
                                }
                            } else if (item.getItemId() == R.id.action_attach_file) {
                                returningFromPicker = true;
                                // The generic file picker opens without a storage permission
                                // check, while the office entry asks for storage first.
                                openFilePicker();
                            } else if (item.getItemId() == R.id.action_attach_audio) {
                                returningFromPicker = true;
                                if (PermissionHelper.areAllGranted(storagePermissions2, getActivity())) {
                                    openFilePickerForType("audio/*");
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions2, getActivity(), messagesFragment, false, true);
                                }
                            } else if (item.getItemId() == R.id.action_attach_office) {
                                returningFromPicker = true;
                                if (PermissionHelper.areAllGranted(storagePermissions2, getActivity())) {
                                    openFilePicker();
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions2, getActivity(), messagesFragment, false, true);
                                }
                            } else if (item.getItemId() == R.id.action_attach_require_confirmation) {

                                //When already checked, toggle back.
                                if (item.isChecked()) {
                                    requireReadConfirmation = false;
                                    item.setChecked(false);
                                } else {
                                    requireReadConfirmation = true;
                                    item.setChecked(true);
                                }

                                // Rebuilding the options menu runs onPrepareOptionsMenu, which
                                // shows or hides the read-confirmation indicator.
                                getActivity().invalidateOptionsMenu();
                            } else if (item.getItemId() == R.id.action_attach_contact) {
                                returningFromPicker = true;
                                // Shares a contact into this chat; the flag is set so a hidden
                                // chat is not closed on return.
                                shareContact(false, 0, chat.getId());
                            }
                            return true;
                        }
                    });

                    popup.inflate(R.menu.message_attach_button);
                    // Shows the current value of requireReadConfirmation as the check mark.
                    popup.getMenu().findItem(R.id.action_attach_require_confirmation).setChecked(requireReadConfirmation);
                    popup.show();

                }
            });
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            chatInputLayout = (ViewGroup) view.findViewById(R.id.chatInputLayout);
            inputBarLayout = (ViewGroup) view.findViewById(R.id.inputBarLayout);

            // Lets the input bar follow the height of the soft keyboard.
            SoftKeyboardHeightWatcher.attach(inputBarLayout, TopBarSlidingLayout.instance);

            long chatId = getArguments().getLong("chatId");
            boolean groupDeleted = database.isGroupDeleted(chatId);
            // For a deleted group the whole input bar is hidden, so nothing can be composed or
            // recorded.
            if (groupDeleted) {
                inputBarLayout.setVisibility(View.GONE);


            }

            long firstUnread = getArguments().getLong("firstUnreadMessageId");

        }
        // Runs outside the null check, so a returning view picks up a changed background setting.
        // It relies on preferences having been created in the first build.
        changeChatBackgroundState();

        // The handler created here is the one onDestroyView calls dismiss() on.
        emojiconHandler = Utils.setupEmojiconPopup(rootView, getActivity(), messageInput);
        visible = true;
        // If the argument is missing, Bundle.getInt returns 0, which is not the -1 marker.
        // scrollToLastSeen then looks for a row with timestamp 0 and falls back to the bottom when
        // none matches.
        lastSeenTimestamp = getArguments().getInt("lastSeenTimestamp");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // One-time hint: after it has been shown, the preference is set to false and committed
        // synchronously, so the toast never appears again.
        boolean show = prefs.getBoolean("showNewMessageToast", true);
        if (show) {
            Toast.makeText(getActivity(), R.string.send_new_friend_message, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("showNewMessageToast", false).commit();
        }

        return rootView;
    }

    /**
     * Keeps the read-confirmation indicator in the action bar in step with the field after
     * invalidateOptionsMenu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (requireReadConfirmation) {
            menu.findItem(R.id.action_read_confirmation_true).setVisible(true);
        } else {
            menu.findItem(R.id.action_read_confirmation_true).setVisible(false);
        }
    }

    /**
     * Clears the pending request and lets PermissionHelper process the grant results. The action
     * that asked for the permissions is not run again here, so the user taps it once more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
    }

    /**
     * With hide_chat_background set, the background is removed. Otherwise the stored chat
     * settings' title is used as an image path and loaded as the background. When that path is
     * null, the current background stays as it is.
     */
    public void changeChatBackgroundState() {
        if (preferences.getBoolean("hide_chat_background", false) == true) { // background is off
            rootView.setBackground(null);
        } else { //background is on
            DisplayOptions displayOptions = database.getChatSettings();
            String chatBackgroundPath = displayOptions.getTitle();
            if (chatBackgroundPath != null) {
                Bitmap chatBackground = Utils.loadBitmap(chatBackgroundPath);
                BitmapDrawable d = new BitmapDrawable(getResources(), chatBackground);
                rootView.setBackground(d);

            }
        }
    }

    /**
     * Records from the microphone into a new temporary mp4 file with AAC audio. MediaRecorder
     * requires this order: source, output format, encoder, output file, then prepare and start.
     */
    public void startRecording(View v) {
        try {
            recordFile = Utils.createTempFile(getActivity(), "mp4");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(recordFile.getAbsolutePath());

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // stop recording sound
    public void stopRecording(View v) {
        try {
            mRecorder.stop();
        } catch (IllegalStateException e) {
            //  it is called before start()
            e.printStackTrace();
        } catch (RuntimeException e) {
            // no valid audio/video data has been received
            e.printStackTrace();
        } finally {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Joins the listener registry, the EventBus and the notification broadcast, marks the chat as
     * read through request 42 and starts the loader. For chats of any type other than 1 it also
     * requests the contact through request 7, unless an image pick just returned.
     */
    @Override
    public void onResume() {
        ServiceLocator.getListenerRegistry().addListener(this);
        Log.d("MessagesFragment", "onResume");

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        EventBus.getDefault().register(this);
        Log.d("MessagesFragment", "registered eventBusMessagesFragment");
        super.onResume();
        visible = true;
        returningFromPicker = false;

        Bundle arguments = new Bundle();
        // Uses the chat loaded in onActivityCreated, which runs before the first onResume.
        arguments.putLong("chat_id", chat.getId());

        Intent readIntent = Utils.createServiceIntent(getActivity(), 42, arguments);

        getActivity().startService(readIntent);

        // Skipped once after the image picker; onPause clears imagePickerUsed again.
        if (!imagePickerUsed && chat.getType() != 1) {

            Bundle contactArgs = new Bundle();
            contactArgs.putLong("userId", chat.getUserId());
            contactArgs.putInt("siteId", chat.getSiteId());
            contactArgs.putInt("type", chat.getType());

            Intent userInfoIntent = Utils.createServiceIntent(getActivity(), 7, contactArgs);
            getActivity().startService(userInfoIntent);
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction("at.g4g.shakeit.notificationbroadcast.EVENT");
        // Priority 2 orders this receiver ahead of lower-priority receivers of an ordered
        // broadcast.
        filter.setPriority(2);
        getActivity().registerReceiver(notificationReceiver, filter);
        Log.d("MessagesFragment", "registered notificationBroadcastReceiver");

        // Loader id 0 reconnects to the existing loader on later resumes; onCreateLoader runs only
        // when none exists.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Mirrors onResume. It also resets the first-load scroll state and releases any audio player
     * together with its focus listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        ServiceLocator.getListenerRegistry().removeListener(this);
        loadingMore = false;
        // The next resume scrolls to the last seen message again.
        firstLoad = true;


        EventBus.getDefault().unregister(this);
        Log.d("MessagesFragment", "unregistered eventBusMessagesFragment");

        getActivity().unregisterReceiver(notificationReceiver);
        Log.d("MessagesFragment", "unregistered notificationBroadcastReceiver");

        imagePickerUsed = false;
        visible = false;
        // Stops the clip if it is playing, releases the player and gives up audio focus. The focus
        // listener is also cleared so it cannot restart playback.
        if (mPlayer != null) {

            if (mPlayer.isPlaying()) {
                mPlayer.stop();

            }
            mPlayer.release();
            mPlayer = null;
            if (audioListener != null) {

                audioManager.abandonAudioFocus(audioListener);
                audioListener = null;

            }
        }
    }

    /**
     * Finishes the activity when the chat has been hidden, unless a picker launched from here is
     * in front. It saves the draft text, hides the keyboard and tears down audio as onPause does.
     */
    @Override
    public void onStop() {

        if (database.isChatHidden(chat.getId()) && returningFromPicker == false) {

            getActivity().finish();

        }
        Log.d("MessagesFragment", "onStop");
        super.onStop();
        // The draft is stored per chat id and restored into messageInput in onActivityCreated.
        database.setChatInputText(chat.getId(), messageInput.getText().toString());
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        visible = false;
        if (mPlayer != null) {

            if (mPlayer.isPlaying()) {
                mPlayer.stop();

            }
            mPlayer.release();
            mPlayer = null;
            if (audioListener != null) {

                audioManager.abandonAudioFocus(audioListener);
                audioListener = null;

            }
        }
        // Stops the 200 ms progress loop of playbackProgressUpdater.
        audioPlaying = false;
    }


    /**
     * greenrobot EventBus calls this method on the main thread for every TaskResult posted while
     * the fragment is registered, which is between onResume and onPause.
     */
    public void onEventMainThread(TaskResult event) {
        Log.d("MessagesFragment", "serviceBusEvent");
        int requestType = event.getCount();
        // 24 and 75 are the requests started by the unblock dialog in sendMessage; success is the
        // result's active flag.
        if (requestType == 24 || requestType == 75) {
            Boolean success = Boolean.valueOf(event.isActive());
            if (success) {
                // The settings are read again so the decision uses the values written by the
                // finished request.
                ContactSettings contactSettings = database.getContactSettings(contact.getUserId(), contact.getSiteId(), "contact_setting");
                // Goes on once at least one of the two restrictions is cleared. When the dialog
                // started both requests, allowSendWarning is false, so the first result only sets
                // it back to true and the second result sends. With a single request the flag is
                // already true and its result sends right away.
                if (!contactSettings.isContactLocked() || !database.getChatSettings().isSound()) {
                    if (allowSendWarning) {
                        // The text is still in the input, so sendMessage reads it again and sends
                        // it.
                        sendMessage(null);
                    } else {
                        allowSendWarning = true;
                    }
                }

            }
        }

    }


    /**
     * Lowered by the unblock dialog when it starts two requests, so that only the second result
     * resends the message.
     */
    boolean allowSendWarning = true;

    /**
     * Leaves the listener registry; onPause has already done this once.
     */
    @Override
    public void onDestroy() {
        ServiceLocator.getListenerRegistry().removeListener(this);
        Log.d("MessagesFragment", "onDestroy");
        super.onDestroy();
    }

    /**
     * Dismisses the emoticon popup of the current view before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        Log.d("MessagesFragment", "onDestroyView");
        emojiconHandler.dismiss();
        super.onDestroyView();
    }


    /**
     * The settings item is shown only for chats of type 1. The read-confirmation indicator and the
     * background check mark are set from the current state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.messages_fragment, menu);
        if (chat.getType() != 1) {
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        if (requireReadConfirmation) {
            menu.findItem(R.id.action_read_confirmation_true).setVisible(true);
        } else {
            menu.findItem(R.id.action_read_confirmation_true).setVisible(false);
        }
        menu.findItem(R.id.action_hide_chat_background).setChecked(preferences.getBoolean("hide_chat_background", false));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Chooses one of four context menus by chat type and the row's contentType. Forwardable menus
     * are used for file-carrying types, and in single chats also for type 1. The copy-picture
     * entry is removed from those menus. The user's own messages lose the report entry, and in
     * single chats other people's messages lose the details entry. Chats of other types get no
     * items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The position counts the header row, and getItemAtPosition accounts for it when it
        // returns the cursor for the message.
        Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);
        int contentType = cursor.getInt(cursor.getColumnIndex("contentType"));
        if (chat.getType() == 1) {

            MenuInflater inflater;

            if (contentType == 3 || contentType == 2 || contentType == 4 || contentType == 5 || contentType == 8) {
                inflater = getActivity().getMenuInflater();
                Pair<Long, Integer> localUser = preferences.getLoginPair();
                inflater.inflate(R.menu.messages_fragment_context_groupchat_forwardable, menu);
                menu.removeItem(R.id.conmenu_copy_message_picture_to_clipboard);
                // The comparison unboxes the pair's Long and Integer, so it compares values and
                // not references.
                if (localUser.first == cursor.getLong(cursor.getColumnIndex("senderId")) && localUser.second == cursor.getInt(cursor.getColumnIndex("senderSiteId"))) {
                    menu.removeItem(R.id.action_report_abuse);
                }
            } else {
                inflater = getActivity().getMenuInflater();
                Pair<Long, Integer> localUser = preferences.getLoginPair();
                inflater.inflate(R.menu.messages_fragment_context_groupchat, menu);
                if (localUser.first == cursor.getLong(cursor.getColumnIndex("senderId")) && localUser.second == cursor.getInt(cursor.getColumnIndex("senderSiteId"))) {
                    menu.removeItem(R.id.action_report_abuse);
                }
            }
        } else if (chat.getType() == 0) {

            if (contentType == 3 || contentType == 2 || contentType == 4 || contentType == 5 || contentType == 1 || contentType == 8) {
                MenuInflater inflater = getActivity().getMenuInflater();

                Pair<Long, Integer> localUser = preferences.getLoginPair();
                inflater.inflate(R.menu.messages_fragment_context_singlechat_forwardable, menu);
                menu.removeItem(R.id.conmenu_copy_message_picture_to_clipboard);
                if (localUser.first == cursor.getLong(cursor.getColumnIndex("senderId")) && localUser.second == cursor.getInt(cursor.getColumnIndex("senderSiteId"))) {
                    menu.removeItem(R.id.action_report_abuse);
                } else {
                    menu.removeItem(R.id.action_message_details);
                }
            } else {
                MenuInflater inflater = getActivity().getMenuInflater();
                Pair<Long, Integer> localUser = preferences.getLoginPair();
                inflater.inflate(R.menu.messages_fragment_context_singlechat, menu);
                if (localUser.first == cursor.getLong(cursor.getColumnIndex("senderId")) && localUser.second == cursor.getInt(cursor.getColumnIndex("senderSiteId"))) {
                    menu.removeItem(R.id.action_report_abuse);
                } else {
                    menu.removeItem(R.id.action_message_details);
                }
            }
        }

        Visit visit = database.getMessageFlags(cursor.getLong(cursor.getColumnIndex("_id")));
        if (visit != null && visit.getScore() == 2) {
        }

        super.onCreateContextMenu(menu, view, menuInfo);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each branch reads the long-pressed row through info.position. Branches without their own
     * return fall through to the super call at the end, whose result is returned.
     */
    @TargetApi(11)
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.action_contactsettings) {

            // Opens the sender's contact settings. If the user lookup throws, nothing is shown and
            // the item still counts as handled.
            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);
            long senderId = cursor.getLong(cursor.getColumnIndex("senderId"));
            int senderSiteId = cursor.getInt(cursor.getColumnIndex("senderSiteId"));

            User selectedUser;
            try {
                selectedUser = database.getUserByUserId(senderId, senderSiteId);
            } catch (ModelException e) {
                e.printStackTrace();
                return true;
            }
            eventsListener.onShowContactSettings(selectedUser);
            return true;

        } else if (item.getItemId() == R.id.action_forward) {
            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);
            // Rows without a filename cannot be shared, and the same toast is shown when sharing
            // throws.
            if (cursor.isNull(cursor.getColumnIndex("filename"))) {

                Toast.makeText(this.getActivity(), R.string.cannot_send_file_intent, Toast.LENGTH_LONG).show();
            } else {
                try {
                    String filePath = cursor.getString(cursor.getColumnIndex("filename"));
                    int storageType = cursor.getInt(cursor.getColumnIndex("storageType"));
                    Utils.shareFile(getActivity(), filePath, storageType);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this.getActivity(), R.string.cannot_send_file_intent, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        } else if (item.getItemId() == R.id.action_copytext) {

            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);
            int contenType = cursor.getInt(cursor.getColumnIndex("contentType"));

            if (contenType == 0) {
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // For contentType 0 the content column holds Base64-encoded UTF-8 text, which is
                // decoded before it is copied.
                String plainContent = new String(android.util.Base64.decode(content, Base64.DEFAULT), Charset.forName("UTF-8"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("shakeit", plainContent));
                }
            }
            return true;

        } else if (item.getItemId() == R.id.action_message_details) {

            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);

            // Replaces the fragment container with the details screen for this row's _id, keeps
            // this fragment on the back stack and locks the orientation to portrait.
            Fragment msgDetailsFrag = new MessagesDetailsFragment();
            long msgId = cursor.getLong(cursor.getColumnIndex("_id"));

            Bundle args = new Bundle();
            args.putLong("message_id", msgId);
            args.putSerializable("chat", chat);
            msgDetailsFrag.setArguments(args);

            // Begin the transaction
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);
            ft.replace(R.id.fragment_container, msgDetailsFrag);

            ft.addToBackStack(null);

            ft.commit();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        else if (item.getItemId() == R.id.action_send_again) {

            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);

            // Request 49 receives the local _id of the message to send again.
            Bundle conArgs = new Bundle();
            conArgs.putLong("message_id", cursor.getLong(cursor.getColumnIndex("_id")));

            Intent i = Utils.createServiceIntent(getActivity(), 49,
                    conArgs);
            getActivity().startService(i);
            return true;

        } else if (item.getItemId() == R.id.action_save_file) {

            // Maps the message's contentType to a public directory: 3 to pictures, 2 to podcasts,
            // 4 to movies and 8 to music. For example, a type 8 row is saved under
            // DIRECTORY_MUSIC. Type 5 opens the save dialog with an empty suggested name instead,
            // and other types do nothing.
            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);

            // Check the contentType that identifies the whole message not the specific file
            int contentType = cursor.getInt(cursor.getColumnIndex("contentType"));
            Log.d("ContenType", String.valueOf(contentType));
            // The full path is the storage root for the file's storage type joined with its stored
            // file name.
            StoredFile storedFile = database.getFileById(cursor.getLong(cursor.getColumnIndex("fileId")));
            String filename = Utils.getStoragePath(getActivity(), storedFile.getStorageType()) + storedFile.getFileName();
            if (contentType == 3) {

                eventsListener.onSaveFile(filename,
                        Environment.DIRECTORY_PICTURES);
            } else if (contentType == 2) {

                eventsListener.onSaveFile(filename,
                        Environment.DIRECTORY_PODCASTS);
            } else if (contentType == 4) {

                eventsListener.onSaveFile(filename,
                        Environment.DIRECTORY_MOVIES);
            } else if (contentType == 8) {

                eventsListener.onSaveFile(filename,
                        Environment.DIRECTORY_MUSIC);

            } else if (contentType == 5) {

                eventsListener.onOpenSaveFileDialog(cursor.getLong(cursor.getColumnIndex("fileId")), "");
            }

        } else if (item.getItemId() == R.id.conmenu_copy_message_picture_to_clipboard) {

            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);

            try {
                // Errors from the host while copying are only logged.
                eventsListener.onCopyPictureMessageToClipboard(cursor.getLong(cursor.getColumnIndex("fileId")));
            } catch (Exception e) {
                Log.e("Error", "MessagesFragment - copy to clipboard: " + e);
            }

        } else if (item.getItemId() == R.id.action_delete_message) {

            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);

            // Deletes the message by its local _id and then writes the chat record back through
            // updateChat.
            database.deleteMessage(cursor.getLong(cursor.getColumnIndex("_id")));

            database.updateChat((ChatRecord) chat);

        } else if (item.getItemId() == R.id.action_report_abuse) {
            // Every branch opens ReportAbuseActivity with contentType 2 and the message's server
            // id and site id. Only rows of contentType 3 also pass the local image path; if
            // resolving that path fails, the report opens without it.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Cursor cursor = (Cursor) messagesListView.getItemAtPosition(info.position);
            int contentType = cursor.getInt(cursor.getColumnIndex("contentType"));
            long messageId = cursor.getLong(cursor.getColumnIndex("messageId"));
            long siteId = cursor.getLong(cursor.getColumnIndex("messageSiteId"));

            if (contentType == 3) {

                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType", 2);
                intent.putExtra("objectId", messageId);
                intent.putExtra("siteId", siteId);

                try {
                    StoredFile storedFile = database.getFileById(cursor.getLong(cursor.getColumnIndex("fileId")));
                    String filename = Utils.getStoragePath(getActivity(), storedFile.getStorageType()) + storedFile.getFileName();
                    intent.putExtra("imagePath", filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(intent);

            } else if (contentType == 2) {

                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType", 2);
                intent.putExtra("objectId", messageId);
                intent.putExtra("siteId", siteId);
                startActivity(intent);
            } else if (contentType == 4 || contentType == 8) {

                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType", 2);
                intent.putExtra("objectId", messageId);
                intent.putExtra("siteId", siteId);
                startActivity(intent);

            } else if (contentType == 5) {

                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType", 2);
                intent.putExtra("objectId", messageId);
                intent.putExtra("siteId", siteId);
                startActivity(intent);

            } else {

                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType", 2);
                intent.putExtra("objectId", messageId);
                intent.putExtra("siteId", siteId);
                startActivity(intent);
            }

        }

        return super.onContextItemSelected(item);

    }

    /**
     * Binds the host as the events listener; an activity that does not implement the interface
     * fails here with a descriptive ClassCastException.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            eventsListener = (MessagesFragmentEventsListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement MessagesFragmentEventsListener");
        }
    }

    /**
     * onActivityCreated runs before this, so the title is normally the chat label. The app name is
     * used only when no label was set. The icon is pushed only when an avatar exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (actionBarTitle == null) {
            actionBarTitle = getString(R.string.app_name);

        }

        eventsListener.setActionBarTitle(actionBarTitle);

        if (actionBarIconUrl != null) {
            eventsListener.setActionBarIcon(actionBarIconUrl);
        }
    }

    /**
     * Loads the chat from the chatId argument, restores the draft and sets the title. It loads the
     * contact for type 0 or the group for type 1, then creates the adapter and requests the user
     * info.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ShakeItDatabase db = ShakeItDatabase.getInstance(getActivity());

        long chatId = getArguments().getLong("chatId");

        chat = null;
        try {
            chat = db.getChatById(chatId);
        } catch (ModelException e) {
            e.printStackTrace();
        }

        String text = db.getChatInputText(chat.getId());

        if (text != null) {
            messageInput.setText(text);

        }
        actionBarTitle = db.getChatLabel(chatId);

        if (chat.getType() == 0) {
            try {
                contact = db.getUserByUserId(chat.getUserId(), chat.getSiteId());
                if (contact != null) {
                    ContactSettings contactSettings = db.getContactSettings(contact.getUserId(), contact.getSiteId(), "contact_setting");
                    // Contact-specific settings win; otherwise the global chat settings' pinned
                    // flag decides the default for requiring read confirmation.
                    if (contactSettings.isNotGlobal()) {
                        requireReadConfirmation = contactSettings.isAlwaysSendReadConfirmation();
                    } else {
                        DisplayOptions displayOptions = db.getChatSettings();
                        requireReadConfirmation = displayOptions.isPinned();
                    }
                    if (contact.getAvatarFilename() != null) {
                        actionBarIconUrl = contact.getAvatarFilename();
                    } else {
                        actionBarIconUrl = null;
                    }
                }
            } catch (ModelException e) {
                e.printStackTrace();
            }
        } else if (chat.getType() == 1) {

            try {
                group = db.getGroup(chat.getUserId(), chat.getSiteId());
                if (group != null && group.getAvatarFilename() != null) {
                    actionBarIconUrl = group.getAvatarFilename();
                } else {
                    actionBarIconUrl = null;
                }
            } catch (ModelException e) {
                e.printStackTrace();
            }
        }

        // Created without a cursor; onLoadFinished swaps one in. The fragment is passed as the
        // MessageChangeListener, so row binds report back through onMessageHasChanged.
        messagesAdapter = new MessagesCursorAdapter(getActivity(), null, false, chat, this);

        requestUserInfo();

        setListAdapter(messagesAdapter);
    }

    /**
     * Sends request 54 with the same userId, siteId and type keys that onResume uses for request
     * 7.
     */
    private void requestUserInfo() {
        Bundle contactArgs = new Bundle();
        contactArgs.putLong("userId", chat.getUserId());
        contactArgs.putInt("siteId", chat.getSiteId());
        contactArgs.putInt("type", chat.getType());

        Intent userInfoIntent = Utils.createServiceIntent(getActivity(), 54, contactArgs);
        getActivity().startService(userInfoIntent);
    }

    /**
     * Prepares a new player for the file asynchronously. When prepared, it starts playback, begins
     * the progress loop and binds the seek bar of playingAudioHolder to the clip's length. If the
     * data source fails, a toast is shown and nothing is prepared.
     */
    private void playAudio(String path, final AudioManager.OnAudioFocusChangeListener listener) {

        mPlayer = new MediaPlayer();
        Uri audioPath = Uri.fromFile(new File(path));
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mPlayer.setDataSource(getActivity(), audioPath);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getActivity(), "Beim Abspielen des Sound Clips ist ein Fehler aufgetreten.", Toast.LENGTH_LONG).show();
            return;
        }
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("MessagesFragment", "Audio stream prepared - starting playback");
                audioPlaying = true;
                // The updater is run before start so the first tick shows position zero. It then
                // reposts itself every 200 ms while audioPlaying is true.
                playbackProgressUpdater.run();
                mPlayer.start();

                if (playingAudioHolder != null) {

                    // Remembers which message the player belongs to; onMessageHasChanged and the
                    // click handler compare against it.
                    playingMessageId = playingAudioHolder.messageId;

                    playingAudioHolder.audioSeekBar.setEnabled(true);
                    playingAudioHolder.audioSeekBar.setOnSeekBarChangeListener(MessagesFragment.this);
                    // The seek bar range is the duration in milliseconds, so progress values can
                    // be passed straight to seekTo.
                    playingAudioHolder.audioSeekBar.setMax(mPlayer.getDuration());

                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("MessagesFragment", "MediaPlayer playback stopped - releasing audio focus.");
                // The next updater tick draws the finished state and ends the loop.
                audioPlaying = false;

            }
        });
        mPlayer.prepareAsync();

    }

    /**
     * Acts on the clicked row by its contentType. Pictures open in the image viewer, documents and
     * media are downloaded or opened, audio is played, type 6 asks before sending a read
     * confirmation, and type 1 shows a shared contact.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("MessagesFragment", "onListItemClick: position = " + position);
        Cursor c = (Cursor) l.getItemAtPosition(position);

        int contentType = c.getInt(c.getColumnIndex("contentType"));
        if (contentType == 3) {

            // check r-w permission.
            if (PermissionHelper.areAllGranted(storagePermissions2, getActivity())) {

                int storageType = c.getInt(c.getColumnIndex("storageType"));
                // The path is the storage root of the row's storage type followed by its filename.
                String filename = Utils.getStoragePath(getActivity(), storageType) + c.getString(c.getColumnIndex("filename"));
                eventsListener.onShowImageInImageViewer(filename);
            } else {
                PermissionHelper.requestPermissions(storagePermissions2, getActivity(), this, false, true);
            }

        } else if (contentType == 5 || contentType == 8 || contentType == 4) {
            // check r-w permission.

            if (PermissionHelper.areAllGranted(storagePermissions2, getActivity())) {
                // A missing file is requested for download. A file that exists but is still
                // downloading only shows a toast. A finished file is opened with ACTION_VIEW.
                int storageType = c.getInt(c.getColumnIndex("storageType"));
                String absolutePath = Utils.getStoragePath(getActivity(), storageType) + c.getString(c.getColumnIndex("filename"));
                if (!Utils.fileExists(absolutePath)) {
                    Utils.requestDownload(absolutePath, getActivity());
                } else {

                    if (Utils.isDownloadFinished(absolutePath, this.getActivity())) {

                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type comes from the file extension. For example "report.pdf"
                        // gives "pdf" and "application/pdf"; an unknown extension gives null, and
                        // then only the data Uri is set.
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(FilenameUtils.getExtension(absolutePath));
                        if (mimeType != null) {
                            intent.setDataAndType(Uri.fromFile(new File(absolutePath)), mimeType);
                        } else {
                            intent.setData(Uri.fromFile(new File(absolutePath)));
                        }
                        // Without a matching app, the ActivityNotFoundException is turned into a
                        // toast.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(this.getActivity(), "No handler for this type of file.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this.getActivity(), R.string.still_downloading, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                PermissionHelper.requestPermissions(storagePermissions2, getActivity(), this, false, true);
            }
        } else if (contentType == 2) {

            int storageType = c.getInt(c.getColumnIndex("storageType"));
            final String path = Utils.getStoragePath(getActivity(), storageType) + c.getString(c.getColumnIndex("filename"));


            // check if an audio is playing on another listitem when we are clicking a new listview item

            if (playingAudioHolder != null) {

                // A click on a different audio row resets the old row's seek bar and icon, moves
                // playingAudioHolder to the new row and releases the old player, so the code below
                // prepares a fresh one. A click on the row already playing leaves the player
                // alone; because mPlayer stays non-null, the focus request below does not start a
                // new clip.
                if (playingMessageId != ((MessagesCursorAdapter.ViewHolder) v.getTag()).messageId) {

                    playingAudioHolder.audioSeekBar.setEnabled(false);
                    playingAudioHolder.audioSeekBar.setOnSeekBarChangeListener(null);


                    playingAudioHolder.audioIcon.setImageResource(R.drawable.ic_action_mic);
                    playingAudioHolder = (MessagesCursorAdapter.ViewHolder) v.getTag();

                    if (mPlayer != null) {

                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();

                        }

                        mPlayer.release();
                        mPlayer = null;
                        if (audioListener != null) {

                            audioManager.abandonAudioFocus(audioListener);

                        }
                    }

                }

            } else {
                playingAudioHolder = (MessagesCursorAdapter.ViewHolder) v.getTag();
            }

            // Created per click and bound to this clip's path. Gaining focus while visible
            // recreates or resumes playback at full volume. A permanent loss releases the player,
            // a short loss pauses it, and a duckable loss lowers the volume to 0.1.
            final AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN && visible) { // gained audio focus.
                        Log.d("MessagesFragment", "onAudioFocusChange: AUDIOFOCUS_GAIN (_Re_-gained focus)");
                        // change UI representation - mPlayer could still be running...
                        if (mPlayer == null) {

                            // The player was released on an earlier loss, so the clip is prepared
                            // again from the start with this same listener.
                            playAudio(path, this);

                        } else if (!mPlayer.isPlaying()) {

                            audioPlaying = true;
                            playbackProgressUpdater.run();
                            mPlayer.start();

                        }
                        if (mPlayer != null) {
                            mPlayer.setVolume(1.0f, 1.0f);
                        }

                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { // lost audio focus for instance when another app starts and has gained focus.
                        Log.d("MessagesFragment", "onAudioFocusChange: AUDIOFOCUS_LOSS");
                        if (mPlayer != null) {
                            if (mPlayer.isPlaying()) mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                            audioManager.abandonAudioFocus(this);
                        }

                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { // lost audio focus, can get back eventually.
                        Log.d("MessagesFragment", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");

                        if (mPlayer != null) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.pause();

                            }
                        }

                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { // does not mean that we lost focus!
                        Log.d("MessagesFragment", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if (mPlayer != null && mPlayer.isPlaying())
                            mPlayer.setVolume(0.1f, 0.1f);
                    }

                }
            };
            // Kept so onPause, onStop and a switch to another row can abandon this focus request.
            audioListener = listener;

            // Asks for short-term focus on the music stream. A failed request only shows a toast;
            // a granted one starts playback.
            final int request = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (request == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Toast.makeText(this.getActivity(), "Zur Zeit kann die Wiedergabe nicht gestartet werden.", Toast.LENGTH_LONG).show();

            } else if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                Log.d("MessagesFragment", "Request for audiofocus granted!");
                // Only creates a player when none exists; an existing one is left as is.
                if (mPlayer == null) {
                    playAudio(path, listener);
                }
            }


        } else if (contentType == 6) {

            // The dialog sends request 43 with both the server message id pair and the local _id,
            // together with the chat.
            final long messageId = c.getLong(c.getColumnIndex("messageId"));
            final int messageSiteId = c.getInt(c.getColumnIndex("messageSiteId"));
            final long dbMessageId = c.getLong(c.getColumnIndex("_id"));

            long timestamp = c.getLong(c.getColumnIndex("timestamp"));

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.send_read_confirmation))
                    .setMessage(getString(R.string.really_send_read_confirmation))
                    .setPositiveButton(R.string.ok,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    Bundle bundle = new Bundle();
                                    bundle.putLong("messageId", messageId);
                                    bundle.putInt("messageSiteId", messageSiteId);
                                    bundle.putLong("message_id", dbMessageId);
                                    bundle.putSerializable("chat", chat);

                                    Intent i = Utils.createServiceIntent(getActivity(), 43, bundle);
                                    getActivity().startService(i);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            null).create();
            dialog.show();
        } else if (contentType == 1) {

            // The Base64 payload is read little-endian: 8 bytes of user id, 4 bytes of site id,
            // then the rest as UTF-8 text. For example, a 30-byte payload leaves 18 bytes of text.
            ByteBuffer buffer = ByteBuffer.wrap(android.util
                    .Base64.decode(c.getString(c.getColumnIndex("content")), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN);
            long userId = buffer.getLong();
            int siteId = buffer.getInt();

            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            // When both ids are zero, the text itself is shown as contact details. Otherwise the
            // user is looked up and the profile is shown only if the user is found.
            if (userId == 0 && siteId == 0) {
                String contactData = new String(data, Charset.forName("UTF-8"));
                if (contactData != null) {
                    eventsListener.onShowContactDetails(contactData);
                }
            } else {
                User user;
                UserDao dao = ServiceLocator.getUserDao();
                try {
                    user = (User) dao.getUserById(getActivity(), userId, siteId);
                } catch (NotInDatabaseException e) {
                    e.printStackTrace();
                    user = null;
                }

                if (user != null) {
                    eventsListener.onShowUserProfile(user);
                }
            }
        }

    }


    /**
     * Turns the image spans in the input into plain markers or picture sends. It then sends the
     * remaining text directly, or first offers to lift the contact lock and the global
     * restriction.
     */
    protected void sendMessage(
            View v) {

        Editable text = messageInput.getEditableText();


        boolean replaceCompleted = false;
        // Each emoticon replacement changes the text and the span offsets, so the loop breaks and
        // fetches the spans again until one full pass replaces nothing.
        while (!replaceCompleted) {
            replaceCompleted = true;
            for (Object v1 : text.getSpans(0, text.length(), Object.class)) {
                if (v1 instanceof ImageSpan) {

                    ImageSpan iSpan = (ImageSpan) v1;
                    int start = text.getSpanStart(v1);
                    int end = text.getSpanEnd(v1);
                    String resource = iSpan.getSource();
                    StringTokenizer st = new StringTokenizer(resource, ".");
                    Log.d(resource, String.valueOf(resource.split("/").length));
                    // A source containing a slash is taken as a file path. The span's text is
                    // removed and the file is sent as an unscaled picture without a caption.
                    if(resource.split("/").length > 1) {
                        text.replace(start, end, "");

                        File picture = new File(resource);
                        eventsListener.onSendPicture(getArguments().getLong("chatId"), picture, requireReadConfirmation, false , "");
                    } else {
                        if (st.hasMoreTokens()) {
                            // Wraps the source's text before its first dot in markers. For
                            // example, a source "smile.png" becomes "###EMOsmileEMO###".
                            text.replace(start, end, "###EMO" + st.nextToken() + "EMO###");
                            text.removeSpan(v1);
                            replaceCompleted = false;
                            break;

                        }
                    }
                }
            }
        }
        // This local shadows the field; the field is reached through this.messageInput below.
        String messageInput = text.toString();
        // Empty text after the span pass sends nothing more, so a message made only of picture
        // spans sends just the pictures.
        if (!messageInput.isEmpty()) {


            // A null contact means a group chat or a contact that could not be loaded, so the text
            // is sent without any lock check.
            if (contact == null) {
                eventsListener.onSendMessage(getArguments().getLong("chatId"), messageInput, requireReadConfirmation);
                this.messageInput.setText("");
            } else {
                final ContactSettings contactSettings = database.getContactSettings(contact.getUserId(), contact.getSiteId(), "contact_setting");
                final DisplayOptions displayOptions = database.getChatSettings();
                // Sends only when the contact is not locked and the global sound flag of the chat
                // settings is off; either one leads to the unblock dialog.
                if (!contactSettings.isContactLocked() && !displayOptions.isSound()) {
                    eventsListener.onSendMessage(getArguments().getLong("chatId"), messageInput, requireReadConfirmation);
                    this.messageInput.setText("");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(R.string.no_message_blocked)
                            .setCancelable(false)
                            .setPositiveButton(R.string.request_accept,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            // With both restrictions set, two requests will report
                                            // back, so the first result must not resend.
                                            if (contactSettings.isContactLocked() && displayOptions.isSound())
                                                allowSendWarning = false;

                                            // The unlocked settings and the contact go to request
                                            // 24. Its TaskResult later resends the message through
                                            // onEventMainThread.
                                            if (contactSettings.isContactLocked()) {
                                                contactSettings.setContactLocked(false);

                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("contactsettings", contactSettings);
                                                bundle.putSerializable("user", contact);

                                                Intent i = Utils.createServiceIntent(getActivity(), 24, bundle);
                                                getActivity().startService(i);
                                            }
                                            if (displayOptions.isSound()) {

                                                // Clears the stored lock preference and starts
                                                // request 75 with the application context.
                                                preferences.put("chat_contact_locked", Boolean.valueOf(false));
                                                Intent i = Utils.createServiceIntent(getActivity().getApplicationContext(), 75, null);
                                                getActivity().startService(i);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.request_deny,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }


            }

        }
    }

    /**
     * Profile and clear-log are handled here and return true. Every other item, including the
     * background toggle and the group settings, is also passed to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;


        if (item.getItemId() == R.id.action_profile_user) {

            if (chat.getType() == 1) {
                eventsListener.onShowGroupInformation(group);
            } else {
                eventsListener.onShowUserProfile(contact);
            }
        } else if (item.getItemId() == R.id.action_clear_chatlog) {

            // After confirmation, request 22 receives the chat's type, userId and siteId.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Clear Chat Log")
                    .setMessage("Really clear chat log?")
                    .setPositiveButton(R.string.ok,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", chat.getType());
                                    bundle.putLong("userId", chat.getUserId());
                                    bundle.putInt("siteId", chat.getSiteId());

                                    Intent i = Utils.createServiceIntent(getActivity(), 22, bundle);
                                    getActivity().startService(i);
                                }
                            })
                    .setNegativeButton(R.string.cancel,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).create();
            dialog.show();
        } else {
            if (item.getItemId() == R.id.action_hide_chat_background) {
                // Checkable options items do not toggle themselves, so the state is flipped by
                // hand and stored before the background is redrawn.
                item.setChecked(!item.isChecked());
                preferences.put("hide_chat_background", Boolean.valueOf(item.isChecked()));
                changeChatBackgroundState();
            } else if (item.getItemId() == R.id.action_settings) {

                // Opens the group-notification page of the settings for this chat's group.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("page", "group_notifications");
                intent.putExtra("group", group);
                startActivity(intent);
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The overload without a type is left empty.
     */
    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> paths) {

    }

    /**
     * Type 2 sends the picked files as plain attachments without scaling; any other type scales
     * them as pictures with no captions.
     */
    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> paths, int type) {


        imagePickerUsed = true;

        if (type == 2) {

            onFilesPicked(paths.toArray(new File[paths.size()]));


        } else {

            onImagesPickedFromImagePicker(paths, null);

        }
    }

    /**
     * Looks the chat up again by the chatId argument and chooses the query: for example, with
     * show_hidden_chats false and a hidden chat, the query without hidden messages is used. The
     * created loader is kept so the "load more" button can call it.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        long chatId = getArguments().getLong("chatId");

        Chat chat = null;
        try {
            chat = database.getChatById(chatId);
        } catch (ModelException e) {
            e.printStackTrace();
        }

        BaseConfiguration config = new AppConfiguration(getActivity().getApplicationContext());

        boolean hiddenChat = database.isChatHidden(chat.getId());

        if (!config.getBoolean("show_hidden_chats", true) && hiddenChat) {

            messagesLoader = new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.messageswithouthiddenmessages", new Object[]{chatId});
        } else {

            messagesLoader = new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.messages", new Object[]{chatId});
        }

        return messagesLoader;
    }

    /**
     * Takes the last _id before the swap and puts the new cursor into the adapter. The first load,
     * and later loads while a last-seen timestamp is still pending, scroll to the last seen
     * message. A "load more" load keeps the view in place, and any other load scrolls down for new
     * messages.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        long currentLastMessageId = 0l;
        if (cursor.moveToLast()) {
            currentLastMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        messagesAdapter.swapCursor(cursor);

        Log.d("LastSeen", String.valueOf(lastSeenTimestamp));
        Log.d("FirstLoad", String.valueOf(firstLoad));

        if (firstLoad) {
            if (!scrollListenerAttached) {
                messagesListView.setOnScrollListener(this);
                scrollListenerAttached = true;
            }
            // One scroll is posted right away and one after 300 ms, so the position holds after
            // the rows have been laid out.
            scrollAfterLoad(cursor, false);
            scrollAfterLoad(cursor, true);
            firstLoad = false;

        } else if (!firstLoad && lastSeenTimestamp != -1) {
            scrollAfterLoad(cursor, false);
            scrollAfterLoad(cursor, true);
        }
        if (loadingMore) {
            restoreScrollPosition();
        } else {

            // Only the last _id is compared, so a load that changes older rows but not the newest
            // one is not treated as a new message.
            boolean newMessage = lastMessageId != currentLastMessageId;
            if (newMessage) {
                Pair<Long, Integer> localUser = preferences.getLoginPair();
                if (cursor.moveToLast()) {

                    // getColumnIndex returns -1 for a missing column, so presence and null are
                    // checked before the sender is read.
                    if (cursor.getColumnIndex("senderId") != -1 && cursor.getColumnIndex("senderSiteId") != -1 && !cursor.isNull(cursor.getColumnIndex("senderId")) && !cursor.isNull(cursor.getColumnIndex("senderSiteId"))) {
                        if (localUser.first == cursor.getLong(cursor.getColumnIndex("senderId")) && localUser.second == cursor.getInt(cursor.getColumnIndex("senderSiteId"))) {
                            scrollToBottom();
                        } else if (messagesListView.getLastVisiblePosition() == messagesListView.getCount() - 2) {
                            scrollToBottom();
                        }
                    }
                }
            }
            lastMessageId = currentLastMessageId;
        }

    }

    /**
     * Stores the cursor for scrollToLastSeen and scrolls either on the next frame or 300 ms later.
     * In the first load, firstLoad turns false right after both posts, so the delayed run clears
     * lastSeenTimestamp and later loads stop searching.
     */
    private void scrollAfterLoad(Cursor cursor, boolean delayed) {
        currentCursor = cursor;
        if (delayed) {
            messagesListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollToLastSeen();
                    if (!firstLoad) {
                        lastSeenTimestamp = -1;
                    }
                }
            }, 300);
        } else {
            messagesListView.post(new Runnable() {

                @Override
                public void run() {
                    scrollToLastSeen();
                }
            });

        }
    }


    /**
     * Walks the cursor backwards from the newest row to the first row whose timestamp equals
     * lastSeenTimestamp. Without a marker, with an empty cursor or with no match it scrolls to the
     * bottom. Exceptions are only printed.
     */
    private void scrollToLastSeen() {
        try {
            if (lastSeenTimestamp == -1 || !currentCursor.moveToLast()) {
                scrollToBottom();
                return;
            }
            boolean scrolled = false;
            do {
                if (currentCursor.getInt(currentCursor.getColumnIndex("timestamp")) == lastSeenTimestamp) {
                    scrolled = true;
                }
            } while (!scrolled && currentCursor.moveToPrevious());
            if (scrolled) {
                Log.d("Pos", String.valueOf(currentCursor.getPosition()));
                // Adds one for the header row. For example, a match at cursor position 14 selects
                // list position 15.
                messagesListView.setSelection(currentCursor.getPosition() + 1);
            } else {
                scrollToBottom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the cursor from the adapter so the list stops using it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        messagesAdapter.swapCursor(null);
    }

    /**
     * Scales each picked image into a new temporary jpg bounded by 400 by 400 and deletes the
     * original only when scaling succeeds. One image is sent with its caption, or an empty one;
     * several are sent together with the captions list as given.
     */
    @Override
    public void onImagesPickedFromImagePicker(ArrayList<File> paths, ArrayList<String> descriptions) {
        imagePickerUsed = true;
        if (paths.size() == 1) {
            try {
                File dest = Utils.createTempFile(getActivity(), "jpg");

                if (Utils.scaleImage(this.getActivity(), paths.get(0), dest, imageMaxWidth, imageMaxHeight, false, false, null)) {
                    paths.get(0).delete();
                    eventsListener.onSendPicture(getArguments().getLong("chatId"), dest, requireReadConfirmation, true, descriptions != null ? descriptions.get(0) : "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ArrayList<File> destfiles = new ArrayList<File>();
            int i = 0;
            for (File f : paths) {
                try {
                    File dest = Utils.createTempFile(getActivity(), "jpg");
                    boolean success = Utils.scaleImage(this.getActivity(), f, dest, imageMaxWidth, imageMaxHeight, false, false, null);
                    if (success) {
                        f.delete();

                        destfiles.add(dest);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


                i++;


            }

            // Only images that scaled successfully are in destfiles.
            eventsListener.onSendPictures(getArguments().getLong("chatId"), destfiles, requireReadConfirmation, true, descriptions);
        }
    }

    /**
     * Each file is sent as its own attachment with the MIME type from Utils.getMimeType.
     */
    @Override
    public void onFilesPicked(File[] paths) {
        for (File f : paths) {
            String mimetype = Utils.getMimeType(f);
            eventsListener.onSendFileAttachment(getArguments().getLong("chatId"), f, mimetype, requireReadConfirmation);
        }
    }

    /**
     * Scroll callbacks do nothing; the listener is attached on the first load only.
     */
    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * ALWAYS_SCROLL together with a data change notice makes the list jump to its last row.
     * Disabling it stops later data changes from pulling the list down. The mode is only set when
     * it differs from the current one.
     */
    private void setTranscriptMode(boolean mode, boolean dataChanged) {
        if (mode) {
            if (messagesListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                messagesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
            if (dataChanged) {
                messagesAdapter.notifyDataSetChanged();
            }
        } else {
            if (messagesListView.getTranscriptMode() != ListView.TRANSCRIPT_MODE_DISABLED) {
                messagesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
        }
    }

    private void setTranscriptModeEnabled(boolean enabled) {
        setTranscriptMode(enabled, false);
    }

    /**
     * Turns on scrolling to the bottom, forces a data refresh so the list moves, then turns it off
     * again after 300 ms so later updates do not move the user.
     */
    private void scrollToBottom() {
        setTranscriptMode(true, true);
        messagesListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                setTranscriptModeEnabled(false);

            }
        }, 300);
    }

    /**
     * Keeps the row that was on top before the older page arrived. For example, with 51 items
     * before and 101 after, position 50 is selected.
     */
    private void restoreScrollPosition() {
        int currentItemCount = messagesListView.getAdapter().getCount();
        messagesListView.setSelection(currentItemCount - previousItemCount);
    }

    /**
     * Called by the adapter with a bound row view and its message id. Because holders are
     * recycled, a playing holder that now shows another message loses its seek bar binding and
     * stops the progress loop. When it shows the playing message again, the binding and the loop
     * are restored.
     */
    @Override
    public void onMessageHasChanged(View currentView, long messageId) {


        if (playingAudioHolder != null && playingAudioHolder.equals(currentView.getTag())) {
            if (playingMessageId != messageId) {
                playingAudioHolder.audioSeekBar.setEnabled(false);
                playingAudioHolder.audioSeekBar.setOnSeekBarChangeListener(null);
                audioPlaying = false;
            } else {

                playingAudioHolder.audioSeekBar.setEnabled(true);
                playingAudioHolder.audioSeekBar.setOnSeekBarChangeListener(this);
                audioPlaying = true;
                playbackProgressUpdater.run();
            }


        }

    }

    /**
     * Lets the host mark a return from a picker so onStop keeps a hidden chat open.
     */
    public void setActivityResume(boolean b) {

        this.returningFromPicker = b;
    }


    /**
     * Updater that refreshes the progressbar if a voice message is played or would be changed
     */
    private Runnable playbackProgressUpdater = new Runnable() {

        // Copies the player position into the seek bar and the timer and picks the play or pause
        // icon. When playback has ended it fills the bar and shows the microphone icon. It repeats
        // every 200 ms while audioPlaying is true.
        @Override
        public void run() {

            if (playingAudioHolder != null && mPlayer != null) {
                int currentDuration = mPlayer.getCurrentPosition();
                playingAudioHolder.audioSeekBar.setProgress(currentDuration);

                int totalDuration = mPlayer.getCurrentPosition();
                long minutes = totalDuration / (1000 * 60);
                // Integer division happens before rounding. For example, 75400 ms gives 1 minute
                // and 75 mod 60, which is 15 seconds, shown as "01:15".
                long seconds = Math.round(totalDuration / 1000) % 60;
                playingAudioHolder.audioTimer.setText(String.format("%02d:%02d", minutes, seconds));
                if (mPlayer.isPlaying()) {
                    playingAudioHolder.audioIcon.setImageResource(R.drawable.ic_action_pause);
                } else {
                    playingAudioHolder.audioIcon.setImageResource(R.drawable.ic_action_play);
                }
                if (audioPlaying == false) {
                    playingAudioHolder.audioSeekBar.setProgress(playingAudioHolder.audioSeekBar.getMax());
                    playingAudioHolder.audioIcon.setImageResource(R.drawable.ic_action_mic);
                }
            }
            if (audioPlaying) {
                messagesListView.postDelayed(playbackProgressUpdater, 200);

            }
        }


    };
    /**
     * Message id of the clip in mPlayer. It is -1 until the first clip is prepared.
     */
    private long playingMessageId = -1;


    /**
     * Seeks only for changes made by the user, so the updater's own setProgress calls do not move
     * playback.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

        if (mPlayer != null && fromUser) {
            mPlayer.seekTo(progress);
        }
    }

    /**
     * Seek bar tracking start and end need no handling; onProgressChanged already seeks during the
     * drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
