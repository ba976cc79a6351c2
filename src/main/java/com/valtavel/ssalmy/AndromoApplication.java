/*
 * Application subclass that turns on multidex before startup, then in onCreate keeps the
 * application Resources and Context in static fields, creates an event bus, forces early creation
 * of shared holder singletons, and starts the analytics agent and ad setup.
 */
package com.valtavel.ssalmy;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

    private static Resources appResources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private Bus eventBus;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, lets classes held in secondary dex files load
        // during the rest of startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        eventBus = new Bus();
        appResources = getResources();
        // getAppContext returns null until this line has run in onCreate.
        appContext = getApplicationContext();

        // Touch the singletons so they are created at startup.
        PlainKeys plainKeys1 = PlainKeys.Holder.INSTANCE;
        PlainKeys plainKeys2 = PlainKeys.Holder.INSTANCE;
        PlainKeys plainKeys3 = PlainKeys.Holder.INSTANCE;
        PlainKeys plainKeys4 = PlainKeys.Holder.INSTANCE;

        // Flurry analytics
        FlurryAgent.setVersionName("5.0.11");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AnalyticsListener())
                .build(this, "YOUR_FLURRY_API_KEY");

        AdHelper.initialize();

        // Reading Holder.INSTANCE initializes the holder class, so the instance exists before any
        // later first use.
        UberClient uberClient1 = UberClient.Holder.INSTANCE;
        UberClient uberClient2 = UberClient.Holder.INSTANCE;
    }

}
