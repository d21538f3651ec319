/*
 * Base fragment that requires its host activity to implement PostAdapter.PostActionListener and
 * keeps it in itemActionListener for subclasses. Attaching to any other activity throws
 * ClassCastException.
 */
package obverix.omlet.postactions;

import android.app.Activity;
import android.app.Fragment;

import obverix.p.feed.PostAdapter;

public class MediaItemFragment extends Fragment {
    protected PostAdapter.PostActionListener itemActionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemActionListener = (PostAdapter.PostActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MediaItemAdapter.ItemActionListener");
        }
    }

}
