/*
 * Base activity whose onCreate runs overridable hooks in a fixed order: layout, views, data,
 * listeners, then extras. It pushes itself to FallbackHandler on create and pops itself on
 * destroy, so each push has a matching pop.
 */
package com.ralbetro.creator.actitivy;

import android.os.Bundle;

import unnamed.FallbackHandler;

public class ParentWebActivity extends ParentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run only after this call, so initView can find views in the layout returned by
        // getLayoutId.
        setContentView(getLayoutId());
        FallbackHandler.push(this);
        initView();
        initData();
        //设置监听
        initListener();
        //如果有额外的操作，比如动画也在这里初始化
        initExtra();
    }

    /**
     * 得到当前布局的ID
     */
    public int getLayoutId() {
        return 0;
    }

    /**
     * 初始化View
     */
    public void initView() {

    }

    /**
     * 如果还有其他的需要在onCreate里面处理的逻辑的话
     * 可以写到这里
     */
    public void initExtra() {

    }

    /**
     * 加载要显示的数据
     */
    public void initData() {

    }

    /**
     * 给View设置监听器
     */
    public void initListener() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FallbackHandler.pop(this);
    }
}
