/*
 * Nineteen getValue…0b int getters, H through Z, plus getExtraDefaultValue, whose default in
 * ExtraValueProviderDefaults returns getValueH0b.
 */
package unnamed;

public interface ExtraValueProvider {
    int getValueH0b();
    int getValueI0b();
    int getValueJ0b();
    int getValueK0b();
    int getValueL0b();
    int getValueM0b();
    int getValueN0b();
    int getValueO0b();
    int getValueP0b();
    int getValueQ0b();
    int getValueR0b();
    int getValueS0b();
    int getValueT0b();
    int getValueU0b();
    int getValueV0b();
    int getValueW0b();
    int getValueX0b();
    int getValueY0b();
    int getValueZ0b();
    int getExtraDefaultValue();
}
