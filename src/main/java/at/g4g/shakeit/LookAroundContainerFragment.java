/*
 * Hosts one child fragment inside R.id.fragment_content and lets callers push further fragments on
 * top of it. The arguments name the first child's class ("param_content_fragment") and its tag
 * ("param_content_tag"). The container view is inflated once and reused by later onCreateView
 * calls. The first child is created or re-attached in onResume; later ones are pushed onto the
 * child back stack by showFragmentClass or showFragment, and popBackStack returns to the bottom.
 * Activity results are forwarded to the first child.
 */
package at.g4g.shakeit;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LookAroundContainerFragment extends Fragment {

    /**
     * Kept so that a later onCreateView returns the same view hierarchy instead of inflating a new
     * one.
     */
    private View containerView;
    private Fragment contentFragment;
    private String contentTag;

    public LookAroundContainerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(containerView == null) {
            containerView = inflater.inflate(R.layout.fragment_container_lookaround, container, false);
        }
        return containerView;
    }

    /**
     * A fragment must already sit in fragment_content, because its class name labels the back
     * stack entry; with none, findFragmentById returns null and the getClass call throws.
     */
    public void showFragmentClass(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(getChildFragmentManager().findFragmentById(R.id.fragment_content).getClass().getSimpleName());
        try {
            // newInstance needs a public no-argument constructor; any failure is rethrown as an
            // unchecked exception.
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(arguments);
            // Pushed fragments get the same tag as the first child.
            transaction.replace(R.id.fragment_content, fragment, getArguments().getString("param_content_tag"));
            transaction.commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Performs the same steps as showFragmentClass for a fragment instance the caller has already
     * built.
     */
    public void showFragment(Fragment fragment, Bundle arguments) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(getChildFragmentManager().findFragmentById(R.id.fragment_content).getClass().getSimpleName());
        try {
            fragment.setArguments(arguments);
            transaction.replace(R.id.fragment_content, fragment, getArguments().getString("param_content_tag"));
            transaction.commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once per instance, because contentFragment stays set after the first load.
        if(contentFragment == null) loadContentFragment();
    }

    public void popBackStack() {
        // popBackStackImmediate cannot run after state is saved, so the call is skipped unless the
        // fragment is resumed. A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which
        // returns to the first child.
        if(this.isResumed()) {
            getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void loadContentFragment() {
        Bundle arguments = getArguments();
        contentTag = arguments.getString("param_content_tag");
        // The child manager may already hold the child under its tag, in which case that child is
        // reused rather than built again.
        contentFragment = getChildFragmentManager().findFragmentByTag(contentTag);

        if(contentFragment == null) {
            Class<? extends Fragment> fragmentType = (Class<? extends Fragment>) arguments.getSerializable("param_content_fragment");
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            try {
                contentFragment = fragmentType.newInstance();
                contentFragment.setArguments(arguments);
                transaction.replace(R.id.fragment_content, contentFragment, contentTag);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        else {
            // Re-attaches the existing child into the container under the same tag.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_content, contentFragment, contentTag).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the content fragment; before the first resume it is looked up by its tag.
        Fragment target = this.contentFragment;
        if(target == null) target = getChildFragmentManager().findFragmentByTag(getArguments().getString("param_content_tag"));
        if(target != null) target.onActivityResult(requestCode, resultCode, data);
    }
}
