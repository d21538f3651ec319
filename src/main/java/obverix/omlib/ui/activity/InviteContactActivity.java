/*
 * Shows InviteContactFragment and passes it the "feedId" extra as a "feedId" argument, or -1 when
 * the intent has none. After recreation the restored fragment is found by tag "invite" instead of
 * being added again.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import obverix.omlib.ui.fragment.InviteContactFragment;

import omlet.game.sdk.R;

public class InviteContactActivity extends Activity {
	long feedId;
	private InviteContactFragment inviteFragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);
		feedId= getIntent().getLongExtra("feedId", -1);
		if (icicle == null) {
			inviteFragment = new InviteContactFragment();
			Bundle data = new Bundle();
			data.putLong("feedId", feedId);
			inviteFragment.setArguments(data);
			getFragmentManager().beginTransaction()
					.add(R.id.activity_root, inviteFragment, "invite")
					.commit();
		} else {
			inviteFragment = (InviteContactFragment)getFragmentManager().findFragmentByTag("invite");
		}
	}
}
