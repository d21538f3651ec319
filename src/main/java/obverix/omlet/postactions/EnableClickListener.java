/*
 * Click handler for the enable button. It runs LinkOmletIdRunnable, the sign-in and Omlet ID link
 * steps, through the fragment's OmlibApiManager.
 */
package obverix.omlet.postactions;

import android.view.View;

class EnableClickListener implements View.OnClickListener{

    final SignInOmletFragment fragment;

    public EnableClickListener(SignInOmletFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.omlibApiManager.run(new LinkOmletIdRunnable(this));

    }
}
