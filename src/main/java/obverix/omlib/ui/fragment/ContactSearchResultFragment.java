package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.LookupProfileTask;

import omlet.game.sdk.R;

/**
 * Contact Search Result UI
 *
 * This class has following functions:
 *      - looks up the typed id and reports when no user has it
 *      - lets the user cancel or add the found contact
 */
public class ContactSearchResultFragment extends Fragment {
    // Add button label: add to contacts
    public static final int ADD_TO_CONTACTS = 0;

    // Add button label: add to chat
    public static final int ADD_TO_CHAT = 1;

    // Buttons
    private Button cancelButton;
    private Button addButton;
    /**
     * This is set only through setInteractionListener, not in onAttach, and is cleared in
     * onDetach. It must be set again after the fragment is reattached.
     */
    private Listener listener;
    /**
     * This is read only when the view is created, so setAddToWhere has to be called before
     * onCreateView. The default of 0 selects ADD_TO_CONTACTS.
     */
    private int addToWhere;
    /**
     * The typed id, looked up when the view is created, so setQuery too comes before onCreateView.
     */
    private String query;
    // The account found for the query, null until the lookup finds one.
    private String account;
    private TextView nameText;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onCancel();
        }
    };
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onAdd();
        }
    };

    //constructor
    public ContactSearchResultFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.oml_fragment_contact_search_result, container, false);

        // Buttons: "Cancel" and "Add"
        cancelButton = (Button)rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(cancelClickListener);
        addButton = (Button)rootView.findViewById(R.id.button_add);
        addButton.setOnClickListener(addClickListener);
        // Any value other than the two constants leaves the label from the layout.
        switch (addToWhere) {
            case ADD_TO_CONTACTS:
                addButton.setText(getString(R.string.add_to_contacts));
                break;
            case ADD_TO_CHAT:
                addButton.setText(getString(R.string.add_to_chat));
                break;
        }

        // Looked up as ContactSearchResultViewHandler looks up a typed id on the network: only an
        // Omlet id with a profile counts as found.
        nameText = (TextView)rootView.findViewById(R.id.text_profile_name);
        final RawIdentity rawIdentity = RawIdentity.create(query);
        new LookupProfileTask(getActivity(), OmlibApiManager.getInstance(getActivity()), new LookupProfileTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(LongdanMessages.IdentityProfile result) {
                if (result != null && result.profile != null
                        && rawIdentity.type.equals(RawIdentity.IdentityType.OmletId)) {
                    account = result.account;
                    nameText.setText(rawIdentity.value);
                } else if (listener != null) {
                    listener.ContactNotFound();
                }
            }
        }).execute(rawIdentity);

        return rootView;
    }

    public void setInteractionListener(Listener listener) {
        this.listener = listener;
    }

    public void setAddToWhere(int where) {
        addToWhere = where;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Receives the interactions of this fragment.
     */
    public static interface Listener {
        // onClick events
        void onCancel();
        void onAdd();

        // Contact Not Found
        void ContactNotFound();
    }
}
