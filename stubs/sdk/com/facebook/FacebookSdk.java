// Stand-in for the Facebook core SDK's FacebookSdk: there is nothing to set up, as sharing goes
// straight to the Facebook app (see ShareDialog).
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * Does nothing here, unlike the real call, which reads the Facebook app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
    }
}
