/*
 * Shows a sticker picker for one feed: a horizontal strip of sticker-pack previews above a
 * four-column grid of one pack's images, where tapping an image sends it to the feed. The feed Uri
 * arrives in the arguments bundle built by getInstance. onCreate reads it, builds both adapters
 * and starts a cursor load of all stored stickers. onLoadFinished parses each row's JSON into a
 * pack, refills the stickersByFeed map that the preview adapter also holds, shows the first pack
 * in the grid and gives the preview adapter the keys of packs whose item alias is not the
 * signed-in account.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMSticker;
import obverix.omlib.model.OmletModel;
import obverix.omlib.sendable.StickerSendable;
import obverix.omlib.ui.adapter.StickerAdapter;
import obverix.omlib.ui.adapter.StickerPreviewAdapter;
import android.support.v7.widget.RecyclerView;
import obverix.serialization.Json;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;

import omlet.game.sdk.R;

public class StickersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private Activity activity;
	private Uri feedUri;
	private RecyclerView stickerList;
	private RecyclerView stickerPreviewList;
	private GridLayoutManager stickerGridLayoutManager;
	private LinearLayoutManager previewLayoutManager;
	private StickerAdapter stickerAdapter;
	private StickerPreviewAdapter stickerPreviewAdapter;
	/**
	 * Pack images keyed by the pack's first thumbnail URL, or by null for the user's own pack. The
	 * same map instance is passed to the preview adapter, so it is cleared and refilled in place,
	 * never replaced.
	 */
	private Map<String, List<LongdanMessages.ImageInfo>> stickersByFeed;
	private String account;

	/**
	 * The "feeduri" key must match the one onCreate reads back; a fragment created without this
	 * factory has no feed and closes its activity.
	 */
	public static StickersFragment getInstance(Uri feedUri) {
		final StickersFragment fragment = new StickersFragment();
		final Bundle args = new Bundle();
		args.putParcelable("feeduri", feedUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			feedUri = getArguments().getParcelable("feeduri");
		}

		// Relies on onAttach having already stored activity, which the lifecycle does before
		// onCreate; returning here leaves the adapters and loader unset.
		if (feedUri == null) {
			Toast.makeText(activity, R.string.no_feed_specified, Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}

		stickersByFeed = new HashMap<>();
		// The grid starts with no stickers; each click builds a sendable from the tapped image and
		// posts it to feedUri through an ApiRunnable, using whatever activity is attached at click
		// time.
		stickerAdapter = new StickerAdapter(null, activity.getLayoutInflater(), activity, new StickerAdapter.StickerClickListener() {
			@Override
			public void onStickerClicked(final LongdanMessages.ImageInfo sticker) {
				final Activity ownerActivity = getActivity();
				OmlibApiManager.getInstance(ownerActivity).run(new OmlibApiManager.ApiRunnable() {
					@Override
					public void run(OmletApi api) {
						StickerSendable stickerSendable = new StickerSendable(sticker, ownerActivity);
						api.messaging().send(feedUri, stickerSendable);
					}
				});
			}
		});
		stickerPreviewAdapter = new StickerPreviewAdapter(null, activity.getLayoutInflater(), activity, stickerAdapter, stickersByFeed);
		// Read before the loader starts because onLoadFinished compares every sticker's alias
		// against it to pick out the user's own pack.
		this.account = OmlibApiManager.getInstance(getActivity()).auth().getAccount();
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.oml_fragment_stickers, container, false);
		// Four columns per grid row.
		stickerGridLayoutManager = new GridLayoutManager(activity, 4);
		stickerList = (RecyclerView) root.findViewById(R.id.sticker_list);
		stickerList.setLayoutManager(stickerGridLayoutManager);
		stickerList.setHasFixedSize(true);
		stickerList.setAdapter(stickerAdapter);

		// Orientation 0 is horizontal, not reversed, so previews scroll sideways.
		previewLayoutManager = new LinearLayoutManager(activity, 0, false);
		stickerPreviewList = (RecyclerView) root.findViewById(R.id.sticker_preview_list);
		stickerPreviewList.setLayoutManager(previewLayoutManager);
		stickerPreviewList.setHasFixedSize(true);
		stickerPreviewList.setAdapter(stickerPreviewAdapter);
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Emptied when a new load is created so a stale map is never shown against a fresh cursor.
		stickersByFeed.clear();
		return new CursorLoader(activity, OmletModel.Stickers.getUri(activity), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		List<String> senderIdList = new ArrayList<String>();
		stickersByFeed.clear();
		// A loader can deliver a cursor that was already read, so it is rewound before the loop;
		// moveToNext then starts at row 0.
		cursor.moveToPosition(-1);
		CursorReader<OMSticker> stickersCursorReader = OMSQLiteHelper.getInstance(activity).getCursorReader(OMSticker.class, cursor);
		while (cursor.moveToNext()) {
			LongdanMessages.StickerMessage sticker = Json.fromJson(
					stickersCursorReader.readObject(cursor).json, LongdanMessages.StickerMessage.class);
			// Each row's pack must have at least one image, since the first image's thumbnailUrl
			// is used as the key below.
			List<LongdanMessages.ImageInfo> stickerData = sticker.settings.details.images;
			// A pack with no alias counts as someone else's. Two such packs sharing a first
			// thumbnail URL overwrite one map entry but both URLs still go into senderIdList.
			if (sticker.info.stickerInfo.itemId.alias == null || !sticker.info.stickerInfo.itemId.alias.equals(this.account)) {
				stickersByFeed.put(stickerData.get(0).thumbnailUrl, stickerData);
				senderIdList.add(stickerData.get(0).thumbnailUrl);
			} else {
				// the user's own stickers are kept under the null key
				stickersByFeed.put(null, stickerData);
			}
			// Only the first row's pack fills the grid; e.g. with three rows, the grid shows row
			// 0's images until a preview is picked.
			if (cursor.isFirst()) {
				stickerAdapter.updateStickers(stickerData);
			}
		}
		// The own pack's null key is never in this list.
		stickerPreviewAdapter.updatePreviews(senderIdList);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
