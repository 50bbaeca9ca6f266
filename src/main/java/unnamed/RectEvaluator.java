package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator {
    public Rect reusedRect;
    public Rect interpolate(float param, Rect a, Rect b) {
        int l = a.left + (int)((float)(b.left - a.left) * param);
        int t = a.top + (int)((float)(b.top - a.top) * param);
        int r = a.right + (int)((float)(b.right - a.right) * param);
        int bo = a.bottom + (int)((float)(b.bottom - a.bottom) * param);
        if (reusedRect == null) {
            return new Rect(l, t, r, bo);
        }
        this.reusedRect.set(l, t, r, bo);
        return this.reusedRect;
    }

    @Override
    public Object evaluate(float fraction, Object a, Object b) {
        return this.interpolate(fraction, (Rect) a, (Rect) b);
    }
}
