/*
 * Shows one found user: name, status, distance from the stored own location, a place name for the
 * user's coordinates, and the avatar with blurred copies above and below. As a SensorFragment it
 * forwards each shake, with its pattern, to a service under code 4. The send button opens
 * ProfileTopBarFragment with the user and request arguments, either through a
 * LookAroundContainerFragment parent or by replacing the activity's container with a back-stack
 * entry; the profile button hands the user to the host through ShakeResultListener.
 */
package at.g4g.shakeit;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ShakeResultFragment extends SensorFragment {

    public interface ShakeResultListener {
        void onShowUserProfile(User user);
    }

    /**
     * Built once and then reused, so returning to this fragment keeps the existing views,
     * listeners and locality text rather than rebuilding them.
     */
    private View rootView;
    private ShakeResultListener listener;
    private User user;
    private TextView distanceView;
    /**
     * Distance part of the location line, kept so the locality callback can put the place name in
     * front of it.
     */
    private String distanceText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ShakeResultListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ShakeItSensorFragment.Listener");
        }
    }

    /**
     * Required by GoogleApiClient.ConnectionCallbacks, which SensorFragment leaves unimplemented;
     * a suspended connection is ignored.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_shakeit_showshakeresult, container, false);

            user = (User)getArguments().getSerializable("user");

            TextView txtUsername = (TextView)rootView.findViewById(R.id.txtUsername);
            txtUsername.setText(user.getUsername());

            TextView txtStatus = (TextView)rootView.findViewById(R.id.txtStatus);
            txtStatus.setText(String.format("%s",user.getStatus()));
            txtStatus.setTypeface(null, Typeface.ITALIC);

            distanceView = (TextView)rootView.findViewById(R.id.txtLocation);
            distanceText = "";

            AppConfiguration store = new AppConfiguration(getActivity());
            final Float myLatitude = store.getFloat("latitude");
            final Float myLongitude = store.getFloat("longitude");
            final Locale defaultLocale = Locale.getDefault();
            // A distance needs all four coordinates; if any is missing, for example no own
            // location stored yet, the unknown-distance text is shown.
            if (myLatitude != null && myLongitude != null && user.getLatitude() != null && user.getLongitude() != null) {
                Location originLocation = new Location("");
                Location destinationLocation = new Location("");

                originLocation.setLatitude(myLatitude);
                originLocation.setLongitude(myLongitude);
                destinationLocation.setLatitude(user.getLatitude());
                destinationLocation.setLongitude(user.getLongitude());

                // Distances under 1000 m are shown in whole metres, larger ones in kilometres with
                // one decimal in the default locale: 850.4 gives "850m", 2345 gives "2.3km", or
                // "2,3km" where a comma is the decimal separator.
                float distance = originLocation.distanceTo(destinationLocation);
                if (distance < 1000) {
                    distanceText = getString(R.string.entfernt, String.format(defaultLocale, "%.0fm", distance));
                } else {
                    float distanceKilometers = distance / 1000;
                    distanceText = getString(R.string.entfernt, String.format(defaultLocale, "%.1fkm", distanceKilometers));
                }
            } else {
                distanceText = getString(R.string.unknown_distance);
            }
            distanceView.setText(String.format("%s", distanceText));

            // Get location from Latitude and Longitude
            if (user.getLatitude() != null && user.getLongitude() != null) {
                // The handler runs on this thread's looper; a message with what 1001 carries a
                // place name in obj, which is shown before the distance as "place - distance".
                new GetLocalityTask(getActivity(), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1001:
                                distanceView.setText(String.format("%s - %s", msg.obj, distanceText));
                                break;
                        }
                        return false;
                    }
                }), user.getLatitude(), user.getLongitude()).execute();
            }

            Button sendButtonShow = (Button) rootView.findViewById(R.id.btnSendShake);
            sendButtonShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arguments for ProfileTopBarFragment: type 0 and guestType 0, plus the user's
                    // id, site id and the user object itself.
                    Bundle args = new Bundle();
                    args.putString("guestFragment","shakeitrequest");
                    args.putInt("type", 0);
                    args.putLong("guestId", user.getUserId());
                    args.putInt("guestSiteId", user.getSiteId());
                    args.putInt("guestType", 0);
                    args.putSerializable("user",user);

                    // Inside a LookAroundContainerFragment the parent swaps its own child;
                    // otherwise this fragment is replaced in R.id.container and Back returns to
                    // it.
                    if (getParentFragment() instanceof LookAroundContainerFragment) {
                        ((LookAroundContainerFragment) getParentFragment()).showFragmentClass(ProfileTopBarFragment.class, args);
                    } else {
                        Fragment fragment = new ProfileTopBarFragment();
                        fragment.setArguments(args);

                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        fragmentManager.beginTransaction()
                                .addToBackStack(null)
                                .replace(R.id.container, fragment)
                                .commit();
                    }
                }
            });
            // INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does
            // not shift once a shake was sent.
            if (user.isShakeSent()) {
                sendButtonShow.setVisibility(View.INVISIBLE);
            } else {
                sendButtonShow.setVisibility(View.VISIBLE);
            }

            ImageView img = (ImageView)rootView.findViewById(R.id.imgAvatar);
            ImageView topBlur = (ImageView)rootView.findViewById(R.id.imgTopBlur);
            ImageView bottomBlur = (ImageView)rootView.findViewById(R.id.imgBottomBlur);

            if (user.getAvatarFilename() != null) {
                img.setImageBitmap(BitmapFactory.decodeFile(user.getAvatarFilename()));

                // Both blur drawables take the avatar view with a radius of 3 dp converted to
                // pixels, and are set only when an avatar file exists; otherwise the placeholder
                // icon is shown without blur.
                topBlur.setImageDrawable(new BlurredViewDrawable(img, topBlur, Utils.dpToPx(getActivity(), 3.f)));

                //Create a drawable and apply blur on it
                bottomBlur.setImageDrawable(new BlurredViewDrawable(img, bottomBlur, Utils.dpToPx(getActivity(), 3.f)));
            } else {
                img.setImageResource(R.drawable.ic_action_person);
            }

            Button showProfileButton = (Button)rootView.findViewById(R.id.btnProfile);
            showProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShowUserProfile(user);
                }
            });

            // Removes any tabs an earlier screen left in the activity's action bar.
            ActionBar ab = getActivity().getActionBar();
            ab.removeAllTabs();

        }
        return rootView;
    }

    @Override
    protected void onShakeGestureDetected(String pattern) {
        // SensorFragment already limits calls here to one per second, so each call starts the
        // service once.
        Bundle bundle = new Bundle();
        bundle.putString("pattern", pattern);
        Intent intent = Utils.createServiceIntent(getActivity(), 4, bundle);
        getActivity().startService(intent);
    }
}
