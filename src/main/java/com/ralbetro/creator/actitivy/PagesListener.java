/*
 * Receives the fetched page-jump configuration and, only when the success flag is 1, saves the
 * returned data under GotoPages in the application's MMKV store; any other result is ignored.
 */
package com.ralbetro.creator.actitivy;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;

import unnamed.PagesRequest;

/**
 * 页面跳转配置监听器
 */
public class PagesListener implements PagesRequest.PagesCallback {
    private final MainActivity mainActivity;

    public PagesListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onResult(String isSuccess, String requestType, String data) {
        if ("1".equals(isSuccess)) {
            AppUtils.putMmkvValue(mainActivity, mainActivity.getString(R.string.application_name), "GotoPages", data);
        }
    }
}
