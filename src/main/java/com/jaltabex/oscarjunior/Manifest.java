/*
 * Holds the custom MAPS_RECEIVE permission name as a string constant.
 */
package com.jaltabex.oscarjunior;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.jaltabex.oscarjunior.permission.MAPS_RECEIVE";
    }
}
