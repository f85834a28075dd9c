/*
 * Shows a look-around request from one user, with their name, an optional message and their
 * avatar, and three buttons that report the reply to the host activity. onAttach requires the
 * activity to implement LookAroundReplyListener. onCreateView reads the sender User and the
 * message from the fragment arguments. Each button passes that same User along with acceptAction,
 * notNowAction or blockAction.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.model.User;

public class LookAroundReplyFragment extends Fragment {
    public interface LookAroundReplyListener {
        void onLookAroundRequestReplyDecision(User sender, int action);
    }

    /**
     * Action codes handed to the listener; receivers compare the int they get against these
     * fields.
     */
    public static int acceptAction = 1;
    public static int notNowAction = 2;
    public static int blockAction = 3;

    private LookAroundReplyListener listener;
    private User user;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failing at attach time makes a host without the callback error here rather than on
            // the first button click.
            listener = (LookAroundReplyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShakeItReplyToLookAroundFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shakeit_replytolookaround, container, false);

        // The arguments must carry a Serializable User under "user"; if the key is missing, the
        // username lookup on the next line fails with a NullPointerException.
        user = (User) getArguments().getSerializable("user");

        TextView txtUsername = (TextView) v.findViewById(R.id.txtUsername);
        txtUsername.setText(user.getUsername());

        String message = getArguments().getString("message");
        TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        // Without a message the text view is hidden rather than left empty, so it takes no space
        // in the layout.
        if (getArguments().getString("message") != null) {
            txtMessage.setText(message);
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
        // A null avatar path falls back to the bundled person icon.
        if (user.getAvatarFilename() != null) {
            imgAvatar.setImageBitmap(BitmapFactory.decodeFile(user.getAvatarFilename()));
        } else {
            imgAvatar.setImageResource(R.drawable.ic_action_person);
        }

        Button btnAccept = (Button) v.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Debug", "ShakeItReplyToLookAroundFragment - btnAccept has been clicked");
                // Each button reports the user field set in onCreateView, so the host learns who
                // sent the request without reading the arguments again.
                listener.onLookAroundRequestReplyDecision(user, acceptAction);
            }
        });

        Button btnNotNow = (Button) v.findViewById(R.id.btnNotNow);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLookAroundRequestReplyDecision(user, notNowAction);
            }
        });

        Button btnBlock = (Button) v.findViewById(R.id.btnBlock);
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLookAroundRequestReplyDecision(user, blockAction);
            }
        });

        return v;
    }
}
