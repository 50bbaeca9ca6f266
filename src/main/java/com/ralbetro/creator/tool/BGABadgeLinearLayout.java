/*
 * LinearLayout that hands badge drawing and touch handling to a BGABadgeViewHelper anchored at
 * RightCenter. Children are drawn first and the badge on top. Touches go to the helper, which can
 * fall back to the plain layout handling through callSuperOnTouchEvent.
 */
package com.ralbetro.creator.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import cn.bingoogolapple.badgeview.BGABadgeViewHelper;
import cn.bingoogolapple.badgeview.BGADragDismissDelegate;
import cn.bingoogolapple.badgeview.BGABadgeable;

/**
 * BGABadgeLinearLayout：水平方向或者竖直方向的 LinearLayout
 */
public class BGABadgeLinearLayout extends LinearLayout implements BGABadgeable {
    // 定义一个辅助器代理对象
    public BGABadgeViewHelper badgeViewHelper;

    public BGABadgeLinearLayout(Context context) {
        this(context, null);
    }

    public BGABadgeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGABadgeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both shorter constructors chain here, so every instance gets a helper, and attrs is
        // passed on to it.
        badgeViewHelper = new BGABadgeViewHelper(this, context, attrs, BGABadgeViewHelper.BadgeGravity.RightCenter);
    }

    /**
     * 实现布局的 dispatchDraw 方法，将绘制转交给 badgeViewHelper
     *
     * @param canvas
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw so the badge sits above the children.
        badgeViewHelper.drawBadge(canvas);
    }

    /**
     * 将触摸事件转交给 badgeViewHelper
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return badgeViewHelper.onTouchEvent(event);
    }

    /**
     * 调用父类的触摸事件处理
     */
    @Override
    public boolean callSuperOnTouchEvent(MotionEvent event) {
        // Calls the LinearLayout handler directly, which avoids going back through onTouchEvent
        // and the helper.
        return super.onTouchEvent(event);
    }

    /**
     * 设置拖拽的代理
     *
     * @param dismissDelegate
     */
    public void setDragDismissDelegate(BGADragDismissDelegate dismissDelegate) {
        badgeViewHelper.setDragDismissDelegate(dismissDelegate);
    }

    public void hiddenBadge() {
        badgeViewHelper.hiddenBadge();
    }

    /**
     * 显示文字提醒
     *
     * @param text
     */
    public void showBadgeText(String text) {
        badgeViewHelper.showTextBadge(text);
    }

    /**
     * 获取 badge 辅助器
     *
     */

    public BGABadgeViewHelper getBadgeViewHelper() {
        return badgeViewHelper;
    }

}
