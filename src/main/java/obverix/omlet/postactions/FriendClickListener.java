/*
 * Handles a tap on the friend toggle: after the sign-in check, it passes this listener and the
 * toggle's new checked state to a ContactUpdateTask started with execute().
 */
package obverix.omlet.postactions;

import android.view.View;

class FriendClickListener implements View.OnClickListener {
    final ProfileFragment profileFragment;

    FriendClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View view) {
        if (!profileFragment.ensureSignedIn()) return;
        final boolean checked = profileFragment.friendToggle.isChecked();
        new ContactUpdateTask(this, checked).execute();
    }
}
