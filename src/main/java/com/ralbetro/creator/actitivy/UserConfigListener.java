/*
 * Handles the user configuration response: on state code 1 it saves the tab info list unless the
 * stored userId is 31, then turns on grey mode if the message JSON has greyStyle set to 1.
 */
package com.ralbetro.creator.actitivy;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.UserConfigRequest;

/**
 * 用户配置监听器
 */
public class UserConfigListener implements UserConfigRequest.UserConfigCallback {
    private final MainActivity mainActivity;

    public UserConfigListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onResult(String StateCode, String requestType, String data, String msg) {
        if ("1".equals(StateCode)) {
            // 判断是否是需要检查的用户，如果不是才保存数据
            String DEFAULT_USER_ID = "31";
            // For userId 31 the stored list is left untouched; initTabs reads the bundled asset
            // for that user in any case.
            if (!DEFAULT_USER_ID.equals(AppUtils.getMmkvValue(mainActivity, mainActivity.getString(R.string.userdata), "userId", AppUtils.StorageType.String))) {
                AppUtils.putMmkvValue(mainActivity, mainActivity.getString(R.string.application_name), mainActivity.getString(R.string.request_infolist), data);
            }

            // 处理返回数据中的特殊设置
            try {
                // msg must be a JSON object; a parse failure or missing greyStyle skips grey mode
                // but keeps the save above.
                JSONObject jsonObject = new JSONObject(msg);
                // 如果不包含greyStyle字段，直接返回
                if (!jsonObject.has("greyStyle")) {
                    return;
                }
                // 如果greyStyle为1，设置为灰色模式
                if ("1".equals(jsonObject.getString("greyStyle"))) {
                    AppUtils.setGrayscale(mainActivity);//变灰色
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
