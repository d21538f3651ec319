/*
 * Looks up one account's profile off the main thread. If a profile is found, the task appends it
 * to the profile screen's fans list as a FollowedAccount and refreshes the counts and the empty
 * state. All the state it touches lives on parentFragment.profileFragment.
 */
package obverix.omlet.postactions;

import android.os.AsyncTask;

import obverix.longdan.LongdanMessages;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;

class ProfileFetchTask extends AsyncTask<Void, Void, AccountProfile> {

    final FollowClickListener parentFragment;
    final String profileId;

    public ProfileFetchTask(FollowClickListener parentFragment, String profileId) {
        this.parentFragment = parentFragment;
        this.profileId = profileId;
    }

    @Override
    protected AccountProfile doInBackground(Void... params) {
        return fetchProfile(params);
    }

    protected AccountProfile fetchProfile(Void... params) {
        AccountProfile ourProfile = null;
        try {
            // A NetworkException gives null, and the update below is then skipped, just as for a
            // null lookup result.
            ourProfile = parentFragment.profileFragment.omlibManager.identity().lookupProfile(profileId);
        } catch (NetworkException e) {
            return null;
        }
        return ourProfile;
    }

    @Override
    protected void onPostExecute(AccountProfile result) {
        onProfileFetched(result);
    }

    protected void onProfileFetched(AccountProfile profile) {
        // The result is dropped if the fragment is no longer added, because its lists and views
        // may be gone.
        if (!parentFragment.profileFragment.isAdded()) {
            return;
        }
        if (profile != null) {
            LongdanMessages.FollowedAccount fa = new LongdanMessages.FollowedAccount();
            fa.account = profileId;
            fa.name = profile.name;
            fa.picture = profile.profilePictureLink;

            parentFragment.profileFragment.fansList.add(fa);
            parentFragment.profileFragment.fansAdapter.notifyItemInserted(parentFragment.profileFragment.fansList.size());
            // fansCount is a boxed count and is incremented only when it is known (non-null).
            if (parentFragment.profileFragment.fansCount != null) {
                parentFragment.profileFragment.fansCount++;
            }
            parentFragment.profileFragment.tabWidget.updateCounts();
            parentFragment.profileFragment.updateFansEmpty();
        }
    }
}
