/*
 * Reads resultStatus and result from the payment SDK's result map; a null map yields empty
 * strings, while a missing key yields null.
 */
package unnamed;

import java.util.Map;

/**
 * 支付宝 payV2 的返回：resultStatus（9000 为成功）与 result
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? "" : rawResult.get("resultStatus");
        result = rawResult == null ? "" : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String checkResult() {
        return result;
    }
}
