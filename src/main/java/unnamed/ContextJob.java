package unnamed;

public interface ContextJob {
    Object KEY = ContextJob.class;
    void cancel();
}
