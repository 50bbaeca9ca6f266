/*
 * Holds two fixed int constants whose values differ by one.
 */
package unnamed;

public abstract class ResourceIds {
    public static final int firstId = 2131099706;
    public static final int secondId = 2131099707;
}
