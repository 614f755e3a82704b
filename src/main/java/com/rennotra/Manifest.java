/*
 * Holds two permission name strings as constants inside a nested permission class.
 */
package com.rennotra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.aim_samplepaper_app.android.prod.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.aim_samplepaper_app.android.prod.permission.RECEIVE_ADM_MESSAGE";
    }
}
