/*
 * Shows one user's profile pictures of a single type in a grid, fed by a database loader, and lets
 * the viewer open, copy, save, share, report or remove a picture, add new ones, or download the
 * pictures currently on screen. The host activity must implement Listener; onAttach stores it,
 * onCreate reads the "user" and "type" arguments and opens the database and session, onCreateView
 * builds the grid, and onActivityCreated attaches the adapter and starts the loader, whose cursor
 * reaches the adapter through onLoadFinished and updateCursor. Download callbacks map each file to
 * its visible grid cell through FileDao and update that cell's progress spinner. Pictures picked
 * in ImagePickerActivity come back in onActivityResult and are handed to a service for upload, one
 * copy per chosen category.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.exceptions.NotInDatabaseException;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.interfaces.classes.IFileInformation;
import at.g4g.shakeit.interfaces.classes.IIdPair;
import at.g4g.shakeit.interfaces.classes.ISerializeableList;
import at.g4g.shakeit.interfaces.services.FileDao;
import at.g4g.shakeit.interfaces.services.FileManager;
import at.g4g.shakeit.interfaces.services.FileTransferService;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.SerializeableList;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.ui.ProgressSpinnerView;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ProfilePicturesOverviewFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, DownloadListener {
    /**
     * Used as the log tag and in the error message thrown by onAttach when the host activity lacks
     * the Listener interface.
     */
    private static String TAG = "ProfilePicturesOverviewFragment";
    private ISerializeableList<IIdPair> pendingList = null;
    private int invalidPosition = Defaults.noInt();
    private ShakeItDatabase database;
    private User user;
    private Listener listener;
    private TextView infoText;
    private TextView pictureInfoText;
    /**
     * Picture type from the "type" argument; 1, 2 and 3 choose the public, private and secret
     * labels, menus, preference keys and picker flags throughout this class.
     */
    private int pictureType;
    private ProfilePictureAdapter pictureAdapter;
    private GridView gridView;
    /**
     * Set in onCreateView only when the logged-in user views their own gallery; it decides whether
     * the info texts are shown.
     */
    private boolean galleryEmpty = false;
    private View rootView;
    /**
     * Grid cell that was at visible position 0 when a gallery download was first marked there;
     * findViewForPair drops updates for position 0 unless child 0 is this view, and updateCursor
     * repoints it to the current child 0 after each cursor swap.
     */
    private ProgressSpinnerView firstView = null;
    /**
     * Holds this fragment as a DownloadListener so the gallery download dialog can pass it to the
     * file transfer service.
     */
    private DownloadListener downloadListener = null;
    /**
     * Permissions checked before opening the picker in camera mode; storagePermissions below
     * guards the gallery mode.
     */
    private ArrayList<String> cameraPermissions = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    private ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /**
     * The three visibility flags are overwritten together in each add-picture popup handler,
     * exactly one set to true, and sent to the picker as the "public", "private" and "secret"
     * extras.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean publicFlag = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean privateFlag = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean secretFlag = false;

    @SuppressWarnings("unused")
    private boolean loadedFlag = false;

    /**
     * Set to this fragment in onCreate so anonymous listeners and callbacks can reach the fragment
     * and its activity.
     */
    private Fragment fragment = null;

    /**
     * Loader callback; the loader built in onCreateLoader delivers a Cursor, which is passed on to
     * updateCursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    /**
     * Marks a finished download by drawing the downloaded file as the cell background, filling
     * progress to 100 and hiding the spinner. The early return skips updates after the fragment
     * has left its activity, because the lookup below goes through fragment.getActivity(). A file
     * that is not in the database is only logged.
     */
    @Override
    public void onDownloadFinished(IFile file) {
        if (getActivity() == null) {
            return;
        }
        try {
            ProgressSpinnerView view = findViewForFile(fragment.getActivity().getApplicationContext(), file);
            if (view != null) {
                view.setBackground(file.getFile().getAbsolutePath());
                view.setProgress(100);
                view.setSpinnerVisible(false);
            }
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises the cell's progress only when the reported value is larger than the one shown, so
     * late or repeated callbacks never move the bar backwards.
     */
    @Override
    public void onDownloadProgressChanged(IFile file) {
        if (getActivity() == null) {
            return;
        }
        try {
            ProgressSpinnerView view = findViewForFile(fragment.getActivity().getApplicationContext(), file);
            if (view != null && file.getTransferProgress() > view.getProgress()) {
                view.setProgress(file.getTransferProgress());
                view.setSpinnerVisible(true);
            }
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a failed download the spinner is dismissed and then made visible again, leaving the cell
     * with a visible spinner rather than a background image.
     */
    @Override
    public void onDownloadError(IFile file, String reason) {
        if (getActivity() == null) {
            return;
        }
        try {
            ProgressSpinnerView view = findViewForFile(fragment.getActivity().getApplicationContext(), file);
            if (view != null) {
                view.dismissSpinner();
                view.setSpinnerVisible(true);
            }
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner of the matching visible cell when a transfer starts; files without a
     * visible cell are ignored because the lookup returns null.
     */
    @Override
    public void onDownloadStarted(IFile file) {
        if (getActivity() == null) {
            return;
        }
        try {
            ProgressSpinnerView view = findViewForFile(fragment.getActivity().getApplicationContext(), file);
            if (view != null) {
                view.setSpinnerVisible(true);
            }
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves a file to its grid cell through its id pair; NotInDatabaseException from the lookup
     * is passed to the caller.
     */
    private ProgressSpinnerView findViewForFile(Context context, IFile file) throws NotInDatabaseException {
        return findViewForPair(context, file.getFileIds());
    }

    /**
     * Finds the visible grid child for an id pair: findPositionForPair gives the index among
     * visible children, and getChildAt yields null when that index is outside the children. For
     * position 0 the remembered firstView wins, so a different view at child 0 gets no update.
     */
    private ProgressSpinnerView findViewForPair(Context context, IIdPair pair) throws NotInDatabaseException {
        int pos = findPositionForPair(fragment.getActivity().getApplicationContext(), pair);
        ProgressSpinnerView progressSpinnerView = (ProgressSpinnerView) gridView.getChildAt(pos);
        if (firstView != null && pos == 0 && progressSpinnerView != firstView) {
            return null;
        }
        return progressSpinnerView;
    }

    /**
     * Only the first grant result is inspected, and an empty result array counts as denied. When
     * granted and the request code is one of the three listed, the gallery download dialog opens
     * at once. The helper calls run for every result, granted or not, so the pending request is
     * always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED) {
            case PackageManager.PERMISSION_DENIED:
                break;
            case PackageManager.PERMISSION_GRANTED:
                // request codes of the permission groups that allow the gallery download
                switch (requestCode) {
                    case 13:
                    case 14:
                    case 34:
                        this.showDownloadGalleryDialog(fragment.getActivity().getApplicationContext());
                        break;
                }
        }

        PermissionHelper.handlePermissionResult(permissions, fragment.getActivity(), grantResults);
        PermissionHelper.clearPendingRequest(requestCode);
    }

    /**
     * Callbacks the host activity must provide; onAttach casts the activity to this type, and grid
     * clicks and context menu actions are forwarded through it.
     */
    public interface Listener {
        /**
         * Is called when a picture in the grid is clicked
         *
         * @param pictureId the id of the clicked grid item
         */
        void onPictureSelected(long pictureId);

        /**
         * Is called to save a file identified by the given path into the given folder
         *
         * @param path the path of the file
         * @param targetFolder the folder to save the file to
         */
        void onSaveFile(String path, String targetFolder);

        /**
         * Is called to copy the picture with the given file id to the clipboard
         */
        void onCopyPictureMessageToClipboard(long messagePosition);
    }

    /**
     * Requires the arguments "user" (a serialized User) and "type" (an int); both are read before
     * any view exists because onCreateOptionsMenu, onCreateView and the loader rely on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = (User) getArguments().getSerializable("user");
        pictureType = getArguments().getInt("type");

        database = ShakeItDatabase.getInstance(getActivity());
        session = new AppConfiguration(getActivity());

        fragment = this;
        downloadListener = this;

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The settings item is always hidden, and the add-picture item is hidden unless the
        // logged-in user id and site id both match the displayed user, so only the owner can add
        // pictures.
        inflater.inflate(R.menu.profile_pictures, menu);
        menu.findItem(R.id.action_settings).setVisible(false);

        Pair<Long, Integer> pair = session.getLoginPair();
        if (pair.first.longValue() != user.getUserId().longValue()
                || pair.second.intValue() != user.getSiteId().intValue()) {
            menu.findItem(R.id.action_add_picture).setVisible(false);
        }
    }

    /**
     * Only the settings item sets action_performed; every other item, including the download and
     * add actions handled here, ends by returning the result of the superclass method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_performed = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                action_performed = true;
                break;
            // Downloading the gallery needs the storage permission group; without it a permission
            // request is made and onRequestPermissionsResult opens the dialog after a grant.
            case R.id.action_download_gallery:
                if (PermissionHelper.areAllGranted(Defaults.PermissionGroups.storagePermissions, fragment.getActivity().getApplicationContext())) {
                    showDownloadGalleryDialog(fragment.getActivity().getApplicationContext());
                } else {
                    PermissionHelper.requestPermissions(Defaults.PermissionGroups.storagePermissions, fragment.getActivity(), fragment, false, true);
                }
                break;
            case R.id.action_add_picture:
                // The three branches below differ only in which visibility flag is true: type 1
                // sends public, type 2 private, type 3 secret. In each, the camera item sends
                // requestType 2 and the gallery item requestType 1, and both start the picker with
                // request code 3, which onActivityResult checks.
                if (pictureType == 1) {
                    //Creating the instance of PopupMenu
                    View anchor = getActivity().findViewById(R.id.action_add_picture);
                    PopupMenu popup = new PopupMenu(getActivity(), anchor);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            boolean cameraClicked = item.getItemId() == R.id.action_camera;
                            boolean galleryClicked = item.getItemId() == R.id.action_gallery;
                            if (cameraClicked) {
                                // Missing camera or storage permissions trigger a request instead
                                // of the picker; the camera item returns true in either case.
                                if (PermissionHelper.areAllGranted(cameraPermissions, getActivity())) {
                                    Intent cameraIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = true;
                                    privateFlag = false;
                                    secretFlag = false;

                                    cameraIntent.putExtra("singleChoice", false);
                                    cameraIntent.putExtra("requestType", 2);
                                    cameraIntent.putExtra("categoryChooser", true);
                                    cameraIntent.putExtra("withPictureDescription", true);

                                    cameraIntent.putExtra("public", publicFlag);
                                    cameraIntent.putExtra("private", privateFlag);
                                    cameraIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(cameraIntent, 3);
                                } else {
                                    PermissionHelper.requestPermissions(cameraPermissions, getActivity(), fragment, false, true);
                                }
                                return true;
                            } else if (galleryClicked) {
                                // If storage permissions are missing the request is made and the
                                // handler falls through to return false.
                                if (PermissionHelper.areAllGranted(storagePermissions, getActivity())) {
                                    Intent galleryIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = true;
                                    privateFlag = false;
                                    secretFlag = false;

                                    galleryIntent.putExtra("singleChoice", false);
                                    galleryIntent.putExtra("requestType", 1);
                                    galleryIntent.putExtra("categoryChooser", true);
                                    galleryIntent.putExtra("withPictureDescription", true);

                                    galleryIntent.putExtra("public", publicFlag);
                                    galleryIntent.putExtra("private", privateFlag);
                                    galleryIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(galleryIntent, 3);

                                    return true;
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions, getActivity(), fragment, false, true);
                                }
                            }
                            return false;
                        }
                    });

                    popup.inflate(R.menu.profile_add_picture);
                    popup.show();
                } else if (pictureType == 2) {
                    //Creating the instance of PopupMenu
                    View anchor = getActivity().findViewById(R.id.action_add_picture);
                    PopupMenu popup = new PopupMenu(getActivity(), anchor);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            boolean cameraClicked = item.getItemId() == R.id.action_camera;
                            boolean galleryClicked = item.getItemId() == R.id.action_gallery;
                            if (cameraClicked) {
                                if (PermissionHelper.areAllGranted(cameraPermissions, getActivity())) {
                                    Intent cameraIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = false;
                                    privateFlag = true;
                                    secretFlag = false;

                                    cameraIntent.putExtra("singleChoice", false);
                                    cameraIntent.putExtra("requestType", 2);
                                    cameraIntent.putExtra("categoryChooser", true);
                                    cameraIntent.putExtra("withPictureDescription", true);

                                    cameraIntent.putExtra("public", publicFlag);
                                    cameraIntent.putExtra("private", privateFlag);
                                    cameraIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(cameraIntent, 3);
                                } else {
                                    PermissionHelper.requestPermissions(cameraPermissions, getActivity(), fragment, false, true);
                                }
                                return true;
                            } else if (galleryClicked) {
                                if (PermissionHelper.areAllGranted(storagePermissions, getActivity())) {
                                    Intent galleryIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = false;
                                    privateFlag = true;
                                    secretFlag = false;

                                    galleryIntent.putExtra("singleChoice", false);
                                    galleryIntent.putExtra("requestType", 1);
                                    galleryIntent.putExtra("categoryChooser", true);
                                    galleryIntent.putExtra("withPictureDescription", true);

                                    galleryIntent.putExtra("public", publicFlag);
                                    galleryIntent.putExtra("private", privateFlag);
                                    galleryIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(galleryIntent, 3);

                                    return true;
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions, getActivity(), fragment, false, true);
                                }
                            }
                            return false;
                        }
                    });

                    popup.inflate(R.menu.profile_add_picture);
                    popup.show();
                } else if (pictureType == 3) {
                    //Creating the instance of PopupMenu
                    View anchor = getActivity().findViewById(R.id.action_add_picture);
                    PopupMenu popup = new PopupMenu(getActivity(), anchor);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            boolean cameraClicked = item.getItemId() == R.id.action_camera;
                            boolean galleryClicked = item.getItemId() == R.id.action_gallery;
                            if (cameraClicked) {
                                if (PermissionHelper.areAllGranted(cameraPermissions, getActivity())) {
                                    Intent cameraIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = false;
                                    privateFlag = false;
                                    secretFlag = true;

                                    cameraIntent.putExtra("singleChoice", false);
                                    cameraIntent.putExtra("requestType", 2);
                                    cameraIntent.putExtra("categoryChooser", true);
                                    cameraIntent.putExtra("withPictureDescription", true);

                                    cameraIntent.putExtra("public", publicFlag);
                                    cameraIntent.putExtra("private", privateFlag);
                                    cameraIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(cameraIntent, 3);
                                } else {
                                    PermissionHelper.requestPermissions(cameraPermissions, getActivity(), fragment, false, true);
                                }
                                return true;
                            } else if (galleryClicked) {
                                if (PermissionHelper.areAllGranted(storagePermissions, getActivity())) {
                                    Intent galleryIntent = new Intent(getActivity(), ImagePickerActivity.class);
                                    publicFlag = false;
                                    privateFlag = false;
                                    secretFlag = true;

                                    galleryIntent.putExtra("singleChoice", false);
                                    galleryIntent.putExtra("requestType", 1);
                                    galleryIntent.putExtra("categoryChooser", true);
                                    galleryIntent.putExtra("withPictureDescription", true);

                                    galleryIntent.putExtra("public", publicFlag);
                                    galleryIntent.putExtra("private", privateFlag);
                                    galleryIntent.putExtra("secret", secretFlag);

                                    //Starts new activity when clicked
                                    startPickerActivity(galleryIntent, 3);

                                    return true;
                                } else {
                                    PermissionHelper.requestPermissions(storagePermissions, getActivity(), fragment, false, true);
                                }
                            }
                            return false;
                        }
                    });

                    popup.inflate(R.menu.profile_add_picture);
                    popup.show();
                }
            default:
                break;
        }

        if (action_performed) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation before downloading. On yes, only the cells currently visible in the
     * grid are considered; files the FileManager judges invalid are collected, each cell is reset
     * to zero progress, and a download with storage type 1 is started that reports back to this
     * fragment. A failure to start one download is printed and the loop goes on with the next
     * file.
     */
    private void showDownloadGalleryDialog(final Context context) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.download_gallery_title)
                .setMessage(R.string.download_gallery_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        List<Long> gridItemIds = getGridItemIds();
                        ISerializeableList<IIdPair> filesToDownload = collectPairsToDownload(context, gridItemIds);

                        FileTransferService fileTransferService = ServiceLocator.getFileTransferService();
                        FileManager fileManager = ServiceLocator.getFileManager();
                        for (IIdPair idPair : filesToDownload) {
                            markPairDownloading(context, idPair);
                            try {
                                IFileInformation fileInformation = fileManager.createFileInformation();
                                fileInformation.setStorageType(1);

                                fileTransferService.downloadFile(context, idPair.getId(), idPair.getSiteId(), fileInformation, ProfilePicturesOverviewFragment.this.downloadListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Resets the cell's progress before its download starts; the first time a pair lands on
     * visible position 0, that cell is remembered as firstView for later lookups.
     */
    private void markPairDownloading(Context context, IIdPair idPair) {
        try {
            int pos = findPositionForPair(context, idPair);
            ProgressSpinnerView view = findViewForPair(fragment.getActivity().getApplicationContext(), idPair);

            if (pos == 0 && firstView == null) {
                firstView = view;
            }
            view.setProgress(0);
        } catch (NotInDatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index, among the visible children, of the grid item whose adapter id equals the
     * database file id of the pair. The adapter is queried at first visible position plus the
     * child index, so with the first visible item at adapter position 12 and a match at adapter
     * position 15, the result is 3. If nothing matches, the initial Defaults.noInt() value is
     * returned.
     */
    private int findPositionForPair(Context context, IIdPair idPair) throws NotInDatabaseException {
        int position = Defaults.noInt();
        long itemId = getItemIdForPair(context, idPair);
        int childCount = gridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (position != Defaults.noLong()) {
                break;
            }
            if (itemId == pictureAdapter.getItemId(gridView.getFirstVisiblePosition() + i)) {
                position = i;
            }
        }
        return position;
    }

    /**
     * The database file id comes from FileDao, which throws NotInDatabaseException for unknown
     * pairs.
     */
    private long getItemIdForPair(Context context, IIdPair idPair) throws NotInDatabaseException {
        long result = Defaults.noLong();
        FileDao fileDao = ServiceLocator.getFileDao();
        return fileDao.getFileId(context, idPair);
    }

    /**
     * Keeps the id pairs of files that FileManager does not accept as valid, so files already
     * present are not downloaded again. Grid ids missing from the database are logged and skipped.
     */
    private ISerializeableList<IIdPair> collectPairsToDownload(Context context, List<Long> gridItemIds) {
        ISerializeableList<IIdPair> result = new SerializeableList<>();
        FileDao fileDao = ServiceLocator.getFileDao();
        FileManager fileManager = ServiceLocator.getFileManager();

        for (Long gridItemId : gridItemIds) {
            try {
                IFile file = fileDao.getFile(fragment.getActivity().getApplicationContext(), gridItemId.longValue());
                boolean downloadRequired = !fileManager.isFileValid(file);
                if (downloadRequired) {
                    result.add(file.getFileIds());
                }
            } catch (NotInDatabaseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Collects adapter ids only for the cells currently laid out: with 6 children and first
     * visible position 10, it reads adapter positions 10 to 15.
     */
    private List<Long> getGridItemIds() {
        List<Long> result = new ArrayList<>();

        int childCount = gridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            long itemId = pictureAdapter.getItemId(gridView.getFirstVisiblePosition() + i);
            result.add(itemId);
        }
        return result;
    }

    /**
     * Besides inflating the grid, sets the label and info text for the picture type and decides
     * whether to show the type's info message. For the owner, an empty gallery shows both info
     * texts; otherwise they are hidden and the message may appear as a toast.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String infoMessage = null;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_pictures,
                container, false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        gridView = (GridView) rootView.findViewById(R.id.gridview);
        TextView gridLabel = (TextView) rootView.findViewById(R.id.txtLabel);
        pictureInfoText = (TextView) rootView.findViewById(R.id.txtPictureInfo);
        infoText = (TextView) rootView.findViewById(R.id.txtInfo);

        if (pictureType == 1) {
            gridLabel.setText(R.string.public_picture);

            infoText.setText(R.string.public_image_info);

            // A missing key means this type's gallery is opened for the first time: the key is
            // stored as true and the info message is kept for later. On every later open the key
            // exists and is overwritten with false, leaving infoMessage null.
            if (!sharedPreferences.contains("gallery_public_info")) {
                sharedPreferences.edit().putBoolean("gallery_public_info", true).commit();
                infoMessage = getResources().getString(R.string.public_image_info);
            } else {
                sharedPreferences.edit().putBoolean("gallery_public_info", false).commit();
            }
        } else if (pictureType == 2) {
            gridLabel.setText(R.string.private_picture);

            infoText.setText(R.string.private_image_info);

            if (!sharedPreferences.contains("gallery_private_info")) {
                sharedPreferences.edit().putBoolean("gallery_private_info", true).commit();
                infoMessage = getResources().getString(R.string.private_image_info);
            } else {
                sharedPreferences.edit().putBoolean("gallery_private_info", false).commit();
            }
        } else if (pictureType == 3) {
            gridLabel.setText(R.string.sexy_picture);

            infoText.setText(R.string.secret_image_info);

            if (!sharedPreferences.contains("gallery_secret_info")) {
                sharedPreferences.edit().putBoolean("gallery_secret_info", true).commit();
                infoMessage = getResources().getString(R.string.secret_image_info);
            } else {
                sharedPreferences.edit().putBoolean("gallery_secret_info", false).commit();
            }
        }

        // Own gallery: the emptiness check runs directly against the database, independent of the
        // loader.
        Pair<Long, Integer> pair = session.getLoginPair();
        if (pair.first.longValue() == user.getUserId().longValue()
                && pair.second.intValue() == user.getSiteId().intValue()) {
            galleryEmpty = database.getProfilePictures(user.getUserId(), user.getSiteId(), pictureType).isEmpty();

            if (galleryEmpty) {
                infoText.setVisibility(View.VISIBLE);
                pictureInfoText.setVisibility(View.VISIBLE);
            } else {
                // The block above has already stored the key for types 1 to 3, so this check finds
                // it and stores false; infoMessage keeps the value set earlier.
                if (pictureType == 1) {
                    if (!sharedPreferences.contains("gallery_public_info")) {
                        sharedPreferences.edit().putBoolean("gallery_public_info", true).commit();
                        infoMessage = getResources().getString(R.string.public_image_info);
                    } else {
                        sharedPreferences.edit().putBoolean("gallery_public_info", false).commit();
                    }
                } else if (pictureType == 2) {
                    if (!sharedPreferences.contains("gallery_private_info")) {
                        sharedPreferences.edit().putBoolean("gallery_private_info", true).commit();
                        infoMessage = getResources().getString(R.string.private_image_info);
                    } else {
                        sharedPreferences.edit().putBoolean("gallery_private_info", false).commit();
                    }
                } else if (pictureType == 3) {
                    if (!sharedPreferences.contains("gallery_secret_info")) {
                        sharedPreferences.edit().putBoolean("gallery_secret_info", true).commit();
                        infoMessage = getResources().getString(R.string.secret_image_info);
                    } else {
                        sharedPreferences.edit().putBoolean("gallery_secret_info", false).commit();
                    }
                }

                infoText.setVisibility(View.GONE);
                pictureInfoText.setVisibility(View.GONE);

                // The toast appears only for a non-empty own gallery opened for the first time in
                // this type.
                if (infoMessage != null) {
                    Toast.makeText(getActivity(), infoMessage, Toast.LENGTH_SHORT).show();
                }
            }

        }

        // Enables long-press menus on grid cells, which onCreateContextMenu fills.
        registerForContextMenu(gridView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The id is the adapter's item id for the clicked cell, passed unchanged to the
                // host.
                listener.onPictureSelected(id);
            }

        });
        return rootView;
    }

    /**
     * The owner gets the full picture menu; other viewers get a menu for strangers, with a
     * separate one for type 3 pictures.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(getString(R.string.title_context_menu_profile_picture_option));
        MenuInflater inflater = getActivity().getMenuInflater();
        Pair<Long, Integer> pair = session.getLoginPair();
        if (pair.first.longValue() == user.getUserId().longValue()
                && pair.second.intValue() == user.getSiteId().intValue()) {
            inflater.inflate(R.menu.context_menu_profile_overview_picture, menu);
        } else {
            if (pictureType == 3) {
                inflater.inflate(R.menu.context_menu_profile_overview_foreigner_sexy, menu);
            } else {
                inflater.inflate(R.menu.context_menu_profile_overview_picture_foreigner, menu);
            }
        }

    }

    /**
     * The picture id is read from the tag of the long-pressed cell, so the adapter must tag each
     * cell with a Long picture id. Copy, save and share run only when the file status equals 100;
     * otherwise a toast says the file is not downloaded.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        View choosenImg = ((AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo()).targetView;
        Long pictureId = (Long) choosenImg.getTag();
        Picture picture = database.getProfilePicture(pictureId);
        StoredFile file = picture.getFile();

        switch (item.getItemId()) {
            case R.id.conmenu_copy_picture_to_clipboard:
                if (file.getStatus() == 100) {
                    listener.onCopyPictureMessageToClipboard(file.getId());
                 } else {
                    Toast.makeText(getView().getContext(), getString(R.string.file_not_downloaded), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.conmenu_save_picture:
               if (file.getStatus() == 100){
                   // The stored file is read again by id, and its path is the storage directory
                   // for its storage type followed by its file name.
                   StoredFile storedFile = database.getFileById(file.getId().longValue());
                   String filePath = Utils.getStorageDirectory(getActivity(), storedFile.getStorageType()) + storedFile.getFileName();
                    listener.onSaveFile(filePath, Environment.DIRECTORY_PICTURES);
                } else {
                    Toast.makeText(getView().getContext(), getString(R.string.file_not_downloaded), Toast.LENGTH_SHORT).show();
               }
              return true;
            case R.id.conmenu_remove_picture:
                // Removal first deletes the local file, logging a failure, then the file and
                // picture rows in the database, and finally starts service request 70 with the
                // remote file id and the file's position as "fileSiteId".
                Toast.makeText(getView().getContext(), getString(R.string.picture_deleted), Toast.LENGTH_LONG).show();

                try {
                    File fileToDelete = new File(file.getFullPath(getView().getContext()));
                    fileToDelete.delete();
                } catch (Exception e) {
                    Log.d(TAG, "File is not downloaded");
                }
                //deleting file in DB
                database.deleteFileStore(file);
                //deleting picture in DB
                database.deleteProfilePicture(picture.getOwnerId());

                Bundle bundle = new Bundle();
                bundle.putLong("fileId", file.getRemoteId());
                bundle.putInt("fileSiteId", file.getPosition());

                Intent serviceIntent = Utils.createServiceIntent(
                        getActivity(),
                        70,
                        bundle);
                getActivity().startService(serviceIntent);

                return true;
            // The file is shared from its name and storage type; a failure shows a toast instead
            // of closing the menu with an error.
            case R.id.action_forwardPicture:
                if (file.getStatus() == 100) {
                    try {
                        String filePath = file.getFileName();
                        int storageLocation = file.getStorageType();
                        Utils.shareFile(getActivity(), filePath, storageLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.cannot_send_file_intent, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getView().getContext(), getString(R.string.file_not_downloaded), Toast.LENGTH_SHORT).show();
                }

                return true;
            // Opens the report screen with content type 3 and the picture's remote id, site value,
            // title and local image path.
            case R.id.action_reportPictureAbuse:

                Intent reportIntent = new Intent(getActivity(), ReportAbuseActivity.class);
                reportIntent.putExtra("contentType", 3);
                reportIntent.putExtra("objectId", picture.getFile().getRemoteId());
                reportIntent.putExtra("siteId", picture.getFile().getPosition());
                reportIntent.putExtra("name", picture.getTitle());
                reportIntent.putExtra("imagePath", picture.getFile().getFullPath(getActivity()));
                startActivity(reportIntent);

                return super.onContextItemSelected(item);
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The adapter starts without a cursor and must exist before initLoader, since a loader that
     * already has data can deliver it at once through onLoadFinished, which calls swapCursor on
     * the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pictureAdapter = new ProfilePictureAdapter(getActivity(), null, false);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        gridView.setAdapter(pictureAdapter);
    }

    /**
     * Fails fast with a ClassCastException naming the Listener interface when the host activity
     * does not implement it, since clicks and menu actions call the listener without checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + TAG + ".Listener");
        }
    }

    /**
     * The loader query gets the displayed user and picture type as its parameters, so the grid
     * shows only that user's pictures of this type.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Object[] parameter = {user, pictureType};
        return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.profilepictures", parameter);
    }

    /**
     * Swaps in the new cursor, then, if a first cell was already remembered, repoints firstView to
     * the current child 0 so lookups at position 0 keep matching after the grid is rebuilt.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        pictureAdapter.swapCursor(data);

        if (gridView != null && gridView.getChildCount() > 0 && gridView.getChildAt(0) != null && firstView != null) {
            firstView = (ProgressSpinnerView) gridView.getChildAt(0);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        pictureAdapter.swapCursor(null);
    }

    /**
     * Session configuration created in onCreate; its login pair of user id and site id decides the
     * owner checks for menus and info texts.
     */
    private AppConfiguration session;

    /**
     * Every picker launch goes through here with request code 3, the code onActivityResult
     * handles.
     */
    private void startPickerActivity(Intent intent, int code) {
        startActivityForResult(intent, code);
    }

    /**
     * Handles only request code 3 with RESULT_OK. The "paths", "inputPictureDescriptions" and
     * "inputPictureNames" lists are parallel and indexed by count, which advances for empty paths
     * too so the lists stay aligned. For each non-empty path, one upload is started per character
     * of the category string, and the picked file is deleted afterwards.
     */
    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    @Override
    public void onActivityResult(int requestType, int resultCode, Intent intent) {
        if (requestType == 3 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "AddPictureActivity returned successfully!");

            //Get Bundle
            ArrayList<String> fileArray = intent.getStringArrayListExtra("paths");
            String categoryValue = intent.getStringExtra("categoryChooserValues");
            ArrayList<String> pictDescriptions = intent.getStringArrayListExtra("inputPictureDescriptions");
            ArrayList<String> pictNames = intent.getStringArrayListExtra("inputPictureNames");

            int count = 0;

            for (String path : fileArray) {
                if (!path.isEmpty()) {
                    File fileToCopy = new File(path);
                    File targetFile = null;

                    // A null description or name at this index becomes an empty string.
                    String description = pictDescriptions.get(count) != null ? pictDescriptions.get(count) : "";
                    String name = pictNames.get(count) != null ? pictNames.get(count) : "";

                    // upload one copy of the picture for every chosen category
                    for (char cat : categoryValue.toCharArray()) {
                        try {
                            // Each category gets its own temporary jpg copy, because the upload
                            // request sets unlinkFile and the original is deleted after the loop.
                            targetFile = Utils.createTempUploadFile(getActivity(), "jpg");
                            FileUtils.copyFile(fileToCopy, targetFile);
                            int category = 1;
                            switch (cat) {
                                case 'R':
                                    category = 2;
                                    break;
                                case 'S':
                                    category = 3;
                                    break;
                            }

                            //read image size
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(fileToCopy.getAbsolutePath(), options);
                            int imageWidth = options.outWidth;
                            int imageHeight = options.outHeight;

                            // Create scaled bitmap from original image
                            BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                            int downpixels = 8;
                            scaleOptions.inSampleSize = Utils.calculateInSampleSize(
                                    imageWidth, imageHeight,
                                    downpixels, downpixels);
                            scaleOptions.inJustDecodeBounds = false;
                            Bitmap scaledBitmap = BitmapFactory.decodeFile(fileToCopy.getAbsolutePath(), scaleOptions);
                            Log.d(TAG, "image scaled down to thumbnail: " + scaledBitmap.getWidth() +
                                    "x" + scaledBitmap.getHeight());

                            ByteArrayOutputStream byteArrayOutputStream = null;
                            byte[] thumbPicture = null;
                            try {
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                // The thumbnail is stored as JPEG at quality 50; if compression
                                // fails, thumbPicture stays null and is still put in the bundle.
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                                byteArrayOutputStream.flush();

                                thumbPicture = byteArrayOutputStream.toByteArray();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (byteArrayOutputStream != null) {
                                    try {
                                        byteArrayOutputStream.close();
                                    } catch (Throwable ignore) {
                                    }
                                }
                            }

                            if (thumbPicture != null) {
                                Log.d(TAG, "successfully created thumbnail picture with " + thumbPicture.length + " bytes");
                            }


                            // Upload request 16 carries the user, the temporary copy, the category
                            // as "type", title, description, a fixed tag and the thumbnail bytes.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("user", user);
                            bundle.putSerializable("file", targetFile);
                            bundle.putBoolean("unlinkFile", true);
                            bundle.putInt("type", category);
                            bundle.putString("title", name);
                            bundle.putString("description", description);
                            bundle.putString("tags", "a");
                            bundle.putByteArray("thumbnail", thumbPicture);

                            Intent serviceIntent = Utils.createServiceIntent(
                                    getActivity(),
                                    16,
                                    bundle);
                            getActivity().startService(serviceIntent);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    fileToCopy.delete();
                }

                ++count;
            }

            // The info texts are hidden after any successful pick, since the gallery is expected
            // to receive pictures.
            infoText.setVisibility(View.GONE);
            pictureInfoText.setVisibility(View.GONE);
        }

        super.onActivityResult(requestType, resultCode, intent);
    }
}
