/*
 * Shows a sexy request from one user, with their name, an optional status message and their
 * avatar, and reports accept or deny to the host activity. onAttach requires the activity to
 * implement SexyRequestReplyListener. onCreateView reads the sender User from the "user" argument,
 * and the buttons and the avatar pass that User back. Tapping the avatar asks for the profile only
 * when the user has an avatar file.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.model.User;

public class SexyRequestReplyFragment extends Fragment {
    public interface SexyRequestReplyListener {
        public void onSexyRequestReplyDecision(User sender, boolean accept);

        public void onShowUserProfile(User user);
    }

    /**
     * The boolean passed as accept: acceptValue for the accept button, denyValue for the deny
     * button.
     */
    public static boolean acceptValue = true;
    public static boolean denyValue = false;
    private SexyRequestReplyListener listener;
    private User user;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failing at attach time makes a host without the callback error here rather than on
            // the first tap.
            listener = (SexyRequestReplyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SexyRequestReplyToSexyRequestFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sexyrequest_replytorequest, container, false);

        // The arguments must carry a Serializable User under "user"; if the key is missing, the
        // username lookup on the next line fails with a NullPointerException.
        user = (User) getArguments().getSerializable("user");

        TextView txtUsername = (TextView) v.findViewById(R.id.txtUsername);
        txtUsername.setText(user.getUsername());

        TextView txtStatusMessage = (TextView) v.findViewById(R.id.txtStatusMessage);
        // A null status message hides its view instead of showing an empty line.
        if (user.getStatusMessage() != null) {
            txtStatusMessage.setText(user.getStatusMessage());
        } else {
            txtStatusMessage.setVisibility(View.GONE);
        }

        ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
        if (user.getAvatarFilename() != null) {
            imgAvatar.setImageBitmap(BitmapFactory.decodeFile(user.getAvatarFilename()));
            // The profile listener is attached only in this branch, so a user without an avatar
            // file gets a placeholder icon that ignores taps.
            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // User profile
                    if (user != null) {
                        listener.onShowUserProfile(user);
                    }
                }
            });
        } else {
            imgAvatar.setImageResource(R.drawable.ic_action_person);
        }

        Button btnAccept = (Button) v.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept and deny report the same User and differ only in the boolean.
                listener.onSexyRequestReplyDecision(user, SexyRequestReplyFragment.acceptValue);
            }
        });

        Button btnDeny = (Button) v.findViewById(R.id.btnDeny);
        btnDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSexyRequestReplyDecision(user, SexyRequestReplyFragment.denyValue);
            }
        });

        return v;
    }
}
