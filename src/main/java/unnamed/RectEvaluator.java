/*
 * TypeEvaluator that animates a Rect by moving each edge independently from start to end.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator {
    /**
     * When non-null, every result is this same mutable Rect, so callers must copy a value they
     * want to keep.
     */
    public Rect reusedRect;
    public Rect interpolate(float fraction, Rect start, Rect end) {
        // Linear per edge, with the int cast cutting off the fraction. Example: left 0 to 100 at
        // fraction 0.25 gives 25.
        int left = start.left + (int)((float)(end.left - start.left) * fraction);
        int top = start.top + (int)((float)(end.top - start.top) * fraction);
        int right = start.right + (int)((float)(end.right - start.right) * fraction);
        int bottom = start.bottom + (int)((float)(end.bottom - start.bottom) * fraction);
        if (reusedRect == null) {
            return new Rect(left, top, right, bottom);
        }
        this.reusedRect.set(left, top, right, bottom);
        return this.reusedRect;
    }

    @Override
    public Object evaluate(float fraction, Object start, Object end) {
        return this.interpolate(fraction, (Rect) start, (Rect) end);
    }
}
