// Stand-in for the Aimiplay SDK (sign-in and billing): a login's account.
package com.aimiplay.sdk.base;

public class AimiLoginResult {

    private final String uid;
    private final String token;
    private final String username;

    public AimiLoginResult(String uid, String token, String username) {
        this.uid = uid;
        this.token = token;
        this.username = username;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}
