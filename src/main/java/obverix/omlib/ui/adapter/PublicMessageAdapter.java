/*
 * Turns the rows of a public chat cursor into list items, one view type per message kind.
 * getItemViewType reads each row and the row before it. A run of pictures from one sender
 * collapses into a single album, drawn at the first picture's position, while the later pictures
 * get a hidden type. onCreateViewHolder inflates a shared base layout and places the per-type
 * content inside it. onBindViewHolder fills the type-specific views, then bindItem sets the likes,
 * sender header, send progress and click listeners. Audio plays off the UI thread and reports back
 * through the static handler; three scratch OMObject fields are reused across calls.
 */
package obverix.omlib.ui.adapter;

import android.support.v4.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.helper.LikeEncoder;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.dialog.AudioPlayTask;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.ImageFlowView;
import obverix.serialization.Json;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.imaging.Logger;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class PublicMessageAdapter extends MessageAdapterBase {

	public static final String TAG = "MessageAdapter";
	/**
	 * Scratch object that onBindViewHolder fills with a few columns of the following row. Its
	 * contents are overwritten on every bind.
	 */
	final OMObject currentObject = new OMObject();
	/**
	 * Scratch object that getItemViewType reuses to hold the row being typed. Kept as a field so
	 * no object is allocated per call.
	 */
	final OMObject nextObject = new OMObject();
	/**
	 * Scratch object for the row before the one being typed. It is valid only when the cursor
	 * could move back.
	 */
	final OMObject previousObject = new OMObject();
	private LayoutInflater inflater;
	public static final int SIDE_MARGIN = 50;
	/**
	 * Upper bound, in dp, for the like heart's side before conversion to pixels in bindLikes.
	 */
	private final int maxHeartSizeDp = 25;
	/**
	 * Static map image URL prefix. Location rows append "lat,lng" and a sensor flag to it, so the
	 * marker sits at the message's coordinates.
	 */
	public static final String BASE_GMAPS_URL = "http://maps.googleapis.com/maps/api/staticmap?zoom=18&size=560x240&markers=size:mid|color:red|";
	private OmletApi omletApi;
	
	
	/**
	 * The API instance is fetched once here and later used to resolve audio blobs by hash.
	 */
	public PublicMessageAdapter(Cursor c, Context context, OnMessageAdapterListener l, LayoutInflater inflater) {
		super(c, context, l);
		this.inflater = inflater;
		this.omletApi = OmlibApiManager.getInstance(context);
	}

	@Override
	public int getItemViewType(int position) {
		
		// The cursor is shared with binding, so its position is saved here and restored on both
		// return paths below. Without that, the caller's iteration would be left on the wrong row.
		int oldPosition = cursor.getPosition();
		cursor.moveToPosition(position);
		reader.readObject(cursor, nextObject);
		OMObject nextObject = this.nextObject;
        OMObject previousObject = null;
		// At position 0, moveToPrevious fails and previousObject stays null, so the first row is
		// never grouped.
		if (cursor.moveToPrevious()) {
		    reader.readObject(cursor, this.previousObject);
			previousObject = this.previousObject;
		}

		// Type 0 marks a picture that belongs to the album started at an earlier position. That
		// album draws it, so this row inflates the hidden layout.
		if (canGroupPictures(nextObject, previousObject)) {
			cursor.moveToPosition(oldPosition);
			return 0;
		}

		cursor.moveToPosition(oldPosition);
		return getViewTypeForType(nextObject.type);
	}
	
	// pictures from the same sender sent within two minutes of each other are shown as one album
	private boolean canGroupPictures(OMObject nextObject, OMObject previousObject) {
	    // Returns false when either row is missing, so callers may pass null for "no neighbour".
	    if (nextObject == null || previousObject == null)
	    {
	        return false;
	    }
		if (!nextObject.senderId.equals(previousObject.senderId)) {
			return false;
		}
		// Both rows must be pictures, and previous minus next timestamp must be below 120,000 ms.
		// For example, 1,000,000 and 1,090,000 give -90,000, which passes.
		if (("picture".equals(previousObject.type)) && ("picture".equals(nextObject.type)) && ((previousObject.serverTimestamp - nextObject.serverTimestamp) < (60 * 1000 * 2))) {
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	/**
	 * Maps a message type string to the view type used by onCreateViewHolder. Unknown types fall
	 * back to 1 (text). The type must be non-null because equals is called on it.
	 */
	private int getViewTypeForType(String type) {
		if (type.equals("picture")) {
			return 2;
		}
		else if (type.equals("canvas")) {
			return 3;
		}
		else if (type.equals("sticker")) {
			return 6;
		}
		else if (type.equals("text")) {
			return 1;
		}
		else if (type.equals("animated_gif")) {
			return 4;
		}
		else if (type.equals("app") || type.equals("rdl")) {
			return 5;
		}
		else if (type.equals("!member")  || type.equals(":removal")) {
			return 7;
		}
		else if (type.equals("location")) {
			return 8;
		}
		else if (type.equals("audio")){
			return 9;
		}
		else {
			return 1;
		}
	}
		
	@Override
	public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				
		// The hidden type gets its own layout and does not use the base layout at all.
		// onBindViewHolder and onViewRecycled return early for it.
		if(viewType == 0)
		{
			 View view = inflater.inflate(R.layout.oml_chat_item_hidden, parent, false);
			 return new HiddenHolder(view);
		}
		else
		{
		View view = inflater.inflate(R.layout.public_chat_item_base, parent, false);
		// Each per-type layout is inflated with attachToRoot true into this content container. The
		// holder wraps the outer base view so that it can reach the shared header, likes and
		// progress views.
		LinearLayout contentWrapper = (LinearLayout) view.findViewById(R.id.content);
		switch (viewType) {
            case 1:
            // Membership and removal notices reuse the text layout. Binding then restyles them as
            // centred italic announcements.
            case 7: {// Also "Membership"
                inflater.inflate(R.layout.oml_chat_item_text, contentWrapper, true);
                return new TextHolder(view);
            }

            case 2: {
                inflater.inflate(R.layout.oml_chat_item_photo_album, contentWrapper, true);
                return new PhotoAlbumHolder(view);
            }

            case 3:
            case 4:
            case 6:
            // Canvas, GIF, sticker and location messages share one image layout and differ only in
            // how they are bound.
            case 8: {
                inflater.inflate(R.layout.oml_chat_item_image, contentWrapper, true);
                return new ImageHolder(view);
            }

            case 5: {
                inflater.inflate(R.layout.oml_chat_item_story, contentWrapper, true);
                return new StoryHolder(view);
            }
            
            case 9:{
            	inflater.inflate(R.layout.public_chat_item_audio, contentWrapper, true);
            	return new AudioHolder(view);
            }
        }

        // Reached for any view type that is not listed, including ones getViewTypeForType never
        // returns.
        throw new IllegalArgumentException("Could not find view of type: "+viewType);
	    }
	}
	
	@Override
	public void onBindViewHolder(MessageHolder holder, final Cursor c) {
        if(holder instanceof HiddenHolder)
        {
            return;
        }

        // Records the bound row. A long press later overwrites this with the pressed item's
        // position.
        position = c.getPosition();
        OMObject item = new OMObject();
        reader.readObject(c, item);

        int viewType = getViewTypeForType(item.type);
        MemberInfo member = this.getMemberInfo(item.senderId);
        // A sender with no member record still gets an empty member object, so the later name and
        // owned reads do not hit a null member.
        if (member == null) {
            member = new MemberInfo();
            member.member = new OMMemberOfFeed();
        }
        // When server metadata is present, its "n" field replaces the displayed sender name.
        if(item.serverMetadata != null) {
            //use the sender name supplied in the server metadata
            PublicChatSender pcs = Json.fromBytes(item.serverMetadata, PublicChatSender.class);
            member.member.name = pcs.name;
        }        

        OMObject nextItem = null;
        // Only columns 1 to 3 of the following row are read, as sender, type and timestamp, into
        // the scratch object. The cursor is moved back afterwards so the rest of the bind still
        // reads this row.
        if (c.moveToNext()) {
        	nextItem = currentObject;
			nextItem.senderId = c.getLong(1);
			nextItem.type = c.getString(2);
			nextItem.serverTimestamp = c.getLong(3);
            c.moveToPrevious();
        }
        
        final String senderName = member.member.name;

		holder.itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickItemView(item);
			}
		});

        switch (viewType) {
            case 1: { // text
                TextHolder textholder = (TextHolder) holder;
                textholder.text.setTextColor(ContextCompat.getColor(context, R.color.oml_public_chat_text));
                bindText(textholder, item);
                break;
            }
            case 2: { // photo album
                final PhotoAlbumHolder photoAlbumHolder = (PhotoAlbumHolder) holder;
                // Collects the pictures of the run that starts at this row. The result is laid out
                // at 55% of the screen width.
                List<OMObject> photos = getPhotosForAlbum(c, position);
                ImageFlowView.PhotoAggregationHelper pah = new ImageFlowView.PhotoAggregationHelper();
                ImageFlowView.PhotoAggregationHelper.Results result = pah.computeLayoutParameters(
                    Math.round(screenWidth * 0.55f), photos);
                photoAlbumHolder.album.setContent(screenWidth, screenHeight, result, photos);
                photoAlbumHolder.album.setmLongClickCallback(new ImageFlowView.LongClickCallback() {
                    @Override
                    public void onLongClick() {
                        // The album consumes touches itself, so a long press on it is forwarded to
                        // the whole row to trigger the row's long-click handling.
                        photoAlbumHolder.itemView.performLongClick();
                    }
                });
                photoAlbumHolder.album.setOnPictureClickListener(new ImageFlowView.OnPictureClickListener() {
                    @Override
                    public void onPicureClicked(OMObject object) {
                       listener.onClickPicture(object);
                    }
                  });
                break;
            }
            case 3: { //canvas
                ImageHolder imageHolder = (ImageHolder) holder;

				imageHolder.image.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
					
				});
				
				byte[] thumbHash = item.thumbnailHash;
				byte[] fullHash = item.fullsizeHash;
				final long objId = item.id;
				
				imageHolder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A canvas without a full-size hash ignores taps. Only the thumbnail is
						// ever loaded here.
						if (fullHash != null) {
								listener.onClickPicture(item);
							
						}
					}
				});
                
                int imageWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int imageHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
                // The view is sized from the full-size dimensions so the thumbnail keeps its
                // aspect ratio. Landscape is fitted to half the screen width and portrait to 40%
                // of the screen height. For example, 800x600 on a 1080-wide screen gives 540x405,
                // and 600x800 on a 1920-high screen gives 576x768. If either dimension is missing,
                // the view wraps its content.
                if (item.fullsizeHeight != null && item.fullsizeWidth != null) {
                	if (item.fullsizeWidth > item.fullsizeHeight) {
                		imageWidth = Math.round(screenWidth * 0.5f);
                		imageHeight = Math.round(imageWidth * (float)item.fullsizeHeight / (float)item.fullsizeWidth);
                	}
                	else {
                		imageHeight = Math.round(screenHeight * 0.4f);
                		imageWidth = Math.round(imageHeight * (float)item.fullsizeWidth / (float)item.fullsizeHeight);
                	}
                }
                imageHolder.image.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
                Glide.with(context).load(OmletModel.Blobs.uriForBlob(context, item.thumbnailHash)).centerCrop().into(imageHolder.image);
                break;
            }
            case 9:{
            	final AudioHolder audioHolder = (AudioHolder) holder;
            	final byte[] audiohash = item.audioHash;
            	// The hash is stored on the holder so a playback that finishes loading after the
            	// holder has been rebound can tell it no longer matches.
            	audioHolder.audioHash = audiohash;
            	audioHolder.playButton.setOnClickListener(new OnClickListener() {
            		
					@Override
					public void onClick(View v) {
						
						
							// Once a task exists, the button toggles between pause and resume.
							// Each resume starts a new thread that runs the task.
							if(audioHolder.playbackTask != null)
							{
							  if(audioHolder.playbackTask.isAudioPlaying())
							  {
								audioHolder.playbackTask.pauseAudio();
								audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_public_playaudio);
							  }
							  else
							  {
								 audioHolder.playbackTask.playAudio();
								audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_public_pause);
								new Thread(audioHolder.playbackTask).start();
							  }
							}
							else
							{
								// The blob may be fetched from the network, so the player is
								// made off the UI thread.
								audioHolder.playButton.setEnabled(false);
								new Thread(new Runnable() {
									@Override
									public void run() {
										final MediaPlayer mp = startAudioPlayback(audiohash);
										// The player was built on the worker thread. The UI
										// changes are posted back through the handler, and the
										// button is re-enabled even when loading failed.
										handler.post(new Runnable() {
											@Override
											public void run() {
												audioHolder.playButton.setEnabled(true);
												if (mp == null) {
													return;
												}
												AudioPlayTask playtask = new AudioPlayTask(mp);
												// The task is attached only if the holder still
												// shows the same audio. It is started either way, so
												// audio that was requested before a rebind still
												// plays.
												if (Arrays.equals(audioHolder.audioHash, audiohash)) {
													audioHolder.setNewTask(playtask);
												}
												new Thread(playtask).start();
											}
										});
									}
								}).start();
							}
						}	
				});
            	
            	
            	break;
            	
            }
            case 4: { // GIF
            	// GIFs are loaded from the gif blob rather than the thumbnail, with Glide's asGif
            	// so they animate.
            	Glide.with(context).load(OmletModel.Blobs.uriForBlob(context, item.gifHash)).asGif().centerCrop().into(((ImageHolder)holder).image);
            	break;
            }
            case 5: { // story/image-preview
            	
            	bindStory((StoryHolder)holder, item);
                break;
            }
            case 6: {
            	bindImage(item, holder);
            	break;
            }
            case 7: { //Anouncement
                TextHolder textHolder = (TextHolder) holder;
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) textHolder.text.getLayoutParams();
                // Replaces the content's layout params so the notice is centred in the row instead
                // of sitting right of the timestamp.
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                
                containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.content.setLayoutParams(containerParams);
                textHolder.text.setTypeface(null, Typeface.ITALIC);
           
                textParams.gravity = Gravity.CENTER;
                textHolder.text.setText(item.text);
                textHolder.text.setLayoutParams(textParams);
                textHolder.text.setTextColor(context.getResources().getColor(R.color.oml_public_chat_membership));
                holder.itemView.setBackgroundDrawable(null);
                
                holder.readReceipt.setVisibility(View.GONE);
                holder.timestamp.setVisibility(View.GONE);
                
                // Returns without calling bindItem, so announcements get no likes, sender header,
                // progress state or long-click handling.
                return;
            }
            case 8: { //location //message pointing to a marker on google maps
            	final String location = item.latitude+","+item.longitude;
            	
            	ImageHolder imageHolder = (ImageHolder) holder;
            	imageHolder.image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The geo URI carries the coordinates both as the point and as a labelled
						// query, so the map app shows a marker named after the sender.
						Uri geoUri = Uri.parse("geo:"+location+"?q="+location+"("+senderName+"'s location)");
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
						context.startActivity(mapIntent);
					}
				});
            	
            	String mapsUrl =  BASE_GMAPS_URL+item.latitude+","+item.longitude+"&sensor=false";
            	
                Glide.with(context).load(mapsUrl).centerCrop().into(imageHolder.image);
                
                break;
            }
        }
        
        // Runs for every visible type except announcements. It also reapplies the layout params
        // that bindSenderLayout sets, on top of anything the switch above changed.
        bindItem(holder, viewType, member, item, nextItem, position);
    }

	/**
	 * Builds and starts a MediaPlayer for the blob with this hash. It returns null on an I/O or
	 * network failure, after releasing any half-built player. It blocks on the blob lookup, so it
	 * is called only from a worker thread.
	 */
	private MediaPlayer startAudioPlayback(byte[] aHash)
	{
		FileDescriptor audioDescriptor = null;
		long offset = 0;
		long length = 0;

		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int originalVoldToStream = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float originalVolumePercentage = (float)originalVoldToStream / (float)manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (originalVolumePercentage < 0.15) {
			manager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVoldToStream, AudioManager.FLAG_SHOW_UI);
		}

		FileInputStream fis = null;
		MediaPlayer audioPlayer = null;
		try {
			// The boolean argument lets the blob layer fetch the file if it is not already local.
			// That fetch is where NetworkException can come from.
			File theBlob= omletApi.blobs().getBlobForHash(aHash, true, null);
			fis = new FileInputStream(theBlob);
			// available() on a local file stream gives its size. That size is used as the length,
			// from offset 0, for the data source.
			length = (long) fis.available();
			audioDescriptor = fis.getFD();

			audioPlayer = new MediaPlayer();
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioPlayer.setDataSource(audioDescriptor, offset, length);
			fis.close();
			audioPlayer.prepare();
			audioPlayer.start();
			return audioPlayer;
		} catch (IOException e) {
			Logger.warn(TAG, "Audio playback error", e);
			if (audioPlayer != null) {
				audioPlayer.release();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		} catch (NetworkException e) {
			Logger.warn(TAG, "Audio playback error", e);
		}
		
		return null;
	}
	
	/**
	 * Returns the pictures grouped with the row at position, ordered with the latest-read row
	 * first and the starting row last. For example, rows 4, 5 and 6 give the list [6, 5, 4]. If
	 * the starting row is not a picture it is left out, and the cursor is restored to position
	 * before returning.
	 */
	public List<OMObject> getPhotosForAlbum(Cursor c, int position) {
        LinkedList<OMObject> items = new LinkedList<OMObject>();
        c.moveToPosition(position);
        OMObject previousObject = reader.readObject(c);
        if ("picture".equals(previousObject.type)) {
            items.add(previousObject);
        }
        // Each row is compared against the row read just before it, so the run ends at the first
        // row that breaks the sender, type or two-minute rule.
        while (c.moveToNext()) {
            OMObject obj = reader.readObject(c);
            if (!canGroupPictures(obj, previousObject)) {
                break;
            }
            items.addFirst(obj);
            previousObject = obj;
        }
        c.moveToPosition(position);
        return items;
        }
    
    /**
     * Applies the parts that every visible type shares: like heart, sender header, send or upload
     * state and click listeners. actionsPosition is captured so a long press can report which row
     * it came from.
     */
    private void bindItem(MessageHolder holder, int viewType, final MemberInfo fromMember, final OMObject msgObj, OMObject nextMsgObj, final int actionsPosition) {
        final long msgId = msgObj.id;
        final boolean likesVisible = bindLikes(holder, msgObj);
       
        boolean hideHeader = isHeaderHidden(nextMsgObj, msgObj);
        
        if (hideHeader) {
            holder.aggregatorSpacer.setVisibility(View.GONE);
            holder.timestamp.setVisibility(View.GONE);
        }
        else {
            holder.aggregatorSpacer.setVisibility(View.VISIBLE);
            holder.timestamp.setVisibility(View.VISIBLE);
        }
        
        bindSenderLayout(holder, viewType, fromMember, msgObj, hideHeader);
        // A non-null entry means an attachment transfer is in progress for this message. The value
        // is a fraction from 0 to 1.
        Float pctf = attachmentProgress.get(msgId);

        if (pctf != null) {
        	// For example, 0.425 is shown as "42.5%" in place of the timestamp.
        	holder.timestamp.setText(String.format("%.1f%%", pctf * 100));
            
            if (pctf > 0) {
                holder.progressBar.clearAnimation();
                
                if(!"audio".equals(msgObj.type))
               	  {
                   // The content is measured unconstrained, and the bar covers that width scaled
                   // by the fraction. For example, 300 px at 0.425 gives 127 px.
                   holder.contentWrapper.measure(0, 0);
                   android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(holder.contentWrapper.getMeasuredWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                   lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                   lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                   lp.width = (int)(lp.width * pctf);
               	   holder.progressBar.setLayoutParams(lp);
               	  }
                else
                {
                	// Audio shows progress on its own bar as a percentage rather than on the
                	// shared overlay.
                	AudioHolder ah = (AudioHolder)holder;
                	ah.progressBar3.setProgress((int)(pctf * 100));
                	ah.progressBar3.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.oml_style_public_chat_item_audio_progress));
                	ah.playButton.setImageResource(R.drawable.omp_btn_gamechat_public_playaudio_progress);
                }
            } else {
            	//neither an audio nor a sticker message
            	if(!"audio".equals(msgObj.type) && !("sticker".equals(msgObj.type)))
            	{
                    // At zero progress there is no width to scale, so a full-size bar runs the
                    // looping progress animation instead.
                    android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    holder.progressBar.setLayoutParams(lp);
                    holder.animation = AnimationUtils.loadAnimation(context, R.anim.oml_progress_bar);
                    holder.progressBarWrapper.setVisibility(View.VISIBLE);
            		holder.progressBar.startAnimation(holder.animation);
                    
            	}
                    
                
            }
            
            // Audio and sticker rows never show the shared overlay while a transfer is in
            // progress.
            if(!"audio".equals(msgObj.type) && !"sticker".equals(msgObj.type))
            {
                holder.progressBarWrapper.setVisibility(View.VISIBLE);
            }
            else
            {
              holder.progressBarWrapper.setVisibility(View.GONE);
            }
            
        } else if(msgObj.messageStatus == 1) { // still sending
            holder.timestamp.setText("...");
            if(!"audio".equals(msgObj.type) && !"sticker".equals(msgObj.type))
            {
             holder.animation = AnimationUtils.loadAnimation(context, R.anim.oml_progress_bar);
             holder.progressBarWrapper.setVisibility(View.VISIBLE);
             holder.progressBar.startAnimation(holder.animation);
            }
           
            
        } else if (msgObj.messageStatus == -1) { // failed
        	// A failed send shows ":(" in the timestamp slot and stops any progress animation left
        	// over from a recycled row.
        	holder.timestamp.setText(":(");	
            holder.progressBarWrapper.setVisibility(View.GONE);
            holder.progressBar.clearAnimation();
        } else {
            holder.timestamp.setText(dateFormatter.formatMessageTimestamp(msgObj.serverTimestamp));
            holder.progressBarWrapper.setVisibility(View.GONE);
            holder.progressBar.clearAnimation();
            // Resets an audio row that was previously bound in a progress state back to its idle
            // drawable and an empty bar.
            if("audio".equals(msgObj.type))
            {
                 AudioHolder ah = (AudioHolder)holder;
                 ah.progressBar3.setProgress(0);
                 ah.progressBar3.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.oml_style_public_chat_item_audio));
                 ah.playButton.setImageResource(R.drawable.omp_btn_gamechat_public_playaudio);
            }
        }       
        holder.readReceipt.setVisibility(View.GONE);
       
         // When the heart is shown, the content is kept at least as tall as the heart wrapper so
         // the heart is not clipped.
         if(likesVisible)
         {
        	holder.likeHeartWrapper.measure(0, 0);
        	int height = holder.likeHeartWrapper.getMeasuredHeight();
        	holder.contentWrapper.setMinimumHeight(height);
         }
        else
        {
        	holder.contentWrapper.setMinimumHeight(0);
        }
            
        
        holder.likeHeartWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		listener.onClickLikeHeart(msgId);
            }
        });
        holder.likeHeartWrapper.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                listener.onLongClickLikeHeart(msgId);
                return true;
            }
            
        });
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setPosition(actionsPosition);
                // Returns false so the event is not consumed here, and any other long-click
                // handling on the row still runs after the position is recorded.
                return false;
            }
        });
        holder.senderName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member's account string may be absent. In that case it is loaded from the
                // database by accountId before the profile callback runs.
                String account = fromMember.member.account;
                if(account == null)
                {
                    account = OMSQLiteHelper.getInstance(context).getObjectById(OMAccount.class, fromMember.member.accountId).account;
                }
                listener.onClickProfilePicture(account);
                
            }
        });
    }

    /**
     * Sums every non-zero like count in the decoded map, notes whether any liker is an owned
     * member, and sizes and colours the heart. Returns true only when the total is above zero,
     * which tells bindItem to reserve height for the heart.
     */
    private boolean bindLikes(MessageHolder holder, OMObject msgObject) {
    	
    	StringBuilder likeString = holder.textBuilder;
    	// The holder's builder is reused, so it is cleared before each bind.
    	likeString.setLength(0);
    	long likes = 0;
        boolean mine = false;
        Map<Long, Long> likeMap = LikeEncoder.decode(msgObject.encodedLikes);
        for (Map.Entry<Long, Long> entry : likeMap.entrySet()) {
            long memberId = entry.getKey();
            Long l = entry.getValue();
            long v = (l == null ? 0 : l);
            if (v == 0) {
               continue;
            }
            likes += v;
            MemberInfo member = getMemberInfo(memberId);
            if (member != null) {
                if (member.member.owned) {
                    mine = true;
                }
            }
        }
        
        //the heart grows logarithmically with the like count
        double likeCount = Math.log10((likes == 0 ? 1 : likes) + 5) / Math.log10(5) * 13;
        // A total of 0 is treated as 1. For 0 likes, log10(6)/log10(5)*13 is about 14.5, giving 19
        // dp. For 5 likes the result is 23 dp. For 20 likes it is 31, which the cap below lowers
        // to 25.
        int heartSize = 5 + (int)likeCount;
        
        //limit the heart size to a maximum for usual cases
        heartSize = heartSize < maxHeartSizeDp ? heartSize : maxHeartSizeDp;
        
        int dp = Utils.dpToPx(heartSize, context);
        
        int measureSpecMode = View.MeasureSpec.getMode(dp);
        int size = View.MeasureSpec.getSize(dp);
        if (measureSpecMode == View.MeasureSpec.EXACTLY) {
            heartSize = size;
        } else if(measureSpecMode == View.MeasureSpec.AT_MOST) {
            heartSize = Math.min(dp, size);
        } else {
            heartSize = dp;
        }
        
        holder.likeHeart.getLayoutParams().height = heartSize;
        holder.likeHeart.getLayoutParams().width = heartSize;
        
        // Owned likes turn the heart red and other likes turn it pink. With no likes the heart
        // stays grey and the count is hidden.
        if (likes > 0) {
        	likeString.append(" x");
        	likeString.append(likes);
            holder.likeString.setText(likeString.toString());
            holder.likeString.setVisibility(View.VISIBLE);
            if (mine) {
                holder.likeString.setTextColor(context.getResources().getColor(R.color.oml_like_red));
                holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_red);
            }
            else
            {
                holder.likeString.setTextColor(context.getResources().getColor(R.color.oml_like_pink));
                holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_pink);
            }
            
            return true;
        }
        else
        {
            holder.likeString.setVisibility(View.GONE);
            holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_gray);
            
            return false;
       }
    }
    
    /**
     * Lays out the header and content for a row. A hidden header moves the content 55 dp left of
     * the timestamp edge and hides the name. A visible header shows the name, coloured by whether
     * the sender is owned, with a 10 dp margin.
     */
    private void bindSenderLayout(MessageHolder holder, int viewType, MemberInfo sender, OMObject item, boolean hidingHeader) {
        
        context.getResources();
        
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeStringParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeWrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        holder.likeString.setGravity(Gravity.RIGHT);
        
        if (hidingHeader) {
            holder.senderName.setVisibility(View.GONE);
            holder.timestamp.setVisibility(View.GONE);
            containerParams.leftMargin = Utils.dpToPx(55, context);
        }
        else {
            holder.senderName.setVisibility(View.VISIBLE);
            holder.timestamp.setVisibility(View.VISIBLE);
            
            if (sender.member.owned) {
                holder.senderName.setTextColor(context.getResources().getColor(R.color.oml_public_chat_sender_me_text));
            }
            else {
                holder.senderName.setTextColor(context.getResources().getColor(R.color.oml_public_chat_sender_text));
            }
            
            holder.senderName.setText(sender.member.name);
            containerParams.leftMargin = Utils.dpToPx(10, context);
            
        }

        containerParams.addRule(RelativeLayout.RIGHT_OF, (R.id.timestamp));
        
        // Audio rows centre the heart vertically, and other rows align it with the bottom of the
        // content. The value -1 equals RelativeLayout.TRUE.
        if(viewType == 9)
          likeWrapperParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        else
          likeWrapperParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content_wrapper);
        
        likeWrapperParams.addRule(RelativeLayout.RIGHT_OF, R.id.content_wrapper);
        
        likeStringParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.like_heart);
        likeStringParams.addRule(RelativeLayout.RIGHT_OF ,R.id.like_heart);
        
        holder.likeString.setLayoutParams(likeStringParams);
        
        //reserve room for the heart on the content's right and pull the heart wrapper back over it
       
        holder.likeHeartWrapper.measure(0, 0);
        int heartWidth = holder.likeHeartWrapper.getMeasuredWidth();
        
        // For example, a 60 px heart wrapper gives the content a 60 px right margin and the
        // wrapper a -60 px left margin, so the row width does not grow when the heart appears.
        int leftMarginWrapper = -heartWidth; 
        
        containerParams.rightMargin = heartWidth; 
        likeWrapperParams.leftMargin = leftMarginWrapper;
        
        holder.likeHeartWrapper.setLayoutParams(likeWrapperParams);
        holder.contentWrapper.setLayoutParams(containerParams);
    }
    
    /**
     * Shared by all holders and binds to post work back onto one looper thread. Background
     * playback and progress callbacks touch views only through it.
     */
    static final Handler handler = new Handler();
    
    @Override
    public void onViewRecycled(MessageHolder holder) {
        if(holder instanceof HiddenHolder)
        {
            return;
        }
        

        // Listeners are cleared so a recycled holder does not act for the message it showed
        // before.
        holder.itemView.setOnLongClickListener(null);
        holder.likeHeartWrapper.setOnLongClickListener(null);
        holder.likeHeartWrapper.setOnClickListener(null);
        if (holder instanceof AudioHolder) {
            AudioHolder audioHolder = (AudioHolder) holder;
            // The old task's progress listener is detached before the task is dropped. Otherwise
            // the task would keep updating this holder's views after it is rebound to another
            // message.
            audioHolder.removeListener();
            audioHolder.playbackTask = null;
            audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_public_playaudio);
            audioHolder.progressBar3.setProgress(0);
        }
        
        super.onViewRecycled(holder);
        
    }
    
    /**
     * Holds the play button, the audio progress bar and the playback state for one audio row.
     * playbackTask is null until the first play and again after playback completes or the holder
     * is recycled.
     */
    static class AudioHolder extends MessageHolder {
      
    	ImageView playButton;
    	ProgressBar progressBar3;
    	 public AudioPlayTask playbackTask;
    	 public AudioPlayTask.OnTaskListener playbackListener;
    	 byte[] audioHash;
    	
        public void removeListener() {
            if (playbackTask != null && playbackListener != null) {
                playbackTask.removeListener(playbackListener);
            }
        }

        public void addListener() {
            if (playbackTask != null) {
            	playbackTask.addListener(playbackListener);
            }
        }

        /**
         * The listener is moved from the old task to the new one in this order, so only one task
         * updates the views at a time.
         */
        public void setNewTask(AudioPlayTask task) {
            removeListener();
            playbackTask = task;
            progressBar3.setProgress(task.getProgress());
            playButton.setImageResource(R.drawable.omp_btn_gamechat_public_pause);
            addListener();
            
        }

        public AudioHolder(View v) {
            super(v);
           
            playButton =(ImageView)v.findViewById(R.id.image);
            progressBar3 = (ProgressBar)v.findViewById(R.id.audio_progress_bar);
           
            playbackListener = new AudioPlayTask.OnTaskListener() {
				
				@Override
				public void onProgressChanged(final int progress) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							 progressBar3.setProgress(progress);
							 // At 100% the button and bar are reset and the task is dropped, so
							 // the next tap builds a new player.
							 if(progress == 100)
							 {
								 playButton.setImageResource(R.drawable.omp_btn_gamechat_public_playaudio);
								 progressBar3.setProgress(0);
								 playbackTask = null;
								 
							 }
							
						}
					});
				}
			};
            
     }
   }

    
    /**
     * Holds the album view that draws a run of grouped pictures in one row.
     */
    static class PhotoAlbumHolder extends MessageAdapterBase.MessageHolder {
        ImageFlowView album;
        

        public PhotoAlbumHolder(View v) {
            super(v);
            album = (ImageFlowView) v.findViewById(R.id.image);
        }
    }
    
    /**
     * Holder for pictures drawn inside an earlier album. Binding and recycling skip it.
     */
    static class HiddenHolder extends MessageAdapterBase.MessageHolder {
        public HiddenHolder(View v) {
            super(v);
        }
    }

    /**
     * Shape of the JSON in server metadata. Only the "n" key, the display name, is read.
     */
    static class PublicChatSender {
        @JsonField("n")
        public String name;
    }

    /**
     * Returns the last bound row, or the row of the most recent long press when one followed it.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    private int position;
    
    private boolean isHeaderHidden(OMObject nextItem, OMObject item) {
        return false;
    }
}
