/*
 * Runs MultiDex.install right after the base context is attached, before anything else in the app
 * uses its classes.
 */
package obverix.multidex;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class MultiDexApplication extends Application {
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }
}
