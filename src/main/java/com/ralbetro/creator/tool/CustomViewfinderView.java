/*
 * Draws the scanner overlay in place of the default ViewfinderView drawing. It paints eight corner
 * bars around the framing rectangle and a mask over the rest of the screen. If a result bitmap is
 * set, it is shown faintly inside the frame; otherwise a gradient line sweeps down the frame and
 * candidate result points are dotted. Each draw schedules another for the frame area 16 ms later,
 * which drives the animation.
 */
package com.ralbetro.creator.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.ResultPoint;

public class CustomViewfinderView extends ViewfinderView {
    /**
     * Corner bars are this fraction of the frame size long; a 600 px wide frame gives 30 px
     * horizontal bars.
     */
    public float cornerRatio = 0.05F;
    /**
     * 4 dp converted to pixels; at a density of 3 this is 12 px.
     */
    public float cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    public int cornerColor = -10751685;
    /**
     * Offset of the scan line below frame.top in pixels, kept between draws.
     */
    public int scanLinePosition = 0;
    public float scanLineThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    /**
     * Cast to int on each step; at a density of 2.75, 8.25 px becomes 8 px.
     */
    public float scanLineStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    public LinearGradient scannerGradient;
    /**
     * These positions place the middle color at the centre of the line and the other two at its
     * ends.
     */
    public float[] gradientPositions = new float[]{0.0F, 0.5F, 1.0F};
    public int[] gradientColors = new int[]{16777215, Color.WHITE, 16777215};
    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Updates framingRect and previewSize before they are read.
        this.refreshSizes();
        Rect frame = this.framingRect;
        Rect previewFrame = this.previewSize == null ? null : new Rect(0, 0, this.previewSize.width, this.previewSize.height);
        // Until both sizes are known, nothing is drawn and no further redraw is scheduled.
        if (frame != null && previewFrame != null) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            this.paint.setColor(this.cornerColor);
            // Two bars per corner, one along the top or bottom edge and one down the side, each
            // cornerThickness thick.
            canvas.drawRect((float)frame.left, (float)frame.top, (float)frame.left + (float)frame.width() * this.cornerRatio, (float)frame.top + this.cornerThickness, this.paint);
            canvas.drawRect((float)frame.left, (float)frame.top, (float)frame.left + this.cornerThickness, (float)frame.top + (float)frame.height() * this.cornerRatio, this.paint);
            canvas.drawRect((float)frame.right - (float)frame.width() * this.cornerRatio, (float)frame.top, (float)frame.right, (float)frame.top + this.cornerThickness, this.paint);
            canvas.drawRect((float)frame.right - this.cornerThickness, (float)frame.top, (float)frame.right, (float)frame.top + (float)frame.height() * this.cornerRatio, this.paint);
            canvas.drawRect((float)frame.left, (float)frame.bottom - this.cornerThickness, (float)frame.left + (float)frame.width() * this.cornerRatio, (float)frame.bottom, this.paint);
            canvas.drawRect((float)frame.left, (float)frame.bottom - (float)frame.height() * this.cornerRatio, (float)frame.left + this.cornerThickness, (float)frame.bottom, this.paint);
            canvas.drawRect((float)frame.right - (float)frame.width() * this.cornerRatio, (float)frame.bottom - this.cornerThickness, (float)frame.right, (float)frame.bottom, this.paint);
            canvas.drawRect((float)frame.right - this.cornerThickness, (float)frame.bottom - (float)frame.height() * this.cornerRatio, (float)frame.right, (float)frame.bottom, this.paint);
            this.paint.setColor(this.resultBitmap != null ? this.resultColor : this.maskColor);
            // Four bands cover everything outside the frame; the side bands run to frame.bottom +
            // 1, and the right and bottom bands start one pixel past the frame edge.
            canvas.drawRect(0.0F, 0.0F, (float)width, (float)frame.top, this.paint);
            canvas.drawRect(0.0F, (float)frame.top, (float)frame.left, (float)(frame.bottom + 1), this.paint);
            canvas.drawRect((float)(frame.right + 1), (float)frame.top, (float)width, (float)(frame.bottom + 1), this.paint);
            canvas.drawRect(0.0F, (float)(frame.bottom + 1), (float)width, (float)height, this.paint);
            List<ResultPoint> points;
            List<ResultPoint> pointsLast;
            if (this.resultBitmap != null) {
                this.paint.setAlpha(160);
                canvas.drawBitmap(this.resultBitmap, null, frame, this.paint);
            } else {
                // With a 500 px frame and an 8 px step, the line reaches 496 after 62 draws, and
                // the next step, 504, wraps it back to 0.
                this.scanLinePosition += (int)this.scanLineStep;
                if (this.scanLinePosition > frame.height()) {
                    this.scanLinePosition = 0;
                }

                // Rebuilt on each draw because the gradient's y coordinates follow the line; it
                // runs left to right across the frame.
                this.scannerGradient = new LinearGradient((float)frame.left, (float)frame.top + (float)this.scanLinePosition, (float)frame.right, (float)frame.top + (float)this.scanLinePosition, this.gradientColors, this.gradientPositions, Shader.TileMode.CLAMP);
                this.paint.setShader(this.scannerGradient);
                canvas.drawRect((float)frame.left, (float)frame.top + (float)this.scanLinePosition, (float)frame.right, (float)frame.top + (float)this.scanLinePosition + this.scanLineThickness, this.paint);
                // Cleared so the points and any later drawing use plain colors again.
                this.paint.setShader(null);
                // Points are in preview coordinates; a 1280 px preview in a 640 px frame gives a
                // scale of 0.5, so x = 400 lands at frame.left + 200.
                float scaleX = (float)frame.width() / (float)previewFrame.width();
                float scaleY = (float)frame.height() / (float)previewFrame.height();
                points = this.possibleResultPoints;
                pointsLast = this.lastPossibleResultPoints;
                int frameLeft = frame.left;
                int frameTop = frame.top;
                // Each point is drawn twice: now at radius 6 and alpha 160, then on the next draw
                // as a last point at radius 3 and alpha 80. A new list takes points added after
                // this draw; with no current points, the last list is cleared.
                if (points.isEmpty()) {
                    this.lastPossibleResultPoints = null;
                } else {
                    this.possibleResultPoints = new ArrayList<>(5);
                    this.lastPossibleResultPoints = points;
                    this.paint.setColor(this.resultPointColor);
                    this.paint.setAlpha(160);
                    for (ResultPoint point : points) {
                        canvas.drawCircle((float)((int)(point.getX() * scaleX)) + (float)frameLeft, (float)((int)(point.getY() * scaleY)) + (float)frameTop, 6.0F, this.paint);
                    }
                }
                if (pointsLast != null) {
                    this.paint.setColor(this.resultPointColor);
                    this.paint.setAlpha(80);
                    for (ResultPoint point : pointsLast) {
                        canvas.drawCircle((float)((int)(point.getX() * scaleX)) + (float)frameLeft, (float)((int)(point.getY() * scaleY)) + (float)frameTop, 3.0F, this.paint);
                    }
                }
            }
            this.postInvalidateDelayed(16L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
