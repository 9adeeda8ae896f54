// Stand-in for the Aimiplay SDK (sign-in and billing): login answers a local guest account (its uid and name
// kept, a fresh token each login); exit answers 15, as the SDK does when it has no exit screen of its own;
// submitData keeps the role reports it was given.
package com.aimiplay.sdk;

import android.app.Activity;

import com.aimiplay.sdk.base.AimiLoginResult;
import com.aimiplay.sdk.base.AimiRoleData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AimiSdkAccount {

    private static final AimiSdkAccount INSTANCE = new AimiSdkAccount();

    private final String guestUid = UUID.randomUUID().toString();
    private final List<AimiRoleData> submitted = new CopyOnWriteArrayList<>();

    public static AimiSdkAccount getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        AimiLoginResult result = new AimiLoginResult(guestUid, UUID.randomUUID().toString(), "guest");
        AimiplaySdk.answer(() -> AimiplaySdk.getInstance().getListener().onLoginResult(result));
    }

    public void exit(Activity activity) {
        AimiplaySdk.answer(() -> AimiplaySdk.getInstance().getListener().onResult(15, "exit"));
    }

    public void submitData(AimiRoleData data, Activity activity) {
        submitted.add(data);
    }

    /** The role reports submitted so far, oldest first. */
    public List<AimiRoleData> getSubmitted() {
        return submitted;
    }
}
