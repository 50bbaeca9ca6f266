/*
 * A view that draws a circular loading indicator: a background ring, a white arc whose sweep is
 * proportional to progress over max, and two centered lines of text, a loading label and a
 * percentage. size comes from the measured width in onMeasure and is used for both axes, so the
 * drawing assumes a square view. setProgress stores the value and invalidates, which triggers
 * onDraw again.
 */
package com.ralbetro.creator.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyCircleProgress extends View {

    public Paint paint;
    public RectF arcRect;
    public Rect textBounds;
    /**
     * progress is counted out of max using integer arithmetic; it starts at 1 of 100.
     */
    public int progress = 1;
    public int max = 100;
    public float strokeWidth = 15;
    public float size;


    public MyCircleProgress(Context context) {
        this(context, null);
    }

    public MyCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 设置画笔
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // 圆环区域
        this.arcRect = new RectF();
        // 文本区域
        this.textBounds = new Rect();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 设置画笔
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.alpha(1));
        float cx = size / 2;
        canvas.drawCircle(cx, cx, cx - strokeWidth, paint);
        paint.setColor(Color.WHITE);
        arcRect.set(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth);
        // The arc starts at 90 degrees, the bottom of the circle, and sweeps clockwise. Integer
        // math truncates the sweep: progress 37 of 100 gives 13320 / 100 = 133 degrees.
        canvas.drawArc(arcRect, 90, progress * 360 / max, false, paint);
        // 设置画笔
        String text = "加载中";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(45);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.setColor(Color.WHITE);
        // Each text line is centered horizontally on cx; the label sits 28 px above the vertical
        // center and the percentage 28 px below it.
        canvas.drawText(text, cx - textBounds.width() / 2, cx + textBounds.height() / 2 - 28, paint);
        // The percentage is truncated, so progress 37 of 100 shows "37%" and progress 1 of 200
        // shows "0%".
        text = progress * 100 / max + "%";
        paint.setStrokeWidth(0);
        paint.setTextSize(40);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, cx - textBounds.width() / 2, cx + textBounds.height() / 2 + 28, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is kept; onDraw uses it for both the circle's center and its extent.
        size = getMeasuredWidth();
    }
}
