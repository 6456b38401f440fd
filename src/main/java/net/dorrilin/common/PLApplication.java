package net.dorrilin.common;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; gives the application context to code that has none of its own
 */
public class PLApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set only here, so getContext returns null until the Application has been
        // created.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
