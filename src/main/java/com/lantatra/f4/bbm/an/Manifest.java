package com.lantatra.f4.bbm.an;

/**
 * Holds the name of the C2D message permission.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lantatra.f4.bbm.an.permission.C2D_MESSAGE";
    }
}
