/*
 * Shows the shake screen inside a parent container fragment. A shake starts a background service
 * task, but only while the canUpdatePosition setting is on, and a long press on the content area
 * offers to switch tracking through another service task. An action-bar badge shows how many
 * incoming shakes the database holds. When refresh posts a table-change event, the resumed
 * fragment recounts on the main thread and invalidates the options menu, which redraws the badge.
 * A five-step showcase tutorial runs until it is finished or aborted, after which a default
 * preference keeps it hidden; service results also arrive as EventBus events between onResume and
 * onPause.
 */
package at.g4g.shakeit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.StringArrayHolder;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.util.Utils;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import de.greenrobot.event.EventBus;

public class ShakeItFragment extends SensorFragment
{

	/**
	 * Content area that carries the long-press tracking dialog; it is set on first inflation and
	 * used by onStart, which runs after onCreateView, so it is set by then.
	 */
	View linearLayout;
	/**
	 * Showcase of the tutorial step on screen now; each step overwrites it, and addTutorialButton
	 * and the abort handler act on whatever it holds at that moment.
	 */
	private com.github.amlcurran.showcaseview.ShowcaseView tutorialShowcase;
	private SharedPreferences preferences;
	/**
	 * Badge number read by onCreateOptionsMenu; it is changed through setIncomingShakesCount so
	 * that the menu gets rebuilt.
	 */
	private int incomingShakesCount = 0;
	/**
	 * Inflated once and kept, so returning to the fragment reuses the same view tree and the
	 * long-press listener is attached only once.
	 */
	private View rootView;

	private BaseConfiguration settings;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Must exist before any shake, long press or onStart, since all of them read
		// canUpdatePosition from it.
		settings = new AppConfiguration(this.getActivity().getApplicationContext());
		
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Drops whatever the menu already holds, so it ends up with just the items inflated here
		// plus any the superclass call adds.
		menu.clear();
		inflater.inflate(R.menu.shakeit_fragment, menu);
		inflater.inflate(R.menu.main, menu);
		/** Badge item that shows the number of incoming shakes */
		MenuItem menuItem = menu.findItem(R.id.badge_newshakes);
		menuItem.setActionView(R.layout.feed_update_count);

		// The badge is a custom action view whose count button shows incomingShakesCount, e.g. 3
		// after a recount that found three rows.
		View view = menuItem.getActionView();
		Button notifCount = (Button) view.findViewById(R.id.notif_count);
		notifCount.setText(String.valueOf(incomingShakesCount));

		// With a count of 0 the badge is hidden and not clickable; with, say, 2 it shows and a tap
		// opens the incoming-shakes roster list in the parent container.
		if (incomingShakesCount > 0)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// These arguments tell the shared RosterListFragment which layout, label,
					// content URI, adapter and tag to use; the parent must be a
					// LookAroundContainerFragment for the cast to hold.
					Bundle bundle = new Bundle();
					bundle.putInt("layout", R.layout.fragment_shakeit_incomingshakes);
					bundle.putString("label", ShakeItFragment.this.getActivity().getString(R.string.label_incomingshakes));
					bundle.putString("contentUri", "at.g4g.shakeit.db.incomingshakes");
					bundle.putString("adapter", "ShakeItReplyToShakeCursorAdapter");
					bundle.putString("tag", "ShakeItFragment.IncomingShakes");
					((LookAroundContainerFragment) ShakeItFragment.this.getParentFragment()).showFragmentClass(RosterListFragment.class, bundle);
				}
			});
			view.setClickable(true);
			menuItem.setVisible(true);
		}
		else
		{
			view.setClickable(false);
			menuItem.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
		// Runs after both inflations, because findItem only finds this item once one of the
		// inflated menus has added it.
		menu.findItem(R.id.action_allMessagesRead).setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar
		if (item.getItemId() == R.id.action_filter)
		{
			((LookAroundContainerFragment) this.getParentFragment()).showFragmentClass(ShakeItFilterFragment.class, null);
		}

		// Selecting the filter opens ShakeItFilterFragment but still falls through, so the
		// superclass decides the returned value.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShakeGestureDetected(String shakeDirection)
	{
		Log.d("ShakeItFragment", "onShakeGestureDetected()");
		// Shakes do nothing while position updates are off; the task data carries a fixed pattern
		// value rather than shakeDirection.
		if (settings.getBoolean("canUpdatePosition"))
		{
			// Service Call
			Bundle serviceTaskData = new Bundle();
			serviceTaskData.putString("pattern", "ud");
			// Utils turns task code 4 and the pattern bundle into a service intent, which is then
			// started.
			Intent serviceIntent = Utils.createServiceIntent(getActivity(), 4, serviceTaskData);
			getActivity().startService(serviceIntent);
		}
	}

	private int countIncomingShakes()
	{
		// Counts the rows of the incoming-shake users cursor and closes it before returning; the
		// query runs on the calling thread, which is the main thread when reached through the
		// event handler.
		ShakeItDatabase database;
		database = ShakeItDatabase.getInstance(getActivity());
		Cursor incomingShakes = database.getIncomingShakeUsers();
		int count = incomingShakes.getCount();
		incomingShakes.close();
		return count;
	}

	/**
	 * Has a shown ShakeItFragment count its incoming shakes again, as after a change of the
	 * incoming_shakes table; called when new messages were stored.
	 */
	public static void refresh(Context context)
	{
		// Only subscribers registered on the default bus receive it, which for this fragment means
		// between onResume and onPause.
		EventBus.getDefault().post(new StringArrayHolder(new String[] {"incoming_shakes"}));
	}

	private void setIncomingShakesCount(int incomingShakesCount)
	{
		this.incomingShakesCount = incomingShakesCount;
		// getActivity is null once the fragment is detached; the count is still stored and shows
		// when the menu is next built.
		if (this.getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("ShakeItFragment", "onCreateView()");
		// Only the first call inflates the layout and wires the long-press dialog; later calls
		// return the kept view.
		if (rootView == null)
		{
			// Inflate the layout for this fragment
			rootView = inflater.inflate(R.layout.fragment_shakeit, container, false);

			linearLayout = rootView.findViewById(R.id.linearLayoutContext);
			// Starts at 0 so the badge stays hidden until the first table-change event triggers a
			// recount.
			incomingShakesCount = 0;

			linearLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					String title;
					String message;
					// Title and message follow the current setting: with tracking on, the dialog
					// offers to turn it off, and with tracking off, to turn it on.
					if (settings.getBoolean("canUpdatePosition"))
					{
						title = getString(R.string.turn_tracking_off);
						message = getString(R.string.turn_tracking_off_message);
					}
					else
					{
						title = getString(R.string.turn_tracking_on);
						message = getString(R.string.turn_tracking_on_message);
					}
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Starts task 83 with no data, the same call whether tracking is
							// currently on or off.
							Intent serviceIntent = Utils.createServiceIntent(getActivity(), 83, null);
							getActivity().startService(serviceIntent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						// Cancel needs no action, since pressing a dialog button dismisses the
						// dialog.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}

					});
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();

					// Returning true consumes the long press, so no further long-click handling
					// runs.
					return true;
				}
			});

		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The default of true shows the tutorial on every view creation until a finish or an abort
		// writes false.
		if (preferences.getBoolean("tutorial_activate_shakeme", true))
		{
			showTutorial();
		}

		return rootView;
	}

	@Override
	public void onStart()
	{
		// if tracking is off, offer to turn it on
		if (!settings.getBoolean("canUpdatePosition"))
		{
			// Opens the tracking dialog on each start while tracking is off.
			linearLayout.performLongClick();
		}
		
		super.onStart();
	}
	

	public void onEventMainThread(TaskResult result)
	{
		Log.d("ShakeItFragment", "serviceBroadcastReceiver: onReceive()");
		int responseTo = result.getCount();
		// Only a failed pull of the shake settings (code 46) produces the error toast. All other
		// results are ignored.
		if ((responseTo == 46) && (!result.isActive()))
		{
			Log.e("ShakeItFragment", "Error pulling ShakeSettings!");
			// Events can arrive while the fragment is detaching; with no activity the toast is
			// skipped.
			if (this.getActivity() != null)
				Toast.makeText(getActivity(), getString(R.string.error_pulling_settings), Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the menu so the badge reflects incomingShakesCount after the fragment returns.
		getActivity().invalidateOptionsMenu();
		Log.d("ShakeItFragment", "onResume");
		// Paired with the unregister in onPause, so events are handled only while the fragment is
		// resumed; EventBus finds both onEventMainThread methods by name and runs them on the main
		// thread.
		EventBus.getDefault().register(this);
		Log.d("ShakeItFragment", "registered serviceBroadcastReceiver");
		Log.d("ShakeItFragment", "onResume()");
	}

	@Override
	public void onPause()
	{
		Log.d("ShakeItFragment", "onPause()");
		super.onPause();
		EventBus.getDefault().unregister(this);
		Log.d("ShakeItFragment", "unregistered mDataUpdatedBroadcastReceiver");
	}

	public void onEventMainThread(StringArrayHolder values)
	{
		Log.d("ShakeItFragment", "intent received");
		String[] affectedTables = values.getValues();
		// A null array is only logged. Otherwise the first incoming_shakes entry triggers one
		// recount and ends the loop, so {"chats","incoming_shakes","incoming_shakes"} recounts
		// once.
		if (affectedTables != null)
		{
			for (String s : affectedTables)
			{
				if (s.equals("incoming_shakes"))
				{
					Log.d("ShakeItFragment", "This update concerns me - Updating the incoming shakes count!");
					setIncomingShakesCount(countIncomingShakes());
					return;
				}
			}
		}
		else
			Log.w("ShakeItFragment", "update intent received but no affected tables extra was set!");

	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.d("ShakeItFragment", "OnConnectionSuspended");

	}

	public void showTutorial()
	{

		TextPaint tp = new TextPaint(TextPaint.UNDERLINE_TEXT_FLAG);
		// Opaque white paint with the underline flag, used only for the intro step's title.
		tp.setColor(0xffffffff);

		// each tutorial step opens the next one from its listener
		com.github.amlcurran.showcaseview.OnShowcaseEventListener eventListener4 = new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
		{

			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView)
			{
			}

			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView)
			{

				com.github.amlcurran.showcaseview.OnShowcaseEventListener eventListener5 = new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
				{

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView)
					{
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView)
					{

						com.github.amlcurran.showcaseview.OnShowcaseEventListener eventListener6 = new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
						{

							@Override
							public void onShowcaseViewShow(ShowcaseView showcaseView)
							{
							}

							@Override
							public void onShowcaseViewDidHide(ShowcaseView showcaseView)
							{

								com.github.amlcurran.showcaseview.OnShowcaseEventListener eventListener7 = new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
								{

									@Override
									public void onShowcaseViewShow(ShowcaseView showcaseView)
									{
									}

									@Override
									public void onShowcaseViewDidHide(ShowcaseView showcaseView)
									{

										com.github.amlcurran.showcaseview.OnShowcaseEventListener eventListener8 = new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
										{

											@Override
											public void onShowcaseViewShow(ShowcaseView showcaseView)
											{
											}

											@Override
											public void onShowcaseViewDidHide(ShowcaseView showcaseView)
											{
												// The last step's hide stores false with a
												// synchronous commit, so the next onCreateView skips
												// the tutorial.
												preferences = PreferenceManager.getDefaultSharedPreferences(ShakeItFragment.this.getActivity().getApplicationContext());
												preferences.edit().putBoolean("tutorial_activate_shakeme", false).commit();

											}

											@Override
											public void onShowcaseViewHide(ShowcaseView showcaseView)
											{
											}

											@Override
											public void onShowcaseViewTouchBlocked(MotionEvent event)
											{
											}

										};

										// Targets are looked up by id in the activity, so these
										// views must exist when the previous step hides.
										com.github.amlcurran.showcaseview.targets.ViewTarget target8 = new com.github.amlcurran.showcaseview.targets.ViewTarget(R.id.imageView1, ShakeItFragment.this.getActivity());
										tutorialShowcase = new ShowcaseView.Builder(ShakeItFragment.this.getActivity()).withMaterialShowcase().hideOnTouchOutside().setTarget(target8).setContentText(R.string.tutorial_disable_gps).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(eventListener8).replaceEndButton(R.layout.tutorial_button_continue).build();
										addTutorialButton();

									}

									@Override
									public void onShowcaseViewHide(ShowcaseView showcaseView)
									{
									}

									@Override
									public void onShowcaseViewTouchBlocked(MotionEvent event)
									{
									}

								};

								com.github.amlcurran.showcaseview.targets.ViewTarget target7 = new com.github.amlcurran.showcaseview.targets.ViewTarget(android.R.id.tabs, ShakeItFragment.this.getActivity());
								tutorialShowcase = new ShowcaseView.Builder(ShakeItFragment.this.getActivity()).withMaterialShowcase().hideOnTouchOutside().setTarget(target7).setContentText(R.string.tutorial_shakeme_pointer).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(eventListener7).replaceEndButton(R.layout.tutorial_button_continue).build();
								addTutorialButton();

							}

							@Override
							public void onShowcaseViewHide(ShowcaseView showcaseView)
							{
							}

							@Override
							public void onShowcaseViewTouchBlocked(MotionEvent event)
							{
							}

						};

						com.github.amlcurran.showcaseview.targets.ViewTarget target6 = new com.github.amlcurran.showcaseview.targets.ViewTarget(R.id.action_filter, ShakeItFragment.this.getActivity());
						tutorialShowcase = new ShowcaseView.Builder(ShakeItFragment.this.getActivity()).withMaterialShowcase().hideOnTouchOutside().setTarget(target6).setContentText(R.string.tutorial_shakeme_filter).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(eventListener6).replaceEndButton(R.layout.tutorial_button_continue).build();
						addTutorialButton();

					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView)
					{
					}

					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent event)
					{
					}

				};

				com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(R.id.btnShake, ShakeItFragment.this.getActivity());
				tutorialShowcase = new ShowcaseView.Builder(ShakeItFragment.this.getActivity()).withMaterialShowcase().hideOnTouchOutside().setTarget(target).setContentText(R.string.tutorial_shakeme_shake).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(eventListener5).replaceEndButton(R.layout.tutorial_button_continue).build();
				addTutorialButton();

			}

			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView)
			{
			}

			@Override
			public void onShowcaseViewTouchBlocked(MotionEvent event)
			{
			}

		};

		// The intro step has no target and uses the accept end button; the later steps, in order,
		// point at the shake button, the filter action, the tabs and imageView1.
		tutorialShowcase = new ShowcaseView.Builder(getActivity()).withMaterialShowcase().hideOnTouchOutside().setContentTitle(R.string.tutorial_title_shakeme).setContentTitlePaint(tp).setContentText(R.string.tutorial_shakeme_intro).setStyle(R.style.CustomShowcaseTheme2).setShowcaseEventListener(eventListener4).replaceEndButton(R.layout.tutorial_button_accept).build();
		addTutorialButton();

	}

	public void addTutorialButton()
	{
		// Adds the abort button to whatever showcase tutorialShowcase holds, so each call must
		// follow the assignment of the new step, or the button would land on the previous one.
		Button button1 = new Button(getActivity());
		button1.setId(R.id.tutorial_button_abort);
		button1.setBackgroundResource(R.drawable.ic_action_content_remove_white);
		button1.setAllCaps(true);
		button1.setTextColor(getResources().getColor(R.color.white));
		button1.setPadding(15, 15, 15, 15);

		button1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Swaps the step's listener before hiding, so the hide marks the tutorial finished
				// instead of building the next step, and the chain ends here.
				tutorialShowcase.setOnShowcaseEventListener(new OnShowcaseEventListener()
				{

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView)
					{
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView)
					{

						preferences = PreferenceManager.getDefaultSharedPreferences(ShakeItFragment.this.getActivity().getApplicationContext());
						preferences.edit().putBoolean("tutorial_activate_shakeme", false).commit();

					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView)
					{
					}

					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent event)
					{
					}
				});

				tutorialShowcase.hide();

			}

		});

		// Pins the button to the bottom of the showcase with 40-pixel margins.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lps.setMargins(40, 40, 40, 40);

		button1.setLayoutParams(lps);

		tutorialShowcase.addView(button1);

	}

}
