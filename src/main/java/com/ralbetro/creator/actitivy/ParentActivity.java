/*
 * Base activity that pins text scaling and leaves fullscreen mode for every screen that extends
 * it. attachBaseContext forces a font scale of 1.0 through an override configuration, and onCreate
 * clears the fullscreen window flag.
 */
package com.ralbetro.creator.actitivy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 活动的基类
 * <p>
 * ==========================
 */
public class ParentActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // 关键代码：调用重置字体大小的方法，覆盖原有字体大小配置
        applyFontScale(newBase, 1.0f);
    }

    // 核心方法：复用封装逻辑，设置目标字体大小缩放比例
    public final void applyFontScale(Context context, float scale) {
        if (context == null) return;
        Configuration configuration = context.getResources().getConfiguration();
        configuration.fontScale = scale; // 设置目标缩放比例（0.8=80%字体，1.0=默认）
        // With scale 1.0, a 14sp label renders at 14sp even when the system font setting is 1.3,
        // instead of at 18.2sp.
        applyOverrideConfiguration(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


}
