package at.g4g.shakeit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.g4g.shakeit.R;
import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.download.BitmapCallback;
import at.g4g.shakeit.services.ServiceLocator;

/**
 * An image view, which shows an image with a progress spinner.
 */
public class ProgressSpinnerView extends FrameLayout implements BitmapCallback {

	/** The context. */
	private Context context;
	
	/** The spinner. */
	private ProgressSpinner spinner = null;
	
	/** The background image. */
	private ImageView backgroundImage;
	
	/** Determines whether to show the spinner automatically. */
	private boolean automaticVisibility = false;
	
	/**
	 * Instantiates a new progress spinner view.
	 *
	 * @param context the context
	 */
	public ProgressSpinnerView(Context context) {
		// Inflating with this as root attaches the layout's children here, so initViews can only
		// find them after this call.
		super(context, null);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.progress_spinner_with_image, this);
		initViews();
	}
	
	
	/**
	 * Inits the view.
	 * 
	 */
	private void initViews() {
		// The ids must exist in progress_spinner_with_image; if a lookup finds nothing, the null
		// checks below make the matching methods do nothing.
		this.spinner = (ProgressSpinner) this.findViewById(R.id.progressSpinner);
		this.backgroundImage = (ImageView) this.findViewById(R.id.background);
	}

	/**
	 * Sets the progress.
	 *
	 * @param progress the new progress
	 */
	public void setProgress(Integer progress) {
		if(spinner != null) {
			spinner.setProgress(progress);
			if(automaticVisibility) {
				// Values up to 99 show the spinner and 100 or more hide it. Progress must not be
				// null here, since the comparison unboxes it.
				if(progress < 100) {
					spinner.setVisibility(View.VISIBLE);
				}
				else {
					spinner.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the error state of the spinner.
	 */
	public void dismissSpinner() {
		if(spinner != null) {
			spinner.showError();
		}
	}
	
	/**
	 * Sets the image.
	 *
	 * @param url the new background
	 */
	public void setBackground(String url) {
		if(backgroundImage != null) {
			// The loader reports back through onBitmapLoaded and onError on this view.
			ServiceLocator.getImageLoader().fetchFile(context, url, this);
		}
	}
	
	
	/**
	 * Sets the background.
	 *
	 * @param bitmap the new background
	 */
	public void setBackground(Bitmap bitmap) {
		if(backgroundImage != null) {
			backgroundImage.setImageBitmap(bitmap);
		}
	}
	
	
	/**
	 * Sets the background.
	 *
	 * @param resId the new background resource id
	 */
	public void setBackground(int resId) {
		if(backgroundImage != null) {
			backgroundImage.setImageResource(resId);
		}
	}
	
	/**
	 * Sets the background view.
	 *
	 * @param backgroundView the new background view
	 */
	public void setBackground(ImageView backgroundView) {
		// Only the drawing target changes; the given view is not added to this layout, and later
		// background calls and loaded images go to it.
		this.backgroundImage = backgroundView;
	}
	
	public View getBackgroundView() {
		return this.backgroundImage;
	}
	
	
	public void setSpinnerSize(int size) {
		if(spinner != null) {
			spinner.setSpinnerSize(size);
		}
	}


	/**
	 * @return the spinner
	 */
	public ProgressSpinner getProgressSpinner() {
		return spinner;
	}


	/**
	 * @param spinner the spinner to set
	 */
	public void setProgressSpinner(ProgressSpinner spinner) {
		this.spinner = spinner;
	}


	/* (non-Javadoc)
	 * @see at.g4g.shakeit.download.BitmapCallback#onBitmapLoaded(android.graphics.Bitmap)
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		if(backgroundImage != null) {
			backgroundImage.setImageBitmap(bitmap);
		}		
	}


	/* (non-Javadoc)
	 * @see at.g4g.shakeit.download.BitmapCallback#onError(java.lang.String)
	 */
	@Override
	public void onError(String error) {
		if(spinner != null) {
			// The error string is not checked, so every finished load ends with the spinner in the
			// state dismissSpinner sets.
			dismissSpinner();
		}
	}


	/**
	 * Current progress of the spinner.
	 *
	 * @return the progress or at.g4g.shakeit.core.Defaults.noInt() if the progress is not available.
	 */
	public int getProgress() {
		// Stays at Defaults.noInt() when there is no spinner.
		int res = Defaults.noInt();
		if(spinner != null) {
			res = spinner.getProgress();
		}
		return res;
	}


	/**
	 * Sets the automatic visibility.
	 * If set to true and the progress set by setProgress is higher than 99% the spinner disappears.
	 *
	 * @param automaticVisibility the new automatic visibility
	 */
	public void setAutomaticVisibility(boolean automaticVisibility) {
		this.automaticVisibility = automaticVisibility;
	}


	/**
	 * Shows or hides the spinner.
	 *
	 * @param visible the new spinner visibility
	 */
	public void setSpinnerVisible(boolean visible) {
		if(spinner != null) {
			if(visible){
				spinner.setVisibility(View.VISIBLE);
			}
			else {
				spinner.setVisibility(View.GONE);
			}
		}
	}
}
