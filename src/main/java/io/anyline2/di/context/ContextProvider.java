package io.anyline2.di.context;

import android.content.Context;

/**
 * Holds the application context for library parts that are not views.
 */
public final class ContextProvider {
    private static Context context;

    private ContextProvider() {
    }

    public static Context getInstance() {
        return context;
    }

    public static void setInstance(Context newContext) {
        context = newContext.getApplicationContext();
    }
}
