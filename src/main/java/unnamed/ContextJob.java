/*
 * Cancellable coroutine context element, found in a context by KEY.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface ContextJob extends CoroutineContext.Element {
    CoroutineContext.Key<ContextJob> KEY = new CoroutineContext.Key<ContextJob>() {};
    void cancel();
}
