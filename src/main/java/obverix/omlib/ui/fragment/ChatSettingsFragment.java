/*
 * Shows and edits the settings of one chat feed: its picture, name, push switch, member grid,
 * share link and leave action. newInstance stores the feed id in the arguments, and onCreate reads
 * it back and starts two cursor loaders, one for the feed row and one for its members.
 * onLoadFinished passes their cursors to updateFeedInfo and updateMembers, which fill the views
 * and rebuild mChatMembers. Edits go out through OmlibApiManager, some inside its run queue with
 * view updates posted back through runOnUiThread. Member taps go to the host activity through
 * OnFragmentInteractionListener, and a returned member list is compared with mChatMembers in
 * onActivityResult.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMemberOfFeed;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.dialog.SendChatSharingLinkTask;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.util.Utils;
import obverix.omlib.ui.view.FlowLayout;
import obverix.omlib.ui.view.ProfileImageView;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChatSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ChatSettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "ChatSettingsFragment";

    /**
     * Key under which newInstance stores the feed id and onCreate reads it back.
     */
    public static final String EXTRA_FEED_ID = "feedId";

    /**
     * Request code that onActivityResult matches to apply a chosen member list, read from the
     * results string-list extra.
     */
    public static final int REQUEST_CONTACT_PICKER = 1;

    private OnFragmentInteractionListener mListener;
    private Activity mActivity;

    /**
     * -1 means no feed was given; onCreate backs out while it still holds -1.
     */
    private long mFeedId = -1;

    private ImageView mChatPicture;
    private TextView mChatName;
    private ImageButton mSetChatPictureButton;
    private ImageButton mSetChatNameButton;

    private View mMembersGroupView;
    private TextView mMembersText;
    private FlowLayout mMembersFlowLayout;

    private CompoundButton mPushSwitch;
    private Button mShareGroupButton;
    private Button mLeaveGroupButton;

    private ImageButton mBackButton;

    /**
     * Non-owned members of the feed, rebuilt on every members load; read by notifySetChatMembers,
     * copied for the picker comparison and returned by getChatMembers.
     */
    private ArrayList<OMAccount> mChatMembers;

    private OmlibApiManager mApiManager;


    /**
     * Puts the feed id in the arguments bundle rather than a field, so a fragment recreated by the
     * framework still finds it in onCreate.
     */
    public static ChatSettingsFragment newInstance(long feedId) {
        ChatSettingsFragment fragment = new ChatSettingsFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_FEED_ID, feedId);
        fragment.setArguments(args);
        return fragment;
    }
    public ChatSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mFeedId = getArguments().getLong(EXTRA_FEED_ID, -1);
        }

        // With no feed id there is nothing to load, so this shows a toast and goes back before the
        // member list, API manager or loaders exist; mActivity is already set because onAttach
        // runs before onCreate.
        if (mFeedId == -1) {
            Toast.makeText(mActivity, "No feed specified", Toast.LENGTH_LONG).show();
            mActivity.onBackPressed();
            return;
        }

        mChatMembers = new ArrayList<>();
        mApiManager = OmlibApiManager.getInstance(getActivity());
        // Loader 0 reads the feed row and loader 1 its members; these ids must match the branches
        // in onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // 5 is the request code of the image picker started in onCreateView
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // The upload is queued on the API manager and the resulting image URI is posted to the
            // UI thread afterwards, since the runnable's thread is not the one the views belong
            // to.
            mApiManager.run(new OmlibApiManager.ApiRunnable() {
                public void run(OmletApi api) {
                    try {
                        final Uri feedUri = OmletModel.Feeds.uriForFeed(mActivity, mFeedId);
                        // The picked image is read as a stream, which is closed in the finally
                        // block whether or not setFeedImage throws.
                        InputStream imgStream = mActivity
                                .getContentResolver().openInputStream(data.getData());
                        final Uri feedImage;
                        try {
                            feedImage = api.feeds().setFeedImage(feedUri,
                                    imgStream);
                        } finally {
                            imgStream.close();
                        }
                        // Glide loading into mChatPicture touches a view, so it is posted with
                        // runOnUiThread.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Glide.with(mActivity).load(feedImage)
                                        .into(mChatPicture);
                            }
                        });

                    } catch (IOException e) {
                    }
                }
            });
        } else if (requestCode == REQUEST_CONTACT_PICKER && resultCode == Activity.RESULT_OK) {
            // Copies the members before queuing the work, so a members reload that clears
            // mChatMembers cannot change the list during the comparison.
            final List<OMAccount> members = new ArrayList<>(mChatMembers);
            mApiManager.run(new OmlibApiManager.ApiRunnable() {
                public void run(OmletApi api) {
                    List<String> results = data.getStringArrayListExtra("obverix.omlib.extra.RESULTS");
                    // Each current member missing from the results is removed from the feed; each
                    // one still present is dropped from results, so only new accounts remain to
                    // add. Example: members A, B and results B, C remove A, then add C.
                    for (Iterator<OMAccount> it = members.iterator(); it.hasNext(); ) {
                        OMAccount m = it.next();
                        if (!results.contains(m.account)) {
                            api.feeds().removeMemberFromFeed(OmletModel.Feeds.uriForFeed(mActivity, mFeedId), m.account);
                        } else {
                            results.remove(m.account);
                        }
                    }
                    api.feeds().addAccountsToFeed(OmletModel.Feeds.uriForFeed(mActivity, mFeedId), results.toArray(new String[results.size()]));
                }
            });
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Keeps the activity for later calls and casts it to the listener; a host that does not
     * implement OnFragmentInteractionListener throws ClassCastException here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the listeners that use mActivity or mListener expect to run only
        // while attached.
        mActivity = null;
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.oml_fragment_chat_settings, container, false);

        mChatPicture = (ImageView) root.findViewById(R.id.chat_picture);
        mChatName = (TextView) root.findViewById(R.id.chat_name);
        mSetChatPictureButton = (ImageButton) root.findViewById(R.id.set_chat_picture);
        mSetChatNameButton = (ImageButton) root.findViewById(R.id.set_chat_name);

        mMembersGroupView = root.findViewById(R.id.view_group_members);
        mMembersText = (TextView) root.findViewById(R.id.text_members);
        mMembersFlowLayout = (FlowLayout) root.findViewById(R.id.flowlayout_members);

        mPushSwitch = (CompoundButton) root.findViewById(R.id.switch_button);
        // Set before the loaders deliver, so the setChecked in updateFeedInfo also reaches this
        // listener.
        mPushSwitch.setOnCheckedChangeListener(mPushCheckedListener);
        mShareGroupButton = (Button) root.findViewById(R.id.btn_share_group);
        mLeaveGroupButton = (Button) root.findViewById(R.id.btn_leave_group);

        mBackButton = (ImageButton)root.findViewById(R.id.image_button_back);
        mBackButton.setOnClickListener(mBackClickListener);

        // Opens a picker for any image type; the choice comes back to onActivityResult under
        // request code 5.
        mSetChatPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, 5);
            }
        });

        mSetChatNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's field starts with the current name; OK updates the label at once
                // and then sends the name to the feed without waiting for a reply.
                final EditText edt = new EditText(mActivity);
                edt.setText(mChatName.getText());
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.new_chat_name_hint)
                        .setView(edt)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String name = edt.getText().toString();
                                mChatName.setText(name);

                                final Uri feedUri = OmletModel.Feeds.uriForFeed(mActivity, mFeedId);
                                mApiManager.feeds().setFeedName(feedUri, name);
                            }
                        }).setNegativeButton(getString(R.string.omp_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).show();
            }
        });

        mShareGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareGroupLink();
            }
        });

        mLeaveGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLeaveChat();
            }
        });

        return root;
    }

    /**
     * Runs on user toggles and also when updateFeedInfo calls setChecked, in which case it writes
     * the stored value back to the feed.
     */
    private CompoundButton.OnCheckedChangeListener mPushCheckedListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Uri feedUri = OmletModel.Feeds.uriForFeed(getActivity(), mFeedId);
            mApiManager.feeds().enablePushNotifications(feedUri, isChecked);
        }
    };

    private View.OnClickListener mBackClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Projections match the readers used later: the feed columns feed OMFeed, the member
        // columns feed both OMMemberOfFeed and OMAccount.
        if (id == 0) {
            loader = new CursorLoader(mActivity, OmletModel.Feeds.uriForFeed(mActivity, mFeedId),
                    new String[]{BaseColumns._ID, "thumbnailHash", "name", "acceptance"},
                    null, null, null);
        } else if (id == 1) {
            loader = new CursorLoader(mActivity, OmletModel.MembersOfFeed.uriForFeed(mActivity, mFeedId),
                    new String[]{BaseColumns._ID, "account", "accountId", "owned",
                            "lastRead", "name", "thumbnailHash"},
                    null, null, null);
        } else {
            // Only ids 0 and 1 are started in onCreate, so any other id means a caller bug.
            throw new IllegalArgumentException("Invalid loader requested");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        // Loader 0 delivers the feed row, loader 1 the member rows.
        switch (id) {
            case 0:
                updateFeedInfo(cursor);
                break;
            case 1:
                updateMembers(cursor);
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void updateFeedInfo(Cursor cursor){
        // Only the first row is read; an empty cursor leaves the header as it was.
        if(cursor.moveToFirst()){
            OMFeed feed = OMSQLiteHelper.getInstance(mActivity).getCursorReader(OMFeed.class, cursor).readObject(cursor);
            // Compares first so setChecked runs only on a real change, limiting the listener's
            // write-back; jumpDrawablesToCurrentState then skips the toggle animation.
            if(mPushSwitch.isChecked() != feed.isPushEnabled())
            {
                mPushSwitch.setChecked(feed.isPushEnabled());
                mPushSwitch.jumpDrawablesToCurrentState();
            }
            mChatName.setText(feed.name);
            // With no thumbnail, a background colour derived from the feed id fills the picture
            // instead.
            if(feed.thumbnailHash != null){
                final Uri imgUri = OmletModel.Blobs.uriForBlob(mActivity, feed.thumbnailHash);
                Glide.with(this)
                        .load(imgUri)
                        .into(mChatPicture);
            } else {
                mChatPicture.setBackgroundColor(ColorGenerator.DEFAULT.getAlternateRandomColor(feed.id));
            }
        }
    }

    private void updateMembers(Cursor cursor){
        mMembersGroupView.setVisibility(View.VISIBLE);
        // The count is every row of the cursor, the owned account included, while mChatMembers
        // below keeps only non-owned accounts.
        mMembersText.setText(getString(R.string.members) + " (" + cursor.getCount() + ")");
        mMembersFlowLayout.removeAllViews();
        // The first tile is an add-member button with no online indicator; tapping it sends the
        // current member accounts to the host.
        ViewGroup newMember = (ViewGroup) (getActivity().getLayoutInflater().inflate(R.layout.oml_group_setting_member_item, null));
        final ProfileImageView profileImageView = (ProfileImageView) newMember.findViewById(R.id.image_profile_picture);
        newMember.findViewById(R.id.view_group_user_online).setVisibility(View.INVISIBLE);
        mMembersFlowLayout.addView(newMember);
        profileImageView.setBackgroundResource(R.drawable.oml_btn_groupsetting_addmember);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySetChatMembers();
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Columns are the integer quotient of screen width less 22dp by 56dp per tile. If 22dp is
        // 66px and 56dp is 168px, a 1080px screen gives 1014 / 168 = 6 columns.
        int columnCount = (displaymetrics.widthPixels - Utils.dpToPx(22,mActivity)) / Utils.dpToPx(56,mActivity);

        // The grid is limited to two rows, 2 * columnCount tiles, counting the add tile. Member
        // tiles run from position 0 up to columnCount*2 - 2. When more members follow, the last of
        // these is masked and shows how many. With 6 columns and 20 members, position 10 is masked
        // and reads "+9" (20 - 12 + 1). With 11 members or fewer the loop ends without a mask.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            // One tile per member row; tapping any member tile asks the host to show the member
            // list.
            newMember = (ViewGroup) (getActivity().getLayoutInflater().inflate(R.layout.oml_group_setting_member_item, null));
            ProfileImageView memberImageView = (ProfileImageView) newMember.findViewById(R.id.image_profile_picture);
            View memberOnline = newMember.findViewById(R.id.view_group_user_online);
            mMembersFlowLayout.addView(newMember);
            OMMemberOfFeed member = OMSQLiteHelper.getInstance(mActivity).getCursorReader(OMMemberOfFeed.class, cursor).readObject(cursor);
            memberImageView.setAccountInfo(member.accountId, member.name, member.thumbnailHash);
            memberImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyChatMembers();
                }
            });

            // Both conditions must hold: the position is the last tile slot and at least one
            // member is left beyond it.
            if(cursor.getPosition() == columnCount*2 - 2 && cursor.getCount() > columnCount*2 - 1){
                memberOnline.setVisibility(View.INVISIBLE);
                newMember.findViewById(R.id.view_group_mask).setVisibility(View.VISIBLE);
                TextView memberCount = (TextView) newMember.findViewById(R.id.text_more_count);
                int textNum = (cursor.getCount() - columnCount*2 + 1);
                memberCount.setText("+" + textNum);
                break;
            }
            cursor.moveToNext();
        }

        // A second pass over the whole cursor, independent of the break above, so mChatMembers
        // holds every non-owned member even when the grid is cut short.
        mChatMembers.clear();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            OMAccount account = OMSQLiteHelper.getInstance(mActivity).getCursorReader(OMAccount.class, cursor).readObject(cursor);
            if(!account.owned) {
                mChatMembers.add(account);
            }
        }
    }

    /**
     * Passes only account strings of non-owned members, so the owned account never appears in the
     * list sent to the host.
     */
    private void notifySetChatMembers(){
        ArrayList<String> members = new ArrayList<>();
        for (Iterator<OMAccount> it = mChatMembers.iterator(); it.hasNext();) {
            OMAccount m = it.next();
            members.add(m.account);
        }
        mListener.onSetChatMembers(members);
    }

    private void notifyChatMembers(){
        mListener.onChatMembers();
    }


    /**
     * The share text and feed URI are handed to SendChatSharingLinkTask, which builds and sends
     * the link.
     */
    void shareGroupLink() {
        String texts = getString(R.string.share_group_via);
        Uri uri = OmletModel.Feeds.uriForFeed(mActivity, mFeedId);
        new SendChatSharingLinkTask(mActivity, texts).execute(uri);
    }

    void confirmLeaveChat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.leave_chat);
        // The confirmation names the chat using the label's current text, which may already show a
        // name just typed.
        builder.setMessage(getString(R.string.leave_chat_confirm, mChatName.getText()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri feedUri = OmletModel.Feeds.uriForFeed(mActivity, mFeedId);
                // Removes the user's own account from the feed, then finishes the host activity
                // without waiting for the result.
                mApiManager.feeds().removeMemberFromFeed(feedUri, mApiManager.auth().getAccount());
                dialog.dismiss();
                getActivity().finish();
            }
        });
        builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the live list, not a copy; it is cleared and refilled on each members load.
     */
    public ArrayList<OMAccount> getChatMembers() {
        return mChatMembers;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called when a member tile is tapped.
         */
        public void onChatMembers();
        /**
         * Called from the add tile with the account strings of non-owned members.
         */
        public void onSetChatMembers(ArrayList<String> chatMembers);
    }

}
