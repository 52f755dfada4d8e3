/*
 * Holds the name string of the app's custom JPush message permission.
 */
package com.dormelia.android;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dormelia.android.permission.JPUSH_MESSAGE";
    }
}
