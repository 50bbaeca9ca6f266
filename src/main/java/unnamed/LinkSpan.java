package unnamed;

import android.text.style.ClickableSpan;

public abstract class LinkSpan extends ClickableSpan implements Interactive,Touchable {
}
