// Stands in for BGABadgeView's badge helper (not served): a red text badge drawn on its host view.
package cn.bingoogolapple.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BGABadgeViewHelper {
    private final BGABadgeable badgeable;
    private final View host;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String badgeText;
    private boolean showBadge;

    public enum BadgeGravity {
        RightCenter
    }

    /**
     * This stub ignores attrs and gravity and always draws a red pill at the right centre. The
     * library's helper reads the badge styling from the attributes and places the badge by the
     * gravity.
     */
    public BGABadgeViewHelper(BGABadgeable badgeable, Context context, AttributeSet attrs, BadgeGravity gravity) {
        this.badgeable = badgeable;
        host = (View) badgeable;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void drawBadge(Canvas canvas) {
        if (!showBadge) {
            return;
        }
        float height = 16 * density;
        float width = Math.max(height, paint.measureText(badgeText) + 8 * density);
        float right = host.getWidth() - 4 * density;
        float top = (host.getHeight() - height) / 2;
        RectF rect = new RectF(right - width, top, right, top + height);
        paint.setColor(Color.RED);
        canvas.drawRoundRect(rect, height / 2, height / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(badgeText, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return badgeable.callSuperOnTouchEvent(event);
    }

    public void showTextBadge(String text) {
        badgeText = text;
        showBadge = true;
        host.postInvalidate();
    }

    public void hiddenBadge() {
        showBadge = false;
        host.postInvalidate();
    }

    public void setDragDismissDelegate(BGADragDismissDelegate delegate) {
        // the badge cannot be dragged here, so it is never dismissed by a drag
    }

    public String getBadgeText() {
        return badgeText;
    }

    public boolean isShowBadge() {
        return showBadge;
    }
}
