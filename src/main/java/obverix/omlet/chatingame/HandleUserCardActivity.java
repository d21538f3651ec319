/*
 * Hands its intent to CardLib, starts the app's launcher activity and finishes right away without
 * showing a layout.
 */
package obverix.omlet.chatingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cards.user.cardlib.CardLib;

public class HandleUserCardActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CardLib.handleIntent(this, getIntent());

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(launchIntent);

        finish();
    }
}
