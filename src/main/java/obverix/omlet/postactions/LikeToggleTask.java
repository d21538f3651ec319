package obverix.omlet.postactions;

import android.content.Intent;

import obverix.longdan.LongdanMessages;
import obverix.asynctasks.PostCache;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;

import omlet.game.sdk.R;

/**
 * Sends a like or unlike for the fragment's post, updates the cached feed items, and then flips
 * the fragment's like state and count on the UI thread.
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
            // The request and the cache both use !liked, read here before the UI thread flips
            // liked. The UI flip must stay after this read, or the request would send the old
            // state.
            owner.fragment.apiManager.getLdClient().Games.likePostAsJob(owner.fragment.screenshotPost.getId(), !owner.fragment.liked);

            LongdanMessages.FeedItem feedItem = PostCache.get(owner.fragment.screenshotPost.getId());
            if (feedItem != null) {
                feedItem.liked = !owner.fragment.liked; // like state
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
                    // The toggle mirrors the one already sent, so a liked post becomes unliked
                    // with its count one lower, for example 5 to 4.
                    @Override
                    public void run() {
                        // Update and show the toggled like button
                        if (owner.fragment.liked) {
                            owner.fragment.liked = false;
                            owner.fragment.likeCount--;
                        } else {
                            owner.fragment.liked = true;
                            owner.fragment.likeCount++;
                        }
                        owner.fragment.likeButton.setImageResource(owner.fragment.liked ? R.drawable.omp_btn_onepage_like_press : R.drawable.omp_btn_onepage_like_normal);
                        owner.fragment.likeCountText.setText(owner.fragment.likeCount + "");
                    }
                });
        }
    }
}
