/*
 * Shows a create-chat screen with a chat picture, a name field and a strip of member icons that
 * begins with an add-member item and the user's own profile. Loader 0 reads the signed-in user's
 * name and thumbnail from the accounts table, and loader 1 reads the chosen members. Both results
 * go through bindCursor, which fills or rebuilds the strip. Member accounts arrive through
 * updateMemberAccounts, also called from a contact-picker result, and each call restarts loader 1.
 * Buttons and icons forward to the host activity, which must implement
 * OnFragmentInteractionListener and can read the members, name and picture through the public
 * getters.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.ProfileImageView;

import omlet.game.sdk.R;

/**
 * CreateChatFragment
 *
 * This class has following functions:
 *  - bind UI with model, and show cursor data
 *  - handle UI event
 *      - add members to the chat, and create the chat session
 */
public class CreateChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // Debug variables
    public static final String TAG = "CreateChatFragment";

    /**
     * Request code checked in onActivityResult. A result with this code and RESULT_OK supplies the
     * member accounts under obverix.omlib.extra.RESULTS.
     */
    public static final int REQUEST_CONTACT_PICKER = 1;

    // true if the name must be entered to create a chat
    boolean nameRequired = false;

    // Activity
    private Activity activity;

    // UI render
    private ImageButton backButton;
    private TextView doneButton;
    private ProfileImageView chatPicture;
    private ImageButton cameraButton;
    private EditText chatNameField;
    private FlowLayout membersLayout;

    private View addMemberView;
    private View myProfileView;

    /**
     * Starts empty in onCreate and is replaced, not copied, by updateMemberAccounts.
     * requestSetMembers hands this same list to the host.
     */
    private ArrayList<String> memberAccounts;
    /**
     * Set either from a picked image or, when loader 0 finds a thumbnail, from the user's own
     * profile blob. Whichever is set last is the value returned.
     */
    private Uri chatPictureUri;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // Create Chat
        void onCreateChat();
        // Set members of the chat
        void onSetChatMembers(ArrayList<String> memberAccounts);
        // My Profile
        void onMyProfile();
        // Friend Profile
        void onFriendProfile(String account);
    }

    private OnFragmentInteractionListener listener;

    // OnClickListener functions
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    };

    /**
     * When a name is required and the field is empty, the dialog stops creation. Otherwise
     * creation is left to the host, which reads the name, members and picture through the getters.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nameRequired && chatNameField.getText().length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.enter_group_name);
                builder.setMessage(getString(R.string.enter_group_name_message));
                builder.setNegativeButton(R.string.ok, null);
                builder.create().show();
                return;
            }

            listener.onCreateChat();
        }
    };

    // Constructor
    public CreateChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any picker result, so getSelectedAccounts does not return null before
        // members are chosen.
        memberAccounts = new ArrayList<>();

        // The loaders are initialized on the main thread
        // My Profile Data
        getLoaderManager().initLoader(0, null, CreateChatFragment.this);
        // Members
        getLoaderManager().initLoader(1, (new Bundle()), CreateChatFragment.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Code 5 is the request code the camera button passes with ACTION_PICK, so this branch
        // handles the chosen image.
        if (requestCode == 5) { // picked image
            if (resultCode == Activity.RESULT_OK) {
                chatPictureUri = data.getData();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatPicture.setAccountInfo(0, "", data.getData());
                    }
                });
            }
        } else if (requestCode == REQUEST_CONTACT_PICKER && resultCode == Activity.RESULT_OK) {
            // The picker's list replaces the current members and restarts loader 1 for them.
            updateMemberAccounts(data.getStringArrayListExtra("obverix.omlib.extra.RESULTS"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.oml_fragment_create_chat,
                container, false);

        chatPicture = (ProfileImageView)rootView.findViewById(R.id.chat_picture);

        cameraButton = (ImageButton)rootView.findViewById(R.id.image_button_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks an app that handles ACTION_PICK for an image. The result comes back to
                // onActivityResult with code 5.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, 5);
            }
        });

        chatNameField = (EditText)rootView.findViewById(R.id.edit_text_chat_name);
        chatNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard();
                // Returning false leaves the editor action's default handling in place after the
                // keyboard is hidden.
                return false;
            }
        });

        backButton = (ImageButton)rootView.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(backClickListener);

        doneButton = (TextView)rootView.findViewById(R.id.text_done);
        doneButton.setOnClickListener(doneClickListener);

        membersLayout = (FlowLayout)rootView.findViewById(R.id.flowlayout_members);

        // The two fixed items are built once per view and kept, so bindCursor can add the same
        // instances again each time it rebuilds the strip.
        addMemberView = createAddMemberItem();
        myProfileView = createMyProfileItem();

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 selects the signed-in user's row by its account string; bindCursor uses only
        // the first row.
        if (id == 0) {
            // My profile data
            return new CursorLoader(activity,
                    OmletModel.Accounts.getUri(activity),
                    new String[]{
                            "name",
                            "thumbnailHash",
                    },
                    "account=?",
                    new String[]{OmlibApiManager.getInstance(getActivity()).auth().getAccount()},
                    null);
        } else if (id == 1) {
            // Accounts data
            String whereClause = "account=?";
            // accounts is null on the first start from onCreate, which passes an empty bundle.
            // Later bundles come from updateMemberAccounts.
            String[] accounts = args.getStringArray("memberAccount");

            if (accounts != null) {
                // Adds one placeholder per account: the clause starts with one and the loop adds
                // length - 1 more. Three accounts give account=? OR account=? OR account=?.
                for (int i = 0; i < accounts.length - 1; i++) {
                    whereClause += " OR account=?";
                }
            }

            return new CursorLoader(activity,
                    OmletModel.Accounts.getUri(activity),
                    new String[]{
                            "name",
                            "thumbnailHash",
                            "account"
                    },
                    whereClause,
                    accounts,
                    null);
        }

        // Only ids 0 and 1 are started by this fragment, and any other id is rejected here.
        throw new IllegalArgumentException("Invalid loader requested");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id tells bindCursor which of the two kinds of result arrived.
        bindCursor(data, loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Reloads the member views for the given accounts.
     */
    public void updateMemberAccounts(ArrayList<String> accounts) {
        // The caller's list is stored as it is, so later changes the caller makes to it show in
        // getSelectedAccounts.
        memberAccounts = accounts;

        // toArray fills an array sized to the list, giving one argument for each placeholder built
        // in onCreateLoader.
        String[] array = new String[memberAccounts.size()];
        String[] accountsArray = memberAccounts.toArray(array);
        Bundle args = new Bundle();
        args.putStringArray("memberAccount", accountsArray);

        // restartLoader drops the old member query and runs a new one for these accounts.
        getLoaderManager().restartLoader(1, args, this);
    }

    // === Public APIs ===

    public ArrayList<String> getSelectedAccounts() {
        return memberAccounts;
    }

    public String getChatName() {
        // Reads the field directly, so it needs onCreateView to have run.
        return chatNameField.getText().toString();
    }

    public Uri getChatPictureUri() {
        return chatPictureUri;
    }

    private void hideKeyboard() {
        // Hiding the keyboard needs the focused view's window token. With nothing focused there is
        // nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // === UI render event ===

    /**
     * Bind cursor object from content providers. This is executed by
     * onLoadFinished which is called after
     * getLoaderManager().initLoader(int id,
     *      Bundle args, LoaderManager.LoaderCallbacks<Cursor> callback);
     * or
     * getLoaderManager().restartLoader(int id,
     *      Bundle args, LoaderManager.LoaderCallbacks<Cursor> callback);
     *
     * @param cursor A valid Cursor object
     * @param loaderId 0 for my profile data, 1 for the members
     */
    private void bindCursor(Cursor cursor, int loaderId) {
        // The add-member and profile views are reused, and a view can have only one parent, so all
        // children are removed before they are added again when the members are bound or the strip
        // is still empty. The strip always starts with the add-member item, followed by the user's
        // own profile.
        if (loaderId == 1 || membersLayout.getChildCount() == 0) {
            membersLayout.removeAllViews();
            membersLayout.addView(addMemberView);
            membersLayout.addView(myProfileView);
        }

        // When loader 0 delivers while members are already shown, the strip is not rebuilt, so the
        // member items stay.
        if (loaderId == 0) {
            // Only the first row is used. With no row, the chat picture and the profile item keep
            // their previous content.
            if (cursor.moveToFirst()) {
                OMSQLiteHelper helper = OMSQLiteHelper.getInstance(activity);
                final OMAccount account = helper.getCursorReader(OMAccount.class, cursor).readObject(cursor);

                // chat group picture
                chatPicture.setAccountInfo(0, account.name, account.thumbnailHash);

                // my profile data using shared oml_group_setting_member_item
                ProfileImageView myProfile = (ProfileImageView) myProfileView.findViewById(R.id.image_profile_picture);
                // The profile item gets the same name and thumbnail as the default chat picture.
                myProfile.setAccountInfo(0, account.name, account.thumbnailHash);

                if (account.thumbnailHash != null) {
                    // The user's own thumbnail becomes the default chat picture URI. Without a
                    // thumbnail the URI stays as it was, which is null unless an image was picked.
                    chatPictureUri = OmletModel.Blobs.uriForBlob(activity, account.thumbnailHash);
                }
            }
        } else if (loaderId == 1) {
            // Walks every member row. An empty cursor leaves the strip with only the two fixed
            // items that were just added again.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                OMSQLiteHelper helper = OMSQLiteHelper.getInstance(activity);
                final OMAccount account = helper.getCursorReader(OMAccount.class, cursor).readObject(cursor);

                // Inflated without a parent because addView attaches it on the next lines.
                ViewGroup itemView = (ViewGroup) getActivity().getLayoutInflater()
                        .inflate(R.layout.oml_group_setting_member_item, null);
                ProfileImageView imageView = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
                membersLayout.addView(itemView);
                imageView.setAccountInfo(0, account.name, account.thumbnailHash);

                // open the profile page
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The handler captures this row's account, so each icon opens its own
                        // member's profile.
                        openFriendProfile(account.account);
                    }
                });

                cursor.moveToNext();
            }
        }
    }

    /*-------------------------------------------------------------------------
     ** Create Views (ImageView)
     *------------------------------------------------------------------------*/

    private View createAddMemberItem() {
        // Reuses the member layout, hides its online indicator and draws the add-member
        // background. A click asks the host to set the members.
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.oml_group_setting_member_item, null);
        ProfileImageView imageView = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
        itemView.findViewById(R.id.view_group_user_online).setVisibility(View.INVISIBLE);
        imageView.setBackgroundResource(R.drawable.oml_btn_groupsetting_addmember);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetMembers();
            }
        });

        return itemView;
    }

    private View createMyProfileItem() {
        // Built from the same member layout; its picture is filled when loader 0 delivers, and a
        // click opens the user's own profile.
        View itemView = getActivity().getLayoutInflater().inflate(R.layout.oml_group_setting_member_item, null);
        ProfileImageView imageView = (ProfileImageView) itemView.findViewById(R.id.image_profile_picture);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyProfile();
            }
        });

        return itemView;
    }

    /*-------------------------------------------------------------------------
     ** Interaction with Listener
     *------------------------------------------------------------------------*/

    /**
     * Asks the listener to set the members of the chat.
     */
    private void requestSetMembers() { listener.onSetChatMembers(memberAccounts); }

    private void openMyProfile() { listener.onMyProfile(); }

    /**
     * Forwards the member account captured when the icon was bound.
     */
    private void openFriendProfile(String account) { listener.onFriendProfile(account); }
}
