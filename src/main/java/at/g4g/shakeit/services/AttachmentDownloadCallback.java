/*
 * Turns a downloaded file into an attachment record: when the file is named, the message's content
 * type is mapped to an attachment type and the record is upserted into the service's database; the
 * other transfer events are ignored.
 */
package at.g4g.shakeit.services;

import at.g4g.shakeit.model.Attachment;
import at.g4g.shakeit.model.Message;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.StoredFile;

/** Download callback of downloadMessageAttachments: records the named file as the message's attachment. */
class AttachmentDownloadCallback extends ShakeItService.TransferCallback 
{
  final ShakeItService service;
	final Message message;
	private Attachment attachment = null;
	AttachmentDownloadCallback(ShakeItService service, Message message2) {
    service.super();
    this.service = service;
		message = message2;
	}

	@Override
	public void onFileNamed(StoredFile file, String mime) {
		try {
			// maps the message content type to the attachment type
			int attachmentType = 2;
			if (message.getContentType() == 3) {
				attachmentType = 0;
			} else if (message.getContentType() == 5) {
				attachmentType = 1;
			} else if (message.getContentType() != 2) {
				// Content types 3, 5 and 2 map to 0, 1 and 2, type 4 maps to 3, 8 to 4, and
				// anything else to -1; for example, content type 8 gives attachment type 4.
				attachmentType = message.getContentType() == 4 ? 3 : message.getContentType() == 8 ? 4 : -1;
			}
			attachment = new Attachment(message.getId(), attachmentType,
					file);

			service.database.upsertAttachment(attachment);
		} catch (ModelException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onFileInfo(StoredFile file, FileInfo fileInfo) {
	}

	@Override
	public void onChatStatus(StoredFile file, int status) {

	}

	@Override
	public void onChatUpdated(StoredFile file) {
	}
}
