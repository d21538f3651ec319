package obverix.omlet.postactions;

import android.content.Intent;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.PostCache;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

/**
 * Flips the fragment's like state, sends it for the fragment's post, updates the cached feed
 * items, and then moves the count and button on the UI thread.
 */
class LikeToggleTask implements OmlibApiManager.ApiRunnable {
    final LikeClickListener owner;

    LikeToggleTask(LikeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run(OmletApi api) {
        if (api.auth().getAccount() == null) { // User is not signed in - need to sign in first
            if (owner.fragment.getActivity() != null)
                owner.fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mIntent = new Intent(owner.fragment.getActivity(), SigninActivity.class);
                        owner.fragment.getActivity().startActivity(mIntent);
                    }
                });
        } else {
            // The fragment's liked is read and flipped here in one step, so each tap works from
            // the previous tap's state. The request, the cache and the UI all use the new state.
            final boolean newLiked = !owner.fragment.liked;
            owner.fragment.liked = newLiked;
            owner.fragment.apiManager.getLdClient().Games.likePostAsJob(owner.fragment.screenshotPost.getId(), newLiked);

            LongdanMessages.FeedItem feedItem = PostCache.get(owner.fragment.screenshotPost.getId());
            if (feedItem != null) {
                feedItem.liked = newLiked; // like state
                LongdanMessages.FeedItem feedItemPost = PostCache.get(feedItem.user);
                if (feedItem.liked)
                    feedItemPost.likes++;
                else
                    feedItemPost.likes--;
                // Save the updated item back to the cache
                PostCache.put(feedItem);
            }

            if (owner.fragment.getActivity() != null)
                owner.fragment.getActivity().runOnUiThread(new Runnable() {
                    // The UI takes the state already sent, so a liked post becomes unliked
                    // with its count one lower, for example 5 to 4.
                    @Override
                    public void run() {
                        // Update and show the toggled like button
                        if (!newLiked) {
                            owner.fragment.likeCount--;
                        } else {
                            owner.fragment.likeCount++;
                        }
                        owner.fragment.likeButton.setImageResource(newLiked ? R.drawable.omp_btn_onepage_like_press : R.drawable.omp_btn_onepage_like_normal);
                        owner.fragment.likeCountText.setText(owner.fragment.likeCount + "");
                    }
                });
        }
    }
}
