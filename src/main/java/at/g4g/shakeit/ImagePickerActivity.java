/*
 * Runs an image picking flow inside one container, starting with an ImagePickerFragment built from
 * the launch intent's extras and switching to an ImagePickerFilterFragment to edit one picture.
 * The picker's callbacks keep tempImageFiles and mainPosition current, and both are kept in saved
 * instance state. imageEdits remembers, for each edited position, the file as it was before its
 * first edit and the three filter flags, so that editing the same picture again starts from that
 * file. The submit callbacks turn the files into absolute paths, set RESULT_OK with extras and
 * finish; onImagesEmpty finishes with RESULT_CANCELED.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;

import at.g4g.shakeit.util.Triple;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerActivity extends Activity implements
		ImagePickerFragment.Listener,
		ImagePickerFilterFragment.Listener
{
	private boolean singleChoice;
	private int requestType;
	private ArrayList<File> tempImageFiles; // for image edit

	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	/**
	 * Index into tempImageFiles of the picture being edited; onSelectionChanged and onEditPicture
	 * set it before onImageEdited reads it.
	 */
	private int mainPosition;

	/**
	 * Each Triple holds the file before its first edit, the flags {blackWhite, sepia, filmGrain},
	 * and that picture's position in tempImageFiles.
	 */
	private ArrayList<Triple<File, Boolean[], Integer>> imageEdits;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_ACTION_BAR );
		setContentView(R.layout.activity_image_picker);
		fragmentManager = getFragmentManager();

		// Fields are null on every new instance, so both lists are created here; restoring saved
		// state below replaces tempImageFiles.
		if (tempImageFiles == null) {
			tempImageFiles = new ArrayList<>();
		}

		if (imageEdits == null)
		{
			imageEdits = new ArrayList<>();
		}

		if (savedInstanceState != null) {
			// Only the file list and position are restored; imageEdits is not saved and starts out
			// empty after recreation.
			tempImageFiles = (ArrayList<File>) savedInstanceState.getSerializable("tempImageFiles");
			mainPosition = savedInstanceState.getInt("mainPosition");
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			singleChoice = extras.getBoolean("singleChoice");
			requestType = extras.getInt("requestType");
			// If there's no saved instance, she's a fresh one! Bake her!
			if (savedInstanceState == null) {
				// On recreation the FragmentManager restores the earlier fragments itself, so the
				// picker is created only on a fresh start.
				ImagePickerFragment fragment = new ImagePickerFragment();
				fragment.setArguments(extras);
				// Added without animation, so it does not go on the back stack and stays as the
				// base screen that popBackStack returns to.
				showFragment(fragment, false);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		return true;
	}

	@Override
	public void onImageEdited(File image, boolean chkBlackWhite, boolean chkSepia, boolean chkFilmGrain, boolean chkDiscard)
	{
		// Keeps the replaced file so it can be recorded as the unedited original the first time
		// this position is edited.
		File oldImage = tempImageFiles.get(mainPosition);
		tempImageFiles.set(mainPosition, image);

		if (image != null)
		{
			if (!chkDiscard)
			{
				boolean resetImageFilm = true;
				// If the position already has an entry, only its flags change and its original
				// file is kept. For example, editing position 2 twice first adds (orig, flags, 2),
				// and the second edit replaces only the flags.
				for(int i = 0; i < imageEdits.size(); i++)
				{
					if (mainPosition == imageEdits.get(i).third)
					{
						imageEdits.set(i, new Triple<>(
								imageEdits.get(i).first,
								new Boolean[] { chkBlackWhite, chkSepia, chkFilmGrain },
								mainPosition)
						);
						resetImageFilm = false;
					}
				}
				// Entries are added only when no entry has this position, so each position appears
				// at most once.
				if (resetImageFilm)
				{
					imageEdits.add(new Triple<>(oldImage, new Boolean[]{chkBlackWhite, chkSepia, chkFilmGrain}, mainPosition));
				}

				Bundle extras = getIntent().getExtras();

				extras.putSerializable("tempImageFiles", tempImageFiles);

				ImagePickerFragment fragment = new ImagePickerFragment();
				fragment.setArguments(extras);

				// popBackStack(null, 0) pops the top back stack entry, which is the filter
				// fragment added by showFragmentAnimated, and this brings the picker back.
				fragmentManager.popBackStack(null, 0);
			} else
			{
				fragmentManager.popBackStack(null, 0);
			}
		} else
		{
			fragmentManager.popBackStack(null, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("tempImageFiles", tempImageFiles);
		outState.putInt("mainPosition", mainPosition);
	}

	@Override
	public void onImagesEmpty()
	{
		Log.e("ImagePickerActivity",  "RESULT_CANCELED");
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Replaces the fragment in R.id.container; only an animated change can be undone with Back.
	 */
	public void showFragment(Fragment newFragment, boolean animation)
	{
		fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();

		if (animation) {
			// The four animators cover enter, exit, pop-enter and pop-exit, so going back slides
			// in the opposite direction.
			fragmentTransaction.setCustomAnimations(
					R.animator.enter_from_right, R.animator.exit_to_left,
					R.animator.enter_from_left, R.animator.exit_to_right
			);
		}

		// Replace whatever is in the container view with this fragment,
		// and add the transaction to the back stack if needed
		fragmentTransaction.replace(R.id.container, newFragment);
		if (animation) {
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();

	}

	public void showFragmentAnimated(Fragment newFragment)
	{
		showFragment(newFragment, true);
	}

	@Override
	public void onImagesSubmitted(ArrayList<File> files, String chooseCategoryValues) {

		// The result carries "paths", the absolute file paths in list order, plus
		// "categoryChooserValues" only when it is not null.
		this.tempImageFiles = files;
		ArrayList<String> paths = new ArrayList<>();
		for (File file : files)
		{
			paths.add(file.getAbsolutePath());
		}

		if (paths == null)
		{
			Log.e("ImagePickerActivity",  "paths is null");
		} else
		{
			Log.e("ImagePickerActivity",  "paths is not null");
		}

		Intent intent = new Intent();
		intent.putStringArrayListExtra("paths", paths);
		if(chooseCategoryValues != null)
		{
			intent.putExtra("categoryChooserValues", chooseCategoryValues);
		}

		Log.e("ImagePickerActivity",  "RESULT_OK");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onImagesSubmittedWithTexts(ArrayList<File> files, String chooseCategoryValues, ArrayList<String> inputDescriptions, int emotion)
	{
		this.tempImageFiles = files;
		ArrayList<String> paths = new ArrayList<>();
		for (File file : files)
		{
			paths.add(file.getAbsolutePath());
		}

		if (paths == null)
		{
			Log.e("ImagePickerActivity",  "paths is null");
		} else
		{
			Log.e("ImagePickerActivity",  "paths is not null");
		}

		Intent intent = new Intent();
		// The emotion value is sent under the key "mode", next to the paths and descriptions.
		intent.putExtra("mode", emotion);
		intent.putStringArrayListExtra("paths", paths);
		intent.putStringArrayListExtra("inputDescriptions", inputDescriptions);
		if(chooseCategoryValues != null)
		{
			intent.putExtra("categoryChooserValues", chooseCategoryValues);
		}

		Log.e("ImagePickerActivity",  "RESULT_OK");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onImagesSubmittedWithDetails(ArrayList<File> tempImageFiles, String categoryChooserValues, ArrayList<String> inputDescriptions, ArrayList<String> inputNames)
	{
		this.tempImageFiles = tempImageFiles;
		ArrayList<String> paths = new ArrayList<>();
		for (File file : tempImageFiles)
		{
			paths.add(file.getAbsolutePath());
		}

		if (paths == null)
		{
			Log.e("ImagePickerActivity",  "paths is null");
		} else
		{
			Log.e("ImagePickerActivity",  "paths is not null");
		}

		Intent intent = new Intent();
		intent.putStringArrayListExtra("paths", paths);
		// This variant uses the keys inputPictureDescriptions and inputPictureNames, not the
		// inputDescriptions key used by the texts variant.
		intent.putStringArrayListExtra("inputPictureDescriptions", inputDescriptions);
		intent.putStringArrayListExtra("inputPictureNames", inputNames);
		if(categoryChooserValues != null)
		{
			intent.putExtra("categoryChooserValues", categoryChooserValues);
		}

		Log.e("ImagePickerActivity",  "RESULT_OK");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSelectionChanged(ArrayList<File> tempImageFiles, int mainPosition) {
		this.tempImageFiles = tempImageFiles;
		this.mainPosition = mainPosition;
	}

	@Override
	public void onExtraPhotoAdded()
	{
		// Moves every recorded position up by one, so an entry at position 0 becomes 1, and so on.
		for(int i = 0; i < imageEdits.size(); i++)
		{
			imageEdits.set(i, new Triple<>(imageEdits.get(i).first, imageEdits.get(i).second, imageEdits.get(i).third + 1));
		}
	}

	@Override
	public void onEditPicture(ArrayList<File> tempImageFiles, int mainPosition)
	{
		this.tempImageFiles = tempImageFiles;
		this.mainPosition = mainPosition;
		ImagePickerFilterFragment imagePickerFilterFragment = new ImagePickerFilterFragment();

		Bundle args = new Bundle();
		int fileIndex = -1;
		// Finds the edit entry for this position; if several matched, the last one would win.
		for(int i = 0; i < imageEdits.size(); i++)
		{
			if(mainPosition == imageEdits.get(i).third)
			{
				fileIndex = i;
			}
		}

		// With an earlier edit, the filter screen gets the original file and the previous checkbox
		// state; otherwise it gets the current file at the position and no flags.
		if(fileIndex != -1)
		{
			args.putString("tempImagePath", imageEdits.get(fileIndex).first.getAbsolutePath());
			args.putBoolean("chkBlackWhite", imageEdits.get(fileIndex).second[0]);
			args.putBoolean("chkSepia", imageEdits.get(fileIndex).second[1]);
			args.putBoolean("chkFilmGrain", imageEdits.get(fileIndex).second[2]);
		}
		else
		{
			args.putString("tempImagePath", tempImageFiles.get(mainPosition).getAbsolutePath());
		}
		imagePickerFilterFragment.setArguments(args);
		// Shown animated, so it goes on the back stack, which lets onImageEdited's popBackStack
		// return to the picker.
		showFragmentAnimated(imagePickerFilterFragment);
	}
}
