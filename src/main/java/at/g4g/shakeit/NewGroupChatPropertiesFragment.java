/*
 * Builds its form in code: a padded vertical layout with a square avatar button, a single-line
 * name field and a continue button. onAttach requires the host activity to implement the listener
 * and fails at once otherwise. Tapping the avatar starts ImagePickerActivity for a result.
 * onActivityResult scales the first returned path into a temporary file, keeps it in avatar and
 * shows it on the button. Continue checks the trimmed name and passes it to the listener together
 * with avatar, which is still null if no picture was scaled.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import at.g4g.shakeit.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * First step of a new group chat: its name and, optionally, a picture picked through
 * ImagePickerActivity. Continue hands both to the host, which then lets the user pick members.
 */
public class NewGroupChatPropertiesFragment extends Fragment {

    public interface NewGroupChatPropertiesFragmentListener {
        /**
         * description is the trimmed, non-empty name; avatar is null when no picture was picked or
         * scaling never succeeded.
         */
        void onPropertiesSubmitted(String description, File avatar);
    }

    /**
     * onActivityResult compares this code, so results of any other request are ignored.
     */
    private static final int REQUEST_AVATAR = 1;
    /**
     * Pixel edge passed to scaleImage as both width and height, giving the square avatar.
     */
    private static final int AVATAR_SIZE = 400;

    private NewGroupChatPropertiesFragmentListener listener;
    private ImageButton avatarButton;
    /**
     * Set only after a successful scale; a later successful pick replaces it.
     */
    private File avatar = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface gets a ClassCastException whose message names the
            // activity.
            listener = (NewGroupChatPropertiesFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewGroupChatPropertiesFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dpToPx(getActivity(), 16);
        layout.setPadding(padding, padding, padding, padding);

        avatarButton = new ImageButton(getActivity());
        avatarButton.setImageResource(R.drawable.ic_action_add_picture);
        avatarButton.setContentDescription(getString(R.string.avatar));
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                // Only paths.get(0) of the result is read in onActivityResult.
                intent.putExtra("singleChoice", true);
                intent.putExtra("requestType", 1);
                startActivityForResult(intent, REQUEST_AVATAR);
            }
        });
        // The button is a 96dp square, converted to pixels for this screen.
        int size = Utils.dpToPx(getActivity(), 96);
        layout.addView(avatarButton, new LinearLayout.LayoutParams(size, size));

        final EditText nameInput = new EditText(getActivity());
        nameInput.setId(R.id.txtGroupName);
        nameInput.setHint(R.string.group_name_hint);
        nameInput.setSingleLine();
        layout.addView(nameInput);

        Button submit = new Button(getActivity());
        submit.setId(R.id.btnSubmit);
        submit.setText(R.string.tutorial_continue);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name such as "   " count as empty, so it shows the error
                // instead of being submitted.
                String name = nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    nameInput.setError(getString(R.string.group_name_required));
                } else {
                    listener.onPropertiesSubmitted(name, avatar);
                }
            }
        });
        layout.addView(submit);
        return layout;
    }

    /**
     * The picked picture is scaled into a square temporary file, which the group creation uploads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and missing data all return early and leave the
        // current avatar as it is.
        if (requestCode != REQUEST_AVATAR || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> paths = data.getStringArrayListExtra("paths");
        if (paths == null || paths.isEmpty()) {
            return;
        }
        try {
            // An IOException from here or from scaling is caught below; avatar then keeps its
            // earlier value.
            File scaled = Utils.createTempUploadFile(getActivity(), "jpg");
            // avatar and the button image change only when scaleImage returns true.
            if (Utils.scaleImage(getActivity(), new File(paths.get(0)), scaled, AVATAR_SIZE, AVATAR_SIZE, true, false, null)) {
                avatar = scaled;
                // The button shows the scaled file, decoded again from disk.
                avatarButton.setImageBitmap(BitmapFactory.decodeFile(scaled.getAbsolutePath()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
