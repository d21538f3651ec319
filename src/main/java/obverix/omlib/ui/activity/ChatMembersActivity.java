/*
 * Shows the member list of one feed, whose id comes from the "feedId" extra (-1 when absent). The
 * fragment's callbacks become launches of the member editor, the user's own profile or a friend's
 * profile.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import obverix.omlib.ui.fragment.ChatMembersFragment;

import omlet.game.sdk.R;

public class ChatMembersActivity extends Activity implements ChatMembersFragment.OnFragmentInteractionListener {
	long feedId;
	private ChatMembersFragment membersFragment;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		feedId = getIntent().getLongExtra("feedId", -1);

		if (icicle == null) {
			membersFragment = ChatMembersFragment.newInstance(feedId);
			getFragmentManager().beginTransaction()
				.add(R.id.activity_root, membersFragment)
				.commit();
		} else {
			// The fragment was added without a tag, so after recreation it is found by its
			// container id.
			membersFragment = (ChatMembersFragment) getFragmentManager().findFragmentById(R.id.activity_root);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SetChatMembersActivity is started from this activity with request code 1, so its result
		// arrives here and is handed to the fragment by hand.
		membersFragment.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSetChatMembers(ArrayList<String> memberAccounts) {
		Intent intent = new Intent(this, SetChatMembersActivity.class);
		// Current members go under "memberAccount", the key SetChatMembersActivity reads.
		intent.putStringArrayListExtra("memberAccount", memberAccounts);
		intent.putExtra("feedId",feedId);
		startActivityForResult(intent,1);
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
