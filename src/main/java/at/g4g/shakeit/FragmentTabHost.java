package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import at.g4g.shakeit.util.PermissionHelper;

import java.util.ArrayList;

/**
 * A TabHost whose tabs show android.app fragments in a container: the fragment of the chosen tab
 * is attached there and the one of the tab left is detached. A tab added with permissions asks
 * the activity for the missing ones each time it is chosen; the fragment still shows.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static class Tab {
        String tag;
        Class<?> fragmentClass;
        Bundle args;
        ArrayList<String> permissions;
        Fragment fragment;
    }

    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private Activity activity;
    private FragmentManager fragmentManager;
    private int containerId;
    private Tab currentTab;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Activity activity, FragmentManager fragmentManager, int containerId) {
        super.setup();
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        addTab(tabSpec, fragmentClass, args, null);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args, ArrayList<String> permissions) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(getContext());
            }
        });
        Tab tab = new Tab();
        tab.tag = tabSpec.getTag();
        tab.fragmentClass = fragmentClass;
        tab.args = args;
        tab.permissions = permissions;
        // A fragment left from a saved state is taken over, detached until its tab is chosen.
        tab.fragment = fragmentManager.findFragmentByTag(tab.tag);
        if (tab.fragment != null && !tab.fragment.isDetached()) {
            fragmentManager.beginTransaction().detach(tab.fragment).commit();
        }
        tabs.add(tab);
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        Tab next = null;
        for (Tab tab : tabs) {
            if (tab.tag.equals(tabId)) {
                next = tab;
            }
        }
        if (next == null || next == currentTab) {
            return;
        }
        if (next.permissions != null && !PermissionHelper.areAllGranted(next.permissions, activity)) {
            PermissionHelper.requestPermissions(next.permissions, activity, activity);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentTab != null && currentTab.fragment != null) {
            ft.detach(currentTab.fragment);
        }
        if (next.fragment == null) {
            next.fragment = Fragment.instantiate(activity, next.fragmentClass.getName(), next.args);
            ft.add(containerId, next.fragment, next.tag);
        } else {
            ft.attach(next.fragment);
        }
        currentTab = next;
        ft.commit();
    }
}
