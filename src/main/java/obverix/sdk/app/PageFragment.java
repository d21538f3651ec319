package obverix.sdk.app;

import android.app.Fragment;

/**
 * A fragment that fills an activity's content frame as one page.
 */
public class PageFragment extends Fragment {
}
