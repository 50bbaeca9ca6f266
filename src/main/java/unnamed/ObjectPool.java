/*
 * Pools objects: acquire one, release one, or release several.
 */
package unnamed;

public interface ObjectPool {
    Object acquire();
    boolean release(Object instance);
    void releaseAll(Object[] instances, int count);
}
