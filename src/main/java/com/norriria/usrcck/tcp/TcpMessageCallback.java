/*
 * Receives text read from the TCP connection, always on the main thread.
 */
package com.norriria.usrcck.tcp;

public interface TcpMessageCallback {

    void onMessage(String message);
}
