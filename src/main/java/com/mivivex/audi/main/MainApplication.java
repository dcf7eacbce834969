/*
 * Sets up process-wide state when the app starts: it initialises the BLE manager's static state
 * and registers lifecycle callbacks whose only active hook calls LaunchPopWindow.showLaunch for
 * each created activity.
 */
package com.mivivex.audi.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mivivex.ble_plugin.ble.KDBTFuncManager;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // init must come before every KDBTFuncManager call, because it creates the handler and
        // maps those calls use, and running it here covers that.
        KDBTFuncManager.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // This also runs for activities recreated from saved state.
                LaunchPopWindow.showLaunch(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
