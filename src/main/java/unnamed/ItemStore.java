package unnamed;

public interface ItemStore {
}
