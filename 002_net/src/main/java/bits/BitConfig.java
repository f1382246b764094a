/*
 * Holds one public, mutable static default width, initially 9, shared across the program.
 */
package bits;

public final class BitConfig {
    public static int defaultWidth = 9;
}
