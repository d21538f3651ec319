/*
 * Loads what the profile screen shows for one account off the UI thread and pushes it into the
 * ProfileViewHandler that started it. The background pass reads the account from the local
 * database. For an account the user does not own, it publishes a name and picture as progress,
 * fetching the profile from the network when no local row exists. It then reads the contact
 * display flag and the follow state into fields that onPostExecute applies to the toggles, the
 * ownership view and the tabs. Cancelling the task suppresses both the progress update and the
 * final UI pass.
 */
package obverix.omlet.chatingame;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.OmletModel;
import obverix.imaging.Logger;

import omlet.game.sdk.R;

class ProfileLoadTask extends AsyncTask<Void, ProfileViewHandler.ProfileInfo, Void> {

    /**
     * Account whose profile is loaded; it is also the selection argument for the display query and
     * the follow lookup.
     */
    final String accountKey;
    final ProfileViewHandler viewHandler;

    ProfileLoadTask(ProfileViewHandler viewHandler, String accountKey){
        this.viewHandler = viewHandler;
        this.accountKey = accountKey;
    }
    /**
     * Set in doInBackground from the Display column and read in onPostExecute to check the
     * add-friend toggle; it stays false when no row matches.
     */
    public boolean explicitlyShown;
    public boolean following;
    @Override
    protected void onProgressUpdate(ProfileViewHandler.ProfileInfo... values) {
        publishProfile(values);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The handler's account field is replaced here on the worker thread, and onPostExecute
        // later reads it without a null check.
        viewHandler.account = viewHandler.dbHelper.getObjectByKey(OMAccount.class, accountKey);
        viewHandler.omlId = null;
        if (viewHandler.account == null || !viewHandler.account.owned) {
            // With no local row, a placeholder marked not owned is built so that onPostExecute and
            // updateOwnership have an account to read; if the lookup fails it holds only the key.
            if (viewHandler.account == null) {
                viewHandler.account = new OMAccount();
                viewHandler.account.account = accountKey;
                viewHandler.account.owned = false;
                try {
                    AccountProfile profile = viewHandler.api.identity().lookupProfile(accountKey);
                    ProfileViewHandler.ProfileInfo info = new ProfileViewHandler.ProfileInfo();
                    viewHandler.account.name = profile.name;
                    info.name = profile.name;
                    info.pictureUrl = profile.profilePictureLink;
                    // The thumbnail hash is derived from the picture link so that later code
                    // working from the stored hash shows the same image.
                    viewHandler.account.thumbnailHash = ClientBlobUtils.hashFromLongdanUrl(profile.profilePictureLink);
                    publishProgress(info);
                } catch (NetworkException e) {
                    Logger.error("profileviewhandler", "Couldn't load profile", e);
                }
            } else {
                ProfileViewHandler.ProfileInfo info = new ProfileViewHandler.ProfileInfo();
                info.name = viewHandler.account.name;
                info.thumbnailHash = viewHandler.account.thumbnailHash;
                publishProgress(info);
            }
        }
        // Reset before the query so that a missing cursor or an empty result leaves the add-friend
        // toggle unchecked.
        explicitlyShown = false;
        Cursor cursor = viewHandler.context.getContentResolver().query(OmletModel.Accounts.getUri(viewHandler.context), new String[]{"Display"}, "account=?", new String[]{accountKey}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    explicitlyShown = cursor.getInt(0) ==
                            OmletModel.DisplayIdentityType.ExplicitShow.getVal();
                }
            } finally {
                cursor.close();
            }
        }
        // On error, following stays false.
        final List<LongdanException> errors = new ArrayList<>();
        try{
            // Checked just before the network call, so a task cancelled by hide or by a reload
            // skips the follow lookup.
            if (isCancelled()) {
                return null;
            }
            following = viewHandler.api.getLdClient().Games.amIFollowing(accountKey);
        } catch (LongdanException e) {
            errors.add(e);
        }

        for (LongdanException ex : errors) {
            Logger.error("profileviewhandler", "Exception while loading profileviewhandler information", ex);
        }
        return null;
    }


    protected void publishProfile(ProfileViewHandler.ProfileInfo... result) {
        // Drops late progress from a task that hide or loadAccount already cancelled.
        if (isCancelled()) {
            return;
        }
        viewHandler.updateProfileUi(result[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isCancelled()) {
            return;
        }
        viewHandler.setFollowChecked(following);
        viewHandler.setAddFriendChecked(explicitlyShown);
        // Owned accounts publish no progress, so their name and image are set here from the stored
        // row.
        if (viewHandler.account.owned) {
            viewHandler.nameText.setText(viewHandler.account.name);
            viewHandler.profileImage.setAccountInfo(viewHandler.account.id, viewHandler.account.name,
                    viewHandler.account.thumbnailHash);
        }

        if (viewHandler.omlId != null) {
            viewHandler.omlIdText.setText(viewHandler.context.getString(R.string.omp_given_omlet_id, viewHandler.omlId));
        } else {
            viewHandler.omlIdText.setVisibility(View.GONE);
        }
        viewHandler.updateOwnership(viewHandler.account.owned);
        viewHandler.tabWidget.setTab(viewHandler.tabWidget.getCurrentTab());
    }

}
