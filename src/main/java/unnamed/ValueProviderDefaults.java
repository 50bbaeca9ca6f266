/*
 * Static defaults that return the provider's own A0 and A1 values.
 */
package unnamed;

public final class ValueProviderDefaults {
    public static int getDefaultValue(ValueProvider provider) {
        return provider.getValueA0();
    }

    public static int getSecondaryDefaultValue(ValueProvider provider) {
        return provider.getValueA1();
    }
}
