package unnamed;

public abstract class AppResourceIds {
    public static final int resourceId;

    static {
        int rawId = 2131689475;
        resourceId = rawId;
    }
}
