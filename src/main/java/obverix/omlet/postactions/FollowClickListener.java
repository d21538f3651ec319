/*
 * Handles a tap on the follow toggle of a profile fragment. After the sign-in check, the toggle's
 * new checked state decides the path: unchecking removes the signed-in account from the fragment's
 * followers list and adapter and lowers the follower count, while checking starts a
 * ProfileFetchTask with this listener and the own account. Either way the follow change for the
 * viewed account is queued and the PostCache version is bumped.
 */
package obverix.omlet.postactions;

import android.os.AsyncTask;
import android.view.View;

import obverix.asynctasks.PostCache;

class FollowClickListener implements View.OnClickListener {
    final ProfileFragment profileFragment;

    FollowClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        if (!profileFragment.ensureSignedIn()) return;
        final boolean followChecked = profileFragment.followToggle.isChecked();
        final String ownAccount = profileFragment.omlibManager.auth().getAccount();

        // A ToggleButton flips its checked state before its click listener runs, so an unchecked
        // toggle here means the user has just unfollowed.
        if (!followChecked) {
            int removePosition = -1;
            for (int i = 0; i < profileFragment.fansList.size(); i++) {
                if (profileFragment.fansList.get(i).account.equals(ownAccount)) {
                    profileFragment.fansList.remove(i);
                    removePosition = i;
                    break;
                }
            }

            if (removePosition != -1) {
                // The adapter's first row is the header.
                profileFragment.fansAdapter.notifyItemRemoved(removePosition + 1);
                // fansCount stays null until a fetcher reports progress, and then there is no
                // count to lower.
                if (profileFragment.fansCount != null) {
                    --profileFragment.fansCount;
                }
                profileFragment.tabWidget.updateCounts();
                profileFragment.updateFansEmpty();
            }
        } else {
            new ProfileFetchTask(this, ownAccount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        profileFragment.omlibManager.getLdClient().Games.followUserAsJob(profileFragment.accountId, followChecked);
        PostCache.bumpVersion();
    }
}
