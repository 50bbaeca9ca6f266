package unnamed;

import android.animation.TypeEvaluator;

public class ArrayEvaluator implements TypeEvaluator {
    // the element to store the result of evaluate function
    // if it is null, we will create a new array
    // otherwise, same array will be reused.
    public float[] mArray;

    /**
     * @param array holder of the result of evaluate method. if null, a new array is created on each
     * called; otherwise, same array is reused for return value from
     * {@link #evaluate(float, Object, Object)}
     */
    public ArrayEvaluator(float[] array) {
        mArray = array;
    }

    /**
     * Linear per-element blend; e.g. start 0, end 10, fraction 0.25 gives 2.5.
     */
    public float[] interpolate(float fraction, float[] start, float[] end) {
        float[] result;
        if (mArray ==null) {
            result = new float[start.length];
        } else {
            result = mArray;
        }

        // The loop runs over result's length, so a reused mArray must be no longer than start and
        // end.
        for (int i = 0 ; i < result.length ; ++i) {
            result[i] = start[i] + fraction * (end[i] - start[i]);
        }
        return result;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (float[])startValue, (float[])endValue);
    }
}
