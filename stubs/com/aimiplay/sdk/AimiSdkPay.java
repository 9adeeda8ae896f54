// Stand-in for the Aimiplay SDK (sign-in and billing): it takes no money, so every order answers unpaid
// (PAY_FAILED) through onPayResult; it keeps the last order it was asked to pay.
package com.aimiplay.sdk;

import com.aimiplay.sdk.base.AimiPayParams;
import com.aimiplay.sdk.base.AimiPayResult;

public class AimiSdkPay {

    public static final int PAY_FAILED = -1;

    private static final AimiSdkPay INSTANCE = new AimiSdkPay();

    private volatile AimiPayParams lastOrder;

    public static AimiSdkPay getInstance() {
        return INSTANCE;
    }

    public void pay(AimiPayParams params) {
        lastOrder = params;
        AimiplaySdk.answer(() -> AimiplaySdk.getInstance().getListener().onPayResult(new AimiPayResult(PAY_FAILED)));
    }

    public AimiPayParams getLastOrder() {
        return lastOrder;
    }
}
