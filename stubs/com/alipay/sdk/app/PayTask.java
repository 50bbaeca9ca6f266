// Stands in for the AliPay SDK's PayTask (not served): answers "not paid" unless a test sets the result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayTask {
    private static String testResultStatus;

    public PayTask(Activity activity) {
    }

    public static void setTestResult(String resultStatus) {
        testResultStatus = resultStatus;
    }

    /**
     * Returns at once with no payment screen; the SDK's payV2 blocks while the user pays.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if ("9000".equals(testResultStatus)) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", "{\"order_info\":" + JSONObject.quote(orderInfo) + "}");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
            result.put("result", "");
        }
        return result;
    }
}
