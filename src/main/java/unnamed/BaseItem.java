package unnamed;

public abstract class BaseItem {
    public ItemStore primary;
    public ItemListener secondary;
    public String title;
    public boolean visible = true;
}
