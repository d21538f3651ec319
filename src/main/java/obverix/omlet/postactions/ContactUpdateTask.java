package obverix.omlet.postactions;

import android.os.AsyncTask;
import android.widget.Toast;

import obverix.imaging.Logger;
import obverix.longdan.exception.LongdanException;

import omlet.game.sdk.R;

/**
 * Adds or removes the fragment's accountId as a contact in the background. On failure it shows a
 * toast and puts the friend toggle back.
 */
class ContactUpdateTask extends AsyncTask<Void, Void, Boolean> {

    final ProfileFragment.FriendClickListener parentFragment;
    final boolean addContact;

    public ContactUpdateTask(ProfileFragment.FriendClickListener parentFragment, boolean addContact) {
        this.parentFragment = parentFragment;
        this.addContact = addContact;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updateContact(params);
    }

    protected Boolean updateContact(Void... params) {
        if (addContact) {
            try {
                parentFragment.fragment.omlibManager.getLdClient().Identity.addContact(parentFragment.fragment.accountId);
            } catch (LongdanException e) {
                Logger.error("ProfileFragment", "add contact failed", e);
                // Failures are logged and returned as false, which makes onContactUpdated undo the
                // toggle.
                return false;
            }
        } else {
            try {
                parentFragment.fragment.omlibManager.getLdClient().Identity.removeContact(parentFragment.fragment.accountId);
            } catch (LongdanException e) {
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

    protected void onContactUpdated(Boolean success) {
        if (!success) {
            Toast.makeText(parentFragment.fragment.context, parentFragment.fragment.getString(addContact?R.string.omp_contact_add_operation_failed:R.string.omp_contact_remove_operation_failed), Toast.LENGTH_SHORT).show();
            // !addContact is the state before the tap: a failed add unchecks the toggle and a
            // failed remove checks it again.
            parentFragment.fragment.setFriendChecked(!addContact);
        }
    }
}
