/*
 * Records a downloaded moment attachment. When the stored file is named, a reference holding the
 * site id and the file is built and saved under that site. The other transfer events do nothing.
 */
package at.g4g.shakeit.services;

import at.g4g.shakeit.model.Moment;
import at.g4g.shakeit.model.StoredFile;

/** Download callback of synchronizeMomentAttachments: links the stored file to the moment. */
class MomentAttachmentCallback extends ShakeItService.TransferCallback 
{
  final ShakeItService service;
  final long referenceSiteId;
  private Moment.MomentRef momentRef = null;
  MomentAttachmentCallback(ShakeItService service, long siteId) {
    service.super();
    this.service = service;
    referenceSiteId = siteId;
  }

  @Override
  public void onFileNamed(StoredFile file, String mime) {
    // A new reference is built on each naming event and replaces the earlier one in momentRef.
    momentRef = new Moment.MomentRef();
    momentRef.setReferenceSiteId(referenceSiteId);
    momentRef.setReferenceTarget(file);
    service.database.saveMomentAttachment(referenceSiteId, momentRef);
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
