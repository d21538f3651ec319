/*
 * Shows one account's profile (name, title and picture) from the local accounts table, with
 * controls to go back, open a one-to-one chat or add the account as a contact. The account id
 * comes from the EXTRA_ACCOUNT argument. onCreate rejects an empty id and starts a cursor loader
 * filtered on it, and onLoadFinished fills the views that onCreateView looked up. The click
 * listeners are fields, so onCreateView only attaches them, and each reads the account field when
 * clicked.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class UserProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String EXTRA_ACCOUNT = "account";

	private Activity activity;
	private ImageButton backButton;
	private TextView titleText;
	private TextView nameText;
	private TextView omletIdText;
	private ImageView profileImage;
	private View startChatView;
	private View addToContactView;
	/**
	 * Defaults to "" so the isEmpty check in onCreate also covers absent arguments or a missing
	 * key.
	 */
	private String account = "";

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	/**
	 * Asks for the fixed-membership feed of just this one account, then opens it with a VIEW
	 * intent limited to this app's package and typed as a feed item.
	 */
	private View.OnClickListener startChatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<String> accounts = new ArrayList<String>(1);
			accounts.add(account);
			Uri feed = OmlibApiManager.getInstance(getActivity()).feeds().getFixedMembershipFeed(accounts);
			Intent intentToChat = new Intent(Intent.ACTION_VIEW);
			intentToChat.setPackage(activity.getPackageName());
			intentToChat.setDataAndType(feed, "vnd.android.cursor.item/vnd.obverix.omlib.feed");
			startActivity(intentToChat);
		}
	};

	private View.OnClickListener addContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The api is cast to OmlibApiManager to reach the lower-level client. Any failure is
			// only printed, so the user gets no message and the add-contact control stays as it
			// was.
			OmlibApiManager.getInstance(getActivity()).run(new OmlibApiManager.ApiRunnable() {
				@Override
				public void run(OmletApi api) {
					try {
						((OmlibApiManager) api).getLdClient().Identity.addContact(account);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.account = getArguments().getString(EXTRA_ACCOUNT, "");
		}

		// Without an account there is nothing to query, so the host activity is closed and no
		// loader starts; activity is already set because onAttach runs first.
		if (this.account.isEmpty()){
			Toast.makeText(activity, R.string.no_user_specified, Toast.LENGTH_LONG).show();
			activity.finish();
			return;
		}
		getLoaderManager().initLoader(0, null, UserProfileFragment.this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Listener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.oml_fragment_user_profile, container, false);
		this.titleText = (TextView) root.findViewById(R.id.text_title);
		this.omletIdText = (TextView) root.findViewById(R.id.text_omlet_id);
		this.profileImage = (ImageView) root.findViewById(R.id.image_profile_picture);
		this.nameText = (TextView) root.findViewById(R.id.text_profile_name);
		this.backButton = (ImageButton) root.findViewById(R.id.image_button_back);
		backButton.setOnClickListener(backClickListener);
		this.startChatView = root.findViewById(R.id.view_group_start_chat);
		startChatView.setOnClickListener(startChatClickListener);
		this.addToContactView = root.findViewById(R.id.view_group_add_to_contact);
		addToContactView.setOnClickListener(addContactClickListener);
		return root;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Projects only name, thumbnail hash and display columns for the row whose account column
		// equals this fragment's account.
		return new CursorLoader(activity, OmletModel.Accounts.getUri(activity),
				new String[] { "name", "thumbnailHash", "Display" }, "account=?", new String[] { account }, null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// If no row matches, the views keep their layout defaults.
		if (data.moveToFirst()) {
			CursorReader<OMAccount> cr = OMSQLiteHelper.getInstance(activity).getCursorReader(OMAccount.class, data);
			OMAccount acc = cr.readObject(data);
			nameText.setText(acc.name);
			titleText.setText(getString(R.string.someone_profile, acc.name));
			// Hides the add-contact control for accounts already in contacts and shows it
			// otherwise.
			addToContactView.setVisibility(acc.isInContacts() ? View.GONE : View.VISIBLE);
			// With no thumbnail hash, no image is requested and the layout's default picture
			// stays.
			if (acc.thumbnailHash != null) {
				Uri photoUri = OmletModel.Blobs.uriForBlob(activity, acc.thumbnailHash);
				Glide.with(this).load(photoUri).into(profileImage);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
