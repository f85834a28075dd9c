/*
 * After an upload ends, successfully or not, stores the outgoing message with the file reference
 * packed into its content, then adds an attachment record that links the message id to the file.
 * onComplete and onError both go to saveMessage. A failed database step throws, so no attachment
 * is written without a stored message.
 */
package at.g4g.shakeit.services;

import at.g4g.shakeit.core.Defaults;
import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.ContactSettings;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.StoredFile;
import at.g4g.shakeit.model.Visit;
import at.g4g.shakeit.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Upload callback of sendMessageWithAttachment: stores the message and its attachment record. */
class MessageUploadCallback extends ShakeItService.UploadCallback 
{
  final ShakeItService service;
	final byte[] content;
	final Chat chat;
	final Message message;
	final int contentType;
	final boolean forcedReceipt;
	final int attachmentType;
	MessageUploadCallback(ShakeItService service, byte[] contentBytes,
			Chat chat2, Message message2, int contentType2,
			boolean forcedReceipt2, int attachmentType2) {
      // service.super() binds this subclass of an inner class to the given service instance;
      // saveMessage reads the fields set here.
      service.super();
      this.service = service;
		content = contentBytes;
		chat = chat2;
		message = message2;
		contentType = contentType2;
		forcedReceipt = forcedReceipt2;
		attachmentType = attachmentType2;
	}
	
    @Override
    public void onStart() {
    }

    private void saveMessage(StoredFile file) throws Exception
    {
		// Content layout, little-endian: an 8-byte remote id, a 4-byte position, then the original
		// bytes. With 100 content bytes the buffer holds 12 + 100 = 112 bytes. A null remote id or
		// position is written as 0, and null content leaves only the 12 header bytes.
		int size = (content != null) ? content.length : 0;
		ByteBuffer bb = ByteBuffer.allocate(12 + size); 
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong((file.getRemoteId() == null ? 0 : file.getRemoteId()));
		bb.putInt((file.getPosition() == null ? 0 : file.getPosition()));
		if (content != null) {
			bb.put(content);
		}
		DisplayOptions displayOptions = service.database.getChatSettings();
		ContactSettings contactSettings = service.database.getContactSettings(chat.getUserId(),
				chat.getSiteId(),
				"contact_setting");

		message.setSenderId(ShakeItService.appPreferences.getLoginPair().first);
		message.setSenderSiteId(ShakeItService.appPreferences.getLoginPair().second);
		message.setContentType(contentType);
		message.setContent(bb.array());
		message.setTimestamp(new Date());
		// The contact's own setting decides when it is not global; otherwise the archived flag of
		// the chat display options decides.
		message.setForcedReceipt(contactSettings.isNotGlobal() ? contactSettings
				.isAlwaysForceSendReceiptConfirmation() : displayOptions
				.isArchived()); // force	delivery receipt
		List<Message> messages = new ArrayList<Message>();
		messages.add(message);
		// The constructor's forcedReceipt goes into the Visit as 1 or 0, apart from the flag set
		// on the message above.
		Visit visit = new Visit(0L, 0, 1, forcedReceipt ? 1 : 0);

		// After a successful save the message must carry an id; a null-long id still aborts before
		// the attachment is written.
		if (!service.database.saveMessages(Utils.toIMessages(messages), chat, visit)) {
			throw new Exception("can't create message record in the DB");
		} else if (message.getId() == Defaults.ContentDefaults.nullLong()) {
			throw new Exception("created message record has no _id!");
		}
		Attachment attachment = new Attachment(message.getId(), attachmentType,
				file);
		if (!service.database.upsertAttachment(attachment)) {
			throw new Exception("Can't create attachment record in the DB");
		}

    }
    
    
    @Override
    public void onComplete(StoredFile file) throws Exception {
    	saveMessage(file);
    }

	@Override
	public void onProgress(int progress) {

	}

	@Override
	public void onError(StoredFile file) throws Exception {
		saveMessage(file);
	}
}
