/*
 * Hosts the card text editor fullscreen. On first creation it copies the "extraEditText" string
 * from the launching intent into a new fragment's arguments and adds the fragment under the tag
 * "editCard". After a configuration change the framework restores that fragment and it is found
 * again by the same tag, so both branches must use one tag.
 */
package cards.user.cardlib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cards.user.cardlib.ui.fragment.EditUserCardFragment;

import omlet.game.sdk.R;

public class EditUserCardActivity extends Activity {
    private EditUserCardFragment editUserCardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_user_card);

        if (savedInstanceState == null) {
            editUserCardFragment = new EditUserCardFragment();
            Bundle bundle = new Bundle();
            // The fragment reads this key both as its starting text and as the baseline it
            // compares against on submit.
            bundle.putString("extraEditText", getIntent().getStringExtra("extraEditText"));
            editUserCardFragment.setArguments(bundle);

            // Show EditUserCardFragment
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_root, editUserCardFragment, "editCard")
                    .commit();
        } else {
            // Retrieve EditUserCardFragment that's automatically restored during configuration change
            editUserCardFragment = (EditUserCardFragment)
                    getFragmentManager().findFragmentByTag("editCard");
        }
    }
}
