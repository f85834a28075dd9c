/*
 * Shows one moment in an ExpandableListView backed by MomentsExpandableListAdapter, which starts
 * without a cursor. Loader id -1 loads the moment row named by the moment_id argument; every other
 * loader id is a group position, and that loader loads the comments of the moment_id in its
 * bundle. onLoadFinished routes by id: -1 sets the group cursor and expands the first group, any
 * other id sets that group's children. Adapter callbacks either start ShakeItService tasks (28 to
 * comment, 30 to like, 31 to unlike) or go to the host activity cast to
 * MomentsExpandableListFragment.Listener. Emoji popups the adapter registers are dismissed when
 * the view is destroyed.
 */
package at.g4g.shakeit;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import at.g4g.shakeit.db.DatabaseLoader;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

/**
 * One moment with its comments, as the host shows it for onShowMoment: the moment in the
 * "moment_id" argument is the only group of a MomentsExpandableListAdapter and stays expanded.
 * Comments and likes go to ShakeItService as in MomentsExpandableListFragment.
 */
public class SingleMomentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MomentsExpandableListAdapter.MomentActionListener {

    private ExpandableListView listView;
    private MomentsExpandableListAdapter momentsAdapter;
    private ArrayList<EmojiconsPopup> emojiHandlers = new ArrayList<EmojiconsPopup>();

    /**
     * The moment_id argument is read by loader -1 in onCreateLoader.
     */
    public static SingleMomentFragment newInstance(long momentId) {
        SingleMomentFragment fragment = new SingleMomentFragment();
        Bundle args = new Bundle();
        args.putLong("moment_id", momentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        // The group cursor is null until loader -1 delivers the moment.
        momentsAdapter = new MomentsExpandableListAdapter(null, getActivity(), this, this, 0);
        listView.setAdapter(momentsAdapter);
        // Id -1 cannot clash with comment loaders, whose ids are group positions starting at 0.
        getLoaderManager().initLoader(-1, null, this);
        return listView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == -1) {
            return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.moment", new Object[]{getArguments().getLong("moment_id")});
        }
        // Comment loaders rely on the bundle given when they were started; a null bundle would
        // throw here.
        return new DatabaseLoader(getActivity(), "at.g4g.shakeit.db.moment.comments", new Object[]{bundle.getLong("moment_id")});
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == -1) {
            momentsAdapter.setGroupCursor(cursor);
            // An empty cursor, e.g. for a moment no longer stored, has no group to expand.
            if (momentsAdapter.getGroupCount() > 0) {
                listView.expandGroup(0);
            }
        } else {
            momentsAdapter.setChildrenCursor(loader.getId(), cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == -1) {
            // Null cursors make the adapter drop the ones the reset loader owned.
            momentsAdapter.setGroupCursor(null);
        } else {
            momentsAdapter.setChildrenCursor(loader.getId(), null);
        }
    }

    @Override
    public void onSendCommentClicked(EditText input, long momentId) {
        String message = input.getEditableText().toString();
        // Only fully empty input is skipped; the text is not trimmed before sending.
        if (!message.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            // The whole moment is loaded and put into the bundle as a Serializable for task 28.
            bundle.putSerializable("moment", ShakeItDatabase.getInstance(getActivity()).loadMoment(momentId));
            getActivity().startService(Utils.createServiceIntent(getActivity(), 28, bundle));
            // The field is cleared only after the comment task has been started.
            input.setText("");
        }
    }

    @Override
    public void onAvatarClicked(long momentId) {
        // Used only to find the author; if no moment is found nothing is shown.
        Moment moment = ShakeItDatabase.getInstance(getActivity()).loadMoment(momentId);
        if (moment != null) {
            onAvatarClicked(moment.getAuthorId(), moment.getAuthorSiteId());
        }
    }

    @Override
    public void onAvatarClicked(long userId, int userSiteId) {
        try {
            // A ModelException from the lookup is printed and no profile is shown.
            User user = ShakeItDatabase.getInstance(getActivity()).getUserByUserId(userId, userSiteId);
            if (user != null) {
                ((MomentsExpandableListFragment.Listener) getActivity()).onShowUserProfile(user);
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMoreCommentsClicked(int groupPosition) {
        // The loader id is the group position, so this reaches that group's comment loader; it is
        // null if that loader was never started.
        Loader loader = getLoaderManager().getLoader(groupPosition);
        if (loader != null) {
            ((DatabaseLoader) loader).loadMoreComments();
        }
    }

    @Override
    public void onEditTextNewCommentFocusChanged(int groupPosition) {
    }

    @Override
    public void onLikeButtonClicked(long momentId) {
        startMomentTask(30, momentId);
    }

    @Override
    public void onUnlikeButtonClicked(long momentId) {
        startMomentTask(31, momentId);
    }

    /**
     * Like and unlike send only the moment's row id under moment_id.
     */
    private void startMomentTask(int taskId, long momentId) {
        Bundle bundle = new Bundle();
        bundle.putLong("moment_id", momentId);
        getActivity().startService(Utils.createServiceIntent(getActivity(), taskId, bundle));
    }

    @Override
    public void onShowMomentAttachment(ArrayList<String> attachments, int position) {
        ((MomentsExpandableListFragment.Listener) getActivity()).onShowImageInImageViewer(attachments, position);
    }

    @Override
    public void addEmojiconPopUp(EmojiconsPopup popup) {
        // Collected so onDestroyView can dismiss each popup.
        emojiHandlers.add(popup);
    }

    @Override
    public void onDestroyView() {
        // Dismissed before super.onDestroyView so no popup outlives the list that opened it.
        for (EmojiconsPopup popup : emojiHandlers) {
            popup.dismiss();
        }
        super.onDestroyView();
    }
}
