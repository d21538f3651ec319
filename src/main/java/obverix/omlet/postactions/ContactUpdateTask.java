/*
 * Adds or removes the shown profile's account as a contact off the main thread. On failure it
 * shows a toast and restores the friend check. All the state it uses comes through
 * parentFragment.profileFragment: omlibManager, accountId, context and setFriendChecked.
 */
package obverix.omlet.postactions;

import android.os.AsyncTask;
import android.widget.Toast;

import obverix.imaging.Logger;
import obverix.omlib.exception.NetworkException;

import omlet.game.sdk.R;

class ContactUpdateTask extends AsyncTask<Void, Void, Boolean> {

    final FriendClickListener parentFragment;
    /**
     * True adds the contact and false removes it. The flag also picks the failure message and the
     * check state restored on failure.
     */
    final boolean addContact;

    public ContactUpdateTask(FriendClickListener parentFragment, boolean addContact) {
        this.parentFragment = parentFragment;
        this.addContact = addContact;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updateContact(params);
    }

    protected Boolean updateContact(Void... params) {
        // A NetworkException from either call is logged under the ProfileFragment tag and becomes
        // false. A call that returns normally gives true.
        if (addContact) {
            try {
                parentFragment.profileFragment.omlibManager.getLdClient().Identity.addContact(parentFragment.profileFragment.accountId);
            } catch (NetworkException e) {
                Logger.error("ProfileFragment", "add contact failed", e);
                return false;
            }
        } else {
            try {
                parentFragment.profileFragment.omlibManager.getLdClient().Identity.removeContact(parentFragment.profileFragment.accountId);
            } catch (NetworkException e) {
                Logger.error("ProfileFragment", "remove contact failed", e);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onContactUpdated(result);
    }

    /**
     * Runs on the main thread through onPostExecute. Success changes nothing, because the check
     * already shows the requested state.
     */
    protected void onContactUpdated(Boolean success) {
        if (!success) {
            Toast.makeText(parentFragment.profileFragment.context, parentFragment.profileFragment.getString(addContact?R.string.omp_contact_add_operation_failed:R.string.omp_contact_remove_operation_failed), Toast.LENGTH_SHORT).show();
            // Sets the check to !addContact, the state before the tap: a failed add unchecks it
            // and a failed remove checks it again.
            parentFragment.profileFragment.setFriendChecked(!addContact);
        }
    }
}
