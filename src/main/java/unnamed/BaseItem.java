/*
 * Holds a task queue, task wrapper and title for one item, visible by default.
 */
package unnamed;

import com.arialyy.aria.core.queue.AbsTaskQueue;
import com.arialyy.aria.core.wrapper.AbsTaskWrapper;

public abstract class BaseItem {
    public AbsTaskQueue queue;
    public AbsTaskWrapper taskWrapper;
    public String title;
    public boolean visible = true;
}
