/*
 * AndroidX DrawerLayout with a no-argument isDrawerOpen that checks only the drawer at the start
 * edge, which is the left edge in left-to-right layouts.
 */
package com.ralbetro.creator.tool.drawerUtils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.GravityCompat;

/**
 * 左侧抽屉布局
 */
public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDrawerOpen() {
        return isDrawerOpen(GravityCompat.START);
    }
}
