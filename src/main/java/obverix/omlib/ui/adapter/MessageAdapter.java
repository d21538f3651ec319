/*
 * Adapts a cursor of chat messages into chat bubble views, one row per message. Each row's type
 * string is mapped to a numeric view type. Consecutive pictures from one sender are folded into a
 * single album row, and the other pictures in that run get an empty hidden holder. Binding first
 * fills the type-specific content, then applies the shared decoration in bindItem: like heart,
 * grouping, bubble side, upload progress and read receipts. Helpers that look at neighbouring rows
 * move the shared cursor and put it back, and audio is fetched on worker threads, with results
 * posted through uiHandler.
 */
package obverix.omlib.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import obverix.imaging.Logger;
import android.support.v4.content.ContextCompat;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class MessageAdapter extends MessageAdapterBase {
    public static final String TAG = "MessageAdapter";

    /**
     * When false, canAggregatePictures never merges pictures, so each picture gets its own album
     * row of one photo.
     */
    private boolean aggregatePictures = true;

    /**
     * Scratch objects that are reused across calls and overwritten each time, so a reference to
     * one is only valid until the next bind or view-type lookup.
     */
    final OMObject nextObject = new OMObject();
    final OMObject currentObject = new OMObject();
    final OMObject previousObject = new OMObject();

    private LayoutInflater inflater;
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class;
     * worker threads in the audio code post their view updates through it.
     */
    static final Handler uiHandler = new Handler();
    /**
     * Margin in dp that bubble layouts add on the side away from the sender, converted with
     * Utils.dpToPx before use.
     */
    public static final int SIDE_MARGIN = 50;

    /**
     * Used only by playAudio to fetch the audio blob file for a hash.
     */
    private OmletApi omletApi;

    public MessageAdapter(Cursor cursor, Context c, OnMessageAdapterListener listener, LayoutInflater inflater) {
        super(cursor, c, listener);
        this.inflater = inflater;
        omletApi = OmlibApiManager.getInstance(c);
        initScreenMetrics();
    }

    /**
     * Display size in pixels, read once in the constructor, used to size canvas images and album
     * layouts.
     */
    private int screenWidth2;
    private int screenHeight2;
    private void initScreenMetrics() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth2 = metrics.widthPixels;
        screenHeight2 = metrics.heightPixels;
    }


    /**
     * Reads this row and the row before it into the scratch objects. It returns 0 (hidden) when
     * this picture joins the album of an earlier row, and otherwise the type from viewTypeFor. The
     * cursor is moved back to its original position on both paths because binding reads from the
     * same cursor.
     */
    @Override
    public int getItemViewType(int position) {
        int originalPosition = cursor.getPosition();
        cursor.moveToPosition(position);

        reader.readObject(cursor, currentObject);
        OMObject current = currentObject;
        OMObject previous = null;
        // At row 0 there is no previous row, previous stays null and canAggregatePictures returns
        // false.
        if (cursor.moveToPrevious()) {
            reader.readObject(cursor, previousObject);
            previous = previousObject;
        }

        // For example, rows 4 and 5 are both pictures from one sender 50 seconds apart, so row 5
        // returns 0 and is drawn inside row 4's album.
        if (canAggregatePictures(current, previous)) {
            cursor.moveToPosition(originalPosition);
            return 0;
        } else {
            cursor.moveToPosition(originalPosition);
            return viewTypeFor(current.type);
        }
    }

    /**
     * Only sets the flag; rows already laid out keep their view types until the adapter rebinds
     * them.
     */
    public void setAggregatePictures(boolean b) {
        aggregatePictures = b;
    }

    /**
     * Requires both objects, an equal senderId and both types "picture". The previous row's
     * serverTimestamp minus the current row's must be below 120000 ms. A negative difference also
     * passes the test.
     */
    private boolean canAggregatePictures(OMObject current, OMObject previous) {
        if (current == null || previous == null)
            return false;
        if (!current.senderId.equals(previous.senderId))
            return false;
        if ("picture".equals(previous.type) && "picture".equals(current.type)) {
            // Example: previous at 1,000,000 and current at 950,000 give 50,000, which is under
            // 120,000, so the two aggregate if the flag is on.
            long timeDiff = previous.serverTimestamp - current.serverTimestamp;
            return aggregatePictures && timeDiff < 120000L; // within two minutes
        }
        return false;
    }

    /**
     * Unknown types fall through to 1 and are shown as text. Both "app" and "rdl" map to the story
     * layout, and "!member" and ":removal" map to the centred notice layout.
     */
    private int viewTypeFor(String objType){
        if (objType.equals("picture")) {
            return 2;
        } else if (objType.equals("canvas")) {
            return 3;
        } else if (objType.equals("sticker")) {
            return 6;
        } else if (objType.equals("text")) {
            return 1;
        } else if (objType.equals("animated_gif")) {
            return 4;
        } else if (objType.equals("app") || objType.equals("rdl")) {
            return 5;
        } else if (objType.equals("!member") || objType.equals(":removal")) {
            return 7;
        } else if (objType.equals("location")) {
          return 8;
        } else if (objType.equals("audio")) {
          return 9;
        }
        return 1; // treat as text
    }

    /**
     * Type 0 gets a bare hidden layout. Every other type inflates the shared bubble base and then
     * attaches a type-specific layout into its content container. Types without a case throw.
     */
    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View v = inflater.inflate(R.layout.oml_chat_item_hidden, parent, false);
                return new HiddenHolder(v);
        }


        // The base layout holds the profile picture, timestamp, like heart and bubble wrapper that
        // MessageHolder and bindItem use.
        View root = inflater.inflate(R.layout.oml_chat_item_base, parent, false);
        LinearLayout content = (LinearLayout)root.findViewById(R.id.content);

        switch (viewType) {
            case 1:
            case 7:
                inflater.inflate(R.layout.oml_chat_item_text, content, true);
                // Text (1) and membership events (7) share the text layout; case 7 of binding then
                // restyles it as a centred notice.
                return new MessageAdapterBase.TextHolder(root);
            case 2:
                inflater.inflate(R.layout.oml_chat_item_photo_album, content, true);
                return new PhotoAlbumHolder(root);
            case 3:
            case 4:
            case 6:
            case 8:
                // Canvas, GIF, sticker and location rows all show a single ImageView.
                inflater.inflate(R.layout.oml_chat_item_image, content, true);
                return new MessageAdapterBase.ImageHolder(root);
            case 5:
                inflater.inflate(R.layout.oml_chat_item_story, content, true);
                return new MessageAdapterBase.StoryHolder(root);
            case 9:
                inflater.inflate(R.layout.oml_chat_item_audio, content, true);
                return new AudioHolder(root);
        }

        throw new IllegalArgumentException("Could not find view of type: " + viewType);
    }

    /**
     * Reads the row at the cursor's position, resolves the sender (falling back to an empty
     * member), peeks at the next row, binds the type-specific content and then calls bindItem.
     * Membership rows return early and skip bindItem.
     */
    @Override
    public void onBindViewHolder(final MessageHolder holder, Cursor cur) {

        if (holder instanceof HiddenHolder) {
            return;
        }
        // Stored in the field that getPosition exposes.
        position = cur.getPosition();
        final OMObject item = new OMObject();
        reader.readObject(cur, item);
        MemberInfo member = getMemberInfo(item.senderId);
        if (member == null) {
            member = new MemberInfo();
            member.member = new OMMemberOfFeed();
        }

        // Uses viewTypeFor rather than getItemViewType, which is fine because hidden holders
        // returned before this point.
        int type = viewTypeFor(item.type);

        // Peeks one row ahead so bindItem can decide whether this message is grouped with the next
        // one. At the last row moveToNext fails and nextObject stays null.
        OMObject nextObject = null;
        if (cur.moveToNext()) {
            nextObject = this.nextObject;
            // Only the three fields startsNewGroup needs are read, straight from cursor columns 1,
            // 2 and 3, instead of a full readObject.
            nextObject.senderId = cur.getLong(1);
            nextObject.type = cur.getString(2);
            nextObject.serverTimestamp  = cur.getLong(3);
            // Moves back so the cursor again points at the row being bound.
            cur.moveToPrevious();
        }
        final String senderName = member.member.name;
        
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickItemView(item);
            }
        });
        switch (type) {
            case 1: // text
                bindText((TextHolder) holder, item);
                break;
            case 2: // album
              PhotoAlbumHolder albumHolder = (MessageAdapter.PhotoAlbumHolder)holder;
              // Collects this row's picture plus the following pictures that getItemViewType hid.
              List<OMObject> task = getPhotosForAlbum(cur, position);


              // Target album height as a fraction of screen width: on a 1080-pixel-wide screen
              // this gives round(594.0) = 594 pixels.
              float oneHeightPerWidth=0.55f;

              ImageFlowView.PhotoAggregationHelper aggrHelper = new ImageFlowView.PhotoAggregationHelper();
              ImageFlowView.PhotoAggregationHelper.Results results = aggrHelper.computeLayoutParameters( Math.round(oneHeightPerWidth * screenWidth2), task);
              albumHolder.photoFlowView.setContent( screenWidth2, screenHeight2, results, task);


              ((PhotoAlbumHolder) holder).photoFlowView.setmLongClickCallback(new ImageFlowView.LongClickCallback() {
                  @Override
                  public void onLongClick() {
                      holder.itemView.performLongClick();
                  }
              });
              albumHolder.photoFlowView.setOnPictureClickListener(new ImageFlowView.OnPictureClickListener() {
                      @Override
                      public void onPicureClicked(OMObject obj) {
                          listener.onClickPicture(obj);
                      }
                  });
              break;
            case 3: // canvas
                {
                    ImageHolder ih = (ImageHolder)holder;

                    // Returning false leaves the long press unconsumed, so it is not handled by
                    // the image itself.
                    ih.image.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            return false;
                        }
                    });

                    int h, w;
                    byte[] thumbnailHash = item.thumbnailHash;
                    final byte[] fullsizeHash = item.fullsizeHash;
                    final long messageId = item.id;

                    ih.image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clicks do nothing until the message carries a full-size hash.
                            if (fullsizeHash != null)
                                listener.onClickPicture(item);
                        }
                    });

                    // Resize to fit.
                    if (item.fullsizeHeight == null || item.fullsizeWidth == null) {
                        h = ViewGroup.LayoutParams.WRAP_CONTENT;
                        w = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (item.fullsizeWidth > item.fullsizeHeight) {
                        // Landscape example: screen width 1080 and a 800x600 image give w = 540
                        // and h = round(540*600/800) = 405.
                        w = Math.round(.5f * screenWidth2);
                        h = Math.round(((float)w)*item.fullsizeHeight/item.fullsizeWidth);
                    } else {
                        // Portrait example: screen height 1920 and a 600x900 image give h = 768
                        // and w = round(768*600/900) = 512.
                        h = Math.round(0.4f * screenHeight2);
                        w = Math.round(((float)h)*item.fullsizeWidth/item.fullsizeHeight);
                    }
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(w, h);
                    ih.image.setLayoutParams(ilp);

                    Uri thumbnailUri = OmletModel.Blobs.uriForBlob(context, item.thumbnailHash);
                    Glide.with(context).load(thumbnailUri).centerCrop().into(ih.image);
                }
                break;
            case 4:
                // Animated GIFs load from the blob named by gifHash and are decoded as a GIF by
                // Glide.
                Uri gifUri = OmletModel.Blobs.uriForBlob(context, item.gifHash);
                Glide.with(context).load(gifUri).asGif().centerCrop().into(((ImageHolder)holder).image);
                break;
            case 5: // story
                bindStory((StoryHolder) holder, item);
                break;
            case 6: // sticker
                bindImage(item, holder);
                break;
            case 7: // membership
                // Membership events are shown as a centred italic line with no bubble.
                TextHolder th = (TextHolder)holder;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)th.text.getLayoutParams();
                RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.content.setLayoutParams(rlparams);
                th.text.setTypeface(null, Typeface.ITALIC);
                th.text.setText(item.text);
                params.gravity = Gravity.CENTER;
                ((TextHolder)holder).text.setLayoutParams(params);

                // Hide the bubble decorations.
                holder.itemView.setBackgroundDrawable(null);
                holder.profilePic.setVisibility(View.GONE);
                holder.readReceipt.setVisibility(View.GONE);
                holder.timestamp.setVisibility(View.GONE);
                holder.chatBubbleTailLeft.setVisibility(View.GONE);
                holder.chatBubbleTailRight.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.INVISIBLE);

                // Returning here skips bindItem, so these rows get no likes, read receipt or click
                // wiring beyond the item click set above.
                return;
            case 8: // location
                // Formatted as "latitude,longitude" for both the geo URI query and its label.
                final String location = item.latitude + "," + item.longitude;
                ImageHolder ih = (ImageHolder)holder;
                ih.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label in parentheses after the query coordinates names the sender,
                        // for example "Ann's location".
                        Uri launch = Uri.parse("geo:"+location+"?q="+location+"("+senderName+"'s location)");
                        Intent intent = new Intent(Intent.ACTION_VIEW, launch);
                        context.startActivity(intent);
                    }
                });
                // Builds the static map request by appending the coordinates and a sensor flag to
                // BASE_GMAPS_URL.
                Glide.with(context).load(BASE_GMAPS_URL+item.latitude+","+item.longitude+"&sensor=false").centerCrop().into(ih.image);
                break;
            case 9:
                final AudioHolder audioHolder = ((AudioHolder)holder);
                final byte[] audioHash = item.audioHash;
                // A recycled holder may still hold a task for a different audio message; its
                // listener is detached and the play button and progress are reset so the old
                // playback does not drive this row.
                if (audioHolder.linkTask != null && !Arrays.equals(audioHolder.audioHash, audioHash)) {
                    audioHolder.removeListener();
                    audioHolder.linkTask = null;
                    audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_private_playaudio);
                    audioHolder.progressBar2.setProgress(0);
                }
                // Recorded so a fetch that finishes later can tell whether this holder still shows
                // the same audio.
                audioHolder.audioHash = audioHash;
                audioHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a task attached, the button toggles: a playing task is paused, and
                        // a paused one resumes and is run again on a fresh thread.
                        if (audioHolder.linkTask != null) {
                            if (audioHolder.linkTask.isAudioPlaying()){
                                audioHolder.linkTask.pauseAudio();
                                audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_private_playaudio);
                            } else {
                                audioHolder.linkTask.playAudio();
                                audioHolder.playButton.setImageResource(R.drawable.omp_btn_gamechat_private_pause);
                                new Thread(audioHolder.linkTask).start();
                            }
                        } else {
                            // new audio to play.
                            audioHolder.playButton.setEnabled(false);
                            // Fetching the blob and preparing the player are blocking calls, so
                            // they run off the UI thread while the button stays disabled.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final MediaPlayer mp  = playAudio(audioHash);
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Re-enabled even when playback failed, so the user
                                            // can try again.
                                            audioHolder.playButton.setEnabled(true);
                                            if (mp == null) {
                                                return;
                                            }
                                            AudioPlayTask linkTask = new AudioPlayTask(mp);
                                            // The holder may have been rebound to another message
                                            // during the fetch; the task is then not attached, but
                                            // it still plays.
                                            if (Arrays.equals(audioHolder.audioHash, audioHash)) {
                                                audioHolder.setNewTask(linkTask);
                                            }
                                            new Thread(linkTask).start();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
                break;
        }
        // Shared decoration for every bubble type; nextObject is the scratch object filled above
        // or null at the last row.
        bindItem(holder, type, member, item, nextObject, position);
    }


    // Collects the pictures grouped with the one at the given position, then restores the cursor.
    public List<OMObject> getPhotosForAlbum(Cursor cursor, int position ) {
        // Returns pictures in reverse cursor order because later rows are added at the front. For
        // example, album rows 5, 6 and 7 yield [7, 6, 5].
        LinkedList<OMObject> photosThisHandled = new LinkedList<>();
        cursor.moveToPosition(position);
        OMObject prevObj;
        OMObject obj = reader.readObject(cursor);
        if ("picture".equals(obj.type)) {
            photosThisHandled.add(obj);
        }

        prevObj = obj;
        // Walks forward while each row can be aggregated with the row before it, the same pairing
        // getItemViewType uses to hide rows. The first row that breaks the run ends the walk.
        while (cursor.moveToNext()) {
            obj = reader.readObject(cursor);
            if (canAggregatePictures(obj, prevObj)) {
                photosThisHandled.addFirst(obj);
            } else {
                break;
            }
            prevObj = obj;
        }

        // Restores the cursor to the album row for the caller, which keeps reading at this
        // position.
        cursor.moveToPosition(position);
        return photosThisHandled;
    }

    /**
     * Runs on a worker thread: downloads or locates the audio blob, creates and prepares a
     * MediaPlayer on the music stream and starts it. It returns null after logging on I/O or
     * network failure.
     */
    private MediaPlayer playAudio(byte[] audioHash) {
        MediaPlayer mp = null;
        try {
            AudioManager aMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int volume = aMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float actualVolume = ((float)volume)/aMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: volume 2 of max 15 is 0.133, below 0.15, so the stream is set to its
            // current level with FLAG_SHOW_UI, which shows the system volume panel.
            if (actualVolume < 0.15) {
                aMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
            }
            File audioDownloaded = omletApi.blobs().getBlobForHash(audioHash, true, null);
            FileInputStream fis = new FileInputStream(audioDownloaded);
            try {
                // The byte count from available() is passed as the data length to setDataSource.
                long s = fis.available();
                FileDescriptor fd = fis.getFD();
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(fd, 0, s);
            } finally {
                // MediaPlayer keeps its own reference to the data, so the stream can be closed
                // once setDataSource returns.
                fis.close();
            }

            // prepare blocks until the player is ready, which is acceptable here because this
            // method runs off the UI thread.
            mp.prepare();
            mp.start();

            return mp;
        } catch (IOException ex) {
            Logger.warn(TAG, "Audio playback error", ex);
            // On I/O failure a player that was already created is released before null is
            // returned.
            if (mp != null) {
                mp.release();
            }
        } catch (NetworkException ne) {
            Logger.warn(TAG, "Audio playback error", ne);
        }
        return null;
    }

    /**
     * Applies likes, grouping, bubble side, the timestamp or upload progress, read receipts and
     * click handlers. Own messages (member.member.owned) use the right-aligned layout and others
     * the left-aligned one. Layout params are rebuilt on every bind because holders are recycled
     * between both sides.
     */
    private void bindItem(MessageHolder holder, int type, MemberInfo member, OMObject item, OMObject nextItem, final int position) {
        final long objId = item.id;
        bindLikes(holder, item);

        // True when this message and the next one form one visual run, in which case the spacer,
        // timestamp and profile picture are hidden.
        boolean grouped = startsNewGroup(nextItem, item);
        if (grouped) {
            holder.aggregatorSpacer.setVisibility(View.GONE);
            holder.timestamp.setVisibility(View.GONE);
            holder.profilePic.setVisibility(View.GONE);
        } else {
            holder.aggregatorSpacer.setVisibility(View.VISIBLE);
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.profilePic.setVisibility(View.VISIBLE);
        }

        if (member.member.owned) {
            applyOwnBubbleLayout(holder, type, grouped);
        } else {
            applyOtherBubbleLayout(holder, type, member, item, grouped);
        }

        // attachmentProgress holds an upload fraction keyed by message id; while an entry exists
        // the timestamp slot shows a percentage instead of a time.
        Float progress = attachmentProgress.get(item.id);
        if (progress != null) {
            holder.timestamp.setText(String.format("%.1f%%", 100*progress));
            if (progress > 0) {
                holder.progressBar.clearAnimation();
                // Measuring with zero specs (UNSPECIFIED) gives the bubble's natural width, which
                // the progress bar scales against.
                holder.contentBubbleWrapper.measure(0, 0);
                int pixelWidth = holder.contentBubbleWrapper.getMeasuredWidth();
                // Example: progress 0.375 on a 400-pixel bubble shows "37.5%" and a 150-pixel-wide
                // bar.
                RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams((int)(pixelWidth *progress), ViewGroup.LayoutParams.MATCH_PARENT);
                pbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                pbParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                if (member.member.owned)
                    pbParams.leftMargin = Utils.dpToPx(4, context);
                else
                    pbParams.rightMargin = Utils.dpToPx(4, context);
                holder.progressBar.setLayoutParams(pbParams);
            } else {
                // At zero progress the bar fills the bubble and pulses with the progress animation
                // instead of growing.
                RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                pbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                pbParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                if (member.member.owned)
                    pbParams.leftMargin = Utils.dpToPx(4, context);
                else
                    pbParams.rightMargin = Utils.dpToPx(4, context);
                holder.progressBar.setLayoutParams(pbParams);
                if (!hasBubble(type)) {
                    holder.progressBarWrapper.setVisibility(View.GONE);
                } else {
                    holder.animation = AnimationUtils.loadAnimation(context, R.anim.oml_progress_bar);
                    holder.progressBarWrapper.setVisibility(View.VISIBLE);
                    holder.progressBar.startAnimation(holder.animation);
                }
            }
            // Applied after both branches, so the wrapper is shown for every bubble type while
            // progress is tracked and hidden for stickers.
            if (!hasBubble(type)) {
                holder.progressBarWrapper.setVisibility(View.GONE);
            } else {
                holder.progressBarWrapper.setVisibility(View.VISIBLE);
            }
        } else if (item.messageStatus.intValue() == 1) {
            // messageStatus 1 marks a message still being sent: "..." replaces the time and the
            // progress animation runs on bubble types.
            holder.timestamp.setText("...");
            if (!hasBubble(type)) {
                holder.progressBarWrapper.setVisibility(View.GONE);
            } else {
                holder.animation = AnimationUtils.loadAnimation(context, R.anim.oml_progress_bar);
                holder.progressBarWrapper.setVisibility(View.VISIBLE);
                holder.progressBar.startAnimation(holder.animation);
            }
        } else {
            // Settled messages show the formatted server time and stop any progress animation left
            // from a previous bind.
            holder.timestamp.setText(dateFormatter.formatMessageTimestamp(item.serverTimestamp));
            holder.progressBarWrapper.setVisibility(View.GONE);
            holder.progressBar.clearAnimation();
        }


        // Read receipts appear only on the sender's own, non-grouped messages. readCount starts at
        // 0, and the receipt is shown when readCount equals the number of other members: with 3
        // others, all 3 of them must have lastRead at or after the message time.
        holder.readReceipt.setVisibility(View.GONE);
        // When the feed has no other members, both counts stay 0 and the receipt shows. A member
        // whose MemberInfo is null adds to otherCount but never to readCount, so it keeps the
        // receipt hidden.
        if (member.member.owned) {
            int readCount = 0;
            int otherCount = 0;
            for (Map.Entry<Long, MemberInfo> m : getMembers()) {
                if (m.getKey().equals(item.senderId)) {
                    continue;
                }
                otherCount++;
                MemberInfo mi = m.getValue();
                if ( mi != null &&  mi.member.lastRead >= item.serverTimestamp) {
                    readCount++;
                }
            }

            if (readCount == otherCount && !grouped){
                holder.readReceipt.setVisibility(View.VISIBLE);
            }
        }

        holder.likeHeartWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickLikeHeart(objId);
            }
        });
        holder.likeHeartWrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClickLikeHeart(objId);
                return true;
            }
        });


        // Long press records this row's position for getPosition and returns false, so the press
        // is not consumed here.
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setPosition(position);
                return false;
            }
        });

        if (member.member.owned) {
            holder.profilePic.setOnClickListener(null);
            holder.senderName.setOnClickListener(null);
        } else {
            // When the cached member has no account string, it is loaded from the database by
            // accountId at click time, on the UI thread.
            holder.profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String account = member.member.account;
                    if (account == null) {
                        OMSQLiteHelper helper = OMSQLiteHelper.getInstance(MessageAdapter.this.context);
                        account = helper.getObjectById(OMAccount.class, member.member.accountId).account;
                    }
                    listener.onClickProfilePicture(account);
                }
            });
            holder.senderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the sender name behaves like tapping the profile picture.
                    holder.profilePic.performClick();
                }
            });
        }
    }

    /**
     * Static map request prefix; callers append "latitude,longitude&sensor=false".
     */
    public static final String BASE_GMAPS_URL = "http://maps.googleapis.com/maps/api/staticmap?zoom=18&size=560x240&markers=size:mid|color:red|";

    /**
     * Decodes the member-to-count like map, builds one line per known liker and sizes and tints
     * the heart by the total count. Returns true when there is at least one like.
     */
    private boolean bindLikes(MessageHolder holder, OMObject item) {
        long likeCount = 0;
        int itemLikeCount = 0;
        boolean ownLiked = false;

        StringBuilder builder = holder.textBuilder;
        builder.setLength(0);

        // Entries with a null or zero count are ignored, so they affect neither the heart size nor
        // the text.
        Map<Long, Long> likes = LikeEncoder.decode(item.encodedLikes);
        for (Map.Entry<Long, Long> e : likes.entrySet()) {
            long key = e.getKey();
            Long liked = e.getValue();
            long val = 0;
            if (liked != null) {
                val += liked;
            }
            if (val != 0) {
                itemLikeCount++;
                likeCount += val;
                // Likes from senders not in the member map still count toward likeCount but get no
                // line of text.
                MemberInfo member = getMemberInfo(key);
                if (member == null)
                    continue;
                if (builder.length() > 0) {
                    builder.append("\n");
                }

                if (member.member.owned) {
                    ownLiked = true;
                    builder.append(context.getString(R.string.you_like_this));
                } else {
                    builder.append(context.getString(R.string.someone_likes_this, member.member.name));
                }
                // Multiple likes from one member are shown with a suffix, for example " x3".
                if (val > 1) {
                    builder.append(" x").append(val);
                }
            }
        }

        // Scale the heart with the total like count.
        double dimensionAlpha = Math.log10(5 + (likeCount == 0 ? 1 : likeCount)) / Math.log10(5) * 13 + 5;
        // The heart grows logarithmically with likeCount; zero is treated as 1. Example: 0 or 1
        // like gives log10(6)/log10(5)*13+5 = 19.47, which truncates to 19 dp, and 20 likes give
        // 2*13+5 = 31 dp.
        int dimension = (int)dimensionAlpha;
        int dpDimension = Utils.dpToPx(dimension, context);
        // The pixel count is read as a MeasureSpec; values below 2^30 have mode UNSPECIFIED, so
        // the last branch keeps dpDimension.
        int mode = View.MeasureSpec.getMode(dpDimension);
        int size = View.MeasureSpec.getSize(dpDimension);

        if (mode == View.MeasureSpec.EXACTLY) {
            dimension = size;
        } else if (mode == View.MeasureSpec.AT_MOST) {
            dimension = Math.min(dpDimension, size);
        } else {
            dimension = dpDimension;
        }
        // Writes straight into the existing layout params; the next layout pass picks up the new
        // size.
        holder.likeHeart.getLayoutParams().height = dimension;
        holder.likeHeart.getLayoutParams().width  = dimension;
        if (likeCount > 0) {
            holder.likeString.setText(builder.toString());
            holder.likeString.setVisibility(View.VISIBLE);

            // The heart is red when the viewer is among the likers, pink for others' likes only,
            // and gray with no likes.
            if (ownLiked) {
                holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_red);
            } else {
                holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_pink);
            }
            return true;
        } else {
            holder.likeString.setVisibility(View.GONE);
            holder.likeHeart.setImageResource(R.drawable.omp_btn_chat_like_gray);
            return false;
        }
    }

    /**
     * Right-aligned layout for the viewer's own messages, with no sender name, profile picture or
     * left tail. The accent colour and right tail depend on grouping.
     */
    private void applyOwnBubbleLayout(MessageHolder holder, int type, boolean grouped) {
        Resources r = context.getResources();
        Drawable accentBar = ContextCompat.getDrawable(context, R.drawable.oml_chat_bubble_accent_bar);
        RelativeLayout.LayoutParams contentParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeWrapperParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams senderWrapperParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.senderName.setVisibility(View.GONE);
        holder.profilePic.setVisibility(View.GONE);
        holder.chatBubbleTailLeft.setVisibility(View.GONE);
        holder.likeString.setGravity(Gravity.LEFT);

        // The bubble background is tinted in place with a MULTIPLY filter on each bind.
        holder.contentBubbleWrapper.getBackground()
                .setColorFilter(r.getColor(R.color.oml_chat_bubble_background), PorterDuff.Mode.MULTIPLY);

        // Grouped messages get the plain own colour and no tail; the last message of a run gets
        // the accent colour and the tail.
        if (grouped) {
            accentBar.setColorFilter(r.getColor(R.color.oml_chat_bubble_me), PorterDuff.Mode.MULTIPLY);
            holder.chatBubbleTailRight.setVisibility(View.GONE);
        } else {
            accentBar.setColorFilter(r.getColor(R.color.oml_chat_bubble_me_accent), PorterDuff.Mode.MULTIPLY);
            holder.chatBubbleTailRight.setVisibility(View.VISIBLE);
        }
        accentBar.setFilterBitmap(true);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (hasBubble(type)) {
                holder.accentBar.setBackgroundDrawable(accentBar);
            } else {
                holder.accentBar.setBackgroundDrawable(null);
                holder.chatBubbleTailRight.setVisibility(View.GONE);
                holder.contentBubbleWrapper.setBackgroundColor(0);
            }
        } else {
            if (hasBubble(type)) {
                holder.accentBar.setBackground(accentBar);
            } else {
                holder.accentBar.setBackground(null);
                holder.chatBubbleTailRight.setVisibility(View.GONE);
                holder.contentBubbleWrapper.setBackgroundColor(0);
            }
        }
        // SIDE_MARGIN on the left keeps own bubbles away from the other side of the screen.
        contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        contentParams.leftMargin = Utils.dpToPx(SIDE_MARGIN, context);
        contentParams.rightMargin = Utils.dpToPx(6, context);

        // The like text sits below the bubble to the left of the heart, and the heart is aligned
        // to the bubble's right edge.
        likeWrapperParams.addRule(RelativeLayout.BELOW, R.id.content_bubble_wrapper);
        likeWrapperParams.addRule(RelativeLayout.LEFT_OF, R.id.like_heart_wrapper);
        likeWrapperParams.rightMargin = Utils.dpToPx(7, context);

        likeParams.addRule(RelativeLayout.BELOW, R.id.content_bubble_wrapper);
        likeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.content_bubble_wrapper);

        senderWrapperParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        senderWrapperParams.leftMargin = Utils.dpToPx(SIDE_MARGIN, context);
        senderWrapperParams.rightMargin = Utils.dpToPx(12, context);

        holder.senderWrapper.setLayoutParams(senderWrapperParams);
        holder.contentBubbleWrapper.setLayoutParams(contentParams);
        holder.likeHeartWrapper.setLayoutParams(likeParams);
        holder.likeString.setLayoutParams(likeWrapperParams);

    }

    /**
     * Left-aligned layout for other members' messages. Non-grouped rows show the tail, the
     * sender's profile picture and a colour from the member. Grouped rows hide them and indent the
     * bubble to line up with the rows above.
     */
    private void applyOtherBubbleLayout(MessageHolder holder, int type, MemberInfo member, OMObject item, boolean grouped) {
        Resources r = context.getResources();

        Drawable accentBar = ContextCompat.getDrawable(context, R.drawable.oml_chat_bubble_accent_bar);

        RelativeLayout.LayoutParams contentParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeWrapperParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams likeParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams senderWrapperParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);


        holder.chatBubbleTailRight.setVisibility(View.GONE);
        holder.likeString.setGravity(Gravity.LEFT);

        holder.contentBubbleWrapper.getBackground()
                .setColorFilter(r.getColor(R.color.oml_chat_bubble_background), PorterDuff.Mode.MULTIPLY);

        if (grouped) {
            accentBar.setColorFilter(r.getColor(R.color.oml_chat_bubble_background), PorterDuff.Mode.MULTIPLY);
            holder.chatBubbleTailLeft.setVisibility(View.GONE);
            // The bubble is flush to left, so leave room for profile margin
            holder.senderName.setVisibility(View.GONE);
            holder.timestamp.setVisibility(View.GONE);
            holder.profilePic.setVisibility(View.GONE);

            // 55 dp of left margin stands in for the hidden profile picture column so grouped
            // bubbles line up with the first one.
            contentParams.leftMargin = Utils.dpToPx(55, context);
        } else {
            // A member colour of 0 leaves the accent bar with no tint.
            if (member.color != 0) {
                accentBar.setColorFilter(member.color, PorterDuff.Mode.MULTIPLY);
            }
            holder.chatBubbleTailLeft.setVisibility(View.VISIBLE);

            holder.senderName.setVisibility(View.VISIBLE);
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.profilePic.setAccountInfo(member.member.accountId,
                    member.member.name, member.thumbnailUri);

            // With one active member or fewer, the sender name is cleared.
            if (getActiveMemberCount() <= 1) {
                holder.senderName.setText(null);
            } else {
                holder.senderName.setText(member.member.name);
            }
            contentParams.leftMargin = Utils.dpToPx(10, context);
        }
        accentBar.setFilterBitmap(true);

        // Same API split as the own layout: setBackground is used only from JELLY_BEAN on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (hasBubble(type)) {
                holder.accentBar.setBackgroundDrawable(accentBar);
            } else {
                holder.accentBar.setBackgroundDrawable(null);
                holder.chatBubbleTailLeft.setVisibility(View.GONE);
                holder.contentBubbleWrapper.setBackgroundColor(0);
            }
        } else {
            if (hasBubble(type)) {
                holder.accentBar.setBackground(accentBar);
            } else {
                holder.accentBar.setBackground(null);
                holder.chatBubbleTailLeft.setVisibility(View.GONE);
                holder.contentBubbleWrapper.setBackgroundColor(0);
            }
        }

        // Mirrors the own layout: SIDE_MARGIN is on the right, away from the sender.
        contentParams.rightMargin = Utils.dpToPx(SIDE_MARGIN, context);

        likeWrapperParams.addRule(RelativeLayout.BELOW, R.id.content_bubble_wrapper);
        // The like text sits to the right of the heart, and the heart is aligned to the bubble's
        // left edge.
        likeWrapperParams.addRule(RelativeLayout.RIGHT_OF, R.id.like_heart_wrapper);
        likeWrapperParams.leftMargin = Utils.dpToPx(7, context);

        likeParams.addRule(RelativeLayout.BELOW, R.id.content_bubble_wrapper);
        likeParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.content_bubble_wrapper);

        // The sender name sits next to the profile picture.
        senderWrapperParams.addRule(RelativeLayout.RIGHT_OF, R.id.profile_pic);
        senderWrapperParams.rightMargin = Utils.dpToPx(SIDE_MARGIN, context);
        senderWrapperParams.leftMargin = Utils.dpToPx(10, context);

        holder.senderWrapper.setLayoutParams(senderWrapperParams);
        holder.contentBubbleWrapper.setLayoutParams(contentParams);
        holder.likeHeartWrapper.setLayoutParams(likeParams);
        holder.likeString.setLayoutParams(likeWrapperParams);

    }

    /**
     * Stickers (type 6) are the only type drawn without a bubble background, accent bar or tail.
     */
    private boolean hasBubble(int type) {
        return type != 6;
    }

    /**
     * Drops listeners and the profile bitmap so a recycled holder does not act for, or show, the
     * message it was last bound to. Hidden holders have none of these views set up.
     */
    @Override
    public void onViewRecycled(MessageHolder holder) {
        if (holder instanceof HiddenHolder) {
            return;
        }
        holder.itemView.setOnLongClickListener(null);
        holder.likeHeartWrapper.setOnLongClickListener(null);
        holder.likeHeartWrapper.setOnClickListener(null);
        holder.profilePic.setImageBitmap(null);
        super.onViewRecycled(holder);
    }

    /**
     * Last bound row, or the row last long-pressed via setPosition.
     */
    private int position;
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns true, meaning the message is grouped, only when the next row has the same sender, is
     * not a membership event, is at most 120000 ms away and is not folded into this row's album.
     * Every other case returns false, including a null next row.
     */
    private boolean startsNewGroup(OMObject nextObj, OMObject item) {
        if (item == null || nextObj == null) {
            return false;
        }
        if (!nextObj.senderId.equals(item.senderId)) {
            return false;
        }
        if (viewTypeFor(nextObj.type) == 7)// member event
            return false;

        // Example: item at 500,000 and next at 430,000 give 70,000, within the limit. Exactly
        // 120,000 still groups, while picture aggregation needs strictly less.
        long timeDiff = item.serverTimestamp - nextObj.serverTimestamp;
        if (timeDiff > 120000L) { // 2 minutes
            return false;
        }
        // When the next row is a hidden picture in this album, this row stays ungrouped and keeps
        // its timestamp and profile picture.
        if (canAggregatePictures(nextObj, item)) {
            return false;
        }
        return true;
    }

    /**
     * Holder for audio rows. It keeps the playback task it drives, the listener that mirrors task
     * progress onto progressBar2, and the hash of the audio currently shown.
     */
    static class AudioHolder extends MessageHolder {
        ImageView playButton;
        ProgressBar progressBar2;

        /**
         * Does nothing when no task is attached or the listener is missing.
         */
        public void removeListener() {
            if (this.linkTask != null && taskListener != null)
                this.linkTask.removeListener(taskListener);
        }

        public void addListener() {
            if (this.linkTask != null)
                this.linkTask.addListener(taskListener);
        }

        /**
         * Detaches the listener from any old task before replacing it, so an old task no longer
         * updates this holder. Then it syncs the progress bar, shows the pause icon and listens to
         * the new task.
         */
        public void setNewTask(AudioPlayTask linkTask) {
            removeListener();
            this.linkTask = linkTask;
            progressBar2.setProgress(linkTask.getProgress());
            playButton.setImageResource(R.drawable.omp_btn_gamechat_private_pause);
            addListener();
        }

        public AudioHolder(View v) {
            super(v);
            playButton = (ImageView)v.findViewById(R.id.image);
            progressBar2 = (ProgressBar)v.findViewById(R.id.audio_progress_bar);
            // Progress arrives from the task's thread and is posted to uiHandler before touching
            // views.
            taskListener = new AudioPlayTask.OnTaskListener() {
                @Override
                public void onProgressChanged(final int progress) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar2.setProgress(progress);
                            // At 100 the row resets to play and drops the task, so the next tap
                            // fetches and starts playback again.
                            if (progress == 100) {
                                playButton.setImageResource(R.drawable.omp_btn_gamechat_private_playaudio);
                                progressBar2.setProgress(0);
                                linkTask = null;
                            }
                        }
                    });
                }
            };
        }

        /**
         * Non-null while a playback task drives this row; the click handler uses it to choose
         * between toggling and fetching.
         */
        public AudioPlayTask linkTask;
        public AudioPlayTask.OnTaskListener taskListener;
        byte[] audioHash;
    }

    /**
     * Album row holding the ImageFlowView that lays out the aggregated pictures.
     */
    static class PhotoAlbumHolder extends MessageHolder {
        ImageFlowView photoFlowView;

        public PhotoAlbumHolder(View itemView) {
            super(itemView);
            photoFlowView = (ImageFlowView)itemView.findViewById(R.id.image);
        }
    }
    /**
     * Holder for pictures folded into an earlier row's album; binding and recycling return at once
     * for it.
     */
    static class HiddenHolder extends MessageHolder {
        public HiddenHolder(View itemView) {
            super(itemView);
        }
    }

}
