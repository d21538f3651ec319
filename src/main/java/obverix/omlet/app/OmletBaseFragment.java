package obverix.omlet.app;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Base of the SDK's full-screen activities that host platform fragments.
 */
public class OmletBaseFragment extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
