/*
 * Shows one chat feed, given as a content URI in the intent data, through a ChatFragment, and
 * keeps the title in step with the feed's name. While the activity is resumed, the notification
 * service is told the feed's id. A content observer on the feed URI also starts a background query
 * of the name whenever the row changes. Pausing resets the id to 0 and unregisters the observer.
 * Menu items open the members or settings screens, start the link-sharing task, or ask before
 * leaving the chat.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.ui.dialog.GetChatSharingLinkTask;
import obverix.omlib.ui.fragment.ChatFragment;
import obverix.omlib.ui.service.OmlibNotificationService;

import omlet.game.sdk.R;

public class ChatActivity extends Activity implements ChatFragment.OnFragmentInteractionListener {
	private ChatFragment chatFragment;

	/**
	 * Its last segment must be the numeric feed id, since parseId is applied to it for the
	 * notification service, the gallery and the "feedId" extras.
	 */
	Uri feedUri;
	FeedDetailsObserver feedObserver;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		feedObserver = new FeedDetailsObserver();
		feedUri = getIntent().getData();

		// The fragment is added under tag "chat" only on first creation; after recreation the
		// fragment manager has already restored it, so it is looked up by that tag instead of
		// being added twice.
		if (icicle == null) {
			chatFragment = ChatFragment.newInstance(feedUri);
			getFragmentManager().beginTransaction()
				.add(R.id.activity_root, chatFragment, "chat")
				.commit();
		} else {
			chatFragment = (ChatFragment)getFragmentManager().findFragmentByTag("chat");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		OmlibNotificationService.setObservedFeed(this, ContentUris.parseId(feedUri));
		getContentResolver().registerContentObserver(feedUri, false, feedObserver);
		// Called by hand so the title loads at once, not only after the next change to the feed
		// row.
		feedObserver.onChange(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		OmlibNotificationService.setObservedFeed(this, 0);
		getContentResolver().unregisterContentObserver(feedObserver);
	}

	@Override
	public void onBackPressed() {
		// The fragment handles back first; only when it returns false does the activity go back
		// normally.
		if (!chatFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.oml_chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Activity activity = this;
		int id = item.getItemId();
		// Home returns true here; the settings, members, link and leave items run their action and
		// still fall through to the superclass's result.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id ==  R.id.chat_menu_settings) {
			onChatSetting();
		} else if (id ==  R.id.chat_menu_members) {
			onChatMembers();
		} else if (id ==  R.id.chat_menu_get_link) {
			shareChatLink();
		} else if (id ==  R.id.chat_menu_leave) {
			leaveChat();
		} else if (id ==  R.id.gallery) {
		}
		return super.onOptionsItemSelected(item);
	}
	void shareChatLink() {
		new GetChatSharingLinkTask(this).execute(feedUri);
	}

	void leaveChat() {
		final Activity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.leave_chat);
		builder.setMessage(R.string.leave_chat_confirm);
		// Confirming removes the current account from the feed through the API manager, then
		// finishes the activity.
		builder.setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			OmlibApiManager manager = OmlibApiManager.getInstance(ChatActivity.this);
			manager.feeds().removeMemberFromFeed(feedUri, manager.auth().getAccount());
				activity.finish();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onPictureClicked(byte[] base64thumbnail, byte[] content, long objId) {
		SideswipeGalleryActivity.launchGallery(this, base64thumbnail, content, ContentUris.parseId(feedUri), objId);
	}

	@Override
	public void onChatMembers() {
		Intent intent = new Intent(this, ChatMembersActivity.class);
		intent.putExtra("feedId", ContentUris.parseId(feedUri));
		startActivity(intent);
	}

	@Override
	public void onChatSetting() {
		Intent intent = new Intent(this, ChatSettingsActivity.class);
		intent.putExtra("feedId", ContentUris.parseId(feedUri));
		startActivity(intent);
	}

	@Override
	public void onFriendProfile(String account) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}

	class FeedDetailsObserver extends ContentObserver {

		public FeedDetailsObserver() {
			// Changes are delivered on the main looper, where onChange starts the AsyncTask.
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onChange(boolean selfChange) {
			new RefreshFeedDetailsTask().execute();
		}
	}

	class RefreshFeedDetailsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Only the "name" column is read; with no row the result is null, which onPostExecute
			// passes to setTitle unchanged.
			String[] projection = { "name" };
			Cursor c = getContentResolver().query(feedUri, projection, null, null, null);
			try {
				if (!c.moveToFirst()) return null;
				return c.getString(0);
			} finally {
				c.close();
			}
		}

		@Override
		protected void onPostExecute(String feedName) {
			showTitle(feedName);
		}

		protected void showTitle(String title) {
			setTitle(title);
		}
	};
}
