/*
 * Shows a form for writing a request message to one user, passed in the arguments as "user" along
 * with an int "type". Pressing send checks the text, then starts a service through
 * Utils.createServiceIntent with the user and message, and reports the send to the host activity
 * through SendShakeListener. Type 1 uses service code 59 and onSendLookAroundButtonClicked, type 0
 * uses code 5 and onSendShakeButtonClicked, and any other type sends nothing.
 */
package at.g4g.shakeit;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

public class SendShakeRequestFragment extends Fragment {

    /**
     * Callbacks the host activity must implement, or onAttach throws ClassCastException; each is
     * called only after the matching service has been started.
     */
    public interface SendShakeListener {
        void onSendLookAroundButtonClicked(User user, String message);
        void onSendShakeButtonClicked(User user, String message);
    }

    private SendShakeListener listener;
    private User user;
    private Button sendButton;
    private EditText messageField;
    /**
     * Holds the "type" argument; Bundle.getInt yields 0 when the key is absent, so a missing type
     * is handled as a shake request.
     */
    private int requestType = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SendShakeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShakeItSendShakeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shakeit_sendshake, container, false);

        // Both arguments are read again on every view creation, so the fragment must be created
        // with setArguments holding at least "user".
        user = (User)getArguments().getSerializable("user");
        requestType = getArguments().getInt("type");

        if (getActivity() instanceof Activity) {
            ActionBar ab = getActivity().getActionBar();
            ab.setTitle(user.getUsername());
        }

        messageField = (EditText)rootView.findViewById(R.id.txtMessage);
        messageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Clears the empty-text error as soon as the user acts from the keyboard;
                // returning false lets the editor's default action still run.
                if (messageField.getError() != null) {
                    messageField.setError(null);
                }
            return false;
            }
        });

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Belongs to this one listener instance, so the field is wiped only on its first
            // focus: the preset text goes away once and later edits are kept.
            private boolean firstFocus = true;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (firstFocus) {
                        messageField.setText("");
                        firstFocus = false;
                    }
                }
            }
        });

        sendButton = (Button)rootView.findViewById(R.id.btnSendShake);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageField.getText().toString();
                // An empty field gets the default message put back and an error shown in black,
                // and nothing is sent; a second press then sends that default message unless the
                // user edits it.
                if (message == null || message.isEmpty()) {
                    String errorString = getActivity().getString(R.string.error_empty_request_text);
                    ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
                    SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorString);
                    ssbuilder.setSpan(fgcspan, 0, errorString.length(), 0);
                    messageField.setText(R.string.shakeit_default_message);
                    messageField.setError(ssbuilder);
                } else {
                    if (requestType == 1) {
                        Log.e("ShakeItSendShakeRequestFragment", "ShakeItSendShakeRequestFragment - TYPE_LOOK_AROUND_REQUEST ");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        bundle.putString("message", message);
                        Intent intent = Utils.createServiceIntent(getActivity(), 59, bundle);
                        getActivity().startService(intent);
                        listener.onSendLookAroundButtonClicked(user, message);
                    } else
                    if (requestType == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        bundle.putString("message", message);
                        Intent intent = Utils.createServiceIntent(getActivity(), 5, bundle);
                        getActivity().startService(intent);
                        listener.onSendShakeButtonClicked(user, message);
                    }
                }
            }
        });

        return rootView;
    }
}
