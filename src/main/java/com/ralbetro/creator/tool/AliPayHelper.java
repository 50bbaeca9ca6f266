package com.ralbetro.creator.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ralbetro.creator.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackgroundExecutor;
import unnamed.PayResult;

public abstract class AliPayHelper {
    public static void pay(Context context, String data) {
        final String payData = data;
        final Context payContext = context;
        // Bound to the caller's looper, so result handling and startActivity run back on the
        // thread that called pay, typically the main thread, rather than on the executor thread.
        @SuppressLint("HandlerLeak") Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        @SuppressWarnings("unchecked")
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultStatus = payResult.getResultStatus();
                        // The URLs come from storage rather than the closure; the runnable writes
                        // them before payV2 runs, so these reads see the values for this payment
                        // when parsing succeeded.
                        String callbackSuccess = (String) AppUtils.getMmkvValue(payContext, payContext.getString(R.string.userdata), "callbackSuccess", AppUtils.StorageType.String);
                        String callbackFail = (String) AppUtils.getMmkvValue(payContext, payContext.getString(R.string.userdata), "callbackFail", AppUtils.StorageType.String);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // The target is the context's own runtime class, so the same kind of
                        // activity is started again, carrying the chosen URL in its extras.
                        intent.setClass(payContext, payContext.getClass());

                        payResult.checkResult();

                        if (TextUtils.equals(resultStatus, "9000")) {
                            // 判断resultStatus 为9000则代表支付成功
                            bundle.putString("Url", callbackSuccess);
                            intent.putExtras(bundle);
                            payContext.startActivity(intent);
                        } else if (!"".equals(callbackFail)) {
                            bundle.putString("Url", callbackFail);
                            intent.putExtras(bundle);
                            payContext.startActivity(intent);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // If parsing throws, payV2 is still called with whatever orderInfo holds, and the
                // callback URLs are not updated for this payment.
                String orderInfo = "";

                try {
                    JSONObject jsonObject = new JSONObject(payData);
                    orderInfo = jsonObject.getString("OrderInfo");
                    String successUrl = jsonObject.getString("SuccessUrl");
                    String failUrl = jsonObject.getString("FailUrl");
                    AppUtils.putMmkvValue(payContext, payContext.getString(R.string.userdata), "callbackSuccess", successUrl);
                    AppUtils.putMmkvValue(payContext, payContext.getString(R.string.userdata), "callbackFail", failUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PayTask alipay = new PayTask((Activity) payContext);
                // payV2 blocks until the user finishes or cancels, which is why this whole
                // runnable is handed to the background executor.
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        BackgroundExecutor.getExecutor().execute(payRunnable);
    }
}
