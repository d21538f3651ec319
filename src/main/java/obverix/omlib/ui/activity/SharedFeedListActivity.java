/*
 * Shows the shared feed list layout. Only when started with ACTION_CHOOSE_CHAT does it return the
 * chosen chat's id under EXTRA_FEED_ID and finish; with any other action a selection does nothing
 * here.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import obverix.omlib.ui.fragment.SharedFeedListFragment;

import omlet.game.sdk.R;

public class SharedFeedListActivity extends Activity implements SharedFeedListFragment.OnFragmentInteractionListener {

    public static final String EXTRA_FEED_ID = "EXTRA_FEED_ID";
    public static final String EXTRA_FIRST_ITEM_RESOURCE = "EXTRA_FIRST_ITEM_RESOURCE";

    public static final String ACTION_CHOOSE_CHAT = "ACTION_CHOOSE_CHAT";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_shared_feed_list);
	}

    @Override
    public void onChatSelected(long objId) {
        final String action = getIntent().getAction();
        if (ACTION_CHOOSE_CHAT.equals(action)) {
            Intent i = new Intent();
            i.putExtra(EXTRA_FEED_ID, objId);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onExtraFirstItemSelected() {
        final String action = getIntent().getAction();
        if (ACTION_CHOOSE_CHAT.equals(action)) {
            Intent i = new Intent();
            // The extra first item is reported as feed id -1L, a long, like the chat ids put under
            // the same key.
            i.putExtra(EXTRA_FEED_ID, -1L);
            setResult(RESULT_OK, i);
            finish();
        }
    }
}
