/*
 * Adapts a cursor of moments to an expandable list whose groups are moments and whose children are
 * the moment's comments, with the last child of each group used as the comment input bar.
 * getChildrenCursor returns null for every group and instead starts or refreshes a loader keyed by
 * group position, with the owning fragment as the loader callbacks. It records each moment id's
 * group position in groupPositions, which child rows read to report a group to the listener and to
 * count children. View holders remember the bound moment or comment id and the image paths already
 * loaded, so rebinding the same row skips reloads and late image callbacks for a recycled row are
 * ignored. Every click on a row is forwarded to a MomentActionListener, using ids stored in view
 * tags during binding.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.ui.ExpandableHeightGridView;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class MomentsExpandableListAdapter extends CursorTreeAdapter {
	/**
	 * Used to turn the Base64-decoded bytes of moment and comment content into text.
	 */
	final Charset charset = Charset.forName("UTF-8");	
    private LayoutInflater inflater;
    private DateFormat timeFormat, dateFormat;
    private ShakeItDatabase database;
    /**
     * Moment id to group position, written in getChildrenCursor and read by child rows. A moment
     * that has not passed through getChildrenCursor yet has no entry, so get returns null for it.
     */
    private LongSparseArray<Integer> groupPositions;
	private ImageLoader imageLoader;
    private Context context;
    private MomentActionListener listener;
    private int loaderBaseId;
    /**
     * Keys of the form senderId-senderSiteId for which a user lookup service request was already
     * started, so each unknown sender is queried at most once per adapter instance.
     */
    private HashSet<String> unknownUsers;
    /**
     * Group position to the moment id its loader was last started for; getChildrenCursor compares
     * against it to choose between refreshing and restarting that loader.
     */
    private LongSparseArray<Long> loaderMoments = new LongSparseArray<Long>();
    private Fragment fragment;
    private Toast toast = null;
    /**
     * Storage permissions checked before each attachment thumbnail is loaded from a file path;
     * when they are not all granted, AttachmentAdapter requests them through the fragment.
     */
    private ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(new String[] {
    		Manifest.permission.READ_EXTERNAL_STORAGE,
    		Manifest.permission.WRITE_EXTERNAL_STORAGE
    }));
    
	/**
	 * Callbacks through which row interactions reach the host. Moment ids passed here are read
	 * from view tags that the bind methods set on every bind.
	 */
	public static interface MomentActionListener {
		public void onSendCommentClicked(EditText input, long momentId);
		public void onAvatarClicked(long momentId);
		public void onAvatarClicked(long userId, int userSiteId);
		public void onLoadMoreCommentsClicked(int groupPosition);
		public void onEditTextNewCommentFocusChanged(int groupPosition);
		public void onLikeButtonClicked(long momentId);
		public void onUnlikeButtonClicked(long momentId);
		public void onShowMomentAttachment(ArrayList<String> attachments, int position);
		public void addEmojiconPopUp(github.ankushsachdeva.emojicon.EmojiconsPopup popup);
	}
	
	/**
	 * Called by AttachmentAdapter when a thumbnail finishes loading after the grid has requested
	 * its last position; bindGroupView uses it to mark the holder's attachments as loaded.
	 */
	public static interface AttachmentsLoadedListener {
		public void onLoaded();
	}
	
	/**
	 * The fragment must be a MomentsExpandableListFragment or a SingleMomentFragment.
	 * getChildrenCursor casts it to one of these to serve as loader callbacks, and its
	 * LoaderManager owns the per-group loaders.
	 */
	public MomentsExpandableListAdapter(Cursor cursor, Context context, Fragment fragment,
			MomentActionListener listener, int loaderBaseId) {
		super(cursor, context);
		this.fragment = fragment;
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		this.context = context;
        database = ShakeItDatabase.getInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.loaderBaseId = loaderBaseId;
        groupPositions = new LongSparseArray<Integer>();
        unknownUsers = new HashSet<String>();
        imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Returns null, so no children cursor is attached to the group here. Its job is to map the
	 * moment to its group and make sure a loader for that group position is running with the right
	 * moment id.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		int groupPos = groupCursor.getPosition();
		long momentId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
		Log.d("MomentsExpandableListAdapter", "groupPos " + groupPos);
		Log.d("MomentsExpandableListAdapter", "moment_id " + momentId);
		// Stored before any loader starts, so child rows and bindChildView can map this moment id
		// back to its group position.
		groupPositions.put(momentId, groupPos);
        Bundle args = new Bundle();
        args.putLong("moment_id", momentId);
		LoaderManager lm = fragment.getLoaderManager();
		if (lm != null) {
			// The loader ID is the group position, not the moment ID, so the callbacks must map an
			// ID back to a group by position. An existing, unreset loader for the same moment is
			// only told its content changed; one started for another moment is destroyed first,
			// because initLoader on a live ID keeps that loader and its first arguments instead of
			// using the new bundle.
			Loader<?> loader = lm.getLoader(groupPos);
			Long loaderMomentId = loaderMoments.get(groupPos);
			// Example: group 3 previously started a loader for moment 42. If group 3 is asked
			// again for moment 42, the live loader is only told its content changed. If the list
			// shifted and group 3 now holds moment 57, the else branch destroys loader 3 and
			// starts a new one with moment_id 57. The Long from loaderMoments is unboxed for the
			// comparison, so ids are compared by value.
			if(loader != null && !loader.isReset() && loaderMomentId != null && loaderMomentId == momentId){
				loader.onContentChanged();
			} else{
				lm.destroyLoader(groupPos);
				// Recorded before initLoader, so the next call for this position can compare
				// against it.
				loaderMoments.put(groupPos, momentId);
				if(fragment instanceof MomentsExpandableListFragment) {
					lm.initLoader(groupPos, args, (MomentsExpandableListFragment)fragment);
				} else {
					// Any fragment that is not MomentsExpandableListFragment is cast to
					// SingleMomentFragment here. Only those two fragment types can be
					// passed to the constructor.
					lm.initLoader(groupPos, args, (SingleMomentFragment)fragment);
				}				
			}
		}
		return null;    	
	}
	
	/**
	 * Inflates a moment row and builds its holder. The listeners are created once per view and
	 * read the moment id and liked flag from tags that bindGroupView sets on each bind, so a
	 * recycled view always acts on the moment it currently shows.
	 */
	@Override
	public View newGroupView(Context context, Cursor cursor, boolean isExpanded,
			ViewGroup parent) {
		View view = inflater.inflate(R.layout.moments_row, parent, false);
		final MomentViewHolder holder = new MomentViewHolder();
		holder.postedIn = (TextView) view.findViewById(R.id.txtpostedIn);
		holder.content = (TextView) view.findViewById(R.id.txtMessageContent);
		holder.contentAbove = (TextView) view.findViewById(R.id.txtMessageContentAbove);
		holder.contentAbove.setSelectAllOnFocus(true);
		holder.contentAbove.setTypeface(Typeface.DEFAULT_BOLD);
		holder.content.setSelectAllOnFocus(true);
		holder.content.setTypeface(Typeface.DEFAULT_BOLD);
		holder.sender = (TextView) view.findViewById(R.id.txtSender);
		holder.mode = (TextView) view.findViewById(R.id.txtMode);
		holder.modeIcon = (ImageView) view.findViewById(R.id.imgMode);
		holder.time = (TextView) view.findViewById(R.id.txtTime);
		holder.commentCount = (TextView) view.findViewById(R.id.txtCommentCount);
		holder.commentCount.setTypeface(Typeface.DEFAULT_BOLD);
		holder.likePersons = (TextView) view.findViewById(R.id.txtLikePersons);
		holder.likePersons.setTypeface(Typeface.DEFAULT_BOLD);
		holder.likes = (TextView) view.findViewById(R.id.txtLikes);
		holder.likes.setTypeface(Typeface.DEFAULT_BOLD);
		holder.likesLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_diary_likes);
		holder.commentsLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_diary_comments);
		holder.momentImage = (ImageView) view.findViewById(R.id.imgMoment);
		holder.likeCommentLayout = (RelativeLayout) view.findViewById(R.id.likeCommentLayout);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long momentId = (Long)v.getTag(R.id.moment_id);
				listener.onAvatarClicked(momentId);
			}
		});
		holder.commentButton = (Button) view.findViewById(R.id.btnComment);
		holder.likeButton = (Button) view.findViewById(R.id.btnLike);
		holder.likesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long momentId = (Long)v.getTag(R.id.moment_id);
				// The liked tag is flipped right away, so a second tap before the row is rebound
				// sends the opposite request. bindGroupView resets the tag from the cursor's liked
				// column.
				if((Boolean)v.getTag(R.id.diary_liked)) {
					v.setTag(R.id.diary_liked, false);
					listener.onUnlikeButtonClicked(momentId);
				} else {
					v.setTag(R.id.diary_liked, true);;
					listener.onLikeButtonClicked(momentId);
				}
			}
		});
		
		holder.unlikeButton = (Button) view.findViewById(R.id.btnUnlike);
		holder.unlikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long momentId = (Long)v.getTag(R.id.moment_id);
				listener.onUnlikeButtonClicked(momentId);
			}
		});

		holder.attachmentsGrid = (ExpandableHeightGridView) view.findViewById(R.id.grdAttachments);
		holder.attachmentsGrid.setExpanded(true);
		holder.attachmentsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter is the AttachmentAdapter that bindGroupView set on this grid. The
				// listener gets the whole path list and the tapped position.
				AttachmentAdapter adapter = (AttachmentAdapter) parent.getAdapter();
				ArrayList<String> attachments = adapter.getAttachments();
				String filename = adapter.getAttachments().get(position);
				listener.onShowMomentAttachment(attachments, position);
			}
		});
		// bindGroupView fetches the holder from this tag instead of looking the views up again.
		view.setTag(holder);
		return view;
	}

	/**
	 * removeRule is a newer RelativeLayout API, which is why the lint check is suppressed.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void bindGroupView(View view, final Context context, Cursor cursor, boolean isExpanded) {
		final MomentViewHolder holder = (MomentViewHolder) view.getTag();                     
		final long momentId = cursor.getLong(cursor.getColumnIndex("_id"));
		// When a recycled view switches to another moment, the grid and background image are
		// hidden and attachmentsLoaded is cleared, so both are re-evaluated for the new moment.
		// backgroundFilename is kept; it is compared against the new key below.
		if(holder.momentId != momentId) {
			holder.content.requestLayout();
			holder.contentAbove.requestLayout();
			holder.attachmentsGrid.setVisibility(View.GONE);
			holder.attachmentsLoaded = false;
			holder.momentImage.setVisibility(View.GONE);
			holder.momentId = momentId;
		}
		final String backgroundKey;
		// attachmentFilenames is a comma-separated list, and its first entry is used as the
		// background image. Example: "a.jpg,b.jpg" gives backgroundKey storageDir + "a.jpg", and
		// the expanded grid gets both files.
		if (!cursor.isNull(cursor.getColumnIndex("attachmentFilenames"))){
      		String[] attachmentsArray = cursor.getString(cursor.getColumnIndex("attachmentFilenames")).split(",");
        	backgroundKey = Utils.getStorageDirectory(context, 0) + attachmentsArray[0];	   
			// The same background is already shown in this view, so only the layout rules and
			// visibilities are restored, with no new image load.
			if (holder.backgroundFilename != null && holder.backgroundFilename.equals(backgroundKey)) {
                Log.d("MomentsExpandableListAdapter", "Moment Background already loaded - do not load again! - ");
                RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) holder.likeCommentLayout.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.BELOW);
                layoutParams.removeRule(RelativeLayout.ALIGN_BASELINE);
                holder.likeCommentLayout.setLayoutParams(layoutParams);
                holder.momentImage.setVisibility(View.VISIBLE);
				holder.contentAbove.setVisibility(View.INVISIBLE);
                holder.content.setVisibility(View.VISIBLE);
            }else{
	            database.loadMoment(momentId);
	            long file_store_id = cursor.getLong(cursor.getColumnIndex("file_store_id"));
	            // If the file record for file_store_id does not report status 100, no image is
	            // loaded and the text is shown in the contentAbove slot. Otherwise the background
	            // is loaded and the text sits in content.
	            if (database.getFileById(file_store_id).getStatus() != 100) {
	            	holder.content.setVisibility(View.GONE);
	            	holder.contentAbove.setVisibility(View.VISIBLE);
	            } else {
	            	holder.momentImage.setVisibility(View.VISIBLE);
	            	holder.contentAbove.setVisibility(View.INVISIBLE);
	            	holder.content.setVisibility(View.VISIBLE);
			        imageLoader.displayImage("file://" + backgroundKey, holder.momentImage, new SimpleImageLoadingListener() {		        	
			        	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        		super.onLoadingComplete(imageUri, view, loadedImage);
			        		// The load may complete after the view was rebound to another moment,
			        		// or with no bitmap. In either case the like/comment bar is placed
			        		// below contentAbove. backgroundFilename is set only on a current,
			        		// successful load, and that is what lets the branch above skip
			        		// reloading.
			        		if((holder.momentId != momentId)||(loadedImage == null)){
					        	RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) holder.likeCommentLayout.getLayoutParams();
				        		layoutParams.addRule(RelativeLayout.BELOW, holder.contentAbove.getId());
	        					holder.likeCommentLayout.setLayoutParams(layoutParams);
			        		}else{
			        			holder.momentImage.setVisibility(View.VISIBLE);
			        			holder.backgroundFilename = backgroundKey;

			                	//als background vorhanden
			                	RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) holder.likeCommentLayout.getLayoutParams();
			                	layoutParams.removeRule(RelativeLayout.BELOW);
			                	layoutParams.removeRule(RelativeLayout.ALIGN_BASELINE);
			                	holder.likeCommentLayout.setLayoutParams(layoutParams);
			        		}
			        	}		        	

			        	// On failure the bar is placed below contentAbove and aligned to the
			        	// avatar's baseline.
			        	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			        		Log.d("Debug", "image " + imageUri + " failed to load " + failReason);
		        			RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) holder.likeCommentLayout.getLayoutParams();
		        			layoutParams.addRule(RelativeLayout.BELOW, holder.contentAbove.getId());
		    				layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, holder.avatar.getId());
	        				holder.likeCommentLayout.setLayoutParams(layoutParams);
			        	}
			        });
	            }
            }
	        // Attachments are shown only while the group is expanded. Until the
	        // AttachmentsLoadedListener fires, every bind of an expanded group builds a fresh
	        // AttachmentAdapter.
	        if(isExpanded == true){     
	        	if(holder.attachmentsLoaded == false) {
						
					AttachmentAdapter adapter = new AttachmentAdapter(context,	new AttachmentsLoadedListener() {
						@Override
						public void onLoaded() {
							holder.attachmentsLoaded = true;
						}
					});
					
					// getAttachments returns the adapter's own list, so filling it here populates
					// the adapter before it is set on the grid.
					ArrayList<String> adapterList = adapter.getAttachments();
					for (String attachment : attachmentsArray) {
						adapterList.add(Utils.getStorageDirectory(context, 0) + attachment);
					}
					holder.attachmentsGrid.setAdapter(adapter);
				} else {
					Log.d("MomentsExpandableListAdapter", "Attachments already loaded - do not load again!");
				}
	        	
	        	holder.attachmentsGrid.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {						
						Log.d("longclick", "bababa");
						return true;
					}
				});
	        	holder.attachmentsGrid.setVisibility(View.VISIBLE);
	        }else{
	        	holder.attachmentsGrid.setVisibility(View.GONE);
	        }          
        }else{
        	// Without attachments there is no background, so the bar goes below contentAbove and
        	// the text is shown there.
        	RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) holder.likeCommentLayout.getLayoutParams();
        	layoutParams.addRule(RelativeLayout.BELOW, R.id.txtMessageContentAbove);
        	holder.likeCommentLayout.setLayoutParams(layoutParams);
        	holder.content.setVisibility(View.GONE);
			holder.contentAbove.setVisibility(View.VISIBLE);
        }             
        
                
        String moment_content = "";
        // If decoding fails, the exception is swallowed and the content stays empty, and the empty
        // case below hides both text views.
        try{
            moment_content = new String(Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT), charset);
        }catch(Exception e){}
        String moment_locality = cursor.getString(cursor.getColumnIndex("locality"));
        if(!moment_content.isEmpty()) {
        	holder.content.setText(moment_content);
			holder.contentAbove.setText(moment_content);
		} else {
        	holder.content.setVisibility(View.GONE);
			holder.contentAbove.setVisibility(View.GONE);
        }
        	
                
        // A null locality hides the "posted from" line.
        if (moment_locality != null){
        	holder.postedIn.setVisibility(View.VISIBLE);
        	holder.postedIn.setText(context.getString(R.string.posted_from)+": "+moment_locality);
        }else{
        	holder.postedIn.setVisibility(View.GONE);
        }
                 
        holder.sender.setText(cursor.getString(cursor.getColumnIndex("username")));

        Integer likes = cursor.getInt(cursor.getColumnIndex("likes"));
        if(likes != null) {
        	holder.likes.setText(String.valueOf(likes));
        } 
		 
        Integer comment_count = cursor.getInt(cursor.getColumnIndex("comment_count"));
        // Expanded rows show who liked the moment, hide the comment count and comment button, and
        // drop the horizontal centering of the like buttons. Collapsed rows show the comment count
        // and center the like buttons again. Rows are recycled between both states, so both
        // branches must set every one of these properties.
        if(isExpanded) {
        	holder.likePersons.setVisibility(View.VISIBLE);
            holder.commentCount.setVisibility(View.INVISIBLE);
            holder.commentButton.setVisibility(View.GONE);
            holder.commentsLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.likeButton.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.likeButton.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) holder.unlikeButton.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            holder.unlikeButton.setLayoutParams(params);
        } else {
        	if(comment_count != null) {
        		holder.likePersons.setVisibility(View.GONE);
        		holder.commentCount.setVisibility(View.VISIBLE);
        		holder.commentButton.setVisibility(View.VISIBLE);
        		holder.commentCount.setText(String.valueOf(comment_count));
        		holder.commentsLayout.setVisibility(View.VISIBLE);
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.likeButton.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.likeButton.setLayoutParams(params);
                params = (RelativeLayout.LayoutParams) holder.unlikeButton.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.unlikeButton.setLayoutParams(params);

			} else {
				holder.likePersons.setVisibility(View.GONE);
				holder.commentCount.setVisibility(View.VISIBLE);
				holder.commentButton.setVisibility(View.VISIBLE);
				holder.commentCount.setText("0");
				holder.commentsLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.likeButton.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				holder.likeButton.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) holder.unlikeButton.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				holder.unlikeButton.setLayoutParams(params);
			}
        }

        
        // A nonzero liked column shows the unlike button and sets the diary_liked tag to true,
        // which keeps the likesLayout toggle in newGroupView in step with the cursor.
        boolean liked = cursor.getInt(cursor.getColumnIndex("liked")) != 0;
        if(liked) { 
        	holder.likesLayout.setTag(R.id.diary_liked, true);
            holder.likeButton.setVisibility(View.INVISIBLE);
            holder.likeButton.setEnabled(false);
            holder.unlikeButton.setVisibility(View.VISIBLE);
            holder.unlikeButton.setEnabled(true);
        } else {
        	holder.likesLayout.setTag(R.id.diary_liked, false);
            holder.likeButton.setVisibility(View.VISIBLE);
            holder.likeButton.setEnabled(true);
            holder.unlikeButton.setVisibility(View.INVISIBLE);
            holder.unlikeButton.setEnabled(false);            
        }
                
        // When both momentId and momentSiteId are null, the like button is disabled. This
        // overrides the setEnabled(true) in the not-liked branch above.
        if(cursor.isNull(cursor.getColumnIndex("momentId")) && cursor.isNull(cursor.getColumnIndex("momentSiteId"))) {
        	holder.likeButton.setEnabled(false);
        } else {
        	holder.likeButton.setEnabled(true);
        }
        
        if (cursor.isNull(cursor.getColumnIndex("avatarFilename"))) {
        	holder.avatar.setImageResource(R.drawable.ic_action_person);
        } else {
			final String avatarFilename = cursor.getString(cursor.getColumnIndex("avatarFilename"));
			// Both branches load the avatar the same way; the first only adds logging.
			// avatarFilename is recorded only if the holder still shows this moment when loading
			// completes.
			if(holder.avatarFilename != null && holder.avatarFilename.equals(avatarFilename) && holder.avatar.getDrawable() != null) {
				Log.d("MomentsExpandableListAdapter", "Avatar already loaded! " + cursor.getString(cursor.getColumnIndex("username")));
				Log.d("MomentsExpandableListAdapter", "Details! " + holder.avatarFilename.toString() + "Trenn" +  holder.avatar.getDrawable().toString());
				imageLoader.displayImage("file://" + avatarFilename, holder.avatar, new SimpleImageLoadingListener() {
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
			        	if(holder.momentId == momentId) {
			        		holder.avatarFilename = avatarFilename;
			        	}
					}
				});
			} else {
				imageLoader.displayImage("file://" + avatarFilename, holder.avatar, new SimpleImageLoadingListener() {
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
			        	if(holder.momentId == momentId) {
			        		holder.avatarFilename = avatarFilename;
			        	}
					}
				});
			}
        }
        

        // A nonzero public column shows the mode icon and label.
        int mode = cursor.getInt(cursor.getColumnIndex("public"));
        if (mode != 0){
        	holder.modeIcon.setVisibility(View.VISIBLE);
        	holder.mode.setVisibility(View.VISIBLE);
        }else{
        	holder.modeIcon.setVisibility(View.GONE);
        	holder.mode.setVisibility(View.GONE);
        }
        
        // The timestamp column is in seconds and is scaled to milliseconds for Date. Example:
        // 1,000 s becomes 1,000,000 ms. The long literal keeps the product in long arithmetic.
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Pair<String, String> timePair = Utils.formatRelativeTime(context, new Date(time * 1000L), true);
		holder.time.setText(timePair.first + " " + timePair.second);
        
        // Expanded rows show the full text; collapsed rows cut it at two lines with an ellipsis.
        if(isExpanded) {
        	holder.content.setMaxLines(Integer.MAX_VALUE);
        	holder.content.setEllipsize(null);
			holder.contentAbove.setMaxLines(Integer.MAX_VALUE);
			holder.contentAbove.setEllipsize(null);
        } else {
        	holder.content.setEllipsize(TextUtils.TruncateAt.END);
        	holder.content.setMaxLines(2);
			holder.contentAbove.setEllipsize(TextUtils.TruncateAt.END);
			holder.contentAbove.setMaxLines(2);
        }
        // These tags are what the click listeners from newGroupView read. They are refreshed on
        // every bind so recycled views report this moment.
        holder.avatar.setTag(R.id.moment_id, momentId);
        holder.commentButton.setTag(R.id.moment_id, momentId);
        holder.likesLayout.setTag(R.id.moment_id, momentId);
        holder.unlikeButton.setTag(R.id.moment_id, momentId);
	}

	/**
	 * Each child view contains both a comment area and an input bar; bindChildView shows one of
	 * them depending on isLastChild. The context is cast to Activity to create this view's emoji
	 * popup, which is handed to the listener.
	 */
	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View view = inflater.inflate(R.layout.moments_comment_row, parent, false);
		final CommentViewHolder holder = new CommentViewHolder();
		holder.commentView = (RelativeLayout) view.findViewById(R.id.commentView);
		holder.sendButton = (ImageButton) view.findViewById(R.id.btnSendComment);
		holder.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// An empty input does not trigger a send.
	        	if (holder.input.getText().length() != 0){
	        		long momentId = (Long)v.getTag(R.id.moment_id);
	        		listener.onSendCommentClicked(holder.input, momentId);
	        	}
			}
		});
		holder.loadMoreButton = (Button) view.findViewById(R.id.btnLoadMoreComments);
		holder.loadMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long momentId = (Long)v.getTag(R.id.moment_id);
				// Converts the tagged moment id to its group position through groupPositions.
				listener.onLoadMoreCommentsClicked(groupPositions.get(momentId));
			}
		});
		holder.emoticonsButton = (ImageButton) view.findViewById(R.id.imgEmoticons);
		holder.emoticonsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The untagged setTag slot is separate from the keyed moment_id tag, so this does
				// not disturb the id read on touch.
				holder.input.setTag("comment");
			}
		});
		
		holder.emoticonsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Reports the group on finger lift and returns false, so the click listener above
				// still runs.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					long momentId = (Long)view.getTag(R.id.moment_id);
					listener.onEditTextNewCommentFocusChanged(groupPositions.get(momentId));
				}
				return false;
			}
		});
		
		holder.avatar = (ImageView) view.findViewById(R.id.imgCommentAvatar);
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long userId = (Long) v.getTag(R.id.user_id);
				int userSiteId = (Integer) v.getTag(R.id.user_site_id);
				listener.onAvatarClicked(userId, userSiteId);
			}
		});
		
		holder.message = (TextView) view.findViewById(R.id.txtCommentMessage);
		holder.commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a comment toggles between two lines and unlimited lines.
				if(holder.message.getMaxLines() <= 2) {
					holder.message.setMaxLines(Integer.MAX_VALUE);
				} else {
					holder.message.setMaxLines(2);
				}
			}
		});
		holder.time = (TextView) view.findViewById(R.id.txtCommentTime);
		holder.sender = (TextView) view.findViewById(R.id.txtCommentSender);
		holder.input = (EmojiconEditText) view.findViewById(R.id.txtNewComment);
		listener.addEmojiconPopUp(Utils.createEmoticonPopup(view, (Activity) context, holder.input));
		
		holder.input.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returns false so the touch still reaches the input and gives it focus normally.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					long momentId = (Long)view.getTag(R.id.moment_id);
					listener.onEditTextNewCommentFocusChanged(groupPositions.get(momentId));
				}
				return false;
			}
		});

		// For SingleMomentFragment the listener receives the literal values 1 and 0.
		// Focus is requested in a posted Runnable so the input is attached first. The keyboard is
		// shown only while the fragment manager has back-stack entries.
		if(fragment instanceof SingleMomentFragment) {
			listener.onEditTextNewCommentFocusChanged(1);
			// Only the last child, which shows the input bar, takes focus.
			if(isLastChild) {
				final Context c = context;
				final InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
				holder.input.post(new Runnable() {
					public void run() {
						holder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								Log.d("FocusChange", "txtNewComment");
								if (fragment.getFragmentManager() != null && fragment.getFragmentManager().getBackStackEntryCount() > 0) {
									imm.showSoftInput(holder.input, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						});
						holder.input.requestFocus();
						listener.onEditTextNewCommentFocusChanged(0);
					}
				});
			}
		}
		holder.inputBar = (LinearLayout) view.findViewById(R.id.comment_input_bar);
		view.setTag(holder);
		return view;
	}

	/**
	 * Binds a child row. Every child except the last is a comment, and the last is the input bar
	 * for the group's moment, with its load-more button and tags.
	 */
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		final CommentViewHolder holder = (CommentViewHolder) view.getTag();
		final long commentId = cursor.getLong(cursor.getColumnIndex("_id"));
		// A different comment in a recycled view forces a new layout pass on the message.
		if(holder.commentId != commentId) {
			holder.message.requestLayout();
			holder.commentId = commentId;
		}
		long momentId = cursor.getLong(cursor.getColumnIndex("moment_id"));
		
		// When the view moves to another moment, any typed text is cleared and focus dropped, so a
		// draft never appears under a different moment.
		if(holder.momentId != momentId) {
			holder.input.setText("");
			holder.input.clearFocus();
			holder.momentId = momentId;
		}
		final long passedMomentId = momentId;
		if(!isLastChild) {
			holder.commentView.setVisibility(View.VISIBLE);
			holder.inputBar.setVisibility(View.GONE);
			holder.loadMoreButton.setVisibility(View.GONE);
			byte[] contentBytes = Base64.decode(cursor.getString(cursor.getColumnIndex("content")), Base64.DEFAULT);
			String message = new String(contentBytes, charset);
		 	holder.message.setText(message);
		 	if(cursor.isNull(cursor.getColumnIndex("avatarFilename"))) {
				holder.avatar.setImageResource(R.drawable.ic_action_person);
				holder.avatarFilename = null;
			} else {
				final String avatarFilename = cursor.getString(cursor.getColumnIndex("avatarFilename"));
				// The same avatar path is already loaded. Otherwise, any pending load into this
				// ImageView is cancelled first, so a slower earlier load cannot overwrite the new
				// avatar.
				if (holder.avatarFilename != null && holder.avatarFilename.equals(avatarFilename)) {
					Log.d("MomentsExpandableListAdapter", "Avatar already loaded!");
				} else {
					imageLoader.cancelDisplayTask(holder.avatar);
					imageLoader.displayImage("file://" + avatarFilename, holder.avatar, new SimpleImageLoadingListener() {

						public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
							super.onLoadingComplete(uri, view, bitmap);
							// The path is recorded only if the view still shows the same moment
							// and comment when loading completes.
							if(holder.momentId == passedMomentId && holder.commentId == commentId) {
								holder.avatarFilename = avatarFilename;
							}
						}
					});
				}
			}
		    
			// With no username, the sender is shown as unknown plus its id, and a service request
			// with code 7 is started for it. Example: senderId 15 and senderSiteId 2 give the key
			// "15-2"; Locale.US keeps the digits ASCII. The key is added after the request, so
			// later binds of the same sender skip it.
			if(cursor.isNull(cursor.getColumnIndex("username"))) {
	        	holder.sender.setText(context.getString(R.string.unknown_user) + " " + cursor.getLong(cursor.getColumnIndex("senderId")));
	        	String userHash = String.format(Locale.US, "%d-%d", cursor.getLong(cursor.getColumnIndex("senderId")), cursor.getInt(cursor.getColumnIndex("senderSiteId")));
	        	if(! unknownUsers.contains(userHash)) {
	        		Log.d("MomentsExpandableListAdapter", "bindView: user " + userHash + " is unknown, querying the server");
	        		Bundle b = new Bundle();
	        		b.putLong("userId", cursor.getLong(cursor.getColumnIndex("senderId")));
	        		b.putInt("siteId", cursor.getInt(cursor.getColumnIndex("senderSiteId")));
	                Intent i = Utils.createServiceIntent(context, 7, b);
	                context.startService(i);
	        		unknownUsers.add(userHash);
	        	}
	        } else {
				String username = cursor.getString(cursor.getColumnIndex("username"));
	        	holder.sender.setText(username);
	        }
			
			long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
	 		// Seconds scaled to milliseconds; timestamp is a long, so the product cannot overflow
	 		// int.
	 		Pair<String, String> timePair = Utils.formatRelativeTime(context, new Date(timestamp*1000) , true);
			holder.time.setText(timePair.first + " " + timePair.second);

	 		long senderId = cursor.getLong(cursor.getColumnIndex("senderId"));
	 		int senderSiteId = cursor.getInt(cursor.getColumnIndex("senderSiteId"));
	 		
			// The comment avatar's click listener reads these two tags.
			holder.avatar.setTag(R.id.user_id, senderId);
			holder.avatar.setTag(R.id.user_site_id, senderSiteId);
		} else {
			holder.commentView.setVisibility(View.GONE);
			holder.inputBar.setVisibility(View.VISIBLE);
			int commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
			if(commentCount != 0) {
				// The children count minus one is the number of comment rows, since the last child
				// is the input bar. Example: comment_count 12 and 6 children (5 comments plus the
				// bar) gives 12 > 5, so the button is visible. getChildrenCount takes the group
				// position stored for this moment.
				if (commentCount > getChildrenCount(groupPositions.get(momentId)) - 1) {
					holder.loadMoreButton.setVisibility(View.VISIBLE);
				} else {
					holder.loadMoreButton.setVisibility(View.GONE);
				}
			} else {
				holder.loadMoreButton.setVisibility(View.GONE);
			}
			// Set on every bind, because the listeners in newChildView read the moment id from
			// these tags.
			holder.loadMoreButton.setTag(R.id.moment_id, momentId);
			holder.input.setTag(R.id.moment_id, momentId);			
			holder.emoticonsButton.setTag(R.id.moment_id, momentId);
			holder.sendButton.setTag(R.id.moment_id, momentId);
		}
	}
	
	/**
	 * Grid adapter over full attachment file paths, shown as 64 dp centre-cropped thumbnails.
	 * lastItemShown becomes true once getView has been asked for the last position. From then on,
	 * every thumbnail that finishes loading calls onLoaded, which marks the row's attachments as
	 * loaded.
	 */
	private class AttachmentAdapter extends BaseAdapter {
		private ArrayList<String> attachments;
		private float thumbSize;
		private AttachmentsLoadedListener listener;		
		boolean lastItemShown;	
		private Context context;
		public AttachmentAdapter(Context ctx, AttachmentsLoadedListener l) {
			super();
			context = ctx;
			attachments = new ArrayList<String>();
			listener = l;
			// Converts 64 dp to pixels for the current display. Example: at density 2.0 this gives
			// 128 px.
			thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, ctx.getResources().getDisplayMetrics());
		}

		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public ArrayList<String> getAttachments() {
			return attachments;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is set up only when there is no recycled view; a convertView
			// replaces it and keeps its earlier size and placeholder.
			ImageView img = new ImageView(context);
			if(convertView == null) {
				img.setLayoutParams(new AbsListView.LayoutParams((int)thumbSize, (int)thumbSize));
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setPadding(8, 8, 8, 8);				
				img.setImageResource(R.drawable.ic_action_download);
			} else {
				img = (ImageView) convertView;
			}
			// Permissions are checked on every getView. When they are missing they are requested,
			// and the thumbnail keeps its placeholder.
			if (PermissionHelper.areAllGranted(permissions, context)) {
				if (position == attachments.size()-1) {
					lastItemShown = true;
				}
				imageLoader.displayImage("file://" + attachments.get(position), img, new SimpleImageLoadingListener(){
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							if (lastItemShown){
								listener.onLoaded();
							}
						}
				});
			} else {
				PermissionHelper.requestPermissions(permissions, fragment.getActivity(), fragment, false, true);
			}
			return img;
		}

	}

	/**
	 * Holds the row's views plus bind state. momentId identifies the bound moment and lets late
	 * image callbacks detect that the row was recycled. backgroundFilename and avatarFilename hold
	 * only paths that loaded successfully, and attachmentsLoaded is set by the grid adapter.
	 */
	private static class MomentViewHolder {
		TextView content, contentAbove, sender, time, likePersons, likes, mode, commentCount;
		RelativeLayout likesLayout, commentsLayout;
		RelativeLayout likeCommentLayout;
		ImageView modeIcon, momentImage;
		ImageView avatar;
		Button commentButton;
		Button likeButton;
		Button unlikeButton;
		ExpandableHeightGridView attachmentsGrid;
		TextView postedIn;
		boolean attachmentsLoaded;
		String backgroundFilename;
		long momentId;
		String avatarFilename;
	}

	/**
	 * Holds a child row's views. commentId and momentId identify what is bound, so stale avatar
	 * callbacks can be ignored and drafts can be cleared when the moment changes. avatarFilename
	 * holds the last avatar path that loaded into this view.
	 */
	private static class CommentViewHolder {
		RelativeLayout commentView;
		ImageView avatar;
		ImageButton sendButton;
		Button loadMoreButton;
		ImageButton emoticonsButton;
		long commentId;
		long momentId;
		TextView message, time, sender;
		LinearLayout inputBar;
		EmojiconEditText input;
		String avatarFilename;
	}
}
