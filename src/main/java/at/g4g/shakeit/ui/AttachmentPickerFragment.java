package at.g4g.shakeit.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import at.g4g.shakeit.ImagePickerActivity;
import at.g4g.shakeit.ShareContactActivity;
import at.g4g.shakeit.util.Utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A list with an attach button. The pickers it opens (ImagePickerActivity for camera and gallery,
 * the system's file chooser, ShareContactActivity) hand the chosen files to the subclass's
 * callbacks.
 */
public abstract class AttachmentPickerFragment extends ListFragment {

    private static final int REQUEST_IMAGE_PICKER = 201;
    private static final int REQUEST_FILE_PICKER = 202;
    private static final int REQUEST_SHARE_CONTACT = 203;

    /**
     * Pictures picked without texts.
     */
    public abstract void onImagesPickedFromImagePicker(ArrayList<File> images);

    /**
     * Pictures or a video picked with texts but submitted without them; mode is the picker's
     * (2 for a video).
     */
    public abstract void onImagesPickedFromImagePicker(ArrayList<File> images, int mode);

    /**
     * Pictures with one text each, in the same order.
     */
    public abstract void onImagesPickedFromImagePicker(ArrayList<File> images, ArrayList<String> descriptions);

    public abstract void onFilesPicked(File[] files);

    /**
     * requestType 1 opens the gallery, 2 the camera.
     */
    protected void openImagePicker(boolean singleChoice, int requestType) {
        startImagePicker(singleChoice, requestType, false);
    }

    /**
     * Like openImagePicker, with a text input for each picture.
     */
    protected void openImagePickerWithDescription(boolean singleChoice, int requestType) {
        startImagePicker(singleChoice, requestType, true);
    }

    private void startImagePicker(boolean singleChoice, int requestType, boolean withDescription) {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("singleChoice", singleChoice);
        intent.putExtra("requestType", requestType);
        intent.putExtra("withDescription", withDescription);
        startActivityForResult(intent, REQUEST_IMAGE_PICKER);
    }

    protected void openFilePicker() {
        openFilePickerForType("*/*");
    }

    protected void openFilePickerForType(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_PICKER);
    }

    /**
     * Opens ShareContactActivity, which sends the chosen contacts into chat chatId itself.
     * shareSource: 0 the in-app contacts, 1 the address book, 2 the chats.
     */
    protected void shareContact(boolean forResult, int shareSource, long chatId) {
        Intent intent = new Intent(getActivity(), ShareContactActivity.class);
        intent.putExtra("shareSource", shareSource);
        intent.putExtra("chatId", chatId);
        if (forResult) {
            startActivityForResult(intent, REQUEST_SHARE_CONTACT);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_IMAGE_PICKER && data.getStringArrayListExtra("paths") != null) {
            ArrayList<File> images = new ArrayList<File>();
            for (String path : data.getStringArrayListExtra("paths")) {
                images.add(new File(path));
            }
            ArrayList<String> descriptions = data.getStringArrayListExtra("inputDescriptions");
            if (descriptions != null) {
                onImagesPickedFromImagePicker(images, descriptions);
            } else if (data.hasExtra("mode")) {
                onImagesPickedFromImagePicker(images, data.getIntExtra("mode", 0));
            } else {
                onImagesPickedFromImagePicker(images);
            }
        } else if (requestCode == REQUEST_FILE_PICKER && data.getData() != null) {
            try {
                onFilesPicked(new File[]{fileFromUri(data.getData())});
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Could not attach the file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A copy in the cache of the picked file, or of what the provider gives when it has no path:
     * the upload deletes the file it has sent.
     */
    private File fileFromUri(Uri uri) throws IOException {
        String path = Utils.getFilePathFromUri(getActivity(), uri);
        if (path != null) {
            return Utils.createTempUploadCopy(getActivity(), new File(path));
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
        File copy = Utils.createTempFile(getActivity(), extension != null ? extension : "bin");
        FileUtils.copyInputStreamToFile(getActivity().getContentResolver().openInputStream(uri), copy);
        return copy;
    }
}
