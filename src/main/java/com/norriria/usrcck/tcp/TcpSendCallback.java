/*
 * Gets true once a queued message is written, false otherwise, on the main thread.
 */
package com.norriria.usrcck.tcp;

public interface TcpSendCallback {

    void onResult(boolean success);
}
