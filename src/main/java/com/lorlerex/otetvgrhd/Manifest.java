package com.lorlerex.otetvgrhd;

/**
 * Holds the push permission name, built from this package name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * The name of the push permission.
         */
        public static final java.lang.String C2D_MESSAGE = "com.lorlerex.otetvgrhd.permission.C2D_MESSAGE";
    }
}
