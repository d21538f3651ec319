/*
 * Runs the create-chat overlay screen, collecting a chat name, a picture and the selected member
 * accounts and handing them to the host as a Bundle when Done is pressed. The constructor inflates
 * the chat frame and the create-chat form and takes the initial members from argv. show2 attaches
 * the window and starts two cursor loaders, one for the signed-in account and one for the members;
 * their results arrive through onLoadComplete and rebuild the avatars. Avatar clicks navigate to
 * the member picker or a profile screen with a Bundle, and hide stops and resets both loaders. The
 * host passed in must also implement OnChatCreateListener.
 */
package obverix.chatsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlet.overlaychat.widgets.ChatControlRelativeLayout;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.ProfileImageView;
import com.facebook.rebound.SpringSystem;

import omlet.game.sdk.R;

public class CreateChatViewHandler extends Overlay
        implements Loader.OnLoadCompleteListener<Cursor>, BackHandlingRelativeLayout.BackListener, ChatControlRelativeLayout.ControlListener {
    private final OnChatCreateListener listener;
    private final WindowManager.LayoutParams layoutParams;
    private BackHandlingRelativeLayout rootLayout;
    private ChatControlRelativeLayout chatControl;
    private RelativeLayout contentFrame;
    private ViewGroup createChatView;
    private ImageButton backButton;
    private TextView doneButton;
    private ProfileImageView chatPictureView;
    private ImageButton cameraButton;
    private EditText chatNameEdit;
    private FlowLayout membersLayout;
    private View addMemberView;
    private View selfMemberView;
    /**
     * Selected member accounts. The same list object is passed to the member picker and copied
     * into the result Bundle.
     */
    private ArrayList<String> memberAccounts;
    /**
     * Chat picture. The host's feed URI takes precedence, otherwise the signed-in account's
     * thumbnail is used, and the value may stay null.
     */
    private Uri chatPicUri;

    private Loader<Cursor> accountLoader;
    private Loader<Cursor> membersLoader;
    /**
     * When true, Done refuses an empty chat name.
     */
    boolean isGroupChat = false;

    public CreateChatViewHandler(WindowManager windowManager, Context context, SpringSystem settings,
                           final OverlayHost host, int windowType, int windowFlags,
                           Bundle argv) {
        super(windowManager, context, settings, host, windowType, windowFlags);
        // The host must implement OnChatCreateListener, or this cast throws ClassCastException.
        listener = (OnChatCreateListener) host;
        memberAccounts = new ArrayList<>();

        rootLayout = (BackHandlingRelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.omo_viewhandler_chat, null);

        chatControl = (ChatControlRelativeLayout) rootLayout.findViewById(R.id.chat_control);
        chatControl.setControlListener(this);

        contentFrame = (RelativeLayout) rootLayout.findViewById(R.id.content_frame);

        createChatView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.oml_fragment_create_chat, null);
        contentFrame.addView(createChatView);

        chatPictureView = (ProfileImageView) createChatView.findViewById(R.id.chat_picture);
        chatPictureView.setOnClickListener(pictureClickListener);

        cameraButton = (ImageButton) createChatView.findViewById(R.id.image_button_camera);
        cameraButton.setOnClickListener(pictureClickListener);

        chatNameEdit = (EditText) createChatView.findViewById(R.id.edit_text_chat_name);
        chatNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                hideKeyboard();
                // Returning false after hiding the keyboard leaves the editor action to its
                // default handling.
                return false;
            }
        });

        backButton = (ImageButton) createChatView.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(Screen.Back);
            }
        });

        doneButton = (TextView) createChatView.findViewById(R.id.text_done);
        doneButton.setOnClickListener(doneClickListener);

        membersLayout = (FlowLayout) createChatView.findViewById(R.id.flowlayout_members);

        // Both views are built once and re-added on every members reload.
        addMemberView = createAddMemberView();
        selfMemberView = createSelfMemberView();

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                this.layoutType,
                windowFlags,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.dimAmount = 0.5f;

        // argv must not be null. A missing member list leaves the list empty.
        setMemberAccounts(argv.getStringArrayList("MEMBERS_ACCOUNT_KEY"));
    }

    @Override
    public void show2() {
        addView(rootLayout, layoutParams);
        rootLayout.setBackListener(this);

        fadeIn(rootLayout);

        // The ids 0 and 1 both build each loader and register it, so onLoadComplete gets the id
        // back from loader.getId() and routes the cursor by it.
        accountLoader = createLoader(0, null);
        accountLoader.registerListener(0, this);
        accountLoader.startLoading();

        // The member list is copied into an array because the loader's selection arguments are a
        // String array.
        String[] memberAccounts = new String[this.memberAccounts.size()];
        memberAccounts = this.memberAccounts.toArray(memberAccounts);
        Bundle args = new Bundle();
        args.putStringArray("memberAccount", memberAccounts);

        membersLoader = createLoader(1, args);
        membersLoader.registerListener(1, this);
        membersLoader.startLoading();

        // chatPicUri is set here, before any cursor arrives, so the account thumbnail in
        // onCursorLoaded cannot replace the host's feed picture.
        if (host.getFeedUri() != null) {
            chatPicUri = host.getFeedUri();
        }
        // The chosen URI is shown with no account id or name. If it is null, the account load may
        // fill it in later.
        chatPictureView.setAccountInfo(0L, null, chatPicUri);
    }

    @Override
    public void hide() {
        rootLayout.setBackListener(null);
        fadeOutAndRemove(rootLayout);

        // Each loader is unregistered, stopped, reset and dropped. The null checks let hide run
        // before show2, or twice, without failing.
        if (accountLoader != null) {
            accountLoader.unregisterListener(this);
            accountLoader.stopLoading();
            accountLoader.reset();
            accountLoader = null;
        }
        if (membersLoader != null) {
            membersLoader.unregisterListener(this);
            membersLoader.stopLoading();
            membersLoader.reset();
            membersLoader = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back press is always consumed and turned into Back navigation. The chat control's
        // close and minimize map to Close and Cancel.
        navigate(Screen.Back);
        return true;
    }

    @Override
    public void onCloseClicked() {
        navigate(Screen.Close);
    }

    @Override
    public void onMinimizeClicked() {
        navigate(Screen.Cancel);
    }

    // Loader 0 reads the signed-in account, loader 1 the selected member accounts.
    public Loader<Cursor> createLoader(int id, Bundle args) {
        // Loader 0 filters on the signed-in account taken from api.auth().
        if (id == 0) {
            String[] projection = new String[] {
                    "_id",
                    "name",
                    "thumbnailHash"
            };
            String selection = "account=?";
            String[] selectionArgs = new String[]{api.auth().getAccount()};
            return new CursorLoader(context,
                    OmletModel.Accounts.getUri(context),
                    projection,
                    selection,
                    selectionArgs,
                    null);
        } else if (id == 1) {
            String[] projection = new String[] {
                    "_id",
                    "name",
                    "thumbnailHash",
                    "account"
            };
            String selection = "account=?";

            String[] memberAccounts = args.getStringArray("memberAccount");
            if (memberAccounts != null) {
                // There is one placeholder per member, because the loop adds length minus one more
                // OR clauses. Three members give "account=? OR account=? OR account=?", matched
                // against the three array entries.
                for (int i = 0; i < memberAccounts.length - 1; i++) {
                    selection = selection + " OR account=?";
                }
            }
            return new CursorLoader(context,
                    OmletModel.Accounts.getUri(context),
                    projection,
                    selection,
                    memberAccounts,
                    null);
        }
        // Any id other than 0 or 1 is rejected.
        throw new IllegalArgumentException("Invalid loader requested");
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        onCursorLoaded(cursor, id);
    }

    public void setMemberAccounts(ArrayList<String> accounts) {
        // A null list clears the current members instead of replacing the list object.
        if (accounts != null) {
            this.memberAccounts = accounts;
        } else {
            this.memberAccounts.clear();
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getMemberAccounts() {
        return memberAccounts;
    }

    public String getChatName() {
        return chatNameEdit.getText().toString();
    }

    public Uri getChatPicUri() {
        return chatPicUri;
    }

    private void onCursorLoaded(Cursor cursor, int loaderId) {
        if (loaderId == 0) {
            // An empty cursor leaves the self avatar and the chat picture untouched.
            if (cursor.moveToFirst()) {
                OMAccount account = OMSQLiteHelper.getInstance(context)
                        .getCursorReader(OMAccount.class, cursor).readObject(cursor);

                ProfileImageView imageView = (ProfileImageView) selfMemberView.findViewById(R.id.image_profile_picture);
                imageView.setAccountInfo(account.id, account.name, account.thumbnailHash);

                // The chat picture is filled only when nothing was chosen yet and the account has
                // a thumbnail.
                if (chatPicUri == null) {
                    if (account.thumbnailHash != null) {
                        chatPicUri = OmletModel.Blobs.uriForBlob(context, account.thumbnailHash);
                        chatPictureView.setAccountInfo(account.id, account.name, account.thumbnailHash);
                    }
                }
            }
        } else if (loaderId == 1) {
            // Each reload rebuilds the row from scratch. Removing all views first also detaches
            // the reused add and self views, which could not be added again while still attached.
            membersLayout.removeAllViews();
            // The add tile comes first, then the signed-in user, then one avatar per loaded member
            // in cursor order.
            membersLayout.addView(addMemberView);
            membersLayout.addView(selfMemberView);

            // For an empty cursor, moveToFirst leaves it after the last row, so no member views
            // are added.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                final OMAccount account = OMSQLiteHelper.getInstance(context)
                        .getCursorReader(OMAccount.class, cursor).readObject(cursor);
                ViewGroup memberView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.oml_group_setting_member_item, null);
                ProfileImageView imageView = (ProfileImageView) memberView.findViewById(R.id.image_profile_picture);
                membersLayout.addView(memberView);

                imageView.setAccountInfo(account.id, account.name, account.thumbnailHash);
                // Each listener captures its own account, so a click opens that member's profile.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openProfile(account.account);
                    }
                });
            }
        }
    }

    private View createAddMemberView() {
        View memberView = LayoutInflater.from(context).inflate(R.layout.oml_group_setting_member_item, null);
        ProfileImageView imageView = (ProfileImageView) memberView.findViewById(R.id.image_profile_picture);

        View onlineDotView = memberView.findViewById(R.id.view_group_user_online);
        // The add tile is not a user, so its online dot is hidden and its picture is replaced by
        // the add-member button background.
        onlineDotView.setVisibility(View.INVISIBLE);
        imageView.setBackgroundResource(R.drawable.oml_btn_groupsetting_addmember);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMemberClicked();
            }
        });
        return memberView;
    }

    private View createSelfMemberView() {
        View memberView = LayoutInflater.from(context).inflate(R.layout.oml_group_setting_member_item, null);
        ProfileImageView imageView = (ProfileImageView) memberView.findViewById(R.id.image_profile_picture);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelfMemberClicked();
            }
        });
        return memberView;
    }

    private void onAddMemberClicked() {
        Bundle args = new Bundle();
        // This uses the same key the constructor reads from argv, so the picker can start from the
        // current selection.
        args.putStringArrayList("MEMBERS_ACCOUNT_KEY", memberAccounts);
        navigateWithArgs(Screen.SetMembersScreen, args);
    }

    private void onSelfMemberClicked() {
        // The self tile opens the signed-in account's profile.
        openProfile(api.auth().getAccount());
    }

    private void openProfile(String account) {
        Bundle args = new Bundle();
        args.putString("ACCOUNT_KEY", account);
        navigateWithArgs(Screen.ProfileScreen, args);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The name field's window token identifies the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(chatNameEdit.getWindowToken(), 0);
    }

    private View.OnClickListener doneClickListener
            = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A group chat with an empty name shows a dialog and returns without notifying the
            // listener.
            if (isGroupChat && chatNameEdit.getText().length() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.enter_group_name);
                builder.setMessage(context.getString(R.string.enter_group_name_message));
                builder.setNegativeButton(R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            Bundle returnBundle = new Bundle();
            // The member list is copied so later edits to memberAccounts do not change the Bundle
            // handed to the listener. The picture URI may be null.
            returnBundle.putStringArrayList("MEMBERS_ACCOUNT_KEY", new ArrayList<>(getMemberAccounts()));
            returnBundle.putString("CHAT_NAME_KEY", getChatName());
            returnBundle.putParcelable("CHAT_PIC_URI_KEY", getChatPicUri());
            listener.onChatCreated(returnBundle);
        }
    };

    // Lets the host pick the chat picture.
    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.onNotify(3, null);
        }
    };

    /**
     * The listener receives the members, chat name and picture URI under MEMBERS_ACCOUNT_KEY,
     * CHAT_NAME_KEY and CHAT_PIC_URI_KEY.
     */
    public interface OnChatCreateListener {
        void onChatCreated(Bundle memberBundle);
    }
}
