/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission.
 */
package com.priratec.app;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.priratec.app.permission.C2D_MESSAGE";
    }
}
