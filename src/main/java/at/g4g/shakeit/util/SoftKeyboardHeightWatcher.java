/*
 * Hides or restores the top bar as the visible window height changes, for example when the soft
 * keyboard opens. attach registers a global layout listener on the root view; on each layout pass
 * whose visible height differs from the last one, updateLayout compares display height with
 * visible height, writes TopBarSlidingLayout.topBarHeight and requests a new layout. The listener
 * registration is the only reference that keeps the watcher alive.
 */
package at.g4g.shakeit.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import at.g4g.shakeit.ui.TopBarSlidingLayout;

public class SoftKeyboardHeightWatcher{

	/**
	 * Starts at 0, so the first pass with a non-zero visible height is always evaluated.
	 */
	private int lastVisibleHeight;
	int keyboardInset;

	public static void attach(View root, int keyboardInset){
		new SoftKeyboardHeightWatcher(root, keyboardInset);
	}

	private SoftKeyboardHeightWatcher(final View root, int keyboardInset){
		this.keyboardInset = keyboardInset;
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateLayout(root);
			}
		});
	}

	@SuppressLint("NewApi")
	private void updateLayout(final View root) {
		int visibleHeight = getVisibleHeight(root);
		if(visibleHeight != this.lastVisibleHeight){
			root.getRootView().getHeight();
			// the top bar is hidden while something (the soft keyboard) covers more than 100px
			if( getDisplayHeight(root) - getVisibleHeight(root) > 100){
				TopBarSlidingLayout.topBarHeight = -1;
			}else{
				// 110 dp rounded to pixels: a density of 2 gives 220.
				TopBarSlidingLayout.topBarHeight = (int) (110 * root.getContext().getResources().getDisplayMetrics().density + 0.5f);
			}
			root.requestLayout();
			this.lastVisibleHeight = visibleHeight;
		}
	}

	private int getVisibleHeight(View root) {
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		return visible.bottom - visible.top;
	}

	/**
	 * From API 17 the default display's metrics are used; older versions fall back to the root
	 * view's height.
	 */
	private int getDisplayHeight(View root){
		int displayHeight;
		if (Build.VERSION.SDK_INT >= 17) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((WindowManager) root.getContext()
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displayMetrics); 
			displayHeight = displayMetrics.heightPixels;
		} else {
			displayHeight = root.getRootView().getHeight();
		}
		return displayHeight;
	}
}
