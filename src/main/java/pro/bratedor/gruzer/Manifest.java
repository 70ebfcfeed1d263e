/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package pro.bratedor.gruzer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pro.bratedor.gruzer.permission.C2D_MESSAGE";
    }
}
