/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for code use.
 */
package ralbelor.aayla;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ralbelor.aayla.permission.C2D_MESSAGE";
    }
}
