/*
 * Wraps SetChatMembersFragment, passing it the incoming member list and feed id as arguments. When
 * the fragment reports that members are set, it finishes with the fragment's current selection. It
 * can also open the invite screen for the same feed id, or a friend's profile.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.ui.fragment.SetChatMembersFragment;

import omlet.game.sdk.R;

/**
 * Edits a member list that arrives as "memberAccount" with a "feedId". It returns the selected
 * account strings under "obverix.omlib.extra.RESULTS" with RESULT_OK.
 */
public class SetChatMembersActivity extends Activity implements SetChatMembersFragment.OnFragmentInteractionListener {
	long feedId;
	private ArrayList<String> memberAccounts;
	private SetChatMembersFragment membersFragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		memberAccounts = getIntent().getStringArrayListExtra("memberAccount");
		// CreateChatActivity sends no feed id, so in that case this is -1 and is passed on to the
		// invite screen too.
		feedId = getIntent().getLongExtra("feedId", -1);
		if (icicle == null) {
			membersFragment = new SetChatMembersFragment();
			Bundle args = new Bundle();
			args.putStringArrayList("memberAccount", memberAccounts);
			args.putLong("feedId",feedId);
			membersFragment.setArguments(args);
			getFragmentManager().beginTransaction()
				.add(R.id.activity_root, membersFragment, "addMembers")
				.commit();
		} else {
			membersFragment = (SetChatMembersFragment)getFragmentManager().findFragmentByTag("addMembers");
		}
	}

	/**
	 * Selection changes need no action here; the result is built only when onSetMembers fires.
	 */
	@Override
	public void onSelectedContactsUpdated(ArrayList<OMAccount> selectedAccounts) {

	}

	@Override

	public void onSetMembers(ArrayList<OMAccount> oMAccountList) {
		// The passed list is not used; the result is read again from the fragment's selection.
		returnSelectedMembers();
	}

	@Override
	public void onInviteFriends() {
		Intent intent = new Intent(this, InviteContactActivity.class);
		intent.putExtra("feedId", feedId);
		startActivity(intent);
	}

	@Override
	public void onFriendProfile(String account) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}

	private void returnSelectedMembers() {
		ArrayList<OMAccount> accounts = membersFragment.getSelectedAccounts();

		// build return intent
		Intent returnIntent = new Intent();
		// Only account strings are returned; an empty selection still gives RESULT_OK with an
		// empty list.
		ArrayList<String> accountStrings = new ArrayList<String>();
		for (OMAccount account : accounts) {
			accountStrings.add(account.account);
		}
		returnIntent.putStringArrayListExtra("obverix.omlib.extra.RESULTS", accountStrings);

		// set result and finish
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

}
