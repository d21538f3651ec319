package obverix.omplay.base;

import android.app.Fragment;

/**
 * Base of the content browser's own fragments.
 */
public class OmletBaseFragment extends Fragment {
}
