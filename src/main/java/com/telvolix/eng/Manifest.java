/*
 * Holds one permission name string under a nested permission class.
 */
package com.telvolix.eng;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telvolix.eng.permission.C2D_MESSAGE";
    }
}
