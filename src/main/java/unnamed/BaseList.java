/*
 * Maps the List size and index-remove calls onto abstract count and removeAt, and adds Kotlin's
 * marker so Kotlin sees a mutable list.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMutableList;

public abstract class BaseList extends AbstractList implements List, KMutableList {
    public abstract int count();
    public abstract Object removeAt(int index);
    @Override
    public final int size() { return count(); }
    @Override
    public final Object remove(int index) { return removeAt(index); }
}
