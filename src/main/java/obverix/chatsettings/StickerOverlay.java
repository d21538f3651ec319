package obverix.chatsettings;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.support.v7.widget.LinearLayoutManager;
import obverix.longdan.LongdanMessages;
import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMSticker;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.StickerSendable;
import obverix.omlib.ui.adapter.StickerAdapter;
import obverix.omlib.ui.adapter.StickerPreviewAdapter;
import obverix.omlib.ui.util.AutofitRecyclerView;
import android.support.v7.widget.RecyclerView;
import obverix.serialization.Json;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

/**
 * Full-screen, dimmed sticker picker for the feed whose id comes in args under "FEED_ID_KEY".
 * Picking a sticker sends it to that feed and goes back.
 */
public class StickerOverlay extends Overlay implements Loader.OnLoadCompleteListener<Cursor>,
	View.OnClickListener, BackHandlingRelativeLayout.BackListener {

	private BackHandlingRelativeLayout rootView;
	private AutofitRecyclerView stickerList;
	private RecyclerView previewList;
	private TextView recipientText;
	private ImageButton quitButton;
	private final WindowManager.LayoutParams layoutParams;
	private StickerAdapter stickerAdapter;
	private StickerPreviewAdapter previewAdapter;
	private Map<String, List<LongdanMessages.ImageInfo>> stickersByOwner;
	private LinearLayoutManager previewLayoutManager;

	private String accountId;
	private Loader<Cursor> stickerLoader;

	public StickerOverlay(WindowManager wm, Context context, SpringSystem session,
			OverlayHost host, int windowType, int windowFlags, Bundle args) {
		super(wm, context, session, host, windowType, windowFlags);

		rootView = (BackHandlingRelativeLayout) inflater.inflate(R.layout.sticker_overlay_view, null);
		stickerList = (AutofitRecyclerView) rootView.findViewById(R.id.sticker_list);
		previewList = (RecyclerView) rootView.findViewById(R.id.sticker_preview_list);
		recipientText = (TextView) rootView.findViewById(R.id.send_message_to);
		quitButton = (ImageButton) rootView.findViewById(R.id.quit_button);
		quitButton.setOnClickListener(this);
		stickersByOwner = new HashMap<>();
		// Read once at construction. If it is null, every sticker load shows an error and goes
		// back.
		accountId = api.auth().getAccount();

		stickerAdapter = new StickerAdapter(null, inflater, this.context, new StickerAdapter.StickerClickListener(){
			@Override
			public void onStickerClicked(LongdanMessages.ImageInfo imageInfo) {
				StickerSendable stickerSendable = new StickerSendable(imageInfo, StickerOverlay.this.context);
				// Sends to the current feed field. The notification and Back navigation follow
				// right away.
				api.messaging().send(OmletModel.Feeds.uriForFeed(StickerOverlay.this.context, feed.id), stickerSendable);
				showNotification(R.string.omp_message_sent, R.drawable.omp_ic_miniview_noti_sent, 1200);
				navigate(Screen.Back);
			}
		});

		previewAdapter = new StickerPreviewAdapter(null, inflater, this.context, stickerAdapter,
			stickersByOwner);

		layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			windowType, WindowManager.LayoutParams.FLAG_DIM_BEHIND | windowFlags,
			PixelFormat.TRANSLUCENT);
		// Takes effect together with FLAG_DIM_BEHIND, which is set above.
		layoutParams.dimAmount = 0.5f;

		stickerList.setHasFixedSize(true);
		stickerList.setAdapter(stickerAdapter);
		previewLayoutManager = new LinearLayoutManager(this.context, 0, false);
		previewList.setLayoutManager(previewLayoutManager);
		previewList.setHasFixedSize(true);
		previewList.setAdapter(previewAdapter);

		// args must carry the id of a stored feed. setFeed reads feed.kind and feed.name without a
		// null check.
		OMFeed feed = api.getLdClient().getDbHelper().getObjectById(OMFeed.class,
			args.getLong("FEED_ID_KEY"));
		setFeed(feed);
	}

	@Override
	public void setFeed(OMFeed feed) {
		super.setFeed(feed);
		// Public feeds show a generic public-chat label instead of the feed name.
		recipientText.setText(OmletFeedApi.FeedKind.Public.equals(feed.kind)
			? context.getString(R.string.omp_send_sticker_to, context.getString(R.string.public_chat))
			: context.getString(R.string.omp_send_sticker_to, feed.name));
	}

	public void show2() {
		addView(rootView, layoutParams);
		rootView.setBackListener(this);
		fadeIn(rootView);

		// Each show2 creates a fresh loader, and createStickerLoader empties the owner map first.
		stickerLoader = createStickerLoader();
		stickerLoader.registerListener(0, this);
		stickerLoader.startLoading();
	}

	public void hide() {
		rootView.setBackListener(null);
		fadeOutAndRemove(rootView);

		// The listener is unregistered before reset, so no result arrives after hiding.
		if (stickerLoader != null) {
			stickerLoader.unregisterListener(this);
			stickerLoader.stopLoading();
			stickerLoader.reset();
			stickerLoader = null;
		}
	}

	private void showNotification(int info, int icon, int duration) {
		Bundle args = new Bundle();
		args.putInt("status_image", icon);
		args.putInt("status_text", info);
		args.putInt("duration", duration);
		navigateWithArgs(Screen.Notification, args);
	}

	public Loader<Cursor> createStickerLoader() {
		// Cleared in place because previewAdapter holds this same map instance.
		stickersByOwner.clear();
		return new CursorLoader(context, OmletModel.Stickers.getUri(context), null, null, null, null);
	}
	public void onStickersLoaded(Loader<Cursor> loader, Cursor cursor) {
		// Without an account, own packs cannot be told apart, so an error shows and the overlay
		// goes back.
		if (accountId == null) {
			showNotification(R.string.omp_error_loading_account, R.drawable.omp_ic_miniview_noti_short, 1200);
			navigate(Screen.Back);
			return;
		}

		List<String> owners = new ArrayList<>();
		CursorReader<OMSticker> reader =
			OMSQLiteHelper.getInstance(context).getCursorReader(OMSticker.class, cursor);
		while (cursor.moveToNext()) {
			OMSticker info = reader.readObject(cursor);
			LongdanMessages.StickerMessage msg =
				Json.fromJson(info.json, LongdanMessages.StickerMessage.class);
			List<LongdanMessages.ImageInfo> stickers = msg.settings.details.images;

			// The user's own stickers are stored under the null key.
			if (msg.info.stickerInfo.itemId.alias != null && msg.info.stickerInfo.itemId.alias.equals(accountId)) {
				// HashMap allows a null key. The user's own pack is kept apart from owner-keyed
				// packs.
				stickersByOwner.put(null, stickers);
			} else {
				// A pack is keyed by its first sticker's thumbnail link, so an empty pack would throw here.
				// For a repeated link the later pack replaces the earlier one, and the link
				// appears twice in owners.
				stickersByOwner.put(stickers.get(0).thumbnailUrl, stickers);
				// Inserting at the front makes the preview order the reverse of cursor order.
				owners.add(0, stickers.get(0).thumbnailUrl);
			}

			// The sticker grid starts on the pack from the last row.
			if (cursor.isLast()) {
				stickerAdapter.updateStickers(stickers);
			}
		}

		previewAdapter.updatePreviews(owners);
	}

	@Override
	public boolean onBackPressed() {
		navigate(Screen.Back);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.quit_button)
			navigate(Screen.Back);
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		onStickersLoaded(loader, cursor);
	}

}
