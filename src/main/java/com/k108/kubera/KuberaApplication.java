package com.k108.kubera;

import android.app.Application;

import androidx.datastore.preferences.protobuf.k0_2;

public final class KuberaApplication extends Application {

    /**
     * Runs once per process start, before any service or activity.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        k0_2.o( this );
    }
}
