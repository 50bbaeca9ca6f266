// Stands in for Aliyun push's PushServiceFactory (not served): the device id is made here and kept.
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static Application application;

    public static void init(PushInitConfig config) {
        application = config.application;
    }

    public static CloudPushService getCloudPushService() {
        return new CloudPushService() {
            @Override
            public void register(Context context, CommonCallback callback) {
                String deviceId = getDeviceId();
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceId));
            }

            @Override
            public String getDeviceId() {
                SharedPreferences prefs = application.getSharedPreferences("push", Context.MODE_PRIVATE);
                String deviceId = prefs.getString("deviceId", null);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("deviceId", deviceId).apply();
                }
                return deviceId;
            }
        };
    }
}
