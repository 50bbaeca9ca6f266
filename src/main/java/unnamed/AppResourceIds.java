/*
 * Holds a single integer resource identifier, assigned once in a static initializer.
 */
package unnamed;

public abstract class AppResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131689475;
    }
}
