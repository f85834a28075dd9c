/*
 * Binds rows of a chat message cursor to reusable row views in a list. newView inflates one row
 * layout and caches its child views in a ViewHolder stored as the view's tag. bindView then reads
 * the current cursor row and uses the integer contentType column to choose which children to show.
 * It fills them from the Base64-encoded content column and places the bubble left or right
 * depending on whether the sender matches the logged-in user. State shared across rows lives in
 * the adapter: the set of unknown senders already requested from the service, the ordered list of
 * other senders that picks each one's colors, and the database used for user and group lookups.
 * The owner supplies a MessageChangeListener, which bindView calls whenever a recycled view is
 * given a different message id.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.Chat;
import at.g4g.shakeit.model.DisplayOptions;
import at.g4g.shakeit.model.Group;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * MessagesCursorAdapter is resposible for populating the message lists
 * in the chat messages list view.
 */
public class MessagesCursorAdapter extends CursorAdapter {
  /**
   * Chat display settings read once from the database in the constructor and checked in newView.
   */
  final DisplayOptions settings;
  final ShakeItDatabase database;
  /**
   * Both colors are loaded once from resources; otherBorderColor becomes the sender-name text
   * color on the user's own messages.
   */
  final int otherBorderColor;
  final int ownBorderColor;
  final Context appContext;
  /**
   * Other users' (senderId, senderSiteId) pairs in the order their messages were first bound. A
   * sender's position here selects its name color and bubble drawable, so colors depend on binding
   * order and last as long as the adapter does.
   */
  ArrayList<Pair<Long, Integer>> knownSenders = new ArrayList<>();
  /**
   * Used to decode text, vCard and contact-name bytes, which are stored as UTF-8.
   */
  final Charset utf8Charset = Charset.forName("UTF-8");
  final Chat chat;
  /**
   * Both formats use the default locale; timeFormat labels every non-system row, dateFormat only
   * the day dividers.
   */
  final DateFormat timeFormat;
  final DateFormat dateFormat;
  final LayoutInflater inflater;
  /**
   * 20 dp converted to pixels for this screen's density, e.g. 40 px at a density factor of 2. It
   * is the side margin that keeps a bubble away from the opposite edge.
   */
  final float bubbleMarginPx;
  /**
   * Supplies the logged-in user's (userId, siteId) pair, which decides whether a row is the user's
   * own message.
   */
  final AppConfiguration session;
  /**
   * Keys of the form "senderId-siteId" for senders already requested from the service. Entries are
   * never removed, so each unknown sender is requested at most once per adapter instance.
   */
  final HashSet<String> unknownUserKeys;

  // Needed to get event when the message has changed (= another view must be used)
  private MessagesCursorAdapter.MessageChangeListener messageChangeListener;

  /**
   * Prepares everything the bind step needs: the inflater, pixel margin, formats, colors, database
   * and chat settings. chat names the conversation whose group is looked up on each bind. listener
   * must be non-null because bindView calls it without a check.
   */
  public MessagesCursorAdapter(Context ctx, Cursor c, boolean autoRequery, Chat chat, MessagesCursorAdapter.MessageChangeListener listener) {
    super(ctx, c, autoRequery);
    inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    bubbleMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
    session = new AppConfiguration(ctx);
    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    this.chat = chat;
    unknownUserKeys = new HashSet<>();
    appContext = ctx;
    otherBorderColor = ctx.getResources().getColor(R.color.chat_bubble_other_border_color);
    ownBorderColor = ctx.getResources().getColor(R.color.chat_bubble_own_border_color);
    database = ShakeItDatabase.getInstance(ctx);
    settings = database.getChatSettings();

    messageChangeListener = listener;
  }

  /**
   * Fills a row view for the cursor's current row. It resets the holder if the view now shows
   * another message, then sets the sender name and branches on contentType to show and fill the
   * matching child views. Finally it sets the time, the day divider, the bubble side and color,
   * and the status icons. The cursor is briefly moved to the previous row and then restored, so
   * the caller finds it at the same position afterward.
   */
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The tag is the ViewHolder set in newView, so every view passed here must come from newView.
    final ViewHolder holder = (ViewHolder)view.getTag();
    final int contentType = cursor.getInt(cursor.getColumnIndex("contentType"));

    // Stored before the branches, so any later test of holder.contentType sees the type of the row
    // being bound, not the previous one.
    holder.contentType = contentType;
    // A fresh holder starts with messageId 0, so the reset below runs on its first bind unless the
    // row's _id is also 0.
    final long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

    // If we're reusing a view for a different message,
    if (holder.messageId != messageId) {
      // ...communicate this so the containing ListView can
      // set the correct child View styles
      messageChangeListener.onMessageHasChanged(view,messageId);
      // Reset all ViewHolder properties so we don't get
      // leftovers from the previous message!
      holder.filePath = null;
      // Clearing thumbnail and filePath makes the image and contact branches decode again instead
      // of reusing the previous message's bitmap.
      holder.thumbnail = null;
      holder.contactName.setText("");
      holder.contactImage.setImageResource(R.drawable.ic_pictures_missing);
      holder.contentText.requestLayout();
      // Seek bar full and timer at 00:00 until playAudio reports the new clip's duration.
      holder.audioSeekBar.setProgress(holder.audioSeekBar.getMax());
      holder.audioIcon.setImageResource(R.drawable.ic_action_mic);
      holder.audioTimer.setText("00:00");
    }

    // Set after the change check so the next bind can detect a switch; the image loader callback
    // also compares against this value.
    holder.messageId = messageId;

    // Determine sender user name
    if(cursor.isNull(cursor.getColumnIndex("username"))){
      // The sending User doesn't exist in the local Database

      holder.senderName.setText(context.getString(R.string.unknown_user) + " " + cursor.getLong(cursor.getColumnIndex("senderId")));

      // Example: sender 42 on site 3 gives the key "42-3". Locale.US keeps the digits ASCII
      // whatever the device locale is.
      String key = String.format(Locale.US, "%d-%d", cursor.getLong(cursor.getColumnIndex("senderId")), cursor.getInt(cursor.getColumnIndex("senderSiteId")));
      if(!unknownUserKeys.contains(key)){
        //Note that we're already requesting more user info for this user.
        //This avoids repeated requests for the same user, even if multiple
        //messages from that user appear on screen.
        Log.d("MessagesCursorAdapter", "bindView: user " + key + " is unknown, querying the server");
        // The service request carries the sender's userId and siteId. The key is added right after
        // the request is started, so later rows from the same sender skip it.
        Bundle extras = new Bundle();
        extras.putLong("userId", cursor.getLong(cursor.getColumnIndex("senderId")));
        extras.putInt("siteId", cursor.getInt(cursor.getColumnIndex("senderSiteId")));
        Intent i = Utils.createServiceIntent(appContext, 7, extras);
        appContext.startService(i);
        unknownUserKeys.add(key);
      }

    } else {
      // The username column is non-null here, so the sender is known locally.
      String sender = cursor.getString(cursor.getColumnIndex("username"));
      holder.senderName.setText(sender);
    }
    // Made visible on every bind because the system-message branch at the end hides it.
    holder.senderName.setVisibility(View.VISIBLE);

    // We assume that this message is not a system message unless proven otherwise.
    // (It's more efficient this way to prevent the whole decision flow from
    // having to mind the system message text field.)
    holder.systemMessageText.setVisibility(View.GONE);

    // Each branch below shows its own views and hides views that another content type may have
    // left visible on a recycled row. Types not matched by any branch fall through to the
    // unknown-type branch.
    if(contentType == 0){

      // We're dealing with a simple text message
      String msg = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), utf8Charset);
      // The content column holds Base64 text that decodes to UTF-8 bytes; for example, "SGk="
      // becomes "Hi".
      holder.contentText.setText(msg);
      holder.contentText.setVisibility(View.VISIBLE);

      // Unread messages have bold text
      if(cursor.getInt(cursor.getColumnIndex("unread_flag")) == 1){
        // An unread_flag of 1 selects bold; any other value selects normal, so a recycled view
        // does not keep bold text.
        holder.contentText.setTypeface(holder.contentText.getTypeface(), Typeface.BOLD);
      } else {
        holder.contentText.setTypeface(holder.contentText.getTypeface(), Typeface.NORMAL);
      }

      // Hide views that may currently be visible, but aren't needed anymore.
      holder.image.setVisibility(View.GONE);
      holder.contactLayout.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);
      holder.typeIcon.setVisibility(View.GONE);

    } else if(contentType == 99){

      // We're dealing with a system message, which is not a standard text message.
      // Examples include group rename messages and similar events affected by other users.

      String msg = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), utf8Charset);
      // The system text goes in its own view; the bubble and other parts are hidden later in the
      // non-bubble branch.
      holder.systemMessageText.setText(msg);
      holder.systemMessageText.setVisibility(View.VISIBLE);

      // Hide non-relevant views
      holder.progressBar.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.contactLayout.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.typeIcon.setVisibility(View.GONE);

    } else if(contentType == 2){

      // Display a progress bar in case of an audio message thats being uploaded
      int progress = 0;
      // Progress views stay visible only when upload_progress is non-null, below 100 and
      // sendStatus is 1. For example, 45 with sendStatus 1 shows "45%", while 45 with sendStatus 3
      // is hidden again below.
      if(!cursor.isNull(cursor.getColumnIndex("upload_progress"))){
        progress = cursor.getInt(cursor.getColumnIndex("upload_progress"));
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);
        String prg = String.valueOf(progress) + "%";
        holder.progressText.setText(prg);
      }
      if(progress == 100){
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
      }
      // The audio player layout is shown whatever the upload or download state is.
      holder.audioPlayerLayout.setVisibility(View.VISIBLE);

      // Only show the progress while the message is being sent
      if(cursor.getInt(cursor.getColumnIndex("sendStatus")) != 1){
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
      }

      holder.contentText.setVisibility(View.GONE);
      holder.contactLayout.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);

      // Show the clip's duration once the file is stored locally
      boolean autoPlay = cursor.getInt(cursor.getColumnIndex("localComplete")) != 0;

      // Once localComplete is non-zero, playAudio prepares the stored file only to read its
      // duration into the timer; playback is not started. This happens on every bind of such a
      // row.
      if(autoPlay) {

        // Get path
        int storageType = cursor.getInt(cursor.getColumnIndex("storageType"));
        // The filename is appended to the storage directory for this storageType without adding a
        // separator here.
        String filePath = Utils.getStorageDirectory(appContext, storageType) + cursor.getString(cursor.getColumnIndex("filename"));

        playAudio(filePath, holder.audioTimer);
      }

      // Hide non-relevant views
      holder.typeIcon.setVisibility(View.GONE);

    } else if(contentType == 6){

      // We're dealing with a read confirmation message
      holder.readConfirmationLayout.setVisibility(View.VISIBLE);

      // Don't show non-relevant views
      holder.contentText.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.contactLayout.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);
      holder.typeIcon.setVisibility(View.GONE);
    } else if(contentType == 7){
      // Type 7 only hides the type icon; every other child keeps the visibility it had from its
      // previous binding.
      holder.typeIcon.setVisibility(View.GONE);
    } else if(contentType == 3) {

      // We're dealing with an image here

      // Prevent non-relevant views from showing up
      holder.typeIcon.setVisibility(View.GONE);

      // Display a progress bar in case of an image that's being uploaded
      int progress = 0;
      // Same progress rule as the audio branch: visible only while non-null, below 100 and
      // sendStatus is 1.
      if (!cursor.isNull(cursor.getColumnIndex("upload_progress"))) {
        progress = cursor.getInt(cursor.getColumnIndex("upload_progress"));
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);
        String prg = String.valueOf(progress) + "%";
        holder.progressText.setText(prg);
        holder.audioIcon.setImageResource(R.drawable.ic_action_mic);
      }
      if (progress == 100) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
      }

      // Decides further down whether the full image is loaded from filePath.
      boolean hasAlreadyBeenDownloaded = cursor.getInt(cursor.getColumnIndex("localComplete")) != 0;

      // Only show the progress while the message is being sent
      if (cursor.getInt(cursor.getColumnIndex("sendStatus")) != 1) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
      }

      // Hide non-relevant views
      holder.contactLayout.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);

      // As we're going to show an image, make sure there's a view for that
      holder.image.setVisibility(View.VISIBLE);

      // Get path
      int storageType = cursor.getInt(cursor.getColumnIndex("storageType"));
      // Compared with holder.filePath, which the loader callback sets only after the full image
      // for this same message has finished loading.
      final String filePath = Utils.getStorageDirectory(context, storageType) + cursor.getString(cursor.getColumnIndex("filename"));

      // Taken when the full image is already on the view, so only the caption is read again and
      // the thumbnail and loader steps are skipped.
      if(holder.contentType == 3 && holder.filePath != null && holder.filePath.equals(filePath)){

        // We've already decoded this image - no need to do it again
        Log.d("MessagesCursorAdapter", "Full image already decoded - not decoding again!");
        byte[] msg_bytes = Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT);
        // Little-endian order makes getShort(12) read the bytes FF D8 as 0xD8FF, so both byte
        // orders are compared against the marker.
        ByteBuffer bb = ByteBuffer.wrap(msg_bytes );
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // A JPEG marker at offset 12 means there is no caption
        if ( (bb.getShort(12)!=Integer.valueOf("FFD8",16).shortValue()) && (bb.getShort(12)!=Integer.valueOf("D8FF",16).shortValue()) ) {
          Log.d("Well Met!", ServerClient.toDebugString( msg_bytes ) );
          ((Buffer) bb).position(12);
          // Reads the 4-byte caption length from offsets 12 to 15; the caption bytes start at
          // offset 16.
          int caption_length = bb.getInt();
          // The bound keeps the caption inside the array with at least one byte after it. For
          // example, a 100-byte message allows lengths 0 to 83.
          if (caption_length >= 0 && caption_length < msg_bytes.length - 16) {
            byte[] caption_txt = new byte[caption_length];
            bb.get(caption_txt, 0, caption_length);
            // Caption bytes are decoded with the platform default charset, which is UTF-8 on
            // Android.
            if (new String(caption_txt, Charset.defaultCharset()).length() > 0) { // we have a caption and show it
              holder.contentText.setVisibility(View.VISIBLE);
              holder.contentText.setText(new String(caption_txt, Charset.defaultCharset()));
            } else {
              holder.contentText.setVisibility(View.GONE);
            }
          }
        }

      } else {

        // We need to decode the full image!
        Log.d("MessagesCursorAdapter", "Need to decode the full image!");

        // The thumbnail is decoded only when the holder has none. A message change always clears
        // it first, so a new message is always decoded.
        if(holder.thumbnail == null){
          Log.d("MessagesCursorAdapter", "Need to show the thumbnail");

          // The content bytes start with 12 leading bytes. These are followed either directly by a
          // JPEG thumbnail, or by a 4-byte little-endian caption length, the caption and then the
          // JPEG thumbnail.
          byte[] msg_bytes = Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT);
          ByteBuffer bb = ByteBuffer.wrap(msg_bytes);
          bb.order(ByteOrder.LITTLE_ENDIAN);
          // A JPEG start marker at offset 12 means there is no caption, and the thumbnail runs
          // from byte 12 to the end.
          if ((bb.getShort(12) == Integer.valueOf("FFD8", 16).shortValue()) || (bb.getShort(12) == Integer.valueOf("D8FF", 16).shortValue())) {
            // message contains only a thumbnail
            if (msg_bytes.length > 12) {
              Log.d("MessagesCursorAdapter", "Decoding the thumbnail");
              // decodeByteArray returns null for data it can't decode, and in that case the
              // placeholder is shown instead.
              Bitmap th = BitmapFactory.decodeByteArray(msg_bytes, 12, msg_bytes.length - 12);
              if (th != null) {
                Log.d("MessagesCursorAdapter", "Displaying the thumbnail");
                holder.image.setImageBitmap(th);
                holder.thumbnail = th;
              } else {
                Log.d("MessagesCursorAdapter", "Can't decode the thumbnail - setting a placeholder");
                holder.image.setImageResource(R.drawable.ic_pictures_missing);
              }
            } else {
              Log.d("MessagesCursorAdapter", "No thumbnail - setting a placeholder");
              holder.image.setImageResource(R.drawable.ic_pictures_missing);
            }
            // Hides any caption text left over from the message this view showed before.
            holder.contentText.setVisibility(View.GONE);
          } else {
            // A caption precedes the thumbnail
            ((Buffer) bb).position(12);
            int caption_length = bb.getInt();
            // A length outside this range leaves the caption view as it was and shows the
            // placeholder instead of a thumbnail.
            if (caption_length >= 0 && caption_length < msg_bytes.length - 16) {
              byte[] caption_txt = new byte[caption_length];
              bb.get(caption_txt, 0, caption_length);
              if (new String(caption_txt, Charset.defaultCharset()).length() > 0) { // we have a caption and show it
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(new String(caption_txt, Charset.defaultCharset()));
              } else {
                holder.contentText.setVisibility(View.GONE);
              }
              Log.d("MessagesCursorAdapter", "Decoding the thumbnail");
              // The thumbnail starts after the 16-byte prefix and the caption. For example,
              // caption_length 5 in a 200-byte message decodes 179 bytes starting at offset 21.
              Bitmap th = BitmapFactory.decodeByteArray(msg_bytes, (16 + caption_length), msg_bytes.length - (16 + caption_length));
              if (th != null) {
                Log.d("MessagesCursorAdapter", "Displaying the thumbnail");
                holder.image.setImageBitmap(th);
                holder.thumbnail = th;
              } else {
                Log.d("MessagesCursorAdapter", "Can't decode the thumbnail - setting a placeholder");
                holder.image.setImageResource(R.drawable.ic_pictures_missing);
              }
            } else {
              Log.d("MessagesCursorAdapter", "No thumbnail - setting a placeholder");
              holder.image.setImageResource(R.drawable.ic_pictures_missing);
            }
          }

        }

        // Try to load the full image in the background
        if (hasAlreadyBeenDownloaded && filePath != null) {
          // The loader draws the file into holder.image over the thumbnail; the thumbnail set
          // above stays visible until the load finishes.
          Log.d("MessagesCursorAdapter", "Loading the image in the background");
          ImageLoader.getInstance().displayImage("file://" + filePath, holder.image, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
              super.onLoadingComplete(uri, view, loadedImage);

              // The callback can run after this view has been recycled for another message, so
              // filePath is recorded only if the holder still shows the same id. That recorded
              // path enables the skip branch on later binds.
              if (holder.messageId == messageId) {
                holder.image.setVisibility(View.VISIBLE);
                holder.filePath = filePath;
              }
            }
          });
        }

      }

    } else if(contentType == 1){

      // We're dealing with a contact message here

      // Hide non-relevant views
      holder.contactLayout.setVisibility(View.VISIBLE);
      holder.contentText.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);
      holder.typeIcon.setVisibility(View.GONE);

      // Contact content holds an 8-byte little-endian userId, a 4-byte siteId and a tail. When
      // both ids are zero the tail is vCard text; otherwise it is the contact's name in UTF-8.
      byte[] contactInfo = Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT);
      ByteBuffer bb = ByteBuffer.wrap(contactInfo).order(ByteOrder.LITTLE_ENDIAN);
      long userId = bb.getLong();
      int siteId = bb.getInt();

      // The tail is every byte after the first 12.
      byte[] tail = new byte[bb.remaining()];
      bb.get(tail);


      if(userId == 0 && siteId == 0){
        // vCard is contained in the tail

        VCard vCard = Ezvcard.parse(new String(tail, utf8Charset)).first();

        // Apply name to text view
        if(vCard != null) {
          if(vCard.getFormattedName() != null) {
            holder.contactName.setText(vCard.getFormattedName().getValue());
          }

          // Apply avatar
          if(holder.thumbnail == null){ // Have to load the image from vCard
            // Each decodable photo replaces the previous one, so the last decodable photo is
            // shown. Storing it in holder.thumbnail skips this loop on later binds of the same
            // message.
            List<Photo> photos = vCard.getPhotos();
            for(Photo p : photos){
              byte[] imageData = p.getData();
              if(imageData != null) {
                Bitmap th = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (th != null) {
                  Log.d("MessagesCursorAdapter", "Displaying the thumbnail");
                  holder.contactImage.setImageBitmap(th);
                  holder.thumbnail = th;
                }
              }
            }
          }
        }
      } else {
        // Name is contained in the tail
        holder.contactName.setText(new String(tail, utf8Charset));

        // A ModelException is only printed and user stays null, which leads to the same service
        // request as for an unknown sender. No key is recorded here, so each bind of this row
        // repeats the request while the user is missing locally.
        User user = null;
        try {
          user = database.getUserByUserId(userId, siteId);
        } catch (ModelException e) {
          e.printStackTrace();
        }

        if(user == null) {
          Bundle extras = new Bundle();
          extras.putLong("userId", userId);
          extras.putInt("siteId", siteId);
          Intent i = Utils.createServiceIntent(appContext, 7, extras);
          appContext.startService(i);
        } else {
          // The stored avatar filename is parsed as a URI and shown directly; without one, the
          // placeholder is used.
          if(user.getAvatarFilename() != null){
            holder.contactImage.setImageURI(Uri.parse(user.getAvatarFilename()));
          } else {
            holder.contactImage.setImageResource(R.drawable.ic_pictures_missing);
          }
        }

      }

    } else if(  (contentType == 5) ||
                (contentType == 4) ||
                (contentType == 8) ){

      // We're dealing with a document message here
      holder.typeIcon.setVisibility(View.VISIBLE);

      int progress = 0;
      int storageType;
      String filePath;

      storageType = cursor.getInt(cursor.getColumnIndex("storageType"));
      // Built before the progress check because the file name label below is taken from it.
      filePath = Utils.getStorageDirectory(context, storageType) + cursor.getString(cursor.getColumnIndex("filename"));

      // Display a progress bar in case of a document that's being uploaded
      if (!cursor.isNull(cursor.getColumnIndex("upload_progress"))) {
        progress = cursor.getInt(cursor.getColumnIndex("upload_progress"));
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressText.setVisibility(View.VISIBLE);
        String prg = String.valueOf(progress) + "%";
        holder.progressText.setText(prg);
      }
      if (progress == 100) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);

        // Shows the last path segment, e.g. "/storage/docs/report.pdf" gives "report.pdf". The
        // name appears only when progress is exactly 100, so a row whose upload_progress is null
        // keeps progress 0 and hides it.
        holder.fileNameText.setText(filePath.split("/")[filePath.split("/").length-1]);
        holder.fileNameText.setVisibility(View.VISIBLE);
      } else {
        holder.fileNameText.setVisibility(View.GONE);
      }

      // Only show the progress while the message is being sent
      if(cursor.getInt(cursor.getColumnIndex("sendStatus")) != 1){
        holder.progressBar.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
      }

      // Hide non relevant views
      holder.contactLayout.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.contentText.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);

      // As we're going to show an image, make sure there's a view for that
      holder.image.setVisibility(View.VISIBLE);
      // File rows show a generic collection image rather than file content; the type icon tells
      // the kinds apart.
      holder.image.setImageResource(R.drawable.ic_action_collections_collection);

      // 4 selects the movie icon, 8 the music icon and 5 the document icon.
      if(contentType == 4){
        holder.typeIcon.setImageResource(R.drawable.ic_action_movie);
      } else if(contentType == 8){
        holder.typeIcon.setImageResource(R.drawable.ic_action_music);
      } else {
        holder.typeIcon.setImageResource(R.drawable.ic_action_document);
      }

    } else {

      // Show the unknown content type so the user knows what went wrong
      holder.contentText.setText("(unknown contentType " + contentType +")");
      holder.contentText.setVisibility(View.VISIBLE);
      holder.image.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);
      holder.audioPlayerLayout.setVisibility(View.GONE);
      holder.fileNameText.setVisibility(View.GONE);

    }

    // Show date and time
    long epoch = cursor.getLong(cursor.getColumnIndex("timestamp"));
    // timestamp is stored in seconds, hence the factor 1000 for Date's milliseconds.
    Date dt = new Date(epoch*1000);
    holder.timeText.setText(timeFormat.format(dt));
    holder.timeText.setVisibility(View.VISIBLE);

    // Show the date before the message if the previous message is from an earlier day
    holder.dateText.setVisibility(View.GONE);
    holder.divider.setVisibility(View.GONE);
    // The position is saved so the cursor can return to this row after reading the previous one;
    // the senderId and status reads below depend on that.
    int cur = cursor.getPosition();
    // moveToPrevious returns false on the first row, which therefore always shows the date.
    if(cursor.moveToPrevious()){
      // Seconds since local midnight for this message; a previous message older than that falls on
      // an earlier day. At 08:00 this is 28800, so a previous message 30000 seconds earlier shows
      // the date, while one 3600 seconds earlier does not.
      int secondsSinceMidnight = dt.getHours()*60*60  + dt.getMinutes()*60 + dt.getSeconds();
      if(epoch - cursor.getLong(cursor.getColumnIndex("timestamp")) > secondsSinceMidnight){
        holder.dateText.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.dateText.setText(dateFormat.format(dt));
      }
    } else {
      // This is the first message
      holder.dateText.setVisibility(View.VISIBLE);
      holder.divider.setVisibility(View.VISIBLE);
      holder.dateText.setText(dateFormat.format(dt));
    }
    cursor.moveToPosition(cur);

    // System messages (99) get no bubble; all other types go through the bubble layout and status
    // icons.
    if(contentType != 99) {

      holder.bubble.setVisibility(View.VISIBLE);

      // Both casts refer to the same LayoutParams object, so margins and rules end up on one
      // instance.
      RelativeLayout.LayoutParams bubbleLayout = (RelativeLayout.LayoutParams)holder.bubble.getLayoutParams();
      ViewGroup.MarginLayoutParams bubbleMarginLayout = (ViewGroup.MarginLayoutParams)holder.bubble.getLayoutParams();

      long uid = cursor.getLong(cursor.getColumnIndex("senderId"));
      int siteId = cursor.getInt(cursor.getColumnIndex("senderSiteId"));

      // A row is the user's own when both senderId and senderSiteId match the login pair from
      // AppConfiguration.
      if (uid == session.getLoginPair().first && siteId == session.getLoginPair().second) {

        // This is a message that I sent and should be displayed into the right bubble

        // Bubble Layout
        bubbleMarginLayout.setMargins((int) bubbleMarginPx, 0, 0, 0);
        // The opposite alignment rule is cleared with 0 because a recycled view may still carry it
        // from an earlier binding.
        bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

        // Bubble Background
        if(contentType == 3) {
          holder.bubble.setBackgroundResource(R.drawable.chat_bubble_right_own_color);
        } else {
          holder.bubble.setBackgroundResource(R.drawable.chat_bubble_right_own_color);
        }

        // SenderName
        holder.senderName.setTextColor(otherBorderColor);

      } else {
        // This is a message from another user - this should be displayed into the left bubble

        Pair<Long, Integer> key = Pair.of(uid, siteId);

        // Linear scan of knownSenders; a sender not found is appended, so the list grows by one
        // entry per distinct other sender.
        boolean newSender = true;
        for(Pair<Long, Integer> sender : knownSenders){
          if(sender.first.equals(uid) && sender.second.equals(siteId)) {
            newSender = false;
          }
        }
        if(newSender){
          knownSenders.add(Pair.of(uid, siteId));
        }

        // Bubble Layout
        bubbleMarginLayout.setMargins(0, 0, (int) bubbleMarginPx, 0);
        // Left alignment for others' messages, clearing any right rule left over from the user's
        // own messages.
        bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        // Sender in group chats
        int index = knownSenders.indexOf(key);
        // The indexOf position in knownSenders picks both the name color and the bubble drawable,
        // so one sender keeps one look within this adapter.
        int senderColor = Utils.getPaletteColor(index);
        holder.senderName.setTextColor(senderColor);

        // Bubble Background
        holder.bubble.setBackgroundResource(Utils.getBubbleDrawable(index));
      }

      // sendStatus values outside 0 to 4 leave whatever icon text the recycled view already had.
      if(uid == session.getLoginPair().first && siteId == session.getLoginPair().second){
        // I have sent this message, show a symbol signalling the send status (i.e. pending, successful or failed)
        int sendStatus = cursor.getInt(cursor.getColumnIndex("sendStatus"));
        if(sendStatus == 1){
          // sending
          holder.sendStatusText.setText(appContext.getString(R.string.icon_arrow_right));
        } else if (sendStatus == 0) {
          // pending
          holder.sendStatusText.setText(appContext.getString(R.string.icon_square_o));
        } else if (sendStatus == 2) {
          // failed
          holder.sendStatusText.setText(appContext.getString(R.string.icon_warning));
        } else if (sendStatus == 3) {
          // hand off
          holder.sendStatusText.setText(appContext.getString(R.string.icon_check_squared));
        } else if (sendStatus == 4) {
          // received
          holder.sendStatusText.setText(appContext.getString(R.string.icon_arrow_squared));
        }
        holder.sendStatusText.setVisibility(View.VISIBLE);
      } else {
        // This is not mine, don't show the send status
        holder.sendStatusText.setVisibility(View.GONE);
      }

      // The group is looked up from the chat's user and site ids on every bind of a non-system
      // row; any exception is logged and treated as no group.
      Group group = null;
      try {
        group = database.getGroup(chat.getUserId(), chat.getSiteId());
      } catch (Exception e) {
        Log.e("Debug", "try-catch-group null");
        e.printStackTrace();
      }
      if(group != null) {
        // When every group member has read the message, the received icon replaces the status icon
        // set above. For others' messages this text view is already hidden.
        boolean isMessageReadByAllGroupMembers = database.isMessageReadByAllGroupMembers(messageId, group.getId());
        if (isMessageReadByAllGroupMembers){
          holder.sendStatusText.setText(appContext.getString(R.string.icon_arrow_squared));
        }
      } else {
        Log.e("MessagesCursorAdapter", "can't get groupMemberCount because group = null");
      }

      // 0 hides the indicator, 1 shows a lock and 2 an unlock icon; any other value keeps the
      // previous state.
      int readConfirmationStatus = cursor.getInt(cursor.getColumnIndex("readConfirmationStatus"));
      if (readConfirmationStatus == 0){
        holder.readConfirmationText.setVisibility(View.GONE);
      } else if(readConfirmationStatus == 1){
        holder.readConfirmationText.setVisibility(View.VISIBLE);
        holder.readConfirmationText.setText(R.string.icon_lock);
      } else if(readConfirmationStatus == 2) {
        holder.readConfirmationText.setVisibility(View.VISIBLE);
        holder.readConfirmationText.setText(R.string.icon_unlock);
      }

    } else {

      // Hide previously set views
      holder.timeText.setVisibility(View.GONE);
      // The system text stays visible; the bubble, time, sender and status views a normal message
      // may have shown are hidden.
      holder.contentText.setVisibility(View.GONE);
      holder.image.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.GONE);
      holder.progressText.setVisibility(View.GONE);
      holder.senderName.setVisibility(View.GONE);
      holder.bubble.setVisibility(View.GONE);
      holder.sendStatusText.setVisibility(View.GONE);
      holder.readConfirmationText.setVisibility(View.GONE);
      holder.contactLayout.setVisibility(View.GONE);
      holder.readConfirmationLayout.setVisibility(View.GONE);

    }

    // Records which cursor row this view was last bound to, after the cursor was restored above.
    holder.position = cursor.getPosition();
  }

  /**
   * Inflates one row and caches its child views in a ViewHolder attached as the tag, so bindView
   * can fill recycled rows without looking the views up again. Every child view that bindView uses
   * must be found here.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {

    View v = inflater.inflate(R.layout.messages_row, parent, false);
    ViewHolder holder = new ViewHolder();
    holder.contentText = (TextView)v.findViewById(R.id.txtMessageContent);
    holder.typeIcon = (ImageView)v.findViewById(R.id.imgMessageType);
    holder.fileNameText = (TextView)v.findViewById(R.id.txtFileName);
    holder.image = (ImageView)v.findViewById(R.id.image);
    holder.bubble = (ViewGroup) v.findViewById(R.id.message);
    holder.timeText = (TextView)v.findViewById(R.id.txtTime);
    holder.dateText = (TextView)v.findViewById(R.id.txtDate);
    holder.senderName = (TextView)v.findViewById(R.id.txtSender);
    holder.systemMessageText = (TextView)v.findViewById(R.id.txtSystemMessage);
    holder.sendStatusText = (TextView)v.findViewById(R.id.txtSendStatus);
    holder.readConfirmationText = (TextView)v.findViewById(R.id.txtReadConfirmationStatus);
    holder.divider = (ImageView)v.findViewById(R.id.imgDivider);
    holder.contactLayout = (ViewGroup)v.findViewById(R.id.contact);
    holder.contactImage = (ImageView)v.findViewById(R.id.imgContactImage);
    holder.contactName = (TextView)v.findViewById(R.id.txtContactName);
    holder.readConfirmationLayout = (ViewGroup)v.findViewById(R.id.readConfirmation);
    holder.readConfirmationLock = (TextView)v.findViewById(R.id.txtReadConfirmationLock);
    holder.progressBar = (ProgressBar)v.findViewById(R.id.prgImage);
    holder.progressText = (TextView)v.findViewById(R.id.txtProgress);
    holder.audioPlayerLayout = (ViewGroup)v.findViewById(R.id.audioPlayer);
    holder.audioTimer = (TextView)v.findViewById(R.id.txtAudioTimer);
    holder.audioSeekBar = (SeekBar)v.findViewById(R.id.prgAudio);
    // Disabled so the seek bar only shows a value and can't be dragged by the user.
    holder.audioSeekBar.setEnabled(false);
    holder.audioIcon = (ImageView)v.findViewById(R.id.imgAudio);
    if(!(settings.getBackgroundColor()==null || settings.getTextColor()==null)) {
      // Chat settings colors are not applied yet
    }
    v.setTag(holder);
    return v;
  }

  /**
   * Prepares a short-lived MediaPlayer asynchronously to read a clip's duration and writes it as
   * mm:ss into timer. The player is released on a setDataSource failure, which also shows an error
   * toast, in onPrepared after the duration is read, and in onError.
   */
  private void playAudio(String filePath, final TextView timer){
    MediaPlayer mp = new MediaPlayer();
    Uri fileUri = Uri.fromFile(new File(filePath));
    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      mp.setDataSource(appContext, fileUri);
    } catch (Exception e){
      e.printStackTrace();
      mp.release();
      Toast.makeText(appContext, "Beim Abspielen des Sound Clips ist ein Fehler aufgetreten.", Toast.LENGTH_LONG).show();
      return;
    }

    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        // Example: 125400 ms gives minutes 2 and seconds 125 % 60 = 5, shown as "02:05".
        // duration/1000 is integer division, so the fraction is dropped before rounding.
        int duration = mp.getDuration();
        mp.release();

        int minutes = duration/60000;

        int seconds = Math.round(duration/1000) % 60;

        timer.setText(String.format("%02d:%02d", minutes, seconds));
      }
    });
    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.release();
        // Returning true marks the error as handled, so no completion callback follows.
        return true;
      }
    });
    mp.prepareAsync();
  }

  /**
   * Per-row cache of child views plus the state that bindView compares across bindings: the shown
   * message id, its content type, the decoded thumbnail and the path of a fully loaded image.
   */
  public static class ViewHolder{
    TextView contentText;
    TextView fileNameText;
    TextView dateText;
    TextView timeText;
    TextView senderName;
    TextView systemMessageText;
    TextView sendStatusText;
    TextView readConfirmationText;
    TextView contactName;
    TextView readConfirmationLock;
    TextView progressText;
    TextView audioTimer;
    ImageView image;
    ImageView divider;
    ImageView contactImage;
    ImageView typeIcon;
    ImageView audioIcon;
    ViewGroup bubble;
    ViewGroup contactLayout;
    ViewGroup readConfirmationLayout;
    ViewGroup audioPlayerLayout;
    SeekBar audioSeekBar;
    ProgressBar progressBar;
    /**
     * Decoded image or contact photo for the current message; while it is non-null, decoding is
     * skipped on rebinds.
     */
    Bitmap thumbnail;
    /**
     * Set only by the image loader callback, and only when the full image belongs to the current
     * message.
     */
    String filePath;
    /**
     * Compared on each bind to detect a recycled view that now shows another message.
     */
    long messageId;
    /**
     * The cursor position of the last binding.
     */
    int position;

    /**
     * Written at the start of each bind before any branch reads it.
     */
    int contentType;
  }

  /**
   * Implemented by the list's owner. bindView calls it with the row view and the new message id
   * whenever a recycled view switches messages, before the holder is reset.
   */
  public interface MessageChangeListener {
    void onMessageHasChanged(View messageView, long messageId);
  }
}
