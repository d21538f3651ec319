/*
 * Lets the user pick contacts through ContactPickerFragment and returns them as an activity
 * result. The allow-multiple flag from the launching intent is copied into the fragment's
 * arguments and decides the flow. In multiple mode the title counts selections, and the add menu
 * item or the back dialog returns them. In single mode the first selection update returns at once.
 * Back with nothing selected, or declining the dialog, ends with RESULT_CANCELED.
 */
package obverix.omlib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.model.OmletModel;
import obverix.omlib.ui.fragment.ContactPickerFragment;

import omlet.game.sdk.R;

/**
 * Picks contacts. With EXTRA_ALLOW_MULTIPLE, it returns account strings under
 * "obverix.omlib.extra.RESULTS". Otherwise it returns one account URI as data with the account
 * item MIME type.
 */
public class ContactPickerActivity extends Activity implements ContactPickerFragment.OnFragmentInteractionListener {
	private ContactPickerFragment pickerFragment;
	private boolean allowMultiple;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.oml_activity_fragment_frame);

		// An absent extra means single-pick mode.
		allowMultiple = getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

		if (icicle == null) {
			pickerFragment = new ContactPickerFragment();
			Bundle args = new Bundle();
			args.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
			pickerFragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.add(R.id.activity_root, pickerFragment, "picker")
					.commit();
		} else {
			pickerFragment = (ContactPickerFragment)getFragmentManager().findFragmentByTag("picker");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (allowMultiple) {
			// Single mode gets no menu, so the add item, and returnSelection through it, exists
			// only in multiple mode.
			getMenuInflater().inflate(R.menu.oml_contact_picker, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.contact_picker_menu_add) {
			returnSelection();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		final ArrayList<OMAccount> accounts = pickerFragment.getSelectedAccounts();
		// With at least one selection, back asks before leaving: "add" returns the selection and
		// "no" cancels; two selected accounts, for example, put 2 into the confirm message.
		if (accounts.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.add_contacts_query);
			String message = getString(R.string.add_contacts_confirm, accounts.size());
			builder.setMessage(message);
			builder.setPositiveButton(R.string.add_contacts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					returnSelection();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelPicker();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			cancelPicker();
		}
	}

	@Override
	public void onSelectedContactsUpdated(ArrayList<OMAccount> selectedAccounts) {
		if (allowMultiple) {
			String title = getString(R.string.some_contacts_selected, selectedAccounts.size());
			setTitle(title);
		} else {
			// In single mode any selection update ends the picker right away with the fragment's
			// current selection.
			returnSelection();
		}
	}

	private void returnSelection() {
		ArrayList<OMAccount> accounts = pickerFragment.getSelectedAccounts();

		// build return intent
		Intent returnIntent = new Intent();
		if (allowMultiple) {
			ArrayList<String> accountStrings = new ArrayList<String>();
			// Multiple mode keeps the fragment's order; an empty selection gives an empty list,
			// not a cancel.
			for (OMAccount account : accounts) {
				accountStrings.add(account.account);
			}
			returnIntent.putStringArrayListExtra("obverix.omlib.extra.RESULTS", accountStrings);
		} else {
			// Single mode returns only the first selected account, as a URI built from its id and
			// typed with the account item MIME type; the selection must be non-empty here.
			Uri accountUri = OmletModel.Accounts.uriForAccount(this, accounts.get(0).id);
			returnIntent.setDataAndType(accountUri, "vnd.android.cursor.item/vnd.obverix.omlib.account");
		}

		// set result and finish
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private void cancelPicker() {
		// set result and finish
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
