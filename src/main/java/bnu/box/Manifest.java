/*
 * Exposes the app's single custom permission name as a constant.
 */
package bnu.box;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_NORNEVIK="bnu.box.permission.ACCESS_NORNEVIK";
    }
}
