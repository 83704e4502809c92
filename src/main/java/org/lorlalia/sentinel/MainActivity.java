/*
 * Creates the app's SecureStore in onCreate and keeps it in a package-visible field, where the
 * tests read it.
 */
package org.lorlalia.sentinel;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    SecureStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SecureStore(this);
    }
}
