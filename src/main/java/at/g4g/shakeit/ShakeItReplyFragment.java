/*
 * Shows an incoming shake from one user, with their name, an optional message and their avatar,
 * and three buttons that report accept, not now or block to the host activity. Each callback also
 * carries the shake's message argument, which onCreateView captures once and which may be null.
 * onAttach requires the activity to implement ShakeItReplyListener.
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

public class ShakeItReplyFragment extends Fragment {
    public interface ShakeItReplyListener {
        void onShakeItReplyDecision(User sender, String message, int action);
    }

    /**
     * Action codes handed to the listener; receivers compare the int they get against these
     * fields.
     */
    public static int acceptAction = 1;
    public static int notNowAction = 2;
    public static int blockAction = 3;

    private ShakeItReplyListener listener;
    private User user;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failing at attach time makes a host without the callback error here rather than on
            // the first button click.
            listener = (ShakeItReplyListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShakeItReplyToShakeFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shakeit_replytoshake, container, false);

        // The arguments must carry a Serializable User under "user"; if the key is missing, the
        // username lookup on the next line fails with a NullPointerException.
        user = (User) getArguments().getSerializable("user");

        TextView txtUsername = (TextView) v.findViewById(R.id.txtUsername);
        txtUsername.setText(user.getUsername());

        // Kept in a local that the button listeners capture; a null message is passed to the
        // listener unchanged.
        String message = getArguments().getString("message");
        TextView txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        // Without a message the text view is hidden rather than left empty.
        if (getArguments().getString("message") != null) {
            txtMessage.setText(message);
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
        if (user.getAvatarFilename() != null) {
            imgAvatar.setImageBitmap(BitmapFactory.decodeFile(user.getAvatarFilename()));
        } else {
            imgAvatar.setImageResource(R.drawable.ic_action_person);
        }

        Button btnAccept = (Button) v.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a tap with no message argument calls onShakeItReplyDecision(user, null,
                // 1).
                listener.onShakeItReplyDecision(user, message, acceptAction);
            }
        });

        Button btnNotNow = (Button) v.findViewById(R.id.btnNotNow);
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShakeItReplyDecision(user, message, notNowAction);
            }
        });

        Button btnBlock = (Button) v.findViewById(R.id.btnBlock);
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShakeItReplyDecision(user, message, blockAction);
            }
        });

        return v;
    }
}
