/*
 * Clamps a value into a closed range, for example clampInt(12, 0, 10) gives 10 and clampInt(-3, 0,
 * 10) gives 0.
 */
package unnamed;

public final class MathUtils {
    /**
     * Keeps value inside min..max.
     */
    public static double clampDouble(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
