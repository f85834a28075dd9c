/*
 * Hosts the contacts screen as three tabs, each a ContactsListFragment told which list to show by
 * its "listType" argument (1 all, 0 ShakeIt, 2 phone) and with no row selection. Only the phone
 * tab is given the READ_CONTACTS permission list, and the ShakeIt tab is shown first. On a fresh
 * creation with that permission already granted, a background service is started. When the
 * permission is granted later, the fragment replaces itself with the same arguments so the tabs
 * are rebuilt with access.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Utils;
import at.g4g.shakeit.util.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Description: Fragment displays different contacts lists, including from the Tabs "All", "ShakeIt" and "Phone"
 */
public class ContactsFragment extends Fragment {
    private ShakeItDatabase database;
    private FragmentTabHost tabHost;
    private View rootView = null;
    private ContentResolver contentResolver;
    /**
     * The permissions the phone tab needs; the same list is checked before starting the service
     * and after a permission result.
     */
    private ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_CONTACTS));
    /**
     * Cancelled in onStop if it has been set.
     */
    private AsyncTask<Void, Void, Cursor> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Tab contents are child fragments placed into R.id.container, so they live in this
        // fragment's child fragment manager.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.container);

        Bundle args = new Bundle();
        args.putInt("listType", 1);
        args.putInt("selectionMode", ListView.CHOICE_MODE_NONE);
        String title = getString(R.string.contacts_all);
        tabHost.addTab(tabHost.newTabSpec("all").setIndicator(Utils.createTabIndicator(getActivity(), tabHost.getTabWidget(), title)), ContactsListFragment.class, args);

        args = new Bundle();
        args.putInt("listType", 0);
        args.putInt("selectionMode", ListView.CHOICE_MODE_NONE);
        title = getString(R.string.contacts_shakeIt);
        tabHost.addTab(tabHost.newTabSpec("shakeIt").setIndicator(Utils.createTabIndicator(getActivity(), tabHost.getTabWidget(), title)), ContactsListFragment.class, args);

        args = new Bundle();
        args.putInt("listType", 2);
        args.putInt("selectionMode", ListView.CHOICE_MODE_NONE);
        title = getString(R.string.contacts_phone);
        tabHost.addTab(tabHost.newTabSpec("phone").setIndicator(Utils.createTabIndicator(getActivity(), tabHost.getTabWidget(), title)), ContactsListFragment.class, args, permissions);

        tabHost.setCurrentTabByTag("shakeIt");

        // Skipped when restoring from saved state, so a rotation does not start the service again.
        if (savedInstanceState == null && PermissionHelper.areAllGranted(permissions, getActivity())) {
            startContactService();
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the pending request record before the result is handled.
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
        // Only the first result is checked here, and then the whole list is verified again before
        // the fragment is rebuilt.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (PermissionHelper.areAllGranted(this.permissions, getActivity())) {
                ViewFactory.replaceFragment(this, getArguments());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroys loader 0 each time the fragment pauses.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The database and content resolver are taken on attach, so they exist before onCreateView
        // runs.
        database = ShakeItDatabase.getInstance(getActivity());
        contentResolver = activity.getContentResolver();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startContactService() {
        // Builds the service intent through Utils with the code 71 and no extra data.
        Intent msg = Utils.createServiceIntent(getActivity(), 71, null);
        getActivity().startService(msg);
    }
}
