/*
 * Default for getExtraDefaultValue: the provider's getValueH0b.
 */
package unnamed;

public final class ExtraValueProviderDefaults {
    public static int getExtraDefaultValue(ExtraValueProvider provider) {
        return provider.getValueH0b();
    }
}
