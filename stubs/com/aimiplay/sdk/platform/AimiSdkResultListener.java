// Stand-in for the Aimiplay SDK (sign-in and billing): the listener the game hands to init.
package com.aimiplay.sdk.platform;

import com.aimiplay.sdk.base.AimiLoginResult;
import com.aimiplay.sdk.base.AimiPayResult;

public interface AimiSdkResultListener {

    void onResult(int code, String message);

    void onLoginResult(AimiLoginResult result);

    void onPayResult(AimiPayResult result);

    void onSwitchAccountResult(int code, AimiLoginResult result, String message);
}
