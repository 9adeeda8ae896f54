// Stand-in for the Aimiplay SDK (sign-in and billing): a payment's result.
package com.aimiplay.sdk.base;

public class AimiPayResult {

    private final int errorCode;

    public AimiPayResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
