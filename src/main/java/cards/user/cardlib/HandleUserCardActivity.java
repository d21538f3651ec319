package cards.user.cardlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the incoming intent to {@link CardLib}, then relaunches the host app.
 */
public class HandleUserCardActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // CardLib processes the launching intent first, so its effects exist before the host app
        // comes back.
        CardLib.handleIntent(this, getIntent());

        // Opens the host app's own launcher entry, then closes this activity, which shows no UI of
        // its own.
        Intent newIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        startActivity(newIntent);
        this.finish();
    }
}
