/*
 * Full-screen, title-less trampoline that starts the Intent from the proxyIntent extra for a
 * result, using the proxyAction extra (default 0) as request code. When that result comes back it
 * forwards RESULT_OK outcomes to the ResultReceiver from the ActivityResultReceiver extra and
 * finishes.
 */
package obverix.omlet.chatingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Window;
import android.view.WindowManager;

public class ChatProxyActivity extends Activity {
    private int proxyAction;
    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        proxyAction = getIntent().getIntExtra("proxyAction", 0);
        resultReceiver = getIntent().getParcelableExtra("ActivityResultReceiver");

        // Starting only when there is no saved state keeps a recreated activity from launching the
        // target a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent().getParcelableExtra("proxyIntent");
            if (intent != null)
                startActivityForResult(intent, proxyAction);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == proxyAction) {
            // Cancelled or failed results send nothing but still finish; a sent bundle carries the
            // request code, this activity's own intent and the result data.
            if (resultReceiver != null && resultCode == RESULT_OK) {
                Bundle resultData = new Bundle();
                resultData.putInt("ActivityCode", requestCode);
                resultData.putParcelable("ActivityRequestData", getIntent());
                resultData.putParcelable("ActivityResultData", data);

                resultReceiver.send(resultCode, resultData);
            }
            finish();
        }
    }
}
