/*
 * Collects pictures, or a single video, from the camera or from GalleryActivity, and hands them to
 * the hosting activity through Listener. Gallery picks and camera photos are scaled into new jpg
 * files with Utils.scaleImage. The chosen picture is shown large, and a grid of thumbnails lets
 * the user select or remove pictures. The fragment arguments decide which inputs are shown: a
 * per-picture message, a picture name and description, or category checkboxes. They also decide
 * which capture starts when the fragment is first created. The selection, the per-picture texts,
 * the gallery indexes and the bucket id are static, so they outlive a fragment instance; they are
 * written to the saved state bundle and reset in onDestroy. Outside intents come back through
 * onActivityResult, keyed by request code: 1 for the gallery, 2 for a photo, 4 for a video.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.util.Utils;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePickerFragment extends Fragment {

    /**
     * Large preview of the selected picture; a tap on it opens the camera/gallery menu only in
     * single-choice mode.
     */
    private ImageButton mainImageButton;
    /**
     * Each of these stays null when its layout is hidden. loadDescriptions, onActivityResult and
     * onOptionsItemSelected test for null to tell which input mode is active.
     */
    private EditText messageInput, pictureNameInput, pictureDescriptionInput;
    /**
     * Files that are shown and submitted, in display order. Camera photos are inserted at index 0,
     * while gallery picks and videos are appended.
     */
    private ArrayList<File> tempImageFiles;
    /**
     * Positions, as GalleryActivity reports them, of the gallery pictures already taken; camera
     * photos add -1. The list is sent back to the gallery on each open, and gallery results whose
     * position is already here are skipped as duplicates.
     */
    private static ArrayList<Integer> selectedPictureIndexes = new ArrayList<Integer>();
    private LinearLayout thumbnailContainer;
    /**
     * Index into tempImageFiles of the picture shown large. The text watchers write their input
     * into this slot of the text lists.
     */
    private static int selectedPosition = 0;
    private Listener mListener;
    /**
     * Gallery bucket returned with the last gallery result and passed back when the gallery is
     * opened again.
     */
    private static Long selectedBucketId;
    /**
     * Per-picture texts, indexed like tempImageFiles: inputDescriptions holds messages, and the
     * other two hold picture names and descriptions. Being static, they survive a new fragment
     * instance until onDestroy replaces them.
     */
    private static ArrayList<String> inputDescriptions = new ArrayList<String>(),
            inputPictureNames = new ArrayList<String>(),
            inputPictureDescriptions = new ArrayList<String>();
    /**
     * onDestroy resets the static state only while this is false; each activity result sets it
     * back to false.
     */
    private boolean retainState = false;
    private EmojiconsPopup emoticonHandler;
    private ImageButton emoticonsButton;
    /**
     * Width and height bounds passed to Utils.scaleImage for every photo that gets scaled.
     */
    private int maxWidth = 700, maxHeight = 700;
    private boolean singleChoice;
    private boolean categoryChooser;
    /**
     * Mode extra from the gallery result in message mode. With 1 the photos are scaled and wait
     * for texts; any other value takes the files as they are and submits them at once.
     */
    private int pickerMode;
    /**
     * Which capture to start on first creation: 2 photo, 4 video, 1 gallery. Read only while no
     * files are present.
     */
    private int requestType;

    /**
     * Persistent key-value store. The camera output path and capture time are written here before
     * the camera starts, and read back in onActivityResult.
     */
    private BaseConfiguration storage;



    public ImagePickerFragment() {
        // Required empty public constructor
    }

    /**
     * The host activity must implement Listener. If it does not, attaching fails at once with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ImagePickerActivity.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Log.d("ImagePickerActivity", "onCreate");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("ImagePickerActivity", "onCreate");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_image_picker, container, false);
        setHasOptionsMenu(true);
        // Built on the application context rather than the activity.
        storage = new AppConfiguration(getActivity().getApplicationContext());

        mainImageButton = (ImageButton) v.findViewById(R.id.imgMainPicked);
        mainImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // In multi-choice mode a tap on the large image does nothing; pictures are added
                // through the button that follows the thumbnails.
                if (singleChoice) {
                    PopupMenu popup = new PopupMenu(getActivity(), v); //v = your imageview
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_attach_camera) {
                                launchPhotoCapture();
                            } else if (item.getItemId() == R.id.action_attach_gallery) {
                                openGallery();
                            }

                            return true;
                        }
                    });
                    popup.inflate(R.menu.image_add_button);
                    popup.show();

                }
            }
        });

        // Keeps the list of an instance whose view is only being recreated; a new instance starts
        // with an empty list.
        if (tempImageFiles == null) {
            tempImageFiles = new ArrayList<File>();
        }


        thumbnailContainer = (LinearLayout) v.findViewById(R.id.thumbnail_container);

        // Restores the lists saved in onSaveInstanceState, replacing the static ones. If no bucket
        // id was saved, getLong yields 0 here instead of null.
        if (savedInstanceState != null) {
            tempImageFiles = (ArrayList<File>) savedInstanceState.getSerializable("tempImageFiles");
            selectedPictureIndexes = (ArrayList<Integer>) savedInstanceState.getSerializable("mSelectedPictureIndexes");
            inputDescriptions = (ArrayList<String>) savedInstanceState.getSerializable("mInputDescriptions");
            inputPictureDescriptions = (ArrayList<String>) savedInstanceState.getSerializable("mInputPictureDescriptions");
            inputPictureNames = (ArrayList<String>) savedInstanceState.getSerializable("mInputPictureNames");
            selectedPosition = savedInstanceState.getInt("mainPosition");
            selectedBucketId = savedInstanceState.getLong("buckedId");

        }

        Bundle args = getArguments();

        // Arguments carry the mode flags and may carry a starting file list, which replaces the
        // current one.
        if (args != null) {
            withDescription = args.getBoolean("withDescription", false);
            singleChoice = args.getBoolean("singleChoice");
            if (args.containsKey("tempImageFiles") && tempImageFiles != null) {
                tempImageFiles = (ArrayList<File>) args.getSerializable("tempImageFiles");
            }

            // With no files yet, the requested capture starts right away. The savedInstanceState
            // check stops a recreated fragment from launching the camera or gallery a second time.
            if (tempImageFiles.isEmpty()) {

                requestType = args.getInt("requestType");

                // 2: take a photo, 4: record a video, 1: pick from the gallery
                if (requestType == 2 && savedInstanceState == null) {
                    launchPhotoCapture();
                } else if (requestType == 4 && savedInstanceState == null) {
                    launchVideoCapture();
                } else if (requestType == 1 && savedInstanceState == null) {
                    openGallery();
                }

            } else {
                updateThumbnails();
            }
        }

        categoryChooser = args.getBoolean("categoryChooser", false);

        // Category checkboxes start from the argument flags "public", "private" and "secret".
        if (!categoryChooser) {
            v.findViewById(R.id.layoutCategoryChooser).setVisibility(View.GONE);
        } else {
            ((CheckBox) v.findViewById(R.id.chkPublic)).setChecked(getArguments().getBoolean("public"));
            ((CheckBox) v.findViewById(R.id.chkPrivate)).setChecked(getArguments().getBoolean("private"));
            ((CheckBox) v.findViewById(R.id.chkSexy)).setChecked(getArguments().getBoolean("secret"));
        }


        // The picture name and description fields show only when the arguments ask for them;
        // otherwise both stay null.
        if (!args.getBoolean("withPictureDescription", false)){
            v.findViewById(R.id.layoutPictureProperties).setVisibility(View.GONE);
        } else {

            pictureDescriptionInput = (EditText) v.findViewById(R.id.txtPictureDescription);

            pictureDescriptionInput.setSingleLine();
            pictureDescriptionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

            pictureNameInput = (EditText) v.findViewById(R.id.txtPictureName);

            pictureNameInput.setSingleLine();
            pictureNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);


            pictureNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    // Stores the typed name in the selected picture's slot. The size check ignores
                    // typing while no slot exists, and loadDescriptions calling setText also
                    // passes through here, writing the same value back.
                    if (inputPictureNames.size() > selectedPosition) {
                        inputPictureNames.set(selectedPosition, s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }


            });

            pictureDescriptionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    // Same rule as the name watcher, for the picture description list.
                    if (inputPictureDescriptions.size() > selectedPosition) {
                        inputPictureDescriptions.set(selectedPosition, s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }


            });


        }

        // Without a per-picture message the chat input and its label are hidden, and messageInput
        // stays null, which selects the plain submit path.
        if (!withDescription) {
            View t = v.findViewById(R.id.chatInputLayout);
            t.setVisibility(View.GONE);
            View tx = v.findViewById(R.id.textView2);
            tx.setVisibility(View.GONE);
        } else {

            messageInput = (EditText) v.findViewById(R.id.txtMessage);

            messageInput.setSingleLine();
            messageInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

            emoticonsButton = (ImageButton) v.findViewById(R.id.imgEmoticons);

            // The emoji popup is tied to messageInput and is dismissed in onDestroyView.
            emoticonHandler = Utils.setupEmoticons(v, getActivity(), messageInput);

            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    // Stores the typed message in the selected picture's slot, guarded by size
                    // like the other watchers.
                    if (inputDescriptions.size() > selectedPosition) {
                        inputDescriptions.set(selectedPosition, s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }


            });


        }


        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.image_picker_activity, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Saves the static lists and selection so that onCreateView can restore them. The bucket id is
     * written only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("tempImageFiles", tempImageFiles);
        savedInstanceState.putSerializable("mSelectedPictureIndexes", selectedPictureIndexes);
        savedInstanceState.putSerializable("mInputDescriptions", inputDescriptions);
        savedInstanceState.putSerializable("mInputPictureDescriptions", inputPictureDescriptions);
        savedInstanceState.putSerializable("mInputPictureNames", inputPictureNames);
        if (selectedBucketId != null) {
            savedInstanceState.putLong("buckedId", selectedBucketId);
        }
        savedInstanceState.putInt("mainPosition", selectedPosition);

    }

    /**
     * Read from the arguments; openGallery turns it into the gallery's fragmentChoice extra.
     */
    boolean withDescription;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Hands the whole list and the selected index to the host for editing. The result is not
        // handled in this method.
        if (id == R.id.action_edit) {
            mListener.onEditPicture(tempImageFiles, selectedPosition);
            return true;
        } else if (id == R.id.action_confirm) {

            String categories = null;

            // Builds a category code from the checked boxes in the fixed order P, R, S. For
            // example, public plus the third box gives "PS". With nothing checked, a toast is
            // shown and the click is consumed without submitting. Without the chooser, categories
            // stays null.
            if (categoryChooser) {
                categories = "";


                if (((CheckBox) getView().findViewById(R.id.chkPublic)).isChecked()) {
                    categories += "P";
                }

                if (((CheckBox) getView().findViewById(R.id.chkPrivate)).isChecked()) {
                    categories += "R";
                }

                if (((CheckBox) getView().findViewById(R.id.chkSexy)).isChecked()) {
                    categories += "S";
                }

                if (categories.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.category_chooser_values_required, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            // Picks the submit callback from which inputs exist. Picture details win over a
            // message, and no message at all means a plain submit. Only the message path forwards
            // pickerMode.
            if (pictureDescriptionInput != null) {

                mListener.onImagesSubmittedWithDetails(tempImageFiles, categories, inputPictureDescriptions, inputPictureNames);

            } else if (messageInput == null) {
                mListener.onImagesSubmitted(tempImageFiles, categories);
            } else {
                mListener.onImagesSubmittedWithTexts(tempImageFiles, categories, inputDescriptions, pickerMode);
            }

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the stored texts of one picture into the visible inputs, preferring the message input
     * if both kinds exist. position must be a valid index in the lists being read, or get throws.
     */
    private void loadDescriptions(int position) {

        if (messageInput != null) {
            messageInput.setText(inputDescriptions.get(position));
        } else if (pictureDescriptionInput != null && pictureNameInput != null) {
            pictureNameInput.setText(inputPictureNames.get(position));
            pictureDescriptionInput.setText(inputPictureDescriptions.get(position));
        }

    }

    /**
     * Decodes the file at position and shows it. A position past the end falls back to the last
     * file: with 3 files and position 5, file 2 and its texts are shown. selectedPosition itself
     * is not changed. No files shows the add icon.
     */
    private void showSelectedPicture(int position) {

        int imageCount = tempImageFiles.size();

        if (imageCount > position) {
            mainImageButton.setImageBitmap(BitmapFactory.decodeFile(tempImageFiles.get(position).getAbsolutePath()));
            loadDescriptions(position);
        } else if (imageCount > 0) {
            mainImageButton.setImageBitmap(BitmapFactory.decodeFile(tempImageFiles.get(imageCount - 1).getAbsolutePath()));
            loadDescriptions(imageCount - 1);
        } else {
            mainImageButton.setImageResource(R.drawable.ic_action_add_picture);
        }


    }

    /**
     * Rebuilds the thumbnail grid from tempImageFiles and refreshes the large image. In
     * single-choice mode only the large image is updated and no grid is built.
     */
    public void updateThumbnails() {
        thumbnailContainer.removeAllViews();

        if (tempImageFiles.isEmpty()) {
            mainImageButton.setImageResource(R.drawable.ic_pictures_missing);

        } else {
            showSelectedPicture(selectedPosition);
        }

        if (singleChoice) {
            return;
        }


        // With files present, this row is replaced at i == 0 before anything is added to it. The
        // grid starts a new row every third file, so 7 files give rows starting at 0, 3 and 6.
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);

        int i = 0;
        for (File f : tempImageFiles) {

            if (i % 3 == 0) {
                row = new LinearLayout(getActivity());
                thumbnailContainer.addView(row);
            }

            // 75dp converted to pixels for the current screen; at a density of 2.0 that is 150 px.
            int imageSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 75, getResources()
                            .getDisplayMetrics());


            // Thumbnails are decoded from the full file each time the grid is rebuilt. A file that
            // fails to decode gets no button, but i still advances, so every button id stays equal
            // to its file's index.
            Bitmap originalImage = BitmapFactory.decodeFile(f.getAbsolutePath());


            // the button id is the file's index in tempImageFiles
            if (originalImage != null) {

                ImageButton imageButton = new ImageButton(getActivity());

                imageButton.setBackgroundColor(getResources().getColor(R.color.transparent));

                // Scaled to a square without filtering, so the aspect ratio is not kept.
                imageButton.setImageBitmap(Bitmap.createScaledBitmap(originalImage, imageSize, imageSize, false));

                imageButton.setId(i);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.e("ImagePickerActivity", "Position" + v.getId());
                        // The button id is the list index, so a tap selects that file and shows it
                        // with its texts.
                        selectedPosition = v.getId();
                        showSelectedPicture(selectedPosition);

                    }
                });

                imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {

                        // The last remaining picture cannot be removed; only with two or more
                        // files does a long press offer removal.
                        if (tempImageFiles.size() > 1) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.action_about, getString(R.string.app_name)))
                                    .setMessage(getString(R.string.remove_picture))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The selection goes to the first picture when the
                                            // selected one is removed; it steps back by one when
                                            // an earlier picture is removed.
                                            if (selectedPosition == v.getId()) {
                                                selectedPosition = 0;
                                            } else if (selectedPosition > v.getId()) {
                                                // Example: selection 3, removing picture 1 moves the
                                                // selection to 2; removing picture 4 leaves it at 3.
                                                selectedPosition = selectedPosition - 1;
                                            }

                                            thumbnailContainer.removeView(v);
                                            // The file is read before the list entry is removed,
                                            // because removal shifts the later indexes down.
                                            File toDelete = tempImageFiles.get(v.getId());
                                            toDelete.delete();
                                            // Only one family of text lists is trimmed: the
                                            // picture details lists if they hold anything, else
                                            // the message list.
                                            if (inputPictureDescriptions.size() > 0) {

                                                inputPictureDescriptions.remove(v.getId());
                                                inputPictureNames.remove(v.getId());
                                            } else if (inputDescriptions.size() > 0) {
                                                inputDescriptions.remove(v.getId());
                                            }
                                            // v.getId() is an int, so this removes by position,
                                            // not the Integer value.
                                            selectedPictureIndexes.remove(v.getId());
                                            tempImageFiles.remove(v.getId());
                                            mListener.onSelectionChanged(tempImageFiles, selectedPosition);
                                            // The rebuild gives all buttons fresh ids matching the
                                            // shifted indexes.
                                            updateThumbnails();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface whichButton, int whichButton2) {

                                        }
                                    }).create().show();

                        } else {
                            Toast.makeText(getActivity(), R.string.cant_delete_last_picture, Toast.LENGTH_SHORT).show();
                            // Returning false leaves the long press unconsumed after the toast.
                            return false;
                        }
                        return true;
                    }
                });

                row.addView(imageButton);
            }


            i++;

            if (i > 11) {
                break;
            }
        }
        // The add button goes into the last row built, so with 3 files that row holds four
        // buttons.
        addAddButton(row);

    }

    /**
     * Appends a 35dp square button to the given row; its menu starts the camera or the gallery,
     * like the large image in single-choice mode.
     */
    public void addAddButton(LinearLayout row) {

        ImageButton imageButton = new ImageButton(getActivity());

        imageButton.setImageResource(R.drawable.ic_action_add_picture);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setBackgroundResource(R.color.actionbar_bg);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                PopupMenu popup = new PopupMenu(getActivity(), v); //v = your imageview
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_attach_camera) {
                            launchPhotoCapture();
                        } else if (item.getItemId() == R.id.action_attach_gallery) {
                            openGallery();
                        }

                        return true;
                    }
                });
                popup.inflate(R.menu.image_add_button);
                popup.show();

            }
        });

        // ViewPager.LayoutParams is a ViewGroup.LayoutParams subclass, so the LinearLayout accepts
        // it here.
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.height = lp.width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 35, getResources()
                        .getDisplayMetrics());

        row.addView(imageButton, lp);

    }

    /**
     * Deletes the picked files and empties the lists kept beside them, as a single-choice pick
     * replaces the earlier one.
     */
    private void deletePictures() {
        for (File f : tempImageFiles) {
            f.delete();
        }
        tempImageFiles.clear();
        selectedPictureIndexes.clear();
        inputDescriptions.clear();
        inputPictureNames.clear();
        inputPictureDescriptions.clear();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result clears retainState, so the next onDestroy resets the static state.
        retainState = false;

        // 1: gallery pick
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {


            if (selectedPictureIndexes == null) {
                selectedPictureIndexes = new ArrayList<Integer>();
            }


            // A single-choice pick replaces the earlier pictures and their files.
            if (singleChoice) {
                deletePictures();
            }


            // Stored as 0 when the gallery sent no bucket.
            selectedBucketId = data.getLongExtra("bucketId", 0);


            if (pictureDescriptionInput != null) {
                int i = 0;

                ArrayList<String> fileNames = new ArrayList<String>(data.getStringArrayListExtra("paths"));
                ArrayList<Integer> selectedIndexes = (ArrayList<Integer>) data.getSerializableExtra("selectedPictureIndexes");


                for (String f : fileNames) {

                    if (selectedPictureIndexes.contains(selectedIndexes.get(i))) {
                        i++;
                        continue;
                    }

                    selectedPictureIndexes.add(selectedIndexes.get(i));

                    File file = new File(f);
                    try {

                        File destFile = Utils.createMediaFile(getActivity(), "jpg");

                        // The texts get a slot only when scaling succeeds. The gallery position is
                        // recorded even if it fails, so that picture is skipped on a later pick.
                        if (Utils.scaleImage(getActivity(), file, destFile, maxWidth, maxHeight, false, false, null)) {
                            tempImageFiles.add(destFile);
                            inputPictureNames.add("");
                            inputPictureDescriptions.add("");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    i++;
                }


                // Shows the stored texts of the current selection in the detail inputs.
                pictureDescriptionInput.setText(inputPictureDescriptions.get(selectedPosition));
                pictureNameInput.setText(inputPictureNames.get(selectedPosition));

            } else if (messageInput != null) {

                // In message mode the gallery also reports a mode. Only mode 1 scales photos into
                // temp files; any other mode adds the original files unscaled.
                pickerMode = data.getIntExtra("mode", 0);

                int i = 0;

                ArrayList<String> fileNames = new ArrayList<String>(data.getStringArrayListExtra("paths"));
                ArrayList<Integer> selectedIndexes = (ArrayList<Integer>) data.getSerializableExtra("selectedPictureIndexes");


                for (String f : fileNames) {

                    if (selectedPictureIndexes.contains(selectedIndexes.get(i))) {
                        i++;
                        continue;
                    }

                    selectedPictureIndexes.add(selectedIndexes.get(i));

                    File file = new File(f);
                    try {

                        // mode 1: photos, which get scaled into temp files
                        if (pickerMode == 1) {

                            File destFile = Utils.createMediaFile(getActivity(), "jpg");

                            if (Utils.scaleImage(getActivity(), file, destFile, maxWidth, maxHeight, false, false, null)) {
                                tempImageFiles.add(destFile);

                                inputDescriptions.add("");

                            }

                        } else {
                            inputDescriptions.add("");
                            tempImageFiles.add(file);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    i++;
                }

                if (pickerMode == 1) {
                    messageInput.setText(inputDescriptions.get(selectedPosition));
                } else {
                    // Outside mode 1, the picked files are submitted at once, with no categories
                    // or texts, using the gallery's mode.
                    mListener.onImagesSubmittedWithTexts(tempImageFiles, null, null, pickerMode);
                }
            } else {


                // Plain mode scales the picks the same way but keeps no per-picture texts.
                int i = 0;

                ArrayList<String> fileNames = new ArrayList<String>(data.getStringArrayListExtra("paths"));
                ArrayList<Integer> selectedIndexes = (ArrayList<Integer>) data.getSerializableExtra("selectedPictureIndexes");


                for (String f : fileNames) {

                    if (selectedPictureIndexes.contains(selectedIndexes.get(i))) {
                        i++;
                        continue;
                    }

                    selectedPictureIndexes.add(selectedIndexes.get(i));

                    File file = new File(f);
                    try {

                        File destFile = Utils.createMediaFile(getActivity(), "jpg");

                        if (Utils.scaleImage(getActivity(), file, destFile, maxWidth, maxHeight, false, false, null)) {
                            tempImageFiles.add(destFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    i++;
                }
            }

            // Every gallery outcome ends with the host notified and the grid rebuilt.
            mListener.onSelectionChanged(tempImageFiles, selectedPosition);
            updateThumbnails();

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {


            // Photo result: the camera wrote to the path saved by launchPhotoCapture, which is
            // read back from storage.
            final String tempFile = storage.getString("camera_photo_file");

            Log.d("ImagePickerActivity", "make a photo success! path = " + tempFile);

            File tmp = new File(tempFile);

            try {

                File destFile = Utils.createMediaFile(getActivity(), "jpg");

                // The true flag and the stored capture time are passed to scaleImage only on this
                // camera path. The camera's own file is deleted only after a successful scale, and
                // a failed scale adds nothing.
                if (Utils.scaleImage(getActivity(), tmp, destFile, maxWidth, maxHeight, false, true, storage.getLong("camera_capture_time"))) {
                    tmp.delete();

                    if (singleChoice) {
                        deletePictures();
                    }

                    // Checked after a single-choice clear, so the host hears of an extra photo
                    // only when other pictures stay.
                    if (tempImageFiles.size() > 0) {
                        mListener.onExtraPhotoAdded();
                    }

                    // The photo goes to the front, with -1 as its gallery position since it did
                    // not come from the gallery. selectedPosition is not shifted, so the picture
                    // selected before now sits one index higher.
                    tempImageFiles.add(0, destFile);
                    selectedPictureIndexes.add(0, -1);

                    // A text slot is inserted at the front of whichever list the active input
                    // uses.
                    if (messageInput != null) inputDescriptions.add(0, "");
                    else if (pictureDescriptionInput != null) {
                        inputPictureDescriptions.add(0, "");
                        inputPictureNames.add(0, "");
                    }

                    mListener.onSelectionChanged(tempImageFiles, selectedPosition);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            updateThumbnails();

        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

            String tempFile = storage.getString("camera_video_file");

            Log.d("ImagePickerActivity", "make a video success! path = " + tempFile);

            File tmp = new File(tempFile);

            // The recorded video is appended unscaled and submitted at once with mode 2 and no
            // texts.
            tempImageFiles.add(tmp);

            mListener.onImagesSubmittedWithTexts(tempImageFiles, null, null, 2);

        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // Request code 3 only notifies the host and rebuilds the grid from the current files.
            mListener.onSelectionChanged(tempImageFiles, selectedPosition);
            updateThumbnails();
        } else if (requestCode == 2 && resultCode != Activity.RESULT_OK) {
            // Cancelled or failed photo: the reserved output file is deleted, and the host is told
            // when no picture is left.
            final String tempFile = storage.getString("camera_photo_file");

            Log.d("ImagePickerActivity", "make a photo aborted! delete tempFile path = " + tempFile);

            File tmp = new File(tempFile);
            tmp.delete();

            if (tempImageFiles.isEmpty()) {
                mListener.onImagesEmpty();
            }
        } else {
            // For any other result that is not OK, the host hears only when the list is empty.
            if (resultCode != Activity.RESULT_OK && tempImageFiles.isEmpty()) {
                mListener.onImagesEmpty();
            }
        }
    }

    /**
     * Reserves an mp4 file, stores its path and the start time, and starts the recorder with
     * request code 4. Without a camera a toast is shown; if no app handles the intent, nothing
     * happens.
     */
    protected void launchVideoCapture() {

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // create Intent to record a video and return control to the calling application
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // start the video capture Intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                // Create the File where the video should go
                File photoFile = null;
                try {
                    photoFile = Utils.createMediaFile(getActivity(), "mp4");


                    // A null file from createMediaFile returns silently, while an exception shows
                    // an error toast.
                    if (photoFile == null) {
                        return;
                    }

                } catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.error_camera, Toast.LENGTH_LONG).show();
                    Log.e("ImagePickerActivity", "Error starting the camera");
                    ex.printStackTrace();

                    return;
                }

                // The path is saved in storage before the camera starts, so onActivityResult can
                // find the output.
                storage.put("camera_video_file", photoFile.getAbsolutePath());

                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                storage.put("camera_video_capture_time", System.currentTimeMillis());

                startActivityForResult(intent, 4);
            }
        } else {
            Toast.makeText(getActivity(), R.string.sorry_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as launchVideoCapture for a jpg photo under request code 2. The stored capture
     * time is later passed to scaleImage.
     */
    protected void launchPhotoCapture() {

        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // create Intent to take a picture and return control to the calling application
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            // start the image capture Intent
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = Utils.createMediaFile(getActivity(), "jpg");

                    if (photoFile == null) {
                        return;
                    }


                } catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.error_camera, Toast.LENGTH_LONG).show();
                    Log.e("ImagePickerActivity", "Error starting the camera");
                    ex.printStackTrace();

                    return;
                }


                // onActivityResult reads this path back both to scale the photo and to delete it
                // when the capture is cancelled.
                storage.put("camera_photo_file", photoFile.getAbsolutePath());

                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                storage.put("camera_capture_time", System.currentTimeMillis());

                startActivityForResult(intent, 2);
            }
        } else {
            Toast.makeText(getActivity(), R.string.sorry_no_camera, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens GalleryActivity with the last bucket, the choice mode and the recorded positions, so
     * it can mark pictures already taken. fragmentChoice is 0 with a message input and 1 without;
     * the result comes back under code 1.
     */
    protected void openGallery() {

        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("bucketId", selectedBucketId);
        intent.putExtra("singleChoice", singleChoice);

        if (withDescription) {
            intent.putExtra("fragmentChoice", 0);
        } else {
            intent.putExtra("fragmentChoice", 1);
        }


        intent.putIntegerArrayListExtra("selectedPictureIndexes", selectedPictureIndexes);
        startActivityForResult(intent, 1);

    }

    /**
     * Unless retainState is set, the static state is replaced with new empty lists, not cleared.
     * Lists already handed to the host keep their contents.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!retainState) {
            selectedPosition = 0;
            selectedBucketId = null;
            selectedPictureIndexes = new ArrayList<Integer>();
            inputDescriptions = new ArrayList<String>();
            inputPictureDescriptions = new ArrayList<String>();
            inputPictureNames = new ArrayList<String>();
        }
    }

    /**
     * Dismisses the emoji popup so that it is not left open once the view is gone.
     */
    @Override
    public void onDestroyView() {
        Log.d("ImagePickerActivity", "onDestroyView");
        if (emoticonHandler != null) {
            emoticonHandler.dismiss();
        }
        super.onDestroyView();


    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Callbacks the host activity must implement; onAttach enforces it.
     */
    public interface Listener {
        /**
         * Called when a capture or gallery visit ends with nothing picked and the list is empty.
         */
        public void onImagesEmpty();

        /**
         * Called after every change to the list, with the current list and selected index.
         */
        public void onSelectionChanged(ArrayList<File> selectedFiles, int position);

        public void onImagesSubmitted(ArrayList<File> tempImageFiles, String categories);

        /**
         * mode is pickerMode from the gallery, or 2 for a recorded video. categories and texts are
         * null when the files are submitted straight from a result.
         */
        public void onImagesSubmittedWithTexts(ArrayList<File> tempImageFiles, String categories, ArrayList<String> inputDescription, int mode);

        public void onImagesSubmittedWithDetails(ArrayList<File> tempImageFiles, String categories, ArrayList<String> inputDescription, ArrayList<String> inputPictureName);

        public void onExtraPhotoAdded();

        public void onEditPicture(ArrayList<File> tempImageFiles, int position);
    }


}
