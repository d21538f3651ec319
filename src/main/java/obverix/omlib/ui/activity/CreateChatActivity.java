/*
 * Collects a chat's members, name and optional picture from CreateChatFragment and creates the
 * feed through the Omlib API, from either the menu item or the fragment's callback. Inside the
 * ApiRunnable the feed is created as a chat, named and given its members. If a picture was chosen,
 * it is set as the feed image. The new feed URI is then returned as result data and the activity
 * finishes. Results from SetChatMembersActivity come back here and are passed on to the fragment.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.fragment.CreateChatFragment;

import omlet.game.sdk.R;

public class CreateChatActivity extends Activity implements CreateChatFragment.OnFragmentInteractionListener {
	private Activity hostActivity;
	private CreateChatFragment createChatFragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Stored for use inside the anonymous ApiRunnable, where this refers to the runnable.
		hostActivity = this;
		setContentView(R.layout.oml_activity_fragment_frame);

		if (icicle == null) {
			createChatFragment = new CreateChatFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.activity_root, createChatFragment, "createChat")
					.commit();
		} else {
			createChatFragment = (CreateChatFragment)getFragmentManager().findFragmentByTag("createChat");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		createChatFragment.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.oml_create_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.create_chat_menu_create) {
			createChat();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateChat() {
		createChat();
	}

	@Override
	public void onSetChatMembers(ArrayList<String> memberAccounts) {
		Intent intent = new Intent(hostActivity, SetChatMembersActivity.class);
		intent.putStringArrayListExtra("memberAccount", memberAccounts);
		// No "feedId" extra is sent, so SetChatMembersActivity falls back to -1 for the chat not
		// yet created.
		startActivityForResult(intent,1);
	}

	@Override
	public void onMyProfile() {
		startActivity(new Intent(hostActivity, MyProfileActivity.class));
	}

	@Override
	public void onFriendProfile(String account) {
		Intent intent = new Intent(hostActivity, UserProfileActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}

	private void createChat() {
		// The fragment's values are read once, before the runnable runs, and captured as finals.
		final ArrayList<String> accounts = createChatFragment.getSelectedAccounts();
		final String name = createChatFragment.getChatName();
		final Uri pictureUri = createChatFragment.getChatPictureUri();

		OmlibApiManager manager = OmlibApiManager.getInstance(this);
		manager.run(new OmlibApiManager.ApiRunnable() {
			@Override
			public void run(OmletApi api) {
				Uri feedUri = api.feeds().createFeed(OmletFeedApi.FeedKind.Chat);
				api.feeds().setFeedName(feedUri, name);
				// Every call after createFeed needs the URI it returns.
				api.feeds().addAccountsToFeed(feedUri, accounts.toArray(new String[accounts.size()]));
				try {
					if (pictureUri != null) {
						InputStream is = hostActivity.getContentResolver().openInputStream(pictureUri);
						try {
							api.feeds().setFeedImage(feedUri, is);
						} finally {
							if (is != null) {
								is.close();
							}
						}
					}
				} catch (IOException ex) {
					// A failed picture read only prints the trace; the feed is still returned with
					// RESULT_OK, without an image.
					ex.printStackTrace();
				}
				Intent intent = new Intent();
				intent.setData(feedUri);
				hostActivity.setResult(RESULT_OK, intent);
				hostActivity.finish();
			}
		});
	}
}
