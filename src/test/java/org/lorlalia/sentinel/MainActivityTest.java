/*
 * Checks under Robolectric that the app's launcher entry leads to MainActivity and that the
 * activity has built its store once its lifecycle has run.
 */
package org.lorlalia.sentinel;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

/** The start: the launch intent of the app's package, as the host resolves it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentStartsMainActivityWithItsStore() throws Exception {
        // The provider goes in before any activity is built, as in SecureStoreTest; install adds
        // nothing if one is already registered.
        AndroidKeyStoreStandIn.install();
        // A manifest with no launcher activity for this package gives null here, and the test then
        // fails on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.lorlalia.sentinel");
        // asSubclass throws if the launcher names a class that is not a MainActivity, so the test
        // fails before building anything.
        Class<? extends MainActivity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        assertNotNull(Robolectric.buildActivity(activity, launch).setup().get().store);
    }
}
