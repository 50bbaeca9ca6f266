package unnamed;

import android.view.View;

public class AlphaAnimator extends ViewPropertyAdapter {
    @Override
    public void setAlpha(View view, String alpha, float value) {
        view.setAlpha(value);
    }
}
