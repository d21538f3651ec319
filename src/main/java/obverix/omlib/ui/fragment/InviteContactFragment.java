/*
 * Lets the user find another user and add them either as a contact, when no feed id is given, or
 * as a member of the given feed. Tapping the search row swaps it for an edit field; submitting the
 * text opens a ContactSearchResultFragment in the overlay container, which reports back through
 * onAdd, onCancel or ContactNotFound. With a feed id, the screen also lets the user send or copy
 * an invite link for that feed through async tasks. The user's own Omlet id, taken from the linked
 * identities, is shown while typing.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import obverix.imaging.Logger;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.GetChatSharingLinkTask;
import obverix.omlib.ui.dialog.SendChatSharingLinkTask;
import obverix.omlib.ui.view.ClearableEditText;

import omlet.game.sdk.R;

public class InviteContactFragment extends Fragment implements ContactSearchResultFragment.Listener, ClearableEditText.Listener {
    public static final String TAG = "InviteContactFragment";
    public static final String EXTRA_FEED_ID = "feedId";

    /**
     * -1 means no feed and the screen adds contacts; any other value is the feed to invite into.
     */
    private long feedId = -1;

    private Activity activity;
    private ImageButton backButton;
    private ViewGroup overlayContainer;
    private TextView titleText;
    private View contactSearchView;
    private ClearableEditText contactEdit;
    private TextView omletIdText;
    private View inviteSendView;
    private TextView inviteSendText;
    private View linkCopyView;
    private ContactSearchResultFragment searchResultFragment;

    private View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The overlay consumes every event except the final ACTION_UP, which closes the search
            // result.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                onCancel();
                return false;
            }
            return true;
        }
    };

    private View.OnClickListener contactSearchClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Swaps the idle search row for the edit field, showing the user's own id and hiding
            // both invite rows while typing.
            omletIdText.setVisibility(View.VISIBLE);
            inviteSendView.setVisibility(View.GONE);
            linkCopyView.setVisibility(View.GONE);
            contactSearchView.setVisibility(View.INVISIBLE);
            contactEdit.setVisibility(View.VISIBLE);
            contactEdit.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(contactEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                KeyEvent event) {
            // IME_NULL covers the Enter key, which reports no IME action.
            if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                // Read before didClearText empties the field. It puts the input row back in its idle
                // state and hides the keyboard before the result overlay appears.
                String query = contactEdit.getText().toString();
                didClearText();
                overlayContainer.setVisibility(View.VISIBLE);
                searchResultFragment = new ContactSearchResultFragment();
                searchResultFragment.setInteractionListener(InviteContactFragment.this);
                // 0 is passed when there is no feed and 1 when there is one.
                searchResultFragment.setAddToWhere(feedId == -1 ? 0 : 1);
                searchResultFragment.setQuery(query);
                // Replacing within the same container means at most one result fragment is shown
                // there at a time.
                activity.getFragmentManager().beginTransaction().replace(R.id.invite_overlay, searchResultFragment, "contact").commit();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener sendLinkListener = new View.OnClickListener() {
        public void onClick(View view) {
        sendSharingLink();
    }
    };

    private View.OnClickListener getLinkListener = new View.OnClickListener() {
        public void onClick(View view) {
            getSharingLink();
        }
    };

    private View.OnClickListener backPressListener = new View.OnClickListener() {
        public void onClick(View view) {
            activity.onBackPressed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if(getArguments() != null) {
            // Stays -1 when there are no arguments or the key is absent.
            feedId = getArguments().getLong(EXTRA_FEED_ID, -1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; the retained fragment gets the new activity in the next onAttach.
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.oml_fragment_invite_contact, container, false);
        titleText = (TextView) v.findViewById(R.id.text_title);
        overlayContainer = (ViewGroup) v.findViewById(R.id.invite_overlay);
        overlayContainer.setOnTouchListener(overlayTouchListener);
        contactSearchView = v.findViewById(R.id.view_group_contact_search);
        contactSearchView.setOnClickListener(contactSearchClickListener);
        contactEdit = (ClearableEditText) v.findViewById(R.id.edit_text_contact);
        contactEdit.setListener(this);
        contactEdit.setOnEditorActionListener(editorActionListener);
        omletIdText = (TextView) v.findViewById(R.id.text_omlet_id);
        inviteSendText = (TextView) v.findViewById(R.id.text_invite_send);
        inviteSendView = v.findViewById(R.id.view_group_invite_send);
        linkCopyView = v.findViewById(R.id.view_group_link_copy);
        backButton = (ImageButton)v.findViewById(R.id.image_button_back);
        backButton.setOnClickListener(backPressListener);
        //Set the messages depending on whether this is invite for group or social graph
        if(feedId == -1){
            titleText.setText(getString(R.string.add_friends));
            inviteSendText.setText(getString(R.string.send_omlet_id_message));
            linkCopyView.setVisibility(View.GONE);
        } else{
            titleText.setText(getString(R.string.invite_friends));
            inviteSendText.setText(getString(R.string.send_invite_message));
            inviteSendView.setOnClickListener(sendLinkListener);
            linkCopyView.setVisibility(View.VISIBLE);
            linkCopyView.setOnClickListener(getLinkListener);
        }

        // Shows the first linked identity of type OmletId; if there is none, omletIdText keeps the
        // text from the layout.
        for(RawIdentity ident : OmlibApiManager.getInstance(getActivity()).auth().getLinkedIdentities()) {
            if(ident.type == RawIdentity.IdentityType.OmletId) {
                omletIdText.setText(getString(R.string.my_omlet_id, ident.value.toString()));
                break;
            }
        }

        return v;
    }

    void sendSharingLink() {
        // Reached only through listeners that are set when feedId is not -1, so the Uri is built
        // from the feed id in the arguments.
        Uri feedUri = OmletModel.Feeds.uriForFeed(activity, feedId);
        SendChatSharingLinkTask task = new SendChatSharingLinkTask(activity, getString(R.string.send_invite_to));
        task.execute(feedUri);
    }

    void getSharingLink() {
        Uri feedUri = OmletModel.Feeds.uriForFeed(activity, feedId);
        GetChatSharingLinkTask task = new GetChatSharingLinkTask(activity);
        task.execute(feedUri);
    }

    /**
     * hide the keyboard
     */
    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void didClearText() {
        // Restores the idle layout; it is called both by ClearableEditText and by the search
        // action. The link row comes back only when there is a feed.
        hideKeyboard();
        contactSearchView.setVisibility(View.VISIBLE);
        contactEdit.setVisibility(View.INVISIBLE);
        contactEdit.setText("");
        omletIdText.setVisibility(View.INVISIBLE);
        inviteSendView.setVisibility(View.VISIBLE);
        if(feedId != -1){
            linkCopyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel() {
        // Does nothing when no result is shown, so repeated calls from the overlay, onAdd or
        // ContactNotFound have no further effect.
        if (searchResultFragment != null) {
            getActivity().getFragmentManager().beginTransaction().remove(searchResultFragment).commit();
            searchResultFragment = null;
            overlayContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdd() {
        // Adds the found account where the Add label says: to the contacts with no feed, to the
        // chat with one.
        final String account = searchResultFragment.getAccount();
        if (feedId == -1) {
            OmlibApiManager.getInstance(activity).run(new OmlibApiManager.ApiRunnable() {
                @Override
                public void run(OmletApi api) {
                    try {
                        ((OmlibApiManager) api).getLdClient().Identity.addContact(account);
                    } catch (NetworkException e) {
                        // The failure is only logged, and onCancel below does not depend on the
                        // outcome of this call.
                        Logger.error(TAG, "add contact failed", e);
                    }
                }
            });
        } else {
            OmlibApiManager.getInstance(activity).feeds().addAccountsToFeed(OmletModel.Feeds.uriForFeed(activity, feedId), account);
        }
        onCancel();
    }

    @Override
    public void ContactNotFound() {
        // The overlay is removed before the dialog opens; OK has no listener, so it only dismisses
        // the dialog.
        onCancel();

        //pop up a dialog telling the user to try again
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.user_not_found);
        builder.setMessage(getString(R.string.please_try_again));
        builder.setNegativeButton(R.string.ok, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

}
