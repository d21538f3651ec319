package obverix.omlet.postactions;

import android.content.Intent;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.PostCache;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

class LikePostRunnable implements OmlibApiManager.ApiRunnable {
	final VideoLikeClickListener parent;

	LikePostRunnable(VideoLikeClickListener hh) {
		parent = hh;
	}

	@Override
	public void run(OmletApi api) {
		// Without an account nothing is sent; sign-in opens on the UI thread instead.
		if (api.auth().getAccount() == null) {
			if (parent.fragment.getActivity() != null) {
				parent.fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(parent.fragment.getActivity(),
								SigninActivity.class);
						parent.fragment.getActivity().startActivity(i);
					}
				});
			}
			return;
		}

		// The fragment's liked is read and flipped in one step, so each tap works from the
		// previous tap's state. The request, cache and UI all use the new state.
		final boolean newLiked;
		synchronized (parent.fragment) {
			newLiked = !parent.fragment.liked;
			parent.fragment.liked = newLiked;
		}
		parent.fragment.omlibManager.getLdClient().Games.likePostAsJob(parent.fragment.videoPost.getPostId(), newLiked);

		LongdanMessages.FeedItem cachedItem = PostCache.get(parent.fragment.videoPost.getPostId());

		// keep the cached post in sync with the new like state
		if (cachedItem != null) {
			cachedItem.liked = newLiked;
			LongdanMessages.FeedItem cachedAuthor = PostCache.get(cachedItem.user);

			if (cachedItem.liked)
				cachedAuthor.likes++;
			else
				cachedAuthor.likes--;

			PostCache.put(cachedItem);
		}

		if (parent.fragment.getActivity() != null) {
			parent.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Move the count with the new state, e.g. liked with 5 becomes unliked with 4.
					if (!newLiked) {
						parent.fragment.likeCount -= 1;
					} else {
						parent.fragment.likeCount += 1;
					}
					int res = newLiked ? R.drawable.omp_btn_onepage_like_press
							: R.drawable.omp_btn_onepage_like_normal;
					parent.fragment.likeButton.setImageResource(res);
					parent.fragment.likeCountText
							.setText(parent.fragment.likeCount + "");
				}
			});
		}
	}
}
