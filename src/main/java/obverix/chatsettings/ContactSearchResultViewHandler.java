/*
 * Shows one contact search result as a card inside a translucent full-screen overlay window and
 * lets the user add that account as a contact. search first looks the query up in the local
 * identity table and, when nothing is stored there, runs a remote profile lookup. Either path
 * fills in the name, picture and Add button, records the account in a shared field and makes the
 * card visible. show must attach the window before any result can appear, because the root starts
 * out GONE and only a result makes it visible. Cancel, back and a successful add all reset the
 * card and clear the stored account, while hide detaches the window.
 */
package obverix.chatsettings;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.exception.NetworkException;
import obverix.omlet.overlaychat.widgets.BackHandlingRelativeLayout;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.ui.dialog.LookupProfileTask;
import obverix.omlib.ui.util.ColorGenerator;
import obverix.omlib.ui.view.TextDrawable;
import obverix.imaging.Logger;
import com.bumptech.glide.Glide;

import omlet.game.sdk.R;

public class ContactSearchResultViewHandler implements BackHandlingRelativeLayout.BackListener {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    private BackHandlingRelativeLayout rootLayout;
    private TextView nameText;
    private ImageView pictureView;
    private TextView idText;
    private Button cancelButton;
    private Button addButton;

    /**
     * Account string of the result on display. The empty string means there is no result, and
     * addContact does nothing while it is empty.
     */
    private String account = "";
    private Context context;
    private int mode;
    private OmlibApiManager apiManager;

    public ContactSearchResultViewHandler(
            WindowManager windowManager, Context context, int windowType, int windowFlags
    ) {
        this.windowManager = windowManager;
        this.context = context;
        this.apiManager = OmlibApiManager.getInstance(this.context);

        rootLayout = (BackHandlingRelativeLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.oml_fragment_contact_search_result, null);
        // The root starts hidden, so attaching the window in show draws nothing until a search
        // result calls showResultCard.
        rootLayout.setVisibility(View.GONE);

        nameText = (TextView) rootLayout.findViewById(R.id.text_profile_name);
        pictureView = (ImageView) rootLayout.findViewById(R.id.image_profile_picture);
        idText = (TextView) rootLayout.findViewById(R.id.text_omlet_id);
        cancelButton = (Button) rootLayout.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetResultCard();
            }
        });

        addButton = (Button) rootLayout.findViewById(R.id.button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                windowFlags,
                PixelFormat.TRANSLUCENT);
        // The dim applies only when the caller's windowFlags include FLAG_DIM_BEHIND.
        layoutParams.dimAmount = 0.5f;
    }

    public void show() {
        // A failure to add the view, for example when it is already attached, is ignored, and the
        // back listener is still installed.
        try {
            windowManager.addView(rootLayout, layoutParams);
        } catch (Exception e) {
        }
        rootLayout.setBackListener(this);
    }

    public void hide() {
        // The listener is detached first so back presses no longer reach this handler. Removal
        // errors, such as for a view that was never added, are ignored.
        rootLayout.setBackListener(null);
        try {
            rootLayout.setVisibility(View.GONE);
            windowManager.removeView(rootLayout);
        } catch (Exception e) {
        }
    }

    // Mode 0 adds the result as a contact, mode 1 adds it to a chat.
    public void setMode(int mode) {
        // Any value other than 0 or 1 is stored but leaves the button label unchanged.
        this.mode = mode;
        if (this.mode == 0) {
            addButton.setText(context.getString(R.string.add_to_contacts));
        } else if (this.mode == 1) {
            addButton.setText(context.getString(R.string.add_to_chat));
        }
    }

    public void search(String query) {
        // The query becomes a typed identity. Its key drives the local lookup, and the identity
        // itself is passed to the remote task.
        final RawIdentity rawIdentity = RawIdentity.create(query);
        final OMIdentity identity = OMSQLiteHelper.getInstance(context)
                .getObjectByKey(OMIdentity.class, rawIdentity.asKey());
        if (identity != null) {
            showLocalIdentity(identity);
        } else {
            // With no local record, the lookup runs asynchronously and its callback decides what
            // to display.
            new LookupProfileTask(context, apiManager, new LookupProfileTask.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(LongdanMessages.IdentityProfile result) {
                    // A remote hit is shown only when it carries a profile and the query was an
                    // Omlet ID. Every other outcome, including a null result, shows a no-match
                    // toast.
                    if (result != null && result.profile != null
                            && rawIdentity.type.equals(RawIdentity.IdentityType.OmletId)) {
                        showRemoteResult(rawIdentity, result);
                    } else {
                        Toast.makeText(context, context.getString(R.string.oml_no_match),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }).execute(rawIdentity);
        }
    }

    @Override
    public boolean onBackPressed() {
        resetResultCard();
        // Returning true consumes the back press. The card is hidden, but the window stays
        // attached until hide.
        return true;
    }

    private void showLocalIdentity(OMIdentity identity) {
        // The identity holds only an account id, so the account row is read to get its name,
        // thumbnail and owned flag.
        OMAccount account = OMSQLiteHelper.getInstance(context)
                .getObjectById(OMAccount.class, identity.accountId);
        if (account != null) {
            // The local variable shadows the field, so this.account is needed to record the
            // account string for addContact.
            this.account = account.account;

            if (account.thumbnailHash != null) {
                Uri uri = OmletModel.Blobs.uriForBlob(context, account.thumbnailHash);
                Glide.with(context).load(uri).into(pictureView);
            } else {
                String initial;
                if (account.name != null && !account.name.isEmpty()) {
                    // The placeholder uses the upper-cased first character of the name, so "alice"
                    // gives "A", and a null or empty name gives ":D". The colour is seeded with
                    // the account row id, so each account keeps its own colour.
                    initial = account.name.substring(0, 1).toUpperCase();
                } else {
                    initial = ":D";
                }
                TextDrawable textDrawable = TextDrawable.builder().buildRect(initial,
                        ColorGenerator.DEFAULT.getAlternateRandomColor(account.id));
                pictureView.setImageDrawable(textDrawable);
            }

            String omletIdForAccount = apiManager.getLdClient().Identity.getOmletIdForAccount(this.account);
            // The account's Omlet ID is preferred, and the stored name is used when there is none.
            nameText.setText(omletIdForAccount != null ? omletIdForAccount : account.name);
            // Owned accounts get no Add button. resetResultCard shows it again for the next
            // result.
            addButton.setVisibility(account.owned ? View.GONE : View.VISIBLE);

            showResultCard();
        } else {
            // Unlike the remote path, this message is a literal string rather than a string
            // resource.
            Toast.makeText(context, "no match", Toast.LENGTH_SHORT).show();
        }
    }

    private void showRemoteResult(RawIdentity identity, LongdanMessages.IdentityProfile result) {
        // The remote path never checks an owned flag, so the Add button is always shown.
        this.account = result.account;
        addButton.setVisibility(View.VISIBLE);
        LongdanMessages.Profile profile = result.profile;

        if (profile.profilePictureLink != null && !profile.profilePictureLink.isEmpty()) {
            Uri uri = OmletModel.Blobs.uriForBlobLink(context, profile.profilePictureLink);
            Glide.with(context).load(uri).into(pictureView);
        } else {
            String initial;
            if (profile.name != null && !profile.name.isEmpty()) {
                initial = profile.name.substring(0, 1).toUpperCase();
            } else {
                initial = ":D";
            }
            // Without an account row id, the colour uses the fixed seed 0.
            TextDrawable textDrawable = TextDrawable.builder().buildRect(initial,
                    ColorGenerator.DEFAULT.getAlternateRandomColor(0));
            pictureView.setImageDrawable(textDrawable);
        }

        // An Omlet ID query shows the ID that was typed, and other identity types show the profile
        // name.
        if (identity.type == RawIdentity.IdentityType.OmletId) {
            nameText.setText(identity.value);
        } else {
            nameText.setText(profile.name);
        }

        showResultCard();
    }

    private void showResultCard() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    private void resetResultCard() {
        // Everything a result set is cleared, so a stale account cannot be added after cancel. The
        // card is hidden, the account emptied, the picture and its background removed and the Add
        // button restored.
        rootLayout.setVisibility(View.GONE);
        account = "";
        pictureView.setBackground(null);
        pictureView.setImageDrawable(null);
        addButton.setVisibility(View.VISIBLE);
    }

    private void addContact() {
        if (!account.isEmpty()) {
            // The network call runs off the main thread, and its outcome is handled back on the
            // main thread in onPostExecute.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        apiManager.getLdClient().Identity.addContact(account);
                        return true;
                    } catch (NetworkException e) {
                        Logger.debug(TAG, "Failed to add contact", e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        // On success the card is reset and the account cleared, so a second click
                        // cannot add the same account again.
                        resetResultCard();
                        Toast.makeText(context, context.getString(R.string.omp_contact_added),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.omp_contact_add_operation_failed),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    private static final String TAG = "ContactSearchResultViewHandler";
}
