/*
 * Abstract clickable span that combines QMUI's skin handler and touchable span interfaces and adds
 * no members.
 */
package unnamed;

import android.text.style.ClickableSpan;

import com.qmuiteam.qmui.link.ITouchableSpan;
import com.qmuiteam.qmui.skin.IQMUISkinHandlerSpan;

public abstract class LinkSpan extends ClickableSpan implements IQMUISkinHandlerSpan,ITouchableSpan {
}
