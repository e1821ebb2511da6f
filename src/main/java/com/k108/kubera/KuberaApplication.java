/*
 * Starts push support from PushSupport.initialize when the application process is created.
 */
package com.k108.kubera;

import android.app.Application;

public final class KuberaApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        PushSupport.initialize( this );
    }
}
