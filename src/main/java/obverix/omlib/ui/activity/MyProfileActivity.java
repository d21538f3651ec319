/*
 * Shows MyProfileFragment in the frame layout; it is placed only on first creation, since after
 * recreation the fragment manager restores it.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import obverix.omlib.ui.fragment.MyProfileFragment;

import omlet.game.sdk.R;

public class MyProfileActivity extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		if (icicle == null) {
			getFragmentManager().beginTransaction()
				.replace(R.id.activity_root, new MyProfileFragment())
				.commit();
		}
	}
}
