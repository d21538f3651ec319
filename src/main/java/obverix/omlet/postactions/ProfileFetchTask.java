package obverix.omlet.postactions;

import android.os.AsyncTask;

import obverix.longdan.LongdanMessages;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;

/**
 * Looks up one profile in the background. If it is found, it is appended to the fragment's fan
 * list and the fan count and tabs are refreshed.
 */
class ProfileFetchTask extends AsyncTask<Void, Void, AccountProfile> {

    final ProfileFragment.FollowClickListener parentFragment;
    final String profileId;

    public ProfileFetchTask(ProfileFragment.FollowClickListener parentFragment, String profileId) {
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
            ourProfile = parentFragment.fragment.omlibManager.identity().lookupProfile(profileId);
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
        // The fragment may be gone when the task finishes, and then nothing is touched.
        if (!parentFragment.fragment.isAdded()) {
            return;
        }
        if (profile != null) {
            LongdanMessages.FollowedAccount fa = new LongdanMessages.FollowedAccount();
            fa.accountId = profileId;
            fa.name = profile.name;
            fa.pictureLink = profile.profilePictureLink;

            parentFragment.fragment.fansList.add(fa);
            parentFragment.fragment.fansAdapter.notifyItemInserted(parentFragment.fragment.fansList.size());
            // fansCount stays null until a count is known, and only a known count is bumped.
            if (parentFragment.fragment.fansCount != null) {
                parentFragment.fragment.fansCount++;
            }
            parentFragment.fragment.tabWidget.refreshTabs();
            parentFragment.fragment.updateFansEmpty();
        }
    }
}
