/*
 * Hosts the settings fragment for the feed id in the "feedId" extra (-1 when absent) and forwards
 * activity results to it. At the fragment's request it opens the member list or the member editor.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.fragment.ChatSettingsFragment;

import omlet.game.sdk.R;

public class ChatSettingsActivity extends Activity implements ChatSettingsFragment.OnFragmentInteractionListener {
	long feedId;
	private ChatSettingsFragment settingsFragment;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		feedId = getIntent().getLongExtra("feedId", -1);

		if (icicle == null) {
			settingsFragment = ChatSettingsFragment.newInstance(feedId);
			getFragmentManager().beginTransaction()
					.add(R.id.activity_root, settingsFragment)
					.commit();
		} else {
			// Added without a tag, so recreation finds the restored fragment by container id.
			settingsFragment = (ChatSettingsFragment) getFragmentManager().findFragmentById(R.id.activity_root);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The member editor is started here with request code 1, so its result must be passed to
		// the fragment explicitly.
		settingsFragment.onActivityResult(requestCode,resultCode,data);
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
	public void onChatMembers() {
		Intent intent = new Intent(this, ChatMembersActivity.class);
		// The id is turned into a feed URI and parsed back, so ChatMembersActivity gets the id as
		// it appears in that URI.
		intent.putExtra("feedId", ContentUris.parseId(OmletModel.Feeds.uriForFeed(this, feedId)));
		startActivity(intent);
	}

	@Override
	public void onSetChatMembers(ArrayList<String> memberAccounts) {
		Intent intent = new Intent(this, SetChatMembersActivity.class);
		intent.putStringArrayListExtra("memberAccount", memberAccounts);
		intent.putExtra("feedId", feedId);
		startActivityForResult(intent,1);
	}
}
