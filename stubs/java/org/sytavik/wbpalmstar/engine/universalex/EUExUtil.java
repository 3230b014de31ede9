/*
 * Stand-in for the wbpalmstar engine's resource helper (the engine itself is not part of this
 * project): looks resources up by name in the app's package.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getResDrawableID(String name) {
        return appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
    }
}
