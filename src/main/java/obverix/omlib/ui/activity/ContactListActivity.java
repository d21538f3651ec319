/*
 * Hosts the contact list fragment and answers its callbacks by opening the invite screen, the
 * user's own profile, or a friend's profile with the account string under "account".
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import obverix.omlib.ui.fragment.ContactListFragment;

import omlet.game.sdk.R;

public class ContactListActivity extends Activity implements ContactListFragment.OnFragmentInteractionListener {
	private ContactListFragment contactFragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		// Added under tag "contact" only on first creation; after recreation the restored instance
		// is looked up by that tag.
		if (icicle == null) {
			contactFragment = new ContactListFragment();
			getFragmentManager().beginTransaction()
				.add(R.id.activity_root, contactFragment, "contact")
				.commit();
		} else {
			contactFragment = (ContactListFragment)getFragmentManager().findFragmentByTag("contact");
		}
	}

	@Override
	public void onInviteFriends() {
		startActivity(new Intent(this, InviteContactActivity.class));
	}

	@Override
	public void onMyProfile() {
		startActivity(new Intent(this, MyProfileActivity.class));
	}

	@Override
	public void onFriendProfile(String account) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}
}
