package unnamed;

import java.util.AbstractList;
import java.util.List;

public abstract class BaseList extends AbstractList implements List, IndexedCollection {
    public abstract int count();
    public abstract Object elementAt(int index);
    @Override
    public final int size() { return count(); }
    @Override
    public final Object remove(int index) { return elementAt(index); }
}
