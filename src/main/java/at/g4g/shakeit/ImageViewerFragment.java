/*
 * Shows either one image or a swipeable set of images from local paths given in the fragment
 * arguments, once both storage permissions are granted. A single "filename" is decoded right away
 * or requested for download, while a "filenames" list is always requested for download. The pager
 * is built only when an event-bus TaskResult arrives. Download callbacks drive the progress
 * spinner and put the finished file into the single image view.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.g4g.shakeit.download.DownloadListener;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.interfaces.classes.IFile;
import at.g4g.shakeit.ui.ProgressSpinner;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.StringListHolder;
import at.g4g.shakeit.util.Utils;

import com.ortiz.touch.TouchImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewerFragment extends Fragment implements DownloadListener {

	private ProgressSpinner progressSpinner;
	/**
	 * Both storage permissions must be granted before any file is read or requested; each check
	 * and request passes this whole list.
	 */
	private ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }));
	private String fileName = null;
	private View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_image_viewer,
				container, false);
		this.progressSpinner = (ProgressSpinner) rootView.findViewById(R.id.progressSpinner);

		// A non-null "filename" selects single-image mode; otherwise the "filenames" list, and
		// later "position", are read from the arguments.
		fileName = getArguments().getString("filename");
		Log.d("ImageViewer", "Image FileName: " + fileName);
		if(PermissionHelper.areAllGranted(permissions, getActivity())){
			if (fileName != null) {
				((ViewPager)rootView.findViewById(R.id.view_pager)).setVisibility(View.GONE);
				TouchImageView img = (TouchImageView) rootView.findViewById(R.id.img);
				Bitmap bitmap = BitmapFactory.decodeFile(fileName);
				if (bitmap != null) {
					img.setImageBitmap(bitmap);
				} else {
					// decodeFile returns null for a missing or undecodable file, and then the path
					// goes to Utils.requestDownload instead of being shown.
					Utils.requestDownload(fileName, getActivity());
				}
			} else {
				((TouchImageView) rootView.findViewById(R.id.img)).setVisibility(View.GONE);
				ArrayList<String> filepaths = getArguments().getStringArrayList("filenames");
				StringListHolder holder = new StringListHolder(filepaths);
				Utils.requestDownloads(holder, getActivity());
			}
		} else {
			// Without permissions the view is returned empty, and the work resumes in
			// onRequestPermissionsResult.
			PermissionHelper.requestPermissions(permissions, getActivity(), this);
		}

		return rootView;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, getActivity(), grantResults);
        // Re-checks the full list rather than trusting grantResults alone, since only one of the
        // two may have been granted. In single mode the file is requested for download without
        // first trying to decode it locally.
        if(PermissionHelper.areAllGranted(this.permissions, getActivity())) {
            if (fileName != null) {
                Utils.requestDownload(fileName, getActivity());
            } else {
                ((TouchImageView) rootView.findViewById(R.id.img)).setVisibility(View.GONE);
                Utils.requestDownloads(new StringListHolder(getArguments().getStringArrayList("filenames")), getActivity());
            }
        }
    }

    public void onEventMainThread(TaskResult result) {
		// A count of 95 reloads the single image from fileName and leaves the view unchanged if
		// decoding fails; 96 builds the pager from the "filenames" list and jumps to the
		// "position" argument.
		if(result.getCount() == 95) {
			TouchImageView img = (TouchImageView) rootView.findViewById(R.id.img);
			Bitmap bitmap = BitmapFactory.decodeFile(fileName);
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}
		} else if(result.getCount() == 96) {
            ArrayList<String> filepaths = getArguments().getStringArrayList("filenames");
            int position = getArguments().getInt("position");

            ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), filepaths);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
        }
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so TaskResult events posted while paused do not reach
		// this fragment.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void onDownloadFinished(IFile file) {
		// Hides the spinner and shows the downloaded file in the single image view; the pager is
		// not updated here.
		this.progressSpinner.setVisibility(View.GONE);
		((TouchImageView) rootView.findViewById(R.id.img)).setImageBitmap(BitmapFactory.decodeFile(file.getFile().getAbsolutePath()));
	}

	@Override
	public void onDownloadProgressChanged(IFile file) {
		this.progressSpinner.setProgress(file.getTransferProgress());
	}

	@Override
	public void onDownloadError(IFile file, String error) {
		this.progressSpinner.showError();
	}

	@Override
	public void onDownloadStarted(IFile file) {
		this.progressSpinner.setVisibility(View.VISIBLE);
    }
}
