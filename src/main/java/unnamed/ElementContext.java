package unnamed;

public interface ElementContext {
    Object get(Object key);
}
