/*
 * Implements two provider interfaces over the static fields of ResourceValues. Each value getter
 * returns the field whose name matches its own, so code that takes a ValueProvider or an
 * ExtraValueProvider reads those fields through an instance. The three default-value methods
 * instead pass this instance to static helpers in ValueProviderDefaults and
 * ExtraValueProviderDefaults and return their result.
 */
package unnamed;

/**
 * The class has no fields of its own, so any two instances return the same values.
 */
public final class ConstantValues implements ValueProvider, ExtraValueProvider {

    @Override
    public int getValueA0() {
        // The value is returned unchanged, with no range check or fallback. Every getter below
        // follows the same pattern, for example getValueC0 returns valueC0.
        return ResourceValues.valueA0;
    }

    @Override
    public int getValueB0() {
        return ResourceValues.valueB0;
    }

    @Override
    public int getValueC0() {
        return ResourceValues.valueC0;
    }

    @Override
    public int getValueD0() {
        return ResourceValues.valueD0;
    }

    @Override
    public int getValueE0() {
        return ResourceValues.valueE0;
    }

    @Override
    public int getValueF0() {
        return ResourceValues.valueF0;
    }

    @Override
    public int getValueG0() {
        return ResourceValues.valueG0;
    }

    @Override
    public int getValueH0() {
        return ResourceValues.valueH0;
    }

    @Override
    public int getValueI0() {
        return ResourceValues.valueI0;
    }

    @Override
    public int getValueJ0() {
        return ResourceValues.valueJ0;
    }

    @Override
    public int getValueK0() {
        return ResourceValues.valueK0;
    }

    @Override
    public int getValueL0() {
        return ResourceValues.valueL0;
    }

    @Override
    public int getValueM0() {
        return ResourceValues.valueM0;
    }

    @Override
    public int getValueN0() {
        return ResourceValues.valueN0;
    }

    @Override
    public int getValueO0() {
        return ResourceValues.valueO0;
    }

    @Override
    public int getValueP0() {
        return ResourceValues.valueP0;
    }

    @Override
    public int getValueQ0() {
        return ResourceValues.valueQ0;
    }

    @Override
    public int getValueR0() {
        return ResourceValues.valueR0;
    }

    @Override
    public int getValueS0() {
        return ResourceValues.valueS0;
    }

    @Override
    public int getValueT0() {
        return ResourceValues.valueT0;
    }

    @Override
    public int getValueU0() {
        return ResourceValues.valueU0;
    }

    @Override
    public int getValueV0() {
        return ResourceValues.valueV0;
    }

    @Override
    public int getValueW0() {
        return ResourceValues.valueW0;
    }

    @Override
    public int getValueX0() {
        return ResourceValues.valueX0;
    }

    @Override
    public int getValueY0() {
        return ResourceValues.valueY0;
    }

    @Override
    public int getValueZ0() {
        return ResourceValues.valueZ0;
    }

    /**
     * The series with the suffix 1 runs only from A to H, each getter again reading the field with
     * the matching name.
     */
    @Override
    public int getValueA1() {
        return ResourceValues.valueA1;
    }

    @Override
    public int getValueB1() {
        return ResourceValues.valueB1;
    }

    @Override
    public int getValueC1() {
        return ResourceValues.valueC1;
    }

    @Override
    public int getValueD1() {
        return ResourceValues.valueD1;
    }

    @Override
    public int getValueE1() {
        return ResourceValues.valueE1;
    }

    @Override
    public int getValueF1() {
        return ResourceValues.valueF1;
    }

    @Override
    public int getValueG1() {
        return ResourceValues.valueG1;
    }

    @Override
    public int getValueH1() {
        return ResourceValues.valueH1;
    }

    /**
     * The series with the suffix 0b runs from H to Z and is separate from the plain 0 series
     * above, for example getValueH0b reads valueH0b, not valueH0.
     */
    @Override
    public int getValueH0b() {
        return ResourceValues.valueH0b;
    }

    @Override
    public int getValueI0b() {
        return ResourceValues.valueI0b;
    }

    @Override
    public int getValueJ0b() {
        return ResourceValues.valueJ0b;
    }

    @Override
    public int getValueK0b() {
        return ResourceValues.valueK0b;
    }

    @Override
    public int getValueL0b() {
        return ResourceValues.valueL0b;
    }

    @Override
    public int getValueM0b() {
        return ResourceValues.valueM0b;
    }

    @Override
    public int getValueN0b() {
        return ResourceValues.valueN0b;
    }

    @Override
    public int getValueO0b() {
        return ResourceValues.valueO0b;
    }

    @Override
    public int getValueP0b() {
        return ResourceValues.valueP0b;
    }

    @Override
    public int getValueQ0b() {
        return ResourceValues.valueQ0b;
    }

    @Override
    public int getValueR0b() {
        return ResourceValues.valueR0b;
    }

    @Override
    public int getValueS0b() {
        return ResourceValues.valueS0b;
    }

    @Override
    public int getValueT0b() {
        return ResourceValues.valueT0b;
    }

    @Override
    public int getValueU0b() {
        return ResourceValues.valueU0b;
    }

    @Override
    public int getValueV0b() {
        return ResourceValues.valueV0b;
    }

    @Override
    public int getValueW0b() {
        return ResourceValues.valueW0b;
    }

    @Override
    public int getValueX0b() {
        return ResourceValues.valueX0b;
    }

    @Override
    public int getValueY0b() {
        return ResourceValues.valueY0b;
    }

    @Override
    public int getValueZ0b() {
        return ResourceValues.valueZ0b;
    }

    // Delegates to the interface's default implementation
    @Override
    public int getExtraDefaultValue() {
        // The int returned by the helper is passed back as it is.
        return ExtraValueProviderDefaults.getExtraDefaultValue(this);
    }

    // Delegates to the interface's default implementation
    @Override
    public int getDefaultValue() {
        // Here this instance goes to ValueProviderDefaults rather than ExtraValueProviderDefaults.
        return ValueProviderDefaults.getDefaultValue(this);
    }

    // Delegates to the interface's default implementation
    @Override
    public int getSecondaryDefaultValue() {
        // This uses the same helper class as getDefaultValue but a different static method.
        return ValueProviderDefaults.getSecondaryDefaultValue(this);
    }

}
