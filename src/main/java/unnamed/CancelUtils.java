/*
 * Looks up the job held under ContextJob.KEY in a coroutine context and passes it to
 * JobCanceller.cancel.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public abstract class CancelUtils {
    public static final void cancelFromContext(CoroutineContext context, CancellationException cancellationException) {
        JobCanceller.cancel(context.get(ContextJob.KEY));
    }
}
