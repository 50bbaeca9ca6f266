/*
 * Holds one static drawer width shared by all callers; it starts at 0.
 */
package com.ralbetro.creator.tool.drawerUtils;

/**
 * 抽屉页面设置
 */
public abstract class DrawerConfig {
    public static int drawerWidth;
}
