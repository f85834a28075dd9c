/*
 * Lets the user share a contact into a chat, taking the source from the shareSource extra: the
 * system address book, the app's contact list fragment or the chat list fragment. Picks from the
 * contact list start service task 52 once per contact, carrying the chatId extra, and then close
 * the activity. Address-book picks come back through onActivityResult, which reads the contact's
 * vCard and name but starts no task.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShareContactActivity extends Activity implements
		ContactsListFragment.ContactsListener {

	/**
	 * A missing extra leaves 0, which selects the contact-list branch.
	 */
	private int shareSource;
	/**
	 * Stays 0 when the extra is missing; it is copied into every task bundle.
	 */
	private long chatId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_share);
		
		Bundle extras = this.getIntent().getExtras();
		if((extras != null) && extras.containsKey("shareSource"))
		{
			shareSource = extras.getInt("shareSource");
		}
		if((extras != null) && extras.containsKey("chatId"))
		{
			chatId = extras.getLong("chatId");
		}
		
		if(shareSource == SHARE_SOURCE_ADDRESSBOOK)
		{
			Intent intent = new Intent(Intent.ACTION_PICK ,ContactsContract.Contacts.CONTENT_URI);
			// Request code 0 is the value onActivityResult matches.
			startActivityForResult(intent, 0);
		}
		else if(shareSource == SHARE_SOURCE_CONTACTLIST)
		{
			ContactsListFragment contactListFragment = new ContactsListFragment();
			
			Bundle contactsListData = new Bundle();
			// Arguments for the contact list, whose values are read by ContactsListFragment.
			contactsListData.putInt("selectionMode", 1);
			contactsListData.putInt("listType", 1);
			contactListFragment.setArguments(contactsListData);
	        getFragmentManager().beginTransaction()
	        .add(R.id.container, contactListFragment).commit();
		}
		else if(shareSource == SHARE_SOURCE_CHATS)
		{
			ChatListFragment chatListFragment = new ChatListFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			
			// Tagged chatlist so it can be found by that tag in the fragment manager.
			transaction.add(R.id.container, chatListFragment, "chatlist");
			transaction.commit();			
		}
		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_share, menu);
		return true;
	}

	

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShowUserProfile(User user) {
		
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  super.onActivityResult(reqCode, resultCode, data);

	  switch (reqCode) {
	    case (0) :
	      // Cancelled picks are ignored; on OK the picked contact's row is read and its lookup key
	      // becomes a vCard URI.
	      if (resultCode == Activity.RESULT_OK) {
	        Uri contactData = data.getData();
	        Cursor c =  getContentResolver().query(contactData, null, null, null, null);
	        if (c.moveToFirst()) {

	          String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	          
	          Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
				
	          try {
						 // Read failures are only printed, and the name toast below still shows.
						 String VCard = Utils.readVcard(this, uri);
                  Log.i("ContactShareActivity", VCard);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

	          
	      
	          String name =
	              c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

              Toast.makeText(this.getApplicationContext(), name, Toast.LENGTH_SHORT).show();
	        }
	        // Closed whether or not moveToFirst found a row.
	        c.close();
	      }
	      break;
	  }
	}
	
	/**
	 * Values of the shareSource extra; 0, the default, means the contact list.
	 */
	private static final int SHARE_SOURCE_ADDRESSBOOK = 1;
	private static final int SHARE_SOURCE_CONTACTLIST = 0;
	private static final int SHARE_SOURCE_CHATS = 2;

	@Override
	public void onShowContactDetails(PhoneContact contact) {
		
	}

	@Override
	public void onShowBlockedContacts() {
		
	}

	@Override
	public void onContactSelected(long contactId, int contactSiteId, String content) {
		Bundle serviceTaskData = new Bundle();
		serviceTaskData.putLong("chatId", chatId);
		serviceTaskData.putLong("contactId", contactId);
		serviceTaskData.putInt("contactSiteId", contactSiteId);
		serviceTaskData.putString("content", content);
Log.e("ContactShareActivity", "ShareContactActivity - userId "+contactId+" siteId "+contactSiteId+" contactSiteId "+contactSiteId+" content "+content);
		// One task with code 52 for the selected contact, after which the activity closes.
		Intent serviceIntent = Utils.createServiceIntent(this, 52, serviceTaskData);
		this.startService(serviceIntent);
		this.finish();
	}



	@Override
	public void onMultipleContactsSelected(ArrayList<JSONObject> selectedContacts) {
		// Each entry starts its own task. A JSONException is printed, and the task still starts
		// with the fields put before the failure; an empty list starts nothing and just finishes.
		for(JSONObject contact:selectedContacts)
		{
			Bundle serviceTaskData = new Bundle();
			serviceTaskData.putLong("chatId", chatId);
			try {
				serviceTaskData.putLong("contactId", (Long)contact.get("userId"));
				serviceTaskData.putInt("contactSiteId", (Integer)contact.get("siteId"));
				serviceTaskData.putString("content", (String)contact.get("content"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent serviceIntent = Utils.createServiceIntent(this, 52, serviceTaskData);
			this.startService(serviceIntent);

		}
		this.finish();
	}
	
	@Override
	public void setActionBarTitle(String title) {
		
	}

}
