/*
 * Holds public static int fields shared across the app; each starts at zero, and the class has no
 * methods to set them.
 */
package unnamed;

public final class ResourceValues {
    public static int valueA0, valueB0, valueC0, valueD0, valueE0, valueF0, valueG0, valueH0, valueI0,
            valueJ0, valueK0, valueL0, valueM0, valueN0, valueO0, valueP0, valueQ0, valueR0, valueS0,
            valueT0, valueU0, valueV0, valueW0, valueX0, valueY0, valueZ0, valueA1, valueB1, valueC1,
            valueD1, valueE1, valueF1, valueG1, valueH1, valueH0b, valueI0b, valueJ0b, valueK0b, valueL0b,
            valueM0b, valueN0b, valueO0b, valueP0b, valueQ0b, valueR0b, valueS0b, valueT0b, valueU0b,
            valueV0b, valueW0b, valueX0b, valueY0b, valueZ0b;
}
