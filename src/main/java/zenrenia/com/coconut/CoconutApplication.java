/*
 * Keeps process-wide application state: on startup it registers an activity counter, stores the
 * application context in a static field, starts crash and analytics reporting, initialises
 * PrefService with that context and creates one IAPManager for the application. The nested
 * callbacks count activities that have started and not yet stopped, and set the static app status
 * from that count; getAppStatus exposes it to callers. getCoconutContext returns null until
 * onCreate has run, and appStatus stays null until the first activity starts.
 */
package zenrenia.com.coconut;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import zenrenia.com.coconut.core.PrefService;
import zenrenia.com.coconut.iap.IAPManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class CoconutApplication
        extends Application
{
    // app status flags
    public enum AppStatus
    {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }
    private static Context appContext;
    private static AppStatus appStatus;
    private IAPManager iapManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registered before the rest of setup so that every later activity start and its matching
        // stop are counted.
        registerActivityLifecycleCallbacks(new CocoActivityLifecycleCallbacks());
        appContext = getApplicationContext();
        Fabric.with(this, new Answers(), new Crashlytics());
        // Pref service
        PrefService.init(appContext);
        //iap manager
        iapManager = new IAPManager(this);
    }

    public static Context getCoconutContext()
    {
        return appContext;
    }

    public static AppStatus getAppStatus()
    {
        return appStatus;
    }
    public IAPManager getIapManager(){
        return iapManager;
    }

    class CocoActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Number of activities started and not yet stopped; Android delivers these callbacks on
         * the main thread.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // The pre-increment tests the new count: a move from 0 to 1 marks a return from
            // background, while any later start, e.g. a second activity starting before the first
            // stops (count 2), marks plain foreground.
            if (++running == 1)
            {
                // running 0 -> 1
                appStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if (running > 1)
            {
                // more than one activity started
                appStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity)
        {

        }

        @Override
        public void onActivityPaused(Activity activity)
        {

        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // Only the stop that brings the count to zero changes the status; stops that leave
            // other activities started keep the previous value.
            if (--running == 0)
            {
                // running 1 -> 0
                appStatus = AppStatus.BACKGROUND;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {

        }
    }
}
