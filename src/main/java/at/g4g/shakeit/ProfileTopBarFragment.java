/*
 * Shows a sliding top bar for one user or group profile: a tall avatar with a blurred copy, a
 * status or name line, online state, distance and locality, a friends-since date, and an embedded
 * child fragment picked from the arguments. onCreateView reads guestId, guestSiteId, guestType and
 * guestFragment. It loads a User (type 0) or Group (type 1) from ShakeItDatabase, fills the views,
 * then commits the child fragment with the remaining arguments. While resumed, it listens on
 * EventBus so a "user" table change reloads the shown user. Panel callbacks move the details block
 * and enable the drawer's context menu only when collapsed; menu actions go to the host's Listener
 * or to services, and avatar picks return through onActivityResult.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.ui.BlurredViewDrawable;
import at.g4g.shakeit.ui.TopBarSlidingLayout;
import at.g4g.shakeit.util.GetLocalityTask;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The hosting activity must implement Listener, or onAttach throws; the fragment also acts as the
 * sliding layout's panel listener.
 */
public class ProfileTopBarFragment extends Fragment implements TopBarSlidingLayout.PanelSlideListener {

    private ImageView avatarImage;
    private TextView statusText;
    private TextView locationText;
    private TextView lastOnlineText;
    private ViewGroup lastTimeOnlineLayout;
    private TextView friendsSinceText;

    /**
     * At most one of user and group is loaded, chosen by guestType; both stay null when the lookup
     * fails or the type is neither 0 nor 1.
     */
    private User user;
    private Group group;

    private ImageView blurredAvatarImage;

    private ShakeItDatabase database;

    //Profile menu
    private RelativeLayout profileDrawer;

    private Listener listener;
    /**
     * Stays visible only on the session user's own profile, where it opens the camera or gallery
     * popup to replace the avatar.
     */
    RelativeLayout avatarAddLayout;

    /**
     * Held as a field so the asynchronous locality callback can put the resolved place name in
     * front of the distance that was already shown.
     */
    private String distanceText;

    private ViewGroup topBarDetails;
    private TopBarSlidingLayout slidingLayout;
    private ViewGroup fragmentContainer;

    private View rootView = null; 


    /**
     * Starting with an empty Bundle means a creator can put guest keys into getArguments() before
     * the fragment is attached, and onCreateView always finds a bundle to read and clone.
     */
    public ProfileTopBarFragment() {
        // Required empty public constructor
        setArguments(new Bundle());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Listener fails here with a message naming the
            // activity, rather than later at the first callback.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProfileTopBarFragment.Listener");
        }
    }

    /**
     * Bounds passed to Utils.scaleImage when a picked avatar is prepared for upload.
     */
    private int maxImageWidth = 400;
    private int maxImageHeight = 400;
    private AppConfiguration userSession;

    /**
     * Checked before the picker opens with request type 2; the gallery list below is used for
     * request type 1.
     */
    private ArrayList<String> cameraPermissions = new ArrayList<>(Arrays.asList(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ));
    private ArrayList<String> galleryPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    ));
    /**
     * Lets the anonymous menu listener pass this fragment to PermissionHelper, so permission
     * results come back to onRequestPermissionsResult here; set in onCreateView.
     */
    private Fragment ownFragment = null;
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_top_bar, container, false);
        database = ShakeItDatabase.getInstance(getActivity());
        userSession = new AppConfiguration(getActivity());


        ownFragment = this;

        profileDrawer = (RelativeLayout) rootView.findViewById(R.id.ProfileDrawer);

        avatarImage = (ImageView) rootView.findViewById(R.id.imgAvatarTopBar);
        blurredAvatarImage = (ImageView) rootView.findViewById(R.id.imgBlurredAvatar);

        statusText = (TextView) rootView.findViewById(R.id.txtStatus);
        lastOnlineText = (TextView) rootView.findViewById(R.id.txtLastTimeOnline);
        locationText = (TextView) rootView.findViewById(R.id.txtLocation);
        lastTimeOnlineLayout = (ViewGroup) rootView.findViewById(R.id.lastTimeOnline);
        friendsSinceText = (TextView) rootView.findViewById(R.id.txtFriendsSinceDate);

        topBarDetails = (ViewGroup) rootView.findViewById(R.id.topBarDetails);

        slidingLayout = (TopBarSlidingLayout) rootView.findViewById(R.id.sliding_layout);
        // Cleared again in onDestroyView so the layout stops calling back into a destroyed view.
        slidingLayout.setPanelSlideListener(this);
        fragmentContainer = (ViewGroup) rootView.findViewById(R.id.fragment_container);

        // Registered at start because the panel begins collapsed; onPanelSlide unregisters it and
        // onPanelCollapsed registers it again.
        registerForContextMenu(profileDrawer);
        avatarAddLayout = (RelativeLayout) rootView.findViewById(R.id.avatarAddLayout);
        avatarAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu attachFileMenu = new PopupMenu(rootView.getContext(), avatarAddLayout);

                attachFileMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_camera) {
                            // When PermissionHelper.canRequestAll reports true, the picker opens
                            // at once; otherwise the permissions are requested through this
                            // fragment and the picker is not opened on this tap.
                            if (PermissionHelper.canRequestAll(cameraPermissions, getActivity())){
                                openImagePicker(true, 2);
                            }
                            else
                            {
                                PermissionHelper.requestPermissions(cameraPermissions, getActivity(), ownFragment, false, true);
                            }
                            return true;
                        } else if (item.getItemId() == R.id.action_gallery) {
                            if (PermissionHelper.canRequestAll(galleryPermissions, getActivity())){
                                openImagePicker(true, 1);
                            }
                            else
                            {
                                PermissionHelper.requestPermissions(galleryPermissions, getActivity(), ownFragment, false, true);
                            }
                            return true;
                        }


                        // Items other than camera and gallery are left unhandled.
                        return false;
                    }
                });
                attachFileMenu.inflate(R.menu.profile_attachment);
                attachFileMenu.show();
            }
        });

        Fragment fragment;
        String fragmentTag = null;

        long guestId;
        int guestSiteId;
        int guestType;
        String inner_fragment;
        Bundle arguments;

        // The -1 defaults and a null fragment name mark missing arguments for the check below.
        guestId = getArguments().getLong("guestId",  -1);
        guestSiteId = getArguments().getInt("guestSiteId", -1);
        guestType = getArguments().getInt("guestType", -1);
        inner_fragment = getArguments().getString("guestFragment");
        fragment = new Fragment();
        arguments = new Bundle();

        // The inner fragment gets all arguments except the ones meant for this fragment
        arguments = (Bundle) getArguments().clone();
        arguments.remove("guestId");
        arguments.remove("guestSiteId");
        arguments.remove("guestType");
        arguments.remove("guestFragment");

        // Setting inner_fragment to an empty string keeps the later equals calls off null and
        // sends the selection to the plain empty Fragment branch.
        if (guestId == -1 || guestSiteId == -1 || guestType == -1 || inner_fragment == null) {
            Log.e("ProfileTopBarFragment", "Missing required parameters!");
            inner_fragment = "";
            fragment = new Fragment();
            fragmentTag = null;
        }

        // Set layout dimensions based on display size.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        // Two thirds of the display height, using integer division: a 1920 px tall display gives
        // 1920 - 640 = 1280.
        final int heightPanelCollapsed = size.y - (size.y / 3);

        avatarImage.getLayoutParams().height = heightPanelCollapsed;
        // Keeps the drawer exactly as tall as the avatar so the two overlap fully.
        profileDrawer.getLayoutParams().height = avatarImage.getLayoutParams().height;

        // A ModelException is only printed, leaving the field null so none of the user or group
        // views below are filled.
        if(guestType == 0) {
            try {
                user = database.getUserByUserId(guestId, guestSiteId);
            } catch (ModelException ex) {
                ex.printStackTrace();
            }
        }
        else if (guestType == 1) {
            try {
                group = database.getGroup(guestId, guestSiteId);
            } catch (ModelException ex) {
                ex.printStackTrace();
            }
        }
        if (user != null) {
                // loadAvatar also builds the blurred copy from the avatar view.
                loadAvatar();
            if (user.getStatusMessage() != null) {
                statusText.setText(String.format("%s", user.getStatusMessage()));
            }

            Pair<Long, Integer> sessionUserId = userSession.getLoginPair();

            // The login pair is compared by value on both parts (user id and site id); on the
            // user's own profile, location and last-online stay hidden and the avatar add button
            // stays visible.
            if (sessionUserId.first.longValue() == user.getUserId().longValue()
                    && sessionUserId.second.intValue() == user.getSiteId().intValue()) {
                locationText.setVisibility(ViewGroup.GONE);
                lastTimeOnlineLayout.setVisibility(ViewGroup.GONE);
            } else {

                this.avatarAddLayout.setVisibility(ViewGroup.GONE);

                if (user.isOnline()) {
                    lastOnlineText.setText(getString(R.string.is_online));
                } else if (user.getLastOnline() != null) {
                    Pair<String, String> relativeTime = Utils.formatRelativeTime(getActivity(), user.getLastOnline(), true);
                    lastOnlineText.setText(getString(R.string.last_online, String.format("%s %s", relativeTime.first, relativeTime.second)));
                }

                // With position updates turned off in the session, no distance or locality is
                // shown.
                if(!userSession.getBoolean("canUpdatePosition")) {
                    locationText.setText("");
                }
                else {
                    distanceText = "";
                    Float latitude = userSession.getFloat("latitude");
                    Float longitude = userSession.getFloat("longitude");
                    Locale locale = Locale.getDefault();
                    // A missing coordinate on either side, stored or remote, leaves the distance
                    // empty.
                    if (latitude == null || longitude == null || user.getLatitude() == null || user.getLongitude() == null) {
                        distanceText = "";
                    } else {
                        Location locationMe = new Location("");

                        Location locationDest = new Location("");

                        locationMe.setLatitude(latitude);
                        locationMe.setLongitude(longitude);

                        locationDest.setLatitude(user.getLatitude());
                        locationDest.setLongitude(user.getLongitude());

                        // distanceTo returns metres. 850.4 formats as "850m", 12345 as "12.3km"
                        // (divided by 1000 with one decimal), and exactly 0 shows nothing.
                        float distance = locationMe.distanceTo(locationDest);
                        if (distance == 0f) {
                            distanceText = "";
                        } else if (distance < 1000) {
                            distanceText = getString(R.string.entfernt, String.format(locale, "%.0fm", distance));
                        } else {
                            distanceText = getString(R.string.entfernt, String.format(locale, "%.1fkm", distance / 1000.0f));
                        }
                    }

                    locationText.setText(String.format("%s", distanceText));

                    if (user.getLatitude() != null && user.getLongitude() != null) {
                        // Resolve the locality name and show it in front of the distance
                        new GetLocalityTask(getActivity(), new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg != null && msg.obj != null) {
                                    switch (msg.what) {
                                        case 1001:
                                            locationText.setText(String.format("%s - %s", msg.obj, distanceText));
                                            break;
                                    }
                                }
                                return false;
                            }
                        }), user.getLatitude(), user.getLongitude()).execute();
                    }
                }
            }
        } else if (group != null){
            // The group avatar is decoded from its stored file path, or a placeholder is used when
            // none is stored.
            if(group.getAvatarFilename() != null) {
                avatarImage.setImageBitmap(BitmapFactory.decodeFile(group.getAvatarFilename()));
            }
            else {
                avatarImage.setImageResource(R.drawable.ic_pictures_missing);
            }

            // Blur radius of 3 dp, converted to pixels for the current display.
            blurredAvatarImage.setImageDrawable(new BlurredViewDrawable(avatarImage, blurredAvatarImage, Utils.dpToPx(getActivity(), 3.0F)));

            if(group.getName() != null) {
                statusText.setText(String.format("%s", group.getName()));
            }
            // Groups have no avatar upload, location or last-online line here.
            this.avatarAddLayout.setVisibility(ViewGroup.GONE);
            locationText.setVisibility(ViewGroup.GONE);
            lastTimeOnlineLayout.setVisibility(ViewGroup.GONE);
        }

        if(user != null) {
            // The friends-since line is shown only for a contact, inside the "profile" child, with
            // a known date; in every other user case it is hidden, and for groups it is left as
            // laid out.
            if(user.isContact() && inner_fragment.equals("profile") && user.getFriendsSinceDate() != null) {
                Pair<String, String> relativeTime = Utils.formatRelativeTime(getActivity(), user.getFriendsSinceDate(), true);
                Log.d(relativeTime.first, getString(R.string.friends_since_date, String.format("%s %s", relativeTime.first, relativeTime.second)));
                // The resource text is joined directly to the trimmed relative time, with no
                // separator added between them.
                friendsSinceText.setText(getString(R.string.friends_since_date) + String.format("%s %s", relativeTime.first, relativeTime.second).trim());
            }
            else {
                friendsSinceText.setVisibility(ViewGroup.GONE);
            }
        }

        // Chat and both profile variants reuse instances cached in fields, so the same child is
        // attached again when this view is recreated; "moments" and unknown names get a fresh
        // empty Fragment.
        if(inner_fragment.equals("chat")) {
            if (chatFragment == null)
                chatFragment = new MessagesFragment();
            fragment = chatFragment;
            fragmentTag = "chat";
        }
        else if (inner_fragment.equals("moments")) {
            fragment = new Fragment();
            fragmentTag = null;
        }
        else if (inner_fragment.equals("shakeitrequest")) {
            fragment = new SendShakeRequestFragment();
            fragmentTag = null;
        }
        //We can have 2 instances of our profile fragment
        else if (inner_fragment.equals("profile")) {
            if (profileFragment == null)
                profileFragment = new ProfileFragment();
            fragment = profileFragment;
            fragmentTag = "ProfileFragment";
        }
        else if (inner_fragment.equals("notOwnProfile")) {
            if (notOwnProfileFragment == null)
                notOwnProfileFragment = new ProfileFragment();
            fragment = notOwnProfileFragment;
            // Both profile variants use the same tag, so only one of them can be looked up by tag
            // at a time.
            fragmentTag = "ProfileFragment";
        }
        else {
            fragment = new Fragment();
            fragmentTag = null;
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // A reused child already holds a Bundle; putAll overwrites keys present in the new
        // arguments but keeps older keys that are absent from them.
        if(fragment.getArguments() == null) {
            fragment.setArguments(arguments);
        }
        else {
            // Merge into the existing arguments instead of replacing them
            fragment.getArguments().putAll(arguments);
        }

        // A tag is given only where one was chosen, so the chat and profile children can be found
        // by tag later.
        if(fragmentTag != null) {
            fragmentTransaction.replace(R.id.fragment_container, fragment, fragmentTag);
        }
        else
            fragmentTransaction.replace(R.id.fragment_container, fragment);

        // commit is asynchronous, so the child is attached after this method returns.
        fragmentTransaction.commit();

        return rootView;
    }
    @Override
    public void onDetach()  {
        super.onDetach();

        // Reset the child fragment manager so a reattached fragment does not reuse a stale one
        try {
            // Reads a framework field by name through reflection; if the field is absent or cannot
            // be written, the exception is rethrown as a RuntimeException during detach.
            Field mChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");

            mChildFragmentManager.setAccessible(true);
            mChildFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops model references with the view, and removes the panel listener before the views it
        // touches go away.
        user = null;
        group = null;
        slidingLayout.setPanelSlideListener(null);
        // Detaches rootView from any parent still holding it.
        if (rootView.getParent() != null) {
            Log.d("ProfileTopBarFragment", "destroyme");
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Cached child fragments, created lazily in onCreateView and kept across view recreation of
     * this fragment.
     */
    ProfileFragment profileFragment;
    ProfileFragment notOwnProfileFragment;
    MessagesFragment chatFragment;

    //Profile Picture Refresh
    private void loadAvatar() {
        // Needs the views bound in onCreateView; does nothing for groups, whose avatar is set
        // directly there.
        if(user != null) {
            if (user.getAvatarFilename() != null) {
                Bitmap avatar = BitmapFactory.decodeFile(user.getAvatarFilename());
                avatarImage.setImageBitmap(avatar);
            }
            else {
                avatarImage.setImageResource(R.drawable.ic_pictures_missing);
            }
            // The blur drawable needs a context for the dp-to-pixel conversion, so it is skipped
            // while no activity is attached.
            if(getActivity() != null) {
                blurredAvatarImage.setImageDrawable(new BlurredViewDrawable(avatarImage, blurredAvatarImage, Utils.dpToPx(getActivity(), 3.0F)));
            }
        }
    }

    /**
     * Delivered on the main thread by EventBus while registered between onResume and onPause. Each
     * event carries the names of changed tables; only "user" triggers a reload of the shown user.
     * Unlike onCreateView, it does not refresh distance, locality or the avatar add button.
     */
    public void onEventMainThread(StringArrayHolder eventArg) {
        Log.d("ProfileTopBarFragment", "Doing update on User");
        String[] tables = eventArg.getValues();
        if (tables != null) {
            for (String table : tables) {
                if(table.equals("user")) {
                    try {
                        if(user != null) {
                                user = database.getUserByUserId(user.getUserId(), user.getSiteId());
                                if (user.getStatusMessage() != null) {
                                    statusText.setText(String.format("%s", user.getStatusMessage()));
                                }
                                Pair<Long, Integer> sessionUserId = userSession.getLoginPair();
                                if (sessionUserId.first.longValue() == user.getUserId().longValue()
                                        && sessionUserId.second.intValue() == user.getSiteId().intValue()) {
                                    locationText.setVisibility(ViewGroup.GONE);
                                    lastTimeOnlineLayout.setVisibility(ViewGroup.GONE);
                                } else {
                                    if (user.isOnline()) {
                                        lastOnlineText.setText(getString(R.string.is_online));
                                    } else if (user.getLastOnline() != null) {
                                        Pair<String, String> relativeTime = Utils.formatRelativeTime(getActivity(), user.getLastOnline(), true);
                                        lastOnlineText.setText(getString(R.string.last_online, String.format("%s %s", relativeTime.first, relativeTime.second)));
                                    }
                                }
                            loadAvatar();
                        }
                        // Stops after the first "user" entry, so a repeated table name does not
                        // reload twice; a ModelException ends the loop the same way.
                        break;
                    } catch (ModelException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        } else {
            Log.w("ProfileTopBarFragment", "update intent received but no affected tables extra was set!");
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so events reach the fragment only while it is
        // resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // openImagePicker always starts the picker with request code 1; the camera or gallery
        // choice travels as the requestType extra instead.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The picker returns chosen files as a "paths" string list, and only the first
                    // entry is used.
                    ArrayList<String> filePaths = data.getStringArrayListExtra("paths");
                    if (filePaths.size() == 0) {
                        return;
                    }
                    File avatarFile = new File(filePaths.get(0));
                    Log.d("ProfileTopBarFragment", "pick image: " + avatarFile.getAbsolutePath());
                    try {
                        // The image is scaled into a new temporary jpg within 400 by 400. Only
                        // when scaling succeeds is the original deleted and service request 8
                        // started with the user, the file and unlinkFile set to true.
                        File upload = Utils.createTempUploadFile(getActivity(), "jpg");
                        if (Utils.scaleImage(getActivity(), avatarFile, upload, maxImageWidth, maxImageHeight, true, false, null)) {
                            avatarFile.delete();
                            Bundle args = new Bundle();
                            args.putSerializable("user", user);
                            args.putSerializable("file", upload);
                            args.putBoolean("unlinkFile", true);
                            Intent service = Utils.createServiceIntent(getActivity(), 8, args);
                            getActivity().startService(service);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every result also reaches the superclass, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // While dragging, the context menu is unavailable and the blurred avatar is hidden; the
        // position tag check moves the details block only once per drag instead of on every slide
        // callback.
        unregisterForContextMenu(profileDrawer);
        if(blurredAvatarImage.getVisibility() == View.VISIBLE)
            blurredAvatarImage.setVisibility(View.INVISIBLE);
        if(topBarDetails.getTag(R.id.position) == null || !topBarDetails.getTag(R.id.position).equals("bottom")) {
            moveToBottom(topBarDetails);
        }

    }

    @Override
    public void onPanelCollapsed(View panel, boolean children_show) {
        // When the panel collapses, the menu and blurred avatar return, and children_show opens
        // the drawer's context menu directly.
        registerForContextMenu(profileDrawer);
        blurredAvatarImage.setVisibility(View.VISIBLE);
        if(topBarDetails.getTag(R.id.position) == null || !topBarDetails.getTag(R.id.position).equals("center")) {
            moveToCenter(topBarDetails);
        }

        if(children_show) {
            getActivity().openContextMenu(profileDrawer);
        }
    }

    /**
     * Expanded, anchored and hidden states need no change here.
     */
    @Override
    public void onPanelExpanded(View panel) {
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    /**
     * addRule with 0 removes a rule, so the two placements swap CENTER_VERTICAL and
     * ALIGN_PARENT_BOTTOM; the tag records the current placement for the panel callbacks.
     */
    public void moveToCenter(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        view.setLayoutParams(params);
        view.setTag(R.id.position, "center");
    }
    public void moveToBottom(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(params);
        view.setTag(R.id.position, "bottom");
    }

    //Context Menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.title_context_menu_profile_picture_option));
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_avatar, menu);

        // Own avatar cannot be reported
        Pair<Long, Integer> sessionUserId = userSession.getLoginPair();
        // The group check comes first, so when a group is shown the user fields are never read.
        if(group == null && sessionUserId.first.longValue() == user.getUserId().longValue()
                && sessionUserId.second.intValue() == user.getSiteId().intValue()) {
            menu.removeItem(R.id.action_reportPictureAbuse);
        }

        // Exactly one tracking item is added, chosen by the current canUpdatePosition flag.
        if(userSession.getBoolean("canUpdatePosition")) {
            menu.add(Menu.NONE, R.id.action_turn_off_tracking, Menu.NONE, R.string.turn_tracking_off);
        }
        else {
            menu.add(Menu.NONE, R.id.action_turn_on_tracking, Menu.NONE, R.string.turn_tracking_on);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // The user is read again by internal id so the saved path is the stored avatar; if
            // that read fails, path stays null and is still passed to the listener.
            case R.id.conmenu_save_picture:
                String path = null;
                if(user != null) {
                    try {
                        User userWithAvatar = database.getUserById(user.getId());
                        path = userWithAvatar.getAvatarFilename();
                    }
                    catch (ModelException ex){
                        ex.printStackTrace();
                    }
                    listener.onSaveFile(path, Environment.DIRECTORY_PICTURES);
                }
                else {
                    Group this_group = null;
                    try {
                        this_group = database.getGroup(group.getGroupId(), group.getGroupSiteId());
                        path = this_group.getAvatarFilename();
                    }
                    catch (ModelException ex) {
                        ex.printStackTrace();
                    }
                    listener.onSaveFile(path, Environment.DIRECTORY_PICTURES);

                }


                return true;

            case R.id.conmenu_copy_picture_to_clipboard:

                // Clipboard copy is left to the host activity; any exception it throws is only
                // logged.
                if(user != null) {
                    try {
                        listener.onCopyPictureToClipboardAvatar(user.getId());
                    } catch (Exception e) {
                        Log.e("Error", "ProfileTopBarFragment copy Single Chat Avatar: " + e);
                    }
                }
                else {
                    try {
                        listener.onCopyPictureToClipboardForGroupAvatar(group.getGroupId(), group.getGroupSiteId());
                    }
                    catch (Exception e) {
                        Log.e("Error", "ProfileTopBarFragment copy Group Chat Avatar: " + e);
                    }
                }
                return true;
            case R.id.action_forwardPicture:
                // Opening EXTERNAL INTENT
                try {
                    // Shares the user's avatar file; any failure, such as a missing path, shows a
                    // toast instead.
                    Utils.shareFile(getActivity(), new File(user.getAvatarFilename()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.cannot_send_file_intent, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_reportPictureAbuse:
                // The report screen receives the avatar's id, site id and local path from
                // whichever of user or group is shown, and the superclass result is returned after
                // starting it.
                Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
                intent.putExtra("contentType",
                        3);
                intent.putExtra("objectId",
                        user != null ? user.getAvatarId() : group.getAvatarId());
                intent.putExtra("siteId",
                        user != null ? user.getAvatarSiteId() : group.getAvatarSiteId());
                intent.putExtra("imagePath",
                        user != null ? user.getAvatarFilename() : group.getAvatarFilename());
                startActivity(intent);
                return super.onContextItemSelected(item);
            case R.id.action_turn_off_tracking:
                // Both tracking items start service request 83 with no extras.
                Intent service_intent = Utils.createServiceIntent(getActivity(), 83, null);
                getActivity().startService(service_intent);
                return true;
            case R.id.action_turn_on_tracking:
                Intent service_intent_2 = Utils.createServiceIntent(getActivity(), 83, null);
                getActivity().startService(service_intent_2);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Request type 1 is used for the gallery and 2 for the camera by the avatar popup; the request
     * code is always 1.
     */
    public void openImagePicker(boolean singleChoiceMode, int requestType){
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("singleChoice", singleChoiceMode);
        intent.putExtra("requestType", requestType);
        startActivityForResult(intent, 1);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The pending request is cleared before the outcome is handled.
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
    }

    /**
     * Implemented by the hosting activity; onSaveFile can receive a null path when the database
     * read fails.
     */
    public interface Listener {
        void onCopyPictureToClipboardAvatar(long userId);
        void onCopyPictureToClipboardForGroupAvatar(long groupId, int siteId);
        void onSaveFile(String path, String dir_type);
    }

}
