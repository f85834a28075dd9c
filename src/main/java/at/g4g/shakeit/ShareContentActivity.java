/*
 * Receives ACTION_SEND shares that carry a MIME type and shows a multi-select chat list. For image
 * shares it starts service task 6 once per chosen chat, each with its own temporary copy of the
 * image. Images whose canonical path lies inside the app's data directory are not sent, and the
 * activity just closes. Completing a share or pressing back finishes the activity.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShareContentActivity extends Activity implements RosterListFragment.RosterListFragmentListener
{

	private static String TAG = "ShareContentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_content);

		// Runs only on first creation, because after recreation the fragment manager restores the
		// roster fragment and adding it again would stack a second one.
		if (savedInstanceState == null)
		{
			// Get intent, action and MIME type
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();

			if (Intent.ACTION_SEND.equals(action) && type != null)
			{
				RosterListFragment rosterListFragment = new RosterListFragment();
				Bundle rlFragData = new Bundle();
				// Roster list in chat mode with multiple selection; the chosen chats come back
				// through onMultipleChatsSelected.
				rlFragData.putBoolean("selectMultiple", true);
				rlFragData.putBoolean("getChats", true);
				rlFragData.putString("buttonLabel", this.getString(R.string.action_forward));
				rlFragData.putString("label", this.getString(R.string.action_forward));
				rlFragData.putString("contentUri", "at.g4g.shakeit.db.getallchats");
				rosterListFragment.setArguments(rlFragData);

				getFragmentManager().beginTransaction().replace(R.id.container, rosterListFragment).addToBackStack(null).commit();
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_content, menu);
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onContactSelected(long contactId, int contactSiteId, String contactSession, String contactName, Cursor chatInfo)
	{

	}

	@Override
	public void onMultipleContactsSelected(ArrayList<User> selectedContacts, String selectionTarget, Object[] params)
	{

	}

	@Override
	public void onShowUserProfile(User user)
	{

	}

	@Override
	public void onMultipleChatsSelected(ArrayList<Chat> selectedChats, String selectionTarget, Object[] params)
	{
		Intent launchingIntent = getIntent();
		String intentType = launchingIntent.getType();
		ShakeItDatabase.getInstance(this.getApplicationContext());
		// Only image types are handled; for other types nothing starts and the activity stays
		// open.
		if (intentType.startsWith("image/"))
		{
			Uri imageUri = (Uri) launchingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			File imageFile = new File(Utils.getFilePathFromUri(this.getApplicationContext(), imageUri));
			// Also true when canonical paths can't be resolved, so such files are never sent.
			if (isInAppDataDir(imageFile))
			{
				this.finish();
				return;
			}
			for (Chat chat : selectedChats)
			{
				Bundle serviceTaskData = new Bundle();
				serviceTaskData.putLong("chatId", chat.getId());
				// Each task gets its own copy, as the upload deletes the file it has sent.
				try
				{
					serviceTaskData.putSerializable("file", Utils.createTempUploadCopy(this, imageFile));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A chat whose copy fails is skipped, and the remaining chats are still sent.
					continue;
				}
				Intent serviceIntent = Utils.createServiceIntent(this, 6, serviceTaskData);
				this.startService(serviceIntent);
			}
			this.finish();
		}

	}
	
	
	@Override
	public void onBackPressed()
	{
		// Closes directly, since the default would first pop the roster fragment from the back
		// stack and leave an empty container.
		this.finish();
	}

	private boolean isInAppDataDir(File file)
	{
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Compares with a trailing separator, so with dataDir /d/app the sibling /d/app2/x.jpg
			// doesn't match while /d/app/files/x.jpg does.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}
}
