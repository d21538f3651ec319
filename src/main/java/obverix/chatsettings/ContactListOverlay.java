package obverix.chatsettings;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.ContactsAdapter;
import obverix.omlib.ui.view.ProfileImageView;
import android.support.v7.widget.RecyclerView;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

/**
 * Contact list screen. Loader id 0 fills the user's own profile row and loader id 1 fills the
 * contact list, and both results arrive in onLoadComplete.
 */
public class ContactListOverlay extends Overlay implements Loader.OnLoadCompleteListener,
	BackHandlingRelativeLayout.BackListener, ChatControlRelativeLayout.ControlListener,
	ContactsAdapter.ContactAdapterListener {

	/**
	 * Matches contacts that are not owned, are shown explicitly, and have a name matching the
	 * bound LIKE argument.
	 */
	static final String contactSelection = "owned=0" + " AND " +
		"Display" + "=" + OmletModel.DisplayIdentityType.ExplicitShow.getVal() + " AND "
		+ "name" + " LIKE ?";

	private BackHandlingRelativeLayout rootLayout;
	private ChatControlRelativeLayout controlLayout;
	private RelativeLayout contentFrame;
	private ViewGroup listContainer;
	private final WindowManager.LayoutParams layoutParams;
	private ContactsAdapter contactsAdapter;
	private Loader<Cursor> contactsLoader;
	private Loader<Cursor> profileLoader;
	private String searchText;

	private RecyclerView contactList;
	private ImageButton addFriendButton;
	private View ownProfileView;
	private ProfileImageView profileImage;
	private TextView ownNameText;
	private Button emptyAddFriendButton;
	private View emptyView;

	private View.OnClickListener addFriendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onInviteFriends();
		}
	};

	public ContactListOverlay(WindowManager windowManager, Context context, SpringSystem session, OverlayHost host,
							  int windowType, int windowFlags) {
		super(windowManager, context, session, host, windowType, windowFlags);

		this.context = context;

		searchText = "";
		contactsAdapter = new ContactsAdapter(null, this.context, this);

		// The own-profile load starts once, at construction. The contact list loads again on every
		// show2.
		profileLoader = createContactsLoader(0);
		profileLoader.registerListener(0, this);
		profileLoader.startLoading();

		rootLayout = (BackHandlingRelativeLayout)LayoutInflater.from(this.context)
			.inflate(R.layout.omo_viewhandler_chat, null);

		controlLayout = (ChatControlRelativeLayout) rootLayout
			.findViewById(R.id.chat_control);
		controlLayout.setControlListener(this);

		contentFrame = (RelativeLayout) rootLayout.findViewById(R.id.content_frame);

		listContainer = (ViewGroup) LayoutInflater.from(context)
			.inflate(R.layout.oml_fragment_contact_list, null);
		ImageButton backButton = (ImageButton)listContainer.findViewById(R.id.image_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate(Screen.Back);
			}
		});
		addFriendButton = (ImageButton)listContainer.findViewById(R.id.image_button_addfriend);
		addFriendButton.setOnClickListener(addFriendClickListener);

		ownProfileView = listContainer.findViewById(R.id.view_group_own_profile);
		ownProfileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMyProfile();
			}
		});
		profileImage = (ProfileImageView)listContainer.findViewById(R.id.image_profile_picture);
		ownNameText = (TextView)listContainer.findViewById(R.id.chat_member_name);
		emptyAddFriendButton = (Button)listContainer.findViewById(R.id.button_addfriend);
		emptyAddFriendButton.setOnClickListener(addFriendClickListener);
		emptyView = listContainer.findViewById(R.id.view_group_empty_contact);
		contactList = (RecyclerView)listContainer.findViewById(R.id.contact_list);
		LinearLayoutManager layout = new LinearLayoutManager(this.context, 1, false);
		contactList.setLayoutManager(layout);
		contactList.setAdapter(contactsAdapter);

		contentFrame.addView(listContainer);

		layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT,
			windowType, windowFlags, PixelFormat.TRANSLUCENT);
		// This dims only if windowFlags includes FLAG_DIM_BEHIND, since it is not added here.
		layoutParams.dimAmount = 0.5f;
	}

	public void show2() {
		addView(rootLayout, layoutParams);

		rootLayout.setBackListener(this);

		// Uses the current searchText. It starts as "", so the list covers all matching contacts.
		if (contactsLoader != null) {
			contactsLoader.unregisterListener(this);
			contactsAdapter.changeCursor(null);
			contactsLoader.reset();
		}
		contactsLoader = createContactsLoader(1);
		contactsLoader.registerListener(1, this);
		contactsLoader.startLoading();

		fadeIn(rootLayout);
	}

	public void hide() {
		rootLayout.setBackListener(null);

		fadeOutAndRemove(rootLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		profileLoader.unregisterListener(this);
		profileLoader.stopLoading();
		profileLoader.reset();
		if (contactsLoader != null) {
			contactsLoader.unregisterListener(this);
			contactsLoader.stopLoading();
			contactsAdapter.changeCursor(null);
			contactsLoader.reset();
		}
	}

	public boolean onBackPressed() {
		navigate(Screen.Back);
		return false;
	}

	@Override
	public void onCloseClicked() {
		navigate(Screen.Close);
	}

	@Override
	public void onMinimizeClicked() {
		navigate(Screen.Cancel);
	}

	@Override
	public void onInviteFriends() {
		// The invite screen gets no arguments.
		navigateWithArgs(Screen.InviteContactScreen, null);
	}

	@Override
	public void onMyProfile() {
		// The user's own profile opens through the same path as a friend's, using the signed-in
		// account.
		onFriendProfile(api.auth().getAccount());
	}

	@Override
	public void onFriendProfile(String account) {
		Bundle bundle = new Bundle();
		bundle.putString("ACCOUNT_KEY", account);
		navigateWithArgs(Screen.ProfileScreen, bundle);
	}
	
	public Loader<Cursor> createContactsLoader(int loaderId) {
		switch (loaderId) {
			case 0:
				// the profile of this account itself
				return new CursorLoader(context, OmletModel.Accounts.getUri(context),
						new String[]{
							"name",
							"thumbnailHash"},
						"owned=1",
						null,
						"_ID LIMIT 1");
			case 1:
				// search
				return new CursorLoader(context, OmletModel.Accounts.getUri(context),
						new String[]{
							"_id",
							"account",
							"name",
							"Display",
							"thumbnailHash"},
						contactSelection,
						new String[]{"%" + searchText + "%"}, "messageCount DESC, " + "name" + " ASC");
			default:
				// Only ids 0 and 1 are valid.
				throw new IllegalArgumentException("Invalid loader requested");
		}
	}
	
	@Override
	public void onLoadComplete(Loader loader, Object data) {
		// The id is the one passed to registerListener, which matches the id given to
		// createContactsLoader.
		int loaderId = loader.getId();
		Cursor cursor = (Cursor) data;
		if (loaderId == 0) { // Own profile
			// Without an owned account row, the own profile area stays unfilled.
			if (cursor.moveToFirst()) {
				CursorReader<OMAccount> reader =
					OMSQLiteHelper.getInstance(context).getCursorReader(OMAccount.class, cursor);
				OMAccount result = reader.readObject(cursor);
				profileImage.setAccountInfo(0, result.name, result.thumbnailHash);
				ownNameText.setText( result.name + " (" + context.getResources().getString(R.string.me) + ")");
			}
		} else if (loaderId == 1) { // Contact List
			// An empty result is not passed to the adapter. The empty view with its add-friend
			// button shows instead.
			if (cursor.getCount() > 0) {
				contactsAdapter.changeCursor(cursor);
				// The section header is added after each cursor change.
				contactsAdapter.addSectionHeaderItem();
				contactList.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			else {
				contactList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

}
