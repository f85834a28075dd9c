/*
 * Shows one profile picture, chosen by the "id" argument, as a download placeholder with a
 * percentage until its stored file's status reaches 100, then as a ViewPager of pictures opened on
 * that one. onCreateView loads the picture and file status, queues a download through a service
 * intent if none was started, and builds the view; the EventBus handler rebuilds the same state
 * whenever the profile_picture or file_store tables change. The options menu reports abuse, shows
 * an info dialog, or sends like and dislike intents, and keeps only one of those two items
 * visible. Every later callback reads the views, database and picture set in onCreateView.
 */
package at.g4g.shakeit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.model.Picture;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.services.ShakeItService;
import at.g4g.shakeit.util.Utils;
import de.greenrobot.event.EventBus;

public class ProfilePictureDetailFragment extends Fragment {

	private String logTag = "ProfilePictureDetailFragment";

	private ShakeItDatabase database;
	private Picture picture;
	private Menu menu;
	private View progressView;
	private TextView progressText;
	private View rootView;
	private ViewGroup container;
	private ImageView imageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(logTag, "onCreateView");

		this.container = container;

		rootView = inflater
				.inflate(R.layout.fragment_image_downlaod_viewer, container, false);

		imageView = (ImageView) rootView.findViewById(R.id.imgProfilePicture);
		progressView = rootView.findViewById(R.id.prgProfilePicture);
		progressText = (TextView) rootView.findViewById(R.id.txtProgProfilePicture);

		database = ShakeItDatabase.getInstance(getActivity());

		picture = database.getProfilePicture(getArguments().getLong("id"));

		Cursor cursor = database.getProfilePictureFile(getArguments().getLong("id"));

		// Stays -1 when the cursor has no row; otherwise it is the first column of the first row.
		long fileId = -1;
		if (cursor.moveToFirst()) {
			fileId = cursor.getLong(0);
		}
		cursor.close();

		StoredFile storedFile = database.getFileById(fileId);
		// Status as used here: 0 means not started, -1 means queued, 100 means downloaded, and
		// values in between are shown as a percentage.
		int status = storedFile.getStatus();
		// File download not started yet
		if (status == 0) {
			// Saving -1 before starting the service means a later onCreateView, or a rebuild after
			// a change event, sees the download as queued and does not queue it again.
			storedFile.setStatus(-1);
			// Store that image download is queued
			database.saveStoredFile(storedFile);
			// Start download intent
			Bundle extras = new Bundle();
			// The service receives the fragment's "id" argument under "pictureId".
			extras.putLong("pictureId", getArguments().getLong("id"));
			Intent intent = new Intent(getActivity(), ShakeItService.class);
			intent = Utils.createServiceIntent(getActivity().getApplicationContext(),
					69, extras);
			getActivity().startService(intent);
		}

		progressView.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		// A queued download (-1) shows "0%"; a status of 42 shows "42%".
		progressText.setText((status == -1 ? "0"
				: String.valueOf(status)) + "%");
		// Already downloaded
		if (status == 100) {
			// Once downloaded, the placeholder image and progress views are hidden so that only
			// the pager shows.
			imageView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);

			ViewPager pager = (ViewPager) rootView.findViewById(R.id.view_pager);
			PictureSlideAdapter adapter = new PictureSlideAdapter(getActivity(),
					getArguments().getLong("id"), picture.getId(), picture.getAlbumId(),
					picture.getRating());
			pager.setAdapter(adapter);
			// Opens the pager on the page whose entry in adapter.pictureIds equals the fragment's
			// "id" argument.
			pager.setCurrentItem(adapter.pictureIds.indexOf(getArguments().getLong("id")));
		} else {
			imageView.setImageResource(R.drawable.ic_action_download);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment never gets onCreateOptionsMenu or onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so the like and dislike branches can show the opposite item after a click.
		this.menu = menu;
		inflater.inflate(R.menu.profil_pictures_detail_fragment, menu);

		// Only one of like or dislike is visible: a flagged picture offers dislike, any other
		// offers like.
		if (picture.isFlagged()) {
			menu.findItem(R.id.action_likePicture).setVisible(false);
		} else {
			menu.findItem(R.id.action_dislikePicture).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean processed = false;
		// The report activity gets content type 3, the file's remote id, its position as "siteId",
		// the title and the local file path.
		if (item.getItemId() == R.id.action_reportPictureAbuse) {
			Intent intent = new Intent(getActivity(), ReportAbuseActivity.class);
			intent.putExtra("contentType", 3);
			intent.putExtra("objectId", picture.getFile().getRemoteId());
			intent.putExtra("siteId", picture.getFile().getPosition());
			intent.putExtra("name", picture.getTitle());
			intent.putExtra("imagePath", picture.getFile().getFullPath(getActivity()));
			startActivity(intent);

			// Only this branch sets processed; the info, like and dislike branches still call
			// super and return its result.
			processed = true;
		} else if (item.getItemId() == R.id.action_showPictureInfo) {
			// Null title or description become empty strings, so the text "null" never reaches the
			// HTML.
			String title = picture.getTitle() != null ? picture.getTitle() : "";
			String description = picture.getDescription() != null ? picture
					.getDescription() : "";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The "Likes" figure shown is picture.getPosition().
			builder.setTitle(Html.fromHtml("<h2>" + title + "</h2>"))
					.setMessage(
							Html.fromHtml("<h3>" + description + "</h3>") + "\n"
									+ Html.fromHtml("<b>Likes: " + picture.getPosition()
											+ "</b>")).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The dialog cannot be cancelled, so this button, which does nothing
							// further, is the only way to close it.
							return;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (item.getItemId() == R.id.action_likePicture) {
			Bundle extras = new Bundle();
			// Finds the file through the picture's owner id rather than the "id" argument; fileId
			// stays 0 when there is no row.
			Cursor cursor = database
					.getProfilePictureFile(picture.getOwnerId().longValue());
			long fileId = 0;
			if (cursor.moveToFirst()) {
				fileId = cursor.getLong(0);
			}
			StoredFile storedFile = database.getFileById(fileId);
			cursor.close();
			// The service intent carries the owner id and the stored file's remote id and
			// position.
			extras.putLong("pictureIdPk", picture.getOwnerId());
			extras.putLong("pictureId", storedFile.getRemoteId());
			extras.putInt("pictureSiteId", storedFile.getPosition());
			Intent intent = Utils.createServiceIntent(getActivity(), 85,
					extras);
			getActivity().startService(intent);
			// The menu switches to dislike at once, without waiting for the service to finish.
			item.setVisible(false);
			menu.findItem(R.id.action_dislikePicture).setVisible(true);
		} else if (item.getItemId() == R.id.action_dislikePicture) {
			// Same as the like branch, but with service code 86, and it switches the menu back to
			// like.
			Bundle extras = new Bundle();
			Cursor cursor = database
					.getProfilePictureFile(picture.getOwnerId().longValue());
			long fileId = 0;
			if (cursor.moveToFirst()) {
				fileId = cursor.getLong(0);
			}
			StoredFile storedFile = database.getFileById(fileId);
			cursor.close();
			extras.putLong("pictureIdPk", picture.getOwnerId());
			extras.putLong("pictureId", storedFile.getRemoteId());
			extras.putInt("pictureSiteId", storedFile.getPosition());
			Intent intent = Utils.createServiceIntent(getActivity(),
					86, extras);
			getActivity().startService(intent);
			item.setVisible(false);
			menu.findItem(R.id.action_likePicture).setVisible(true);
		}

		if (!processed) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * The greenrobot EventBus delivers this event on the main thread because of the method name,
	 * so views can be changed here directly.
	 */
	public void onEventMainThread(StringArrayHolder holder) {
		Log.d(logTag, "intent received");
		String[] tables = holder.getValues();
		if (null != tables) {
			int size = tables.length;
			for (int i = 0; i < size; i++) {
				// Only the first matching table name triggers a rebuild; the loop returns after
				// it, so a list naming both tables rebuilds once.
				if (tables[i].equals("profile_picture")
						|| tables[i].equals("file_store")) {
					Log.d(logTag,
							"Table profile_picture or file_store has new or updated information - reloading pictures");

					database = ShakeItDatabase.getInstance(getActivity());

					picture = database.getProfilePicture(getArguments().getLong("id"));

					Cursor cursor = database.getProfilePictureFile(getArguments()
							.getLong("id"));
					long fileId = -1;
					if (cursor.moveToFirst()) {
						fileId = cursor.getLong(0);
					}
					cursor.close();
					StoredFile storedFile = database.getFileById(fileId);
					// Unlike onCreateView, this only shows the current status and never queues a
					// download.
					int status = storedFile.getStatus();
					progressView.setVisibility(View.VISIBLE);
					progressText.setVisibility(View.VISIBLE);
					progressText.setText((status == -1 ? "0"
							: String.valueOf(status)) + "%");
					if (status == 100) {
						imageView.setVisibility(View.GONE);
						progressView.setVisibility(View.GONE);
						progressText.setVisibility(View.GONE);

						ViewPager pager = (ViewPager) rootView
								.findViewById(R.id.view_pager);
						PictureSlideAdapter adapter = new PictureSlideAdapter(
								getActivity(), getArguments().getLong("id"),
								picture.getId(), picture.getAlbumId(), picture.getRating());
						pager.setAdapter(adapter);
						pager.setCurrentItem(adapter.pictureIds.indexOf(getArguments()
								.getLong("id")));
					} else {
						imageView.setImageResource(R.drawable.ic_action_download);
					}
					// Asks for a new layout after the views' visibility has changed.
					rootView.requestLayout();
					return;
				}
			}
		} else {
			// A null table list is only logged and does not trigger a rebuild.
			Log.w(logTag,
					"update intent received but no affected tables extra was set!");
			return;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.d(logTag, "onResume");

		// Register for updates
		EventBus.getDefault().register(this);
		Log.d(logTag, "registered dataUpdatedBroadcastReceiver");
	}

	@Override
	public void onPause() {

		super.onPause();

		Log.d(logTag, "onPause");

		// Unregister for updates
		EventBus.getDefault().unregister(this);
		Log.d(logTag, "unregistered dataUpdatedBroadcastReceiver");

	}
}
