/*
 * A DrawerLayout that draws itself and its children into an offscreen layer, composited through a
 * saturation color filter. The result is grayscale when the static grayEnabled flag was true at
 * construction, and normal color otherwise.
 */
package com.ralbetro.creator.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ralbetro.creator.tool.drawerUtils.DrawerLayout;

public class GrayDrawerLayout extends DrawerLayout {
    /**
     * Read only in the constructor, so changing it affects only layouts created afterwards.
     */
    public static boolean grayEnabled = false;
    public final Paint grayPaint = new Paint();

    public GrayDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ColorMatrix colorMatrix = new ColorMatrix();
        if (grayEnabled)
            colorMatrix.setSaturation(0);
        else
            colorMatrix.setSaturation(1);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        //使用离屏绘制
        canvas.saveLayer(null, grayPaint);
        // Everything drawn between saveLayer and restore is composited with grayPaint, so the
        // filter applies to the whole subtree.
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        //使用离屏绘制
        canvas.saveLayer(null, grayPaint);
        super.draw(canvas);
        canvas.restore();
    }
}
