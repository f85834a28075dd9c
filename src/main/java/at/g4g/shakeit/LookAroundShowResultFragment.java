/*
 * Shows one user passed as a serialized "user" argument: name, status, distance from the stored
 * own location, and an avatar with blurred copies above and below. It also offers buttons for a
 * friend request, the profile and going back. The distance text is set at once, and when the user
 * has coordinates a GetLocalityTask later prefixes it with a locality through a Handler message.
 * The hosting activity must implement Listener, which receives the profile button clicks.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.ui.BlurredViewDrawable;
import at.g4g.shakeit.util.GetLocalityTask;
import at.g4g.shakeit.util.Utils;

import java.util.Locale;

public class LookAroundShowResultFragment extends Fragment {
	private User user;
	private String distanceText;
    private TextView distanceView;
    private Listener listener;

    /**
     * Implemented by the hosting activity; onAttach enforces this.
     */
    public interface Listener {
        void onShowUserProfile(User user);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            // Fails early at attach time instead of at the first profile click.
            throw new ClassCastException(activity.toString()
                    + " must implement LookAroundShowResultFragment.Listener");
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_look_around_showresult, container, false);
		user = (User) getArguments().getSerializable("user");
		TextView txtUserName = (TextView) rootView.findViewById(R.id.txtUsername);
	    txtUserName.setText(user.getUsername());
		TextView txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
		// Formatting with %s turns a null status into the text "null" rather than throwing.
		txtStatus.setText(String.format("%s", user.getStatus()));
		txtStatus.setTypeface(null, Typeface.ITALIC);
        distanceView = (TextView) rootView.findViewById(R.id.txtLocation);
        // distanceText is kept in a field because the locality callback rebuilds the label from
        // it.
        distanceText = "";

        AppConfiguration conf = new AppConfiguration(getActivity());
        Float currentUserLat = conf.getFloat("latitude");
        Float currentUserLong = conf.getFloat("longitude");
        Locale locale = Locale.getDefault();
        // Any missing coordinate, own or the user's, gives the unknown-distance text.
        if(currentUserLat == null || currentUserLong == null
                || user.getLatitude() == null || user.getLongitude() == null){
            distanceText = getString(R.string.unknown_distance);
        } else {
            Location currentUserLocation = new Location("");
            Location userLocation = new Location("");
            currentUserLocation.setLatitude(currentUserLat);
            currentUserLocation.setLongitude(currentUserLong);
            userLocation.setLatitude(user.getLatitude());
            userLocation.setLongitude(user.getLongitude());
            // Distance in meters
            float locationDistance = currentUserLocation.distanceTo(userLocation);
            // For 850.4 m the value passed into R.string.entfernt is "850m"; for 2500 m it is
            // "2.5km", using the default locale.
            if(locationDistance < 1000){
                // Distance in meters
                distanceText = getString(R.string.entfernt, String.format(locale, "%.0fm", locationDistance));
            } else {
                // Distance in kilometers with one decimal from 1000 meters on
                distanceText = getString(R.string.entfernt, String.format(locale, "%.1fkm", locationDistance / 1000));
            }
        }
        distanceView.setText(String.format("%s", distanceText));

        if (this.user.getLatitude() != null && this.user.getLongitude() != null) {
            // The Handler is built on the thread running onCreateView, the main thread, so its
            // callback may touch the view.
            GetLocalityTask getLocalityTask = new GetLocalityTask(getActivity(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        case 1001:
                            // Only message code 1001 is handled; the label becomes the message
                            // object, then " - ", then the distance text computed above.
                            LookAroundShowResultFragment.this.distanceView.setText(String.format("%s - %s", message.obj, distanceText));
                            break;
                    }

                    return false;
                }
            }), user.getLatitude(), user.getLongitude());
            getLocalityTask.execute();
        }

		final Button sendRequestButton = (Button) rootView.findViewById(R.id.btnSendFriendRequest);
		sendRequestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Log.e("Debug", "LookAroundShowResultFragment - TYPE_LOOK_AROUND_REQUEST");

                Bundle b = new Bundle();
                // The bundle carries the user's id, site id and the user object itself as the
                // arguments of the ProfileTopBarFragment shown next.
                b.putString("guestFragment", "shakeitrequest");
                b.putInt("type", 1);
                b.putLong("guestId", user.getUserId());
                b.putInt("guestSiteId", user.getSiteId());
                b.putInt("guestType", 0);
                b.putSerializable("user", user);

                // Inside a LookAroundContainerFragment the profile is shown through that
                // container. Any other host gets the activity's R.id.container replaced, without
                // adding the transaction to the back stack.
                if(LookAroundShowResultFragment.this.getParentFragment() instanceof LookAroundContainerFragment){
                    // Let the LookAroundContainerFragment show the profile
                    ((LookAroundContainerFragment)LookAroundShowResultFragment.this.getParentFragment()).showFragmentClass(ProfileTopBarFragment.class, b);
                } else {
                    // Otherwise replace the activity's container directly
                    ProfileTopBarFragment fragment = new ProfileTopBarFragment();
                    fragment.setArguments(b);
                    LookAroundShowResultFragment.this.getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, fragment)
                            .commit();
                }
			}
		});
        if (this.user.isContact()) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // for contacts.
            sendRequestButton.setVisibility(View.INVISIBLE);
        } else {
            sendRequestButton.setVisibility(View.VISIBLE);
        }

		// Set user image with blurred copies on top and bottom
		ImageView imgAvatar = (ImageView) rootView.findViewById(R.id.imgAvatar);
		ImageView imgTopBlur = (ImageView) rootView.findViewById(R.id.imgTopBlur);
		ImageView imgBottomBlur = (ImageView) rootView.findViewById(R.id.imgBottomBlur);

        if (user.getAvatarFilename() != null) {
            imgAvatar.setImageBitmap(BitmapFactory.decodeFile(user.getAvatarFilename()));

            // Both blurred copies are created from the avatar view after its bitmap is set, each
            // given 3 dp converted to pixels.
            imgTopBlur.setImageDrawable(new BlurredViewDrawable(imgAvatar, imgTopBlur, Utils.dpToPx(getActivity(), 3)));
			imgBottomBlur.setImageDrawable(new BlurredViewDrawable(imgAvatar, imgBottomBlur, Utils.dpToPx(getActivity(), 3)));
        } else
            imgAvatar.setImageResource(R.drawable.ic_action_person);

        Button btnProfile = (Button) rootView.findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                LookAroundShowResultFragment.this.listener.onShowUserProfile(user);
			}
		});


        Button btnBackToLookAround = (Button) rootView.findViewById(R.id.btnLookAround);
        btnBackToLookAround.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Goes back by popping the parent fragment's child back stack, so this fragment
                // must be hosted as a child fragment.
                getParentFragment().getChildFragmentManager().popBackStack();
			}
		});

		return rootView;
    }
}
