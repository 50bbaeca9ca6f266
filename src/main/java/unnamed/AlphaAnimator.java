/*
 * Skin rule handler that applies each float value it receives as the view's alpha.
 */
package unnamed;

import android.view.View;

import com.qmuiteam.qmui.skin.handler.QMUISkinRuleFloatHandler;

public class AlphaAnimator extends QMUISkinRuleFloatHandler {
    @Override
    public void handle(View view, String name, float value) {
        view.setAlpha(value);
    }
}
