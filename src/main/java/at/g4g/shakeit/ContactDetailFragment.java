/*
 * Shows one contact's phone numbers, email addresses, avatar and title, taken either from a
 * serialized PhoneContact or from a vCard string in the arguments, and lets the user invite or
 * share that contact. For a vCard, onCreateView also builds a PhoneContact from the parsed numbers
 * and addresses, so the invite popup works from the contact field in both cases. An invite stores
 * the chosen number or address in destination and starts an SMS or email activity for a result.
 * onActivityResult then reads destination and starts a service with the invite type. While
 * resumed, the fragment is subscribed to the default EventBus.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.PhoneContact;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ContactDetailFragment extends Fragment 
{

	/**
	 * Parsed from the "vCard" argument, and only when no "phoneContact" argument is present.
	 */
	private VCard vCard;
	/**
	 * Set from the "phoneContact" argument or built from the vCard; while null, the invite button
	 * does nothing and the share action is skipped.
	 */
	private PhoneContact contact;
	private ViewGroup phoneLayout;
	private ViewGroup emailLayout;
	private ImageView avatar;
	/**
	 * Number or address chosen in the invite popup; it keeps its value between picks and is read
	 * again by onActivityResult when the SMS or email activity returns.
	 */
	String destination= null;
	/**
	 * Login pair from AppConfiguration, used to look up the username that goes into the invitation
	 * text.
	 */
	private Pair<Long, Integer> contactId = null;
	private String contactName = null;
	private String inviteMessage = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final AppConfiguration config = new AppConfiguration(getActivity());
		
		View v = inflater.inflate(R.layout.fragment_contact_detail, container, false);
		
		avatar = (ImageView)v.findViewById(R.id.imgAvatar);
		phoneLayout = (ViewGroup)v.findViewById(R.id.phoneNumbersLayout);
		emailLayout = (ViewGroup)v.findViewById(R.id.emailAddressLayout);
		
		Button btnInviteContact = (Button) v.findViewById(R.id.btnInviteContact);
		btnInviteContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(contact != null)
				{
					final PopupMenu menu = new PopupMenu(getActivity(), v);
				    
				    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int itemId = item.getItemId();
							final int numberCount = contact.getPhoneNumbers().size();
							final int emailCount = contact.getEmailAddresses().size();

							Log.d("ContactDetailFragment numberCount", String.valueOf(numberCount));
							Log.d("ContactDetailFragment emailCount", String.valueOf(emailCount));
							Log.d("ContactDetailFragment itemId", String.valueOf(itemId));
							
							// Item ids follow the order in which the popup was filled, so ids 0 to
							// numberCount-1 are phone numbers and the id is used directly as the
							// list index.
							if (itemId < numberCount) {
								// invite via SMS
								destination = contact.getPhoneNumbers().get(itemId);
							
								final ShakeItDatabase dbHelper = ShakeItDatabase.getInstance(getActivity());
								contactId = config.getLoginPair();
								try {
									// On a ModelException, contactName keeps whatever value it had
									// before, and the message is built from that value.
									contactName = dbHelper.getUserByUserId(contactId.first, contactId.second).getUsername();
								} catch (ModelException e) {
									e.printStackTrace();
								}
								inviteMessage = contactName + " " + getResources().getString(R.string.invite_sms);
							
								// Request code 1 lets onActivityResult tell the SMS case from the
								// email case.
								Uri uri = Uri.parse("smsto:" + destination);
								Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
								smsIntent.putExtra("sms_body", inviteMessage);
								startActivityForResult(smsIntent, 1);
							} else if (itemId >= numberCount &&
									   itemId > numberCount - emailCount) {
								
								final ShakeItDatabase dbHelper = ShakeItDatabase.getInstance(getActivity());
								// Ids from numberCount upward are email addresses; for example,
								// with 2 numbers and 1 address, item id 2 gives emailId 0.
								int emailId = itemId - numberCount;
								
								contactId = config.getLoginPair();
								 
								try {
									contactName = dbHelper.getUserByUserId(contactId.first, contactId.second).getUsername();
								} catch (ModelException e) {
									e.printStackTrace();
								}

								destination = contact.getEmailAddresses().get(emailId);
							    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
							                                    Uri.fromParts("mailto", destination, null));
							    emailIntent.putExtra(Intent.EXTRA_SUBJECT, ContactDetailFragment.this.getString(R.string.subject));
							    emailIntent.putExtra(Intent.EXTRA_TEXT, contactName + " " + getResources().getString(R.string.invite_sms));
							    // The intent is wrapped in a chooser, and request code 2 marks the
							    // email case for onActivityResult.
							    startActivityForResult(Intent.createChooser(emailIntent, "Send email..."), 2);
							}
							
							// destination is never reset, so this error toast shows only while no
							// pick, in this click or an earlier one, has set it.
							if (destination == null) {
								Log.e("ContactDetailFragment", "Internal error: unknown invitation itemId " + itemId);
								Toast toast = Toast.makeText(getActivity(), R.string.invite_error, Toast.LENGTH_LONG);
								toast.show();
							}
							return true;
						}
						
					});
				    
				    Menu menuItems = menu.getMenu();
				    
				    // x counts the items added and sets their order, while i gives their ids; both
				    // rise together, so phones get the lowest ids, matching the index split in the
				    // click handler.
				    int x = 0;
				    int i = 0;
				    String tmp = "";
				    
					for (String number : contact.getPhoneNumbers()) {
						tmp = getString(R.string.invite_menu_phone, number);
						menuItems.add(Menu.NONE, i++, x++, tmp);
					}
					
					for (String email : contact.getEmailAddresses()) {
						tmp = getString(R.string.invite_menu_email, email);
						menuItems.add(Menu.NONE, i++, x++, tmp);
					}
					
					// With no numbers and no addresses there is nothing to invite through, so a
					// message is shown instead of an empty popup.
					if (x == 0) {
						Toast.makeText(getActivity(),
							R.string.cant_invite_contact,
							Toast.LENGTH_LONG).show();
					} else {
						menu.show();
					}
				}
			}
		});
		
		// A "phoneContact" argument wins over "vCard" when both are present; with neither, both
		// fields stay null and only the inflated layout is returned.
		Bundle arguments = getArguments();
		if(arguments != null && arguments.containsKey("phoneContact"))
		{	// it is a local contact -- Contact Content Provider
			contact = (PhoneContact) arguments.getSerializable("phoneContact");
		}
		else if(arguments != null && arguments.containsKey("vCard"))
		{	// it is a vCard :)
			Log.d("ContactDetailFragment", arguments.getString("vCard"));
			// Only the first vCard in the string is used.
			vCard = Ezvcard.parse(arguments.getString("vCard")).first();
		}
		
		if(contact != null)
		{
			if(getActivity() instanceof Activity)
				getActivity().getActionBar().setTitle(contact.getDisplayName());

			
			int i = 0;
			for(String phone : contact.getPhoneNumbers())
			{
				// Each entry adds a value view and a group view; for local contacts the group view
				// keeps its layout text, since the numbers here are plain strings.
				TextView txtPhoneContent = (TextView)inflater.inflate(R.layout.contact_detail_content_text, phoneLayout, false);
				TextView txtPhoneContentGroup = (TextView)inflater.inflate(R.layout.contact_detail_content_group_text, phoneLayout, false);
				
				phoneLayout.addView(txtPhoneContent);
				phoneLayout.addView(txtPhoneContentGroup);
				
				txtPhoneContent.setText(phone);
				
				++i;
			}
			// With no entries, the whole section is hidden.
			if(i==0)
				phoneLayout.setVisibility(View.GONE);
			
			i = 0;
			for(String email : contact.getEmailAddresses())
			{
				// Because attachToRoot is false, phoneLayout only supplies layout parameters here;
				// the views are added to emailLayout below.
				TextView txtEmailContent = (TextView)inflater.inflate(R.layout.contact_detail_content_text, phoneLayout, false);
				TextView txtEmailContentGroup = (TextView)inflater.inflate(R.layout.contact_detail_content_group_text, phoneLayout, false);
				
				emailLayout.addView(txtEmailContent);
				emailLayout.addView(txtEmailContentGroup);
				
				txtEmailContent.setText(email);
				
				++i;
			}
			if(i==0)
				emailLayout.setVisibility(View.GONE);

			
			if(contact.getAvatarFilename() != null)
			{
				avatar.setVisibility(View.VISIBLE);
				// The avatar filename is treated as a URI string.
				avatar.setImageURI(Uri.parse(contact.getAvatarFilename()));
			}
			else
				avatar.setVisibility(View.GONE);
		}
		else if(vCard != null)
		{
			int i = 0;
			ArrayList<String> phoneNumbers = new ArrayList<String>();
			ArrayList<String> emailAddress = new ArrayList<String>();
			// Numbers and addresses are gathered into lists while rendering, so they can serve as
			// the title fallback and as the data of the PhoneContact built below.
			for(Telephone telephone : vCard.getTelephoneNumbers())
			{
				TextView txtPhoneContent = (TextView)inflater.inflate(R.layout.contact_detail_content_text, phoneLayout, false);
				TextView txtPhoneContentGroup = (TextView)inflater.inflate(R.layout.contact_detail_content_group_text, phoneLayout, false);
				
				phoneLayout.addView(txtPhoneContent);
				phoneLayout.addView(txtPhoneContentGroup);
				
				txtPhoneContent.setText(telephone.getText());
				txtPhoneContentGroup.setText(telephone.getGroup());

				phoneNumbers.add(telephone.getText());


				++i;
			}
			if(i==0)
				phoneLayout.setVisibility(View.GONE);
			
			i = 0;
			for(Email email : vCard.getEmails())
			{
				TextView txtEmailContent = (TextView)inflater.inflate(R.layout.contact_detail_content_text, phoneLayout, false);
				TextView txtEmailContentGroup = (TextView)inflater.inflate(R.layout.contact_detail_content_group_text, phoneLayout, false);
				
				emailLayout.addView(txtEmailContent);
				emailLayout.addView(txtEmailContentGroup);
				
				txtEmailContent.setText(email.getValue());
				txtEmailContentGroup.setText(email.getGroup());

				emailAddress.add(email.getValue());

				++i;
			}
			if(i==0)
				emailLayout.setVisibility(View.GONE);
			
			if(getActivity() instanceof Activity)
			{
				// The title falls back from the formatted name to the first number, then to the
				// first address; with none of these the title is left unchanged.
				if(vCard.getFormattedName() != null)
					getActivity().getActionBar().setTitle(vCard.getFormattedName().getValue());
				else
				{
					if(!phoneNumbers.isEmpty())
						getActivity().getActionBar().setTitle(phoneNumbers.get(0));
					else if(!emailAddress.isEmpty())
						getActivity().getActionBar().setTitle(emailAddress.get(0));
						
				}
			}
			
			boolean hasAvatar = false;
			// The first photo whose bytes decode to a Bitmap becomes the avatar; photos without
			// inline data or with bytes that don't decode are skipped, and if none is usable the
			// avatar is hidden.
			for(Photo photo : vCard.getPhotos())
			{

				byte[] data = photo.getData();

				if(data == null)
					continue;

				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

				if(bmp != null)
				{
					avatar.setImageBitmap(bmp);
					hasAvatar = true;
					break;
				}


			}
			if(!hasAvatar)
				avatar.setVisibility(View.GONE);

			// The display name follows the same fallback as the title; with no name, number or
			// address, or on a ModelException, contact stays null and inviting does nothing.
			try
			{
				if(vCard.getFormattedName() != null)
					contact = new PhoneContact(vCard.getFormattedName().getValue(), null, phoneNumbers, emailAddress, null);
				else if(!phoneNumbers.isEmpty())
					contact = new PhoneContact(phoneNumbers.get(0), null, phoneNumbers, emailAddress, null);
				else if(!emailAddress.isEmpty())
					contact = new PhoneContact(emailAddress.get(0), null, phoneNumbers, emailAddress, null);
			}
			catch(ModelException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers with priority 2 and is unregistered in onPause, so events arrive only while
		// the fragment is resumed.
		EventBus.getDefault().register(this, 2);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

    /**
     * Called by EventBus on the main thread for each posted TaskResult while the fragment is
     * registered.
     */
    public void onEventMainThread(TaskResult taskResult)
    {

        Log.d("ContactDetailFragment", "OnEventMainThread");

        taskResult.getCount();
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // This runs whatever the resultCode, so a cancelled SMS or email activity still starts the
        // service; the bundle type 1 or 2 mirrors the request code, and destination is the value
        // stored at pick time.
        if (requestCode == 1) {	// SMS
            Bundle bundle = new Bundle();
            
            bundle.putInt("type", 1);
            bundle.putString("destination", destination);
            
        	Intent intent = Utils.createServiceIntent(getActivity(), 35, bundle);
        	getActivity().startService(intent);	
        	
        } else if (requestCode == 2) {	// EMAIL
            Bundle bundle = new Bundle();
        	
        	bundle.putInt("type", 2);
        	bundle.putString("destination", destination);
        	
        	Intent intent = Utils.createServiceIntent(getActivity(), 35, bundle);
        	getActivity().startService(intent);
        }
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	}	   
  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

	   	if(item.getItemId() == R.id.action_share_contact)
	   	{
	   		if(contact != null) 
	   		{
		    	// The contact's lookup key is appended to the contacts vCard URI, and the vCard
		    	// text is read from there.
		    	Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.getLookupKey());
		        String vcard = "";
		        try {
		            // If opening fails, vcard stays "" and the share activity still starts, with
		            // empty content.
		            vcard = Utils.readVcard(getActivity(), uri);
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        
		        
		        Intent shareContactIntent = new Intent(getActivity(), ShareContactActivity.class);
		    	
		    	// add params to create activity
		    	shareContactIntent.putExtra("contactId", 0l);
		    	shareContactIntent.putExtra("contactSiteId", 0);
		    	shareContactIntent.putExtra("content", vcard);
		    	shareContactIntent.putExtra("shareSource", 2);
		    	
		    	startActivity(shareContactIntent);
	   		}
	   	}

        // The superclass result is returned even after a share has started.
        return super.onOptionsItemSelected(item);
    }


    
}
