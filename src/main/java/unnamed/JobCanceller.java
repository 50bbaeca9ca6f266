/*
 * Cancels the argument only when it is a ContextJob; anything else, including null, is ignored.
 */
package unnamed;

public final class JobCanceller {
    public static void cancel(Object job) {
        if (job instanceof ContextJob) {
            ((ContextJob) job).cancel();
        }
    }
}
