/*
 * Keeps only the resultStatus field of Alipay's result string.
 */
package cn.garnemex.lss.alipay;

import android.text.TextUtils;

/**
 * Alipay's answer "resultStatus={..};memo={..};result={..}"; "9000" means paid.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // Splits on ";" and takes the text inside the braces. For example,
        // "resultStatus={9000};memo={}" gives "9000". Empty input, or no such part, leaves the
        // status null.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
