/*
 * Stand-in, not part of the app: the Application that Robolectric starts (robolectric.properties)
 * so that the device parts Robolectric lacks are in place before any screen opens. It installs the
 * software "AndroidKeyStore" provider.
 */
package standin;

import android.app.Application;

public class StandInApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
    }
}
