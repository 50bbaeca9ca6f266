/*
 * Describes an array type to a pool: element size, length, creation and a tag.
 */
package unnamed;

public interface ArrayPoolAdapter<T> {
    int getElementSize();
    int getLength(T array);
    T newArray(int size);
    String getTag();
}
