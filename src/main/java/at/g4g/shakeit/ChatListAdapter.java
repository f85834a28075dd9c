package at.g4g.shakeit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Adapter whose row views carry a ViewHolder tag, so a row view can be filled again for a
 * different cursor row. Every field below is therefore set or reset in each branch rather than
 * left to the inflated defaults.
 */
public class ChatListAdapter extends CursorSwipeAdapter {

    final LayoutInflater inflater;
    final int discreetTextColor;
    final int normalTextColor;
    final int hiddenBackgroundColor;
    private ChatRowListener listener;

    /**
     * Looked up once per inflated row and stored as the row's tag, so refilling a row needs no
     * findViewById calls.
     */
    private static class ViewHolder {
        TextView usernameText;
        TextView messageText;
        ImageView avatarImage;
        TextView dateText;
        TextView unreadCountText;
        Button deleteButton;
    }

    /**
     * Interface to handle user touches on rows
     */
    public static interface ChatRowListener {
        /**
         * Boxed because either id can be missing from the cursor; the adapter calls this only when
         * both are non-null.
         */
        public void onAvatarClicked(Long userId, Integer siteId);
        public void onChatDeleteRequested(long userId, int userSiteId, int type);
        public void onSwipeOpenChanged(boolean flag);
    }

    /**
     * Creates the adapter on the given Cursor object
     *
     * @param context
     * @param cursor
     * @param autoRequery
     * @param listener
     */
    public ChatListAdapter(Context context, Cursor cursor, boolean autoRequery, ChatRowListener listener){
        super(context, cursor, autoRequery);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //set fixed color values from resources
        discreetTextColor = context.getResources().getColor(R.color.discreet_things_in_the_background);
        normalTextColor = context.getResources().getColor(R.color.normal_text);
        hiddenBackgroundColor = context.getResources().getColor(R.color.chat_list_hidden_background);

        this.listener = listener;
    }

    /**
     * Fills a row created by newView from the cursor's current row. The view's tag must
     * be a ViewHolder.
     */
    @Override
    public void bindView( View view, Context context, Cursor cursor )  {

        ViewHolder holder = (ViewHolder) view.getTag();

        // Reset to normal because a recycled row may still be bold from earlier.
        holder.usernameText.setTypeface( holder.usernameText.getTypeface(), Typeface.NORMAL );
        holder.usernameText.setText(cursor.getString(cursor.getColumnIndex("label")));

        //contentType: 0 - Text, 1 - vCard, 2 - voice record
        int contentType = cursor.getInt( cursor.getColumnIndex( "contentType" ) );
        int chatType = cursor.getInt( cursor.getColumnIndex( "chatType" ) );

        // With no avatar file, chatType 1 gets the group icon and every other chat type gets the
        // person icon.
        if ( cursor.isNull( cursor.getColumnIndex( "avatarFilename" ) ) ) {

            if (chatType == 1) {
                holder.avatarImage.setImageResource(R.drawable.ic_action_group);
            } else {
                holder.avatarImage.setImageResource(R.drawable.ic_action_person);
            }
        } else {

            holder.avatarImage.setImageBitmap( BitmapFactory.decodeFile( cursor.getString( cursor.getColumnIndex( "avatarFilename" ) ) ) );
        }

        //set the hidden background color, if this is a hidden chat
        if ( cursor.getInt(cursor.getColumnIndex( "hidden" )) != 0 ) {
            view.setBackgroundColor(hiddenBackgroundColor);
        } else {
            view.setBackgroundDrawable(null);
        }

        int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));

        // Counts from 1 to 99 show as digits. Above 99 the badge shows an infinity sign in larger
        // text, so 150 shows the sign. A count of zero or below hides the badge.
        if (unreadCount > 0 && unreadCount <= 99) {//small unread-count
            holder.unreadCountText.setText(String.valueOf(unreadCount));
            holder.unreadCountText.setTextSize(14);
            holder.unreadCountText.setGravity(Gravity.CENTER);
            holder.unreadCountText.setVisibility(View.VISIBLE);
        } else if(unreadCount > 99) {//eye-catching unread-count
            holder.unreadCountText.setText("\u221e");
            holder.unreadCountText.setTextSize(20);
            holder.unreadCountText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCountText.setVisibility(View.GONE);
        }

        // Chats with no last message show a placeholder and no date. The ids are still tagged so
        // avatar taps and delete keep working.
        if ( cursor.isNull( cursor.getColumnIndex( "last_message_id" ) ) ) {
            holder.messageText.setTypeface( holder.messageText.getTypeface(), Typeface.NORMAL );
            holder.messageText.setText(R.string.no_messages);
            holder.dateText.setText("");

            cursor.moveToPosition(cursor.getPosition());
            Long userId = null;
            // getColumnIndex returns -1 for an absent column. The tag then stays null and both
            // click handlers ignore the tap.
            if (cursor.getColumnIndex("userId") != -1) {
                userId = cursor.getLong(cursor.getColumnIndex("userId"));
            }
            Integer siteId = null;
            if (cursor.getColumnIndex("siteId") != -1) {
                siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
            }
            holder.avatarImage.setTag(R.id.user_id, userId);
            holder.avatarImage.setTag(R.id.user_site_id, siteId);
            holder.deleteButton.setTag(R.id.user_id, userId);
            holder.deleteButton.setTag(R.id.user_site_id, siteId);
            holder.deleteButton.setTag(R.id.type, chatType);

        } else {
            // Text is stored as Base64 of UTF-8 bytes. A type-0 row with null content falls
            // through to the unknown-type text.
            if(contentType == 0 && cursor.getString(cursor.getColumnIndex("content")) != null) {//TEXT

                String contentBase64Encoded = cursor.getString(cursor.getColumnIndex("content"));
                String content = new String(Base64.decode(contentBase64Encoded, Base64.DEFAULT), Charset.forName("UTF-8"));

                //display group chat messages with author
                if(chatType == 1){

                    if(cursor.isNull(cursor.getColumnIndex("author"))){
                        content = "(unknown user " + cursor.getInt( cursor.getColumnIndex( "senderId" ) ) + ")" + ": " + content;
                    } else {
                        content = cursor.getString(cursor.getColumnIndex("author")) + ": " + content;
                    }
                }

                holder.messageText.setText(content);
            } else if(contentType == 99) {

                // Decoded the same way as text, but never prefixed with an author.
                String contentBase64Encoded = cursor.getString(cursor.getColumnIndex("content"));
                String content = new String(Base64.decode(contentBase64Encoded, Base64.DEFAULT), Charset.forName("UTF-8"));

                holder.messageText.setText(content);
            } else if(contentType == 7) {//IMAGE WITH DESCRIPTION
                holder.messageText.setText(R.string.chatlist_image_with_description);
            } else if(contentType == 5) {//ATTACHMENT
                holder.messageText.setText(R.string.chatlist_attachment);
            } else if(contentType == 4) {//VIDEO
                holder.messageText.setText(R.string.chatlist_video);
            } else if(contentType == 2) {//VOICE RECORD
                holder.messageText.setText(R.string.chatlist_voice_recording);
            } else if(contentType == 3) {//IMAGE
                holder.messageText.setText(R.string.chatlist_image);
            } else if(contentType == 6) {//HIDDEN MESSAGE
                holder.messageText.setText(R.string.chatlist_hidden_message);
            } else if(contentType == 8) {//Music
                holder.messageText.setText(R.string.chatlist_music);
            } else if(contentType == 1) {//VCARD
                // Layout after Base64 decoding, little-endian: an 8-byte long, a 4-byte int, then
                // UTF-8 vCard text. Payloads shorter than 12 bytes make getLong/getInt throw
                // BufferUnderflowException.
                String byteText = cursor.getString(cursor.getColumnIndex("content"));
                byte[] decoded = Base64.decode(byteText, Base64.DEFAULT);
                ByteBuffer buffer = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN);
                long lowPart = buffer.getLong();
                int highPart = buffer.getInt();
                byte[] vcard = new byte[buffer.remaining()];
                buffer.get(vcard);
                // Only when both header values are zero is the text parsed as a vCard and its
                // formatted name shown. Otherwise the raw text is shown.
                if(lowPart == 0 && highPart == 0) {//contact
                    VCard card = Ezvcard.parse( new String( vcard, Charset.forName( "UTF-8" ) ) ).first();
                    if ( card != null && card.getFormattedName() != null ) {
                        holder.messageText.setText( ("2131362247" + card.getFormattedName().getValue()) );
                    }
                } else {
                    holder.messageText.setText( "2131362247" + new String( vcard,Charset.forName( "UTF-8" ) ) );
                }
            } else {
                holder.messageText.setText("(unknown content type "  + contentType + ")");
            }

            if ( cursor.isNull( cursor.getColumnIndex( "timestamp" ) ) ) {
                holder.dateText.setText("");
            } else {

                // Timestamps are in seconds, hence the multiplication by 1000. Julian days are
                // taken at GMT offset 0, so "today" means the same UTC day.
                Long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                Pair<String,String> dateTime = Utils.formatDateTime( context, new Date( timestamp * 1000L ) );
                int daysBetween = Time.getJulianDay( new Date().getTime(), 0 ) - Time.getJulianDay( timestamp * 1000, 0 );

                // Same day shows the time only, bold and in the normal colour. Older rows show the
                // date and time on two lines in the discreet colour.
                if (daysBetween == 0) {
                    holder.dateText.setText( dateTime.second );
                    holder.dateText.setTypeface( holder.dateText.getTypeface(), Typeface.BOLD );
                    holder.dateText.setTextColor( normalTextColor );
                } else {
                    holder.dateText.setText( dateTime.first + "\n" + dateTime.second );
                    holder.dateText.setTypeface( holder.dateText.getTypeface(), Typeface.NORMAL );
                    holder.dateText.setTextColor( discreetTextColor );
                }
            }

            // Only the value 1 bolds the preview.
            if ( cursor.getInt( cursor.getColumnIndex( "unread_flag" )) == 1 ){
                holder.messageText.setTypeface( holder.messageText.getTypeface(), Typeface.BOLD );
            } else {
                holder.messageText.setTypeface( holder.messageText.getTypeface(), Typeface.NORMAL );
            }

            cursor.moveToPosition(cursor.getPosition());

            Long userId = null;
            if ( cursor.getColumnIndex( "userId" ) != -1) {
                userId = cursor.getLong(cursor.getColumnIndex("userId"));
            }
            Integer siteId = null;
            if ( cursor.getColumnIndex( "siteId" ) != -1) {
                siteId = cursor.getInt(cursor.getColumnIndex("siteId"));
            }
            holder.avatarImage.setTag(R.id.user_id, userId);
            holder.avatarImage.setTag(R.id.user_site_id, siteId);
            holder.deleteButton.setTag(R.id.user_id, userId);
            holder.deleteButton.setTag(R.id.user_site_id, siteId);
            holder.deleteButton.setTag(R.id.type, chatType);
        }
    }

    /**
     * Inflates a row, wires its swipe and click listeners once, and stores the holder as the tag.
     * The ids the click listeners send come from the tags bindView sets.
     */
    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {

        View view = inflater.inflate( R.layout.chatlist_row, parent, false );

        SwipeLayout swipeLayout = (SwipeLayout)view.findViewById(R.id.swipe);
        swipeLayout.setShowMode( SwipeLayout.ShowMode.PullOut );

        swipeLayout.addSwipeListener( new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            // This is the only swipe callback that reaches the listener, and it always passes
            // true.
            @Override
            public void onClose(SwipeLayout layout) {
                listener.onSwipeOpenChanged(true);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {

            }
        });

        ViewHolder holder = new ViewHolder();

        holder.messageText = (TextView) view.findViewById(R.id.txtMessage);
        holder.usernameText = (TextView) view.findViewById(R.id.txtUsername);
        holder.avatarImage = (ImageView) view.findViewById(R.id.avatar);
        holder.dateText = (TextView) view.findViewById(R.id.txtDate);
        holder.unreadCountText = (TextView) view.findViewById(R.id.txtUnreadCount);
        holder.deleteButton = (Button) view.findViewById(R.id.btnDelete);

        //report avatar clicks with the user and site stored on the avatar
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long userId = (Long)v.getTag(R.id.user_id);
                Integer siteId = (Integer)v.getTag(R.id.user_site_id);

                // A row lacking a user or site id ignores avatar taps.
                if(userId != null && siteId != null) {
                    listener.onAvatarClicked(userId, siteId);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long userId = (Long)v.getTag(R.id.user_id);
                Integer siteId = (Integer)v.getTag(R.id.user_site_id);
                Integer type = (Integer)v.getTag(R.id.type);

                // Deletion needs both ids. The type tag is unboxed to int for the listener.
                if (userId != null && siteId != null) {
                    listener.onChatDeleteRequested(userId, siteId, type);
                }
            }
        });

        view.setTag(holder);

        return view;
    }

    /**
     * Returns the same id for every position.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
