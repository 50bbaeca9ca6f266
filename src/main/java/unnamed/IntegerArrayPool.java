/*
 * Describes int arrays to a generic array pool: the size of one element in bytes, an array's
 * length, how to allocate a new one, and a tag.
 */
package unnamed;

public final class IntegerArrayPool implements ArrayPoolAdapter<int[]> {
    @Override
    public int getElementSize() {
        // Integer.BYTES is 4, the size of one int element.
        return Integer.BYTES;
    }

    public int getIntArrayLength(int[] array) {
        return array.length;
    }

    @Override
    public int getLength(int[] array) {
        // The length comes from the public helper above, which reads array.length.
        return getIntArrayLength(array);
    }

    @Override
    public int[] newArray(int size) {
        return new int[size];
    }

    @Override
    public String getTag() {
        return "IntegerArrayPool";
    }
}
