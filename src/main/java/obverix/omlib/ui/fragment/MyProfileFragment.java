/*
 * Shows the signed-in user's profile and lets the user rename themselves, pick a new picture,
 * share a personal link or close the screen. onCreate gets the API manager and starts loader 0,
 * whose query (onCreateLoader) reads the current account's name and thumbnail hash, and
 * onLoadFinished copies those into the views. onCreateView wires the click listeners and lists the
 * linked identities. Name and picture edits update the views at once, then send the change through
 * apiManager.run. The activity field, set in onAttach and cleared in onDetach, is shared by the
 * dialog and the loader callbacks.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.GetPersonalSharingLinkTask;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class MyProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private Activity activity;

	/**
	 * Runs the sharing-link task with an empty parameter array, so the task gets no URIs.
	 */
	private View.OnClickListener sharePersonalLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetPersonalSharingLinkTask sharingTask = new GetPersonalSharingLinkTask(getActivity());
            sharingTask.execute(new Uri[0]);
        }
    };

    /**
     * Request code 5 here must match the check in onActivityResult, or the picked image is
     * ignored.
     */
    private View.OnClickListener pickImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
            pickImageIntent.setType("image/*");
            startActivityForResult(pickImageIntent, 5);
        }

    };

    /**
     * Builds a dialog whose EditText starts with the current name, or shows only the hint when the
     * name is empty.
     */
    private View.OnClickListener editNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final EditText nameInput = new EditText(activity);
            nameInput.setHint(R.string.new_nick_hint);

            String currentName = profileNameText.getText().toString();
            if (!currentName.isEmpty()) {
                nameInput.setText(profileNameText.getText().toString());
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.set_your_name)
                    .setView(nameInput)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String currentName = profileNameText.getText().toString();
                            String newName = nameInput.getText().toString();
                            // An empty entry only shows a toast and leaves the name as it was.
                            // Otherwise both name views change before the server call, so the
                            // screen shows the new name at once and the call's outcome is not
                            // checked here.
                            if (!newName.isEmpty()) {
                                profileNameText.setText(newName);
                                profileNameButton.setText(newName);
                                // A final copy lets the anonymous runnable capture the name.
                                final String nickname = newName;
                                apiManager.run(new OmlibApiManager.ApiRunnable() {
                                    @Override
                                    public void run(OmletApi api) {
                                        api.identity().setUserNickname(nickname);
                                    }
                                });
                            } else {
                                Toast.makeText(activity, "Please enter a non-empty nickname", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling closes the dialog without touching the name or the
                            // server.
                            dialog.cancel();
                        }
                    }).show();
        }
    };

    private View.OnClickListener noOpListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		    // no-op
	    }
    };

	private View.OnClickListener closeActivityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };

	private View topBar;
	private ImageView profilePictureView;
	private ImageButton cameraButton;
    private ScrollView contentScrollView;
	private TextView profileNameText;
	private Button profileNameButton;
	private Button omletIdButton;
    private ImageButton backButton;
    private TextView accountText;
    private OmlibApiManager apiManager;
    private View shareProfileView;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // The loader query and onCreateView both read apiManager, so it must be set before
	    // initLoader runs and before the view is built.
	    apiManager = OmlibApiManager.getInstance(getActivity());

        // Start the account loader on the main thread
        getLoaderManager().initLoader(0, null, MyProfileFragment.this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The dialog, the loader query and onLoadFinished all use this stored activity.
			this.activity = activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement Listener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detach the stored activity is null, so code that still reads it gets no context.
		this.activity = null;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, final Intent data) {
		// Only code 5 from pickImageListener is handled. Any other code, or a cancelled pick, goes
		// straight to super.
		if (reqCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    // The picked image appears in the view right away, before the upload finishes.
                    Glide.with(this)
                            .load(data.getData())
                            .into(profilePictureView);
                // The host is captured in a final local so the runnable has a context for the
                // content resolver and the toast.
                final Activity host = getActivity();
                apiManager.run(new OmlibApiManager.ApiRunnable() {
                    @Override
                    public void run(OmletApi api) {
                        try {
                            InputStream is = host.getContentResolver().openInputStream(data.getData());
                            // The inner finally closes the stream whether or not the upload
                            // succeeds. An IOException from opening, uploading or closing reaches
                            // the catch below.
                            try {
                                api.identity().setUserProfileImage(is);
                            } finally {
                                is.close();
                            }
                        } catch (IOException e) {
                            // The toast is posted through runOnUiThread so it appears on the UI
                            // thread, whichever thread runs the runnable.
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(host, R.string.setting_profpic_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                }
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View mainView = inflater.inflate(R.layout.oml_fragment_my_profile, container, false);

		topBar = mainView.findViewById(R.id.view_group_top_bar);
        contentScrollView = (ScrollView) mainView.findViewById(R.id.scroll_view_content);
		profileNameButton = (Button) mainView.findViewById(R.id.button_profile_name);
        cameraButton = (ImageButton) mainView.findViewById(R.id.image_button_camera);
        omletIdButton = (Button) mainView.findViewById(R.id.button_omlet_id);
        accountText = (TextView) mainView.findViewById(R.id.text_account);
        shareProfileView = mainView.findViewById(R.id.share_profile);
        shareProfileView.setOnClickListener(sharePersonalLinkListener);

		profilePictureView = (ImageView) mainView.findViewById(R.id.image_profile_picture);
		profileNameText = (TextView) mainView.findViewById(R.id.text_profile_name);
		backButton = (ImageButton) mainView.findViewById(R.id.image_button_back);

        cameraButton.setOnClickListener(pickImageListener);
        profileNameButton.setOnClickListener(editNameListener);
		omletIdButton.setOnClickListener(noOpListener);
        backButton.setOnClickListener(closeActivityListener);

        // An OmletId identity sets the grey ID button, so if there are several, the last one wins.
        // Every other identity is appended to accountText, one per line. For example, two
        // non-OmletId values "a" and "b" give "a\nb".
        for (RawIdentity ri : apiManager.auth().getLinkedIdentities()) {
            if (ri.type == RawIdentity.IdentityType.OmletId) {
                omletIdButton.setText(ri.value);
                omletIdButton.setTextColor(Color.parseColor("#aaaaaa"));
            } else {
                // The first value is written without a leading newline.
                if (accountText.getText().length() == 0) {
                    accountText.setText(ri.value);
                } else {
                    accountText.setText(accountText.getText() + "\n" + ri.value);
                }
            }
        }

		return mainView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only name and thumbnailHash from the accounts URI, for the row whose account
		// equals the signed-in account, with no sort order.
		return new CursorLoader(activity, OmletModel.Accounts.getUri(activity),
				new String[]{
						"name",
						"thumbnailHash",}, "account=?",
				new String[]{apiManager.auth().getAccount()}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor leaves the views as they are, and only the first row is read.
		if (data.moveToFirst()) {
			OMSQLiteHelper db = OMSQLiteHelper.getInstance(activity);
			OMAccount account = db.getCursorReader(OMAccount.class, data).readObject(data);
			profileNameText.setText(account.name);
			profileNameButton.setText(account.name);

			// Without a thumbnail hash, the picture view keeps whatever the layout gave it.
			if (account.thumbnailHash != null) {
				Uri uri = OmletModel.Blobs.uriForBlob(activity, account.thumbnailHash);
				Glide.with(this).load(uri).into(profilePictureView);
			}
		}
	}

	/**
	 * The values were copied out of the cursor into views, so nothing here refers to the old
	 * cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
