/*
 * Shows the user's chats in a RecyclerView, filtered by name and ordered newest first, and lets
 * the user search, switch to a group-edit list and leave a group. A CursorLoader with id 0 queries
 * the chats, and each result cursor is handed to two FeedAdapter instances; only the one currently
 * set on feedList is visible. Typing in the search field stores the text in query and restarts the
 * loader, and onCreateLoader reads query when it builds the selection. Adapter events arrive
 * through OnFeedAdapterListener and are mostly forwarded to the host activity, which must
 * implement OnFragmentInteractionListener. Sync state reported by the messaging API shows or hides
 * a progress bar.
 */
package obverix.omlib.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.adapter.FeedAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import obverix.imaging.OmlibUtils;

import omlet.game.sdk.R;

public class FeedListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SyncStateListener,
FeedAdapter.OnFeedAdapterListener {

   public static final String TAG = "MainFragment";
   public static final String TYPE = "share_type";
   public static final String ACTION = "intent_action";
   private Context context;
   private OnFragmentInteractionListener interactionListener;
   private RecyclerView feedList;
   /**
    * Both adapters receive the same cursor from the loader and differ only in the third
    * constructor argument (1 for this one, 2 for groupEditAdapter); whichever is set on feedList
    * is the one shown.
    */
   private FeedAdapter chatAdapter;
   private FeedAdapter groupEditAdapter;
   private ProgressBar loadingBar;
   private LinearLayoutManager layoutManager;
   private OmlibApiManager apiManager;
   private EditText searchEdit;
   /**
    * Name filter read by onCreateLoader; the empty string set in onCreate becomes the pattern %%,
    * which matches every chat with a non-null name.
    */
   private String query;
   private View topBarMenu;
   private ImageButton editGroupButton;
   private ImageButton contactsButton;
   private ImageButton searchGroupButton;
   private TextView editDoneText;
   private View searchWrapper;
   private ImageButton backSearchButton;
   private ProgressBar syncingBar;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained fragment is not recreated on configuration changes, so the listener
      // registration and connect below happen once per instance and are undone only in onDestroy.
      setRetainInstance(true);
      query = "";
      apiManager = OmlibApiManager.getInstance(getActivity());
      apiManager.messaging().registerSyncStateListener(this);
      apiManager.connect();
   }

   @Override
   public void onDestroy(){
      super.onDestroy();
      apiManager.messaging().unregisterSyncStateListener(this);
      apiManager.disconnect();
   }


   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try{
         context = activity;
         // The cast throws if the activity does not implement OnFragmentInteractionListener, and
         // the catch rethrows it with a clearer message.
         interactionListener = (OnFragmentInteractionListener) activity;
      }catch (ClassCastException e){
         throw new ClassCastException(activity.toString() + " must implement Listener");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Dropped so the retained fragment holds no reference to the old activity; both fields are
      // set again in the next onAttach.
      context = null;
      interactionListener = null;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Built here because context is set in onAttach and feedList in onCreateView, and both have
      // run by this point.
      chatAdapter = new FeedAdapter(null, context, 1);
      groupEditAdapter = new FeedAdapter(null, context, 2);
      chatAdapter.setBackListener(this);
      groupEditAdapter.setBackListener(this);
      chatAdapter.addSectionHeaderItem();
      groupEditAdapter.addSectionHeaderItem();
      feedList.setAdapter(chatAdapter);
      // Loader id 0 is the same id the search watcher restarts; initLoader reuses an existing
      // loader and its last result if one is still alive.
      getLoaderManager().initLoader(0, null, this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.oml_fragment_chat_list, container, false);
      feedList = (RecyclerView) v.findViewById(R.id.feed_list);
      syncingBar = (ProgressBar) v.findViewById(R.id.syncing_data);
      // vertical, not reversed
      layoutManager = new LinearLayoutManager(context, 1, false);
      feedList.setLayoutManager(layoutManager);
      loadingBar = (ProgressBar) v.findViewById(R.id.loading);
      searchEdit = (EditText) v.findViewById(R.id.chat_search);
      topBarMenu = v.findViewById(R.id.view_group_top_bar_menu);
      editGroupButton = (ImageButton) v.findViewById(R.id.image_button_editgroup);
      contactsButton = (ImageButton) v.findViewById(R.id.image_button_contacts);
      searchGroupButton = (ImageButton) v.findViewById(R.id.image_button_searchgroup);
      editDoneText = (TextView) v.findViewById(R.id.text_editdone);
      searchWrapper = v.findViewById(R.id.search_wrapper);
      backSearchButton = (ImageButton) v.findViewById(R.id.image_button_back_search);

      //set the search bar behavior
      searchEdit.addTextChangedListener(new TextWatcher() {

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void afterTextChanged(Editable s) {
            // Every edit, including hideSearch clearing the field, stores the new text and
            // restarts loader 0 so a new selection is built; typing "ab" gives the pattern %ab%.
            query = s.toString();
            getLoaderManager().restartLoader(0, null, FeedListFragment.this);
         }
      });

      contactsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            interactionListener.onContactList();
         }
      });

      searchGroupButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showSearch();
         }
      });

      backSearchButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideSearch();
         }
      });


      editGroupButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showGroupEdit();
         }
      });

      editDoneText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            hideGroupEdit();
         }
      });

      return v;
   }

   public boolean onBackPressed(){
      // An open search is closed before group edit is considered; false is returned only when
      // neither is open, leaving the back press to the caller.
      if(searchWrapper !=null && searchWrapper.getVisibility()==View.VISIBLE){
         hideSearch();
         return true;
      } else if(editDoneText !=null && editDoneText.getVisibility()==View.VISIBLE){
         hideGroupEdit();
         return true;
      }

      return false;
   }

   @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Selects chats whose name contains query anywhere, newest renderableTime first; with query
      // "team" the bound argument becomes "%team%".
      return new CursorLoader(context,
            OmletModel.Chats.getUri(context),
            new String[]{
                  "_id",
                  "name",
                  "thumbnailHash",
                  "renderableTime",
                  "numUnread",
                  "memberCount",
                  "lastSenderName",
                  "lastSenderId",
                  "lastSenderOwned",
                  "lastSenderThumbnailHash",
                  "lastRenderableType",
                  "lastRenderableText"
            },
            "name LIKE ?",
            new String[]{ "%" + query + "%" },
            "renderableTime DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
       loadingBar.setVisibility(View.GONE);
       feedList.setVisibility(View.VISIBLE);
       // Both adapters get the same cursor, so switching between the chat list and group edit
       // needs no reload.
       chatAdapter.changeCursor(data);
       groupEditAdapter.changeCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
       // The old cursor is going away, so both adapters drop it and the list stays hidden behind
       // the loading bar until the next result arrives.
       loadingBar.setVisibility(View.VISIBLE);
       feedList.setVisibility(View.GONE);
       chatAdapter.changeCursor(null);
       groupEditAdapter.changeCursor(null);

    }


   /**
    * show search edittext
    */
   private void showSearch(){
      searchWrapper.setVisibility(View.VISIBLE);
      searchEdit.requestFocus();
      ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

   }

   /**
    * hide search edittext
    */
   private void hideSearch()
   {
      // Skipping setText on a field that is already empty avoids a needless loader restart from
      // the text watcher.
      if(searchEdit.getText().length()!=0){
         searchEdit.setText("");
      }
      hideKeyboard();
      searchWrapper.setVisibility(View.INVISIBLE);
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

   /**
    * show the group edit menu
    */
   private void showGroupEdit(){
      // Same RecyclerView, other adapter; editDoneText becoming visible is also what onBackPressed
      // checks to undo this.
      feedList.setAdapter(groupEditAdapter);
      topBarMenu.setVisibility(View.INVISIBLE);
      editDoneText.setVisibility(View.VISIBLE);
   }

   /**
    * hide the group edit menu
    */
   private void hideGroupEdit()
   {
      feedList.setAdapter(chatAdapter);

      topBarMenu.setVisibility(View.VISIBLE);
      editDoneText.setVisibility(View.GONE);
   }

   /**
    * show a dialog to confirm if they want to delete that feed
    * @param uri
    * @param name
    */
   private void confirmDeleteGroup(final Uri uri, String name)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.delete_group);
      builder.setMessage(getString(R.string.delete_group_message, name));
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog,
                  int which) {
                  // Removes the account returned by auth().getAccount() from the feed at uri, not
                  // any other member.
                  apiManager.feeds().removeMemberFromFeed(uri , apiManager.auth().getAccount());
                  dialog.dismiss();
               }
      });
      builder.setNegativeButton(R.string.omp_cancel, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });

      AlertDialog alert = builder.create();
      alert.show();
   }

   @Override
   public void onSyncStateChanged(final SyncState state) {
      // Posted to the main thread because syncingBar must be changed on the UI thread.
      OmlibUtils.runOnMainThread(new Runnable() {

         @Override
         public void run() {
            // Only Running shows the bar; every other state hides it.
            syncingBar.setVisibility(state == SyncState.Running ? View.VISIBLE : View.GONE);
         }
      });
   }

   @Override
   public void onChatSelected(long id) {
      // Search is closed and cleared first, which also restarts the loader with an empty query
      // before control passes to the activity.
      hideSearch();
      interactionListener.onChatSelected(id);
   }

   @Override
   public void onCreateGroup() {
      hideSearch();
      interactionListener.onCreateGroup();
   }

   @Override
   public void onDeleteGroup(Uri feedUri, String name) {
      // Nothing is removed here; removal happens only if the user confirms in the dialog.
      confirmDeleteGroup(feedUri, name);
   }

   @Override
   public void onChatLongPressed(long feedId) {
      interactionListener.onChatLongPressed(feedId);
   }

   /**
    * The host activity must implement this; onAttach casts to it, and the buttons and adapter
    * callbacks call into it.
    */
   public interface OnFragmentInteractionListener {

      public void onChatSelected(long id);

      public void onCreateGroup();

      public void onContactList();

      public void onChatLongPressed(long feedId);


   }

}
