/*
 * Keeps one process-wide TCP connection open, writes outgoing messages to it and hands received
 * text to a listener on the main thread. init, or a send that finds the link down or idle, starts
 * a connect on a single-thread connect executor. That task installs the socket, then reads from it
 * until it fails or closes. Sends wait in pendingMessages and are written in order on a separate
 * single-thread send executor. Socket, stream and flags are shared under lock, and each connect
 * carries the connectSequence value it started with, so a later init, connect or stop makes older
 * attempts discard their socket.
 */
package com.norriria.usrcck.tcp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norriria.usrcck.units.BstLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class TcpLongConnectionService {

    public static final String SERVER_HOST = "203.0.113.10";
    public static final int SERVER_PORT = 9000;

    private static final String TAG = "TcpLongConnectionService";
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_BUFFER_SIZE = 4096;
    private static final int MAX_SEND_RETRY_COUNT = 1;
    /**
     * A link with no connect or successful write for longer than this (60 000 ms) is closed and
     * reopened before the next send instead of being reused.
     */
    private static final long RECONNECT_BEFORE_SEND_IDLE_MS = 60 * 1000L;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final TcpLongConnectionService INSTANCE = new TcpLongConnectionService();

    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The head stays queued until its write succeeds or its retries run out, so order is kept
     * across reconnects.
     */
    private final Queue<PendingMessage> pendingMessages = new ConcurrentLinkedQueue<PendingMessage>();

    private volatile TcpMessageCallback messageCallback;
    private volatile boolean running;

    private ExecutorService connectExecutor;
    private ExecutorService sendExecutor;

    private String currentHost = SERVER_HOST;
    private int currentPort = SERVER_PORT;
    private int currentConnectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
    private Socket socket;
    private OutputStream outputStream;
    /**
     * Bumped by init, each new connect and stop; a connect task whose number no longer matches
     * gives up its socket.
     */
    private int connectSequence;
    /**
     * True from the start of a connect until it installs a socket or ends, so
     * startConnectionIfNeeded never launches a second attempt meanwhile.
     */
    private boolean connecting;
    /**
     * Zero means no socket, which isConnectionIdleTooLong treats as not idle.
     */
    private long lastSocketActiveTimeMs;

    private TcpLongConnectionService() {
    }

    public static TcpLongConnectionService getInstance() {
        return INSTANCE;
    }

    public void init(TcpMessageCallback callback) {
        init(SERVER_HOST, SERVER_PORT, callback);
    }

    public void init(String host, int port, TcpMessageCallback callback) {
        init(host, port, DEFAULT_CONNECT_TIMEOUT_MS, callback);
    }

    public void init(String host, int port, int connectTimeoutMs, TcpMessageCallback callback) {
        if (TextUtils.isEmpty(host)) {
            BstLog.e(TAG, "init failed: host is empty");
            return;
        }
        if (port <= 0 || port > 65535) {
            BstLog.e(TAG, "init failed: invalid port " + port);
            return;
        }

        setMessageCallback(callback);
        ensureExecutors();

        final String finalHost;
        final int finalPort;
        final int finalConnectTimeoutMs;
        final int sequence;
        synchronized (lock) {
            currentHost = host;
            currentPort = port;
            // A timeout of zero or less falls back to 10 000 ms.
            currentConnectTimeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;
            finalHost = currentHost;
            finalPort = currentPort;
            finalConnectTimeoutMs = currentConnectTimeoutMs;
            // Closing the old socket makes its read loop end; its task then finds the sequence
            // changed and leaves the new state alone.
            closeSocketLocked();
            running = true;
            connecting = true;
            sequence = ++connectSequence;
        }

        executeConnect(finalHost, finalPort, finalConnectTimeoutMs, sequence);
    }

    public void setMessageCallback(TcpMessageCallback callback) {
        this.messageCallback = callback;
    }

    public boolean sendMessage(String message) {
        if (message == null) {
            BstLog.e(TAG, "sendMessage failed: message is null");
            return false;
        }
        return sendMessage(message, null);
    }

    public boolean sendMessage(String message, TcpSendCallback callback) {
        if (message == null) {
            BstLog.e(TAG, "sendMessage failed: message is null");
            dispatchSendResult(callback, false);
            return false;
        }
        // A newline is appended, so "ping" is written as the five UTF-8 bytes of "ping\n".
        return sendMessage((message + "\n").getBytes(UTF_8), callback);
    }

    public boolean sendMessage(byte[] data) {
        return sendMessage(data, null);
    }

    public boolean sendMessage(byte[] data, TcpSendCallback callback) {
        if (data == null || data.length == 0) {
            BstLog.e(TAG, "sendMessage failed: data is empty");
            dispatchSendResult(callback, false);
            return false;
        }
        if (!running) {
            BstLog.e(TAG, "sendMessage failed: tcp is not running");
            dispatchSendResult(callback, false);
            return false;
        }

        ensureExecutors();
        // The copy keeps later changes to the caller's array out of the queued bytes.
        final byte[] messageData = new byte[data.length];
        System.arraycopy(data, 0, messageData, 0, data.length);
        pendingMessages.offer(new PendingMessage(messageData, callback));
        // Queue first, then either start a connect, whose task flushes the queue once connected,
        // or drain now on a live, recently used link.
        if (!isConnected() || isConnectionIdleTooLong()) {
            closeIdleSocketIfNeeded();
            startConnectionIfNeeded();
        } else {
            flushPendingMessages();
        }
        // True means only that the message was queued; the write outcome arrives through the
        // callback.
        return true;
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            // Running connect tasks see the changed number and discard their sockets.
            connectSequence++;
            connecting = false;
            // Received-text runnables already posted to the main thread re-read this field, so
            // they are dropped too.
            messageCallback = null;
            pendingMessages.clear();
            closeSocketLocked();
        }
        // shutdownNow interrupts queued and running work; init recreates the executors through
        // ensureExecutors.
        shutdownExecutor(connectExecutor);
        shutdownExecutor(sendExecutor);
        connectExecutor = null;
        sendExecutor = null;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isConnected() {
        Socket currentSocket = socket;
        // Reports false after stop even if a socket object is still present.
        return running && currentSocket != null && currentSocket.isConnected() && !currentSocket.isClosed();
    }

    /**
     * One thread per executor keeps connects serial and writes in queue order.
     */
    private void ensureExecutors() {
        if (connectExecutor == null || connectExecutor.isShutdown()) {
            connectExecutor = Executors.newSingleThreadExecutor();
        }
        if (sendExecutor == null || sendExecutor.isShutdown()) {
            sendExecutor = Executors.newSingleThreadExecutor();
        }
    }

    private void startConnectionIfNeeded() {
        ensureExecutors();

        final String host;
        final int port;
        final int connectTimeoutMs;
        final int sequence;
        synchronized (lock) {
            // Nothing to do when stopped, when an attempt is already in flight, or when the socket
            // is alive.
            if (!running || connecting || isSocketConnectedLocked()) {
                return;
            }
            connecting = true;
            host = currentHost;
            port = currentPort;
            connectTimeoutMs = currentConnectTimeoutMs;
            sequence = ++connectSequence;
        }

        executeConnect(host, port, connectTimeoutMs, sequence);
    }

    private void executeConnect(final String host, final int port, final int connectTimeoutMs, final int sequence) {
        try {
            connectExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connectAndRead(host, port, connectTimeoutMs, sequence);
                }
            });
        } catch (RejectedExecutionException e) {
            // Only if no newer attempt started is the service marked stopped, so later sends fail
            // at once until init runs again.
            synchronized (lock) {
                if (sequence == connectSequence) {
                    connecting = false;
                    running = false;
                }
            }
            BstLog.e(TAG, "init failed: executor rejected", e);
        }
    }

    private void connectAndRead(String host, int port, int connectTimeoutMs, int sequence) {
        Socket newSocket = new Socket();
        boolean connected = false;
        try {
            newSocket.setKeepAlive(true);
            newSocket.setTcpNoDelay(true);
            // Math.max keeps a negative value out, since Socket.connect rejects negative timeouts
            // and treats 0 as no limit.
            newSocket.connect(new InetSocketAddress(host, port), Math.max(0, connectTimeoutMs));

            synchronized (lock) {
                // A newer connect attempt or stop() has superseded this one.
                if (!running || sequence != connectSequence) {
                    closeQuietly(newSocket);
                    return;
                }
                socket = newSocket;
                outputStream = newSocket.getOutputStream();
                connecting = false;
                connected = true;
                lastSocketActiveTimeMs = System.currentTimeMillis();
            }

            // Messages queued while connecting go out on the send executor, while this thread
            // stays in the read loop for the socket's lifetime.
            flushPendingMessages();
            readLoop(newSocket);
        } catch (IOException e) {
            BstLog.e(TAG, "tcp connect/read failed", e);
        } finally {
            // Runs after a failed connect, a superseded one and an ended read loop alike; only the
            // socket this attempt installed is cleared from the shared field.
            synchronized (lock) {
                if (sequence == connectSequence) {
                    connecting = false;
                }
                if (socket == newSocket) {
                    closeSocketLocked();
                } else {
                    closeQuietly(newSocket);
                }
            }
            // If the link was up and dropped with messages still waiting, reconnect now instead of
            // waiting for the next send.
            if (connected && running && !pendingMessages.isEmpty()) {
                startConnectionIfNeeded();
            }
        }
    }

    private void readLoop(Socket currentSocket) throws IOException {
        InputStream inputStream = currentSocket.getInputStream();
        InputStreamReader reader = new InputStreamReader(inputStream, UTF_8);
        char[] buffer = new char[READ_BUFFER_SIZE];
        int count;
        // Each read returns whatever characters are available, up to 4096, so one callback may
        // carry part of a server message or several; stop ends a blocked read by closing the
        // socket.
        while (running && !currentSocket.isClosed() && (count = reader.read(buffer)) != -1) {
            if (count > 0) {
                dispatchMessage(new String(buffer, 0, count));
            }
        }
    }

    private void flushPendingMessages() {
        ensureExecutors();
        try {
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    drainPendingMessages();
                }
            });
        } catch (RejectedExecutionException e) {
            BstLog.e(TAG, "sendMessage failed: executor rejected", e);
        }
    }

    /**
     * A first failed write leaves the head queued, raises retryCount from 0 to 1 and requests a
     * reconnect whose flush tries again; a second failure drops it and reports false.
     */
    private void drainPendingMessages() {
        while (running) {
            PendingMessage pendingMessage = pendingMessages.peek();
            if (pendingMessage == null) {
                return;
            }
            if (!writeData(pendingMessage.data)) {
                if (pendingMessage.retryCount < MAX_SEND_RETRY_COUNT) {
                    pendingMessage.retryCount++;
                    startConnectionIfNeeded();
                } else {
                    pendingMessages.poll();
                    dispatchSendResult(pendingMessage.callback, false);
                }
                // Later messages wait behind the head instead of failing on the same dead link.
                return;
            }
            pendingMessages.poll();
            dispatchSendResult(pendingMessage.callback, true);
        }
    }

    private boolean writeData(byte[] data) {
        OutputStream currentOutputStream;
        Socket currentSocket;
        // The write happens outside the lock, so a blocking write never holds up connect or stop.
        synchronized (lock) {
            currentOutputStream = outputStream;
            currentSocket = socket;
        }
        if (!running || currentSocket == null || currentSocket.isClosed() || currentOutputStream == null) {
            BstLog.e(TAG, "sendMessage failed: tcp is not connected");
            return false;
        }
        try {
            currentOutputStream.write(data);
            currentOutputStream.flush();
            // A successful write restarts the idle clock used by isConnectionIdleTooLong.
            lastSocketActiveTimeMs = System.currentTimeMillis();
            return true;
        } catch (IOException e) {
            BstLog.e(TAG, "sendMessage failed", e);
            synchronized (lock) {
                // A socket that a newer connect installed meanwhile is left alone.
                if (socket == currentSocket) {
                    // Closing the socket also ends its read loop, whose finally may then
                    // reconnect.
                    closeSocketLocked();
                }
                return false;
            }
        }
    }

    private void dispatchMessage(final String message) {
        final TcpMessageCallback callback = messageCallback;
        if (callback == null) {
            return;
        }
        // Called directly on the main thread, otherwise posted there, so the listener always runs
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onMessage(message);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-read so a stop between posting and running drops the message.
                    TcpMessageCallback currentCallback = messageCallback;
                    if (currentCallback != null) {
                        currentCallback.onMessage(message);
                    }
                }
            });
        }
    }

    private void dispatchSendResult(final TcpSendCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(success);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback captured when the message was queued is used even if stop ran
                    // before this executes.
                    callback.onResult(success);
                }
            });
        }
    }

    private void closeSocketLocked() {
        outputStream = null;
        // Zero turns off the idle check until the next connect.
        lastSocketActiveTimeMs = 0L;
        closeQuietly(socket);
        socket = null;
    }

    private boolean isSocketConnectedLocked() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private boolean isConnectionIdleTooLong() {
        long activeTime = lastSocketActiveTimeMs;
        // With a last write at t = 0, a send at 60 001 ms finds the link idle; one at exactly 60
        // 000 ms does not.
        return activeTime > 0L && System.currentTimeMillis() - activeTime > RECONNECT_BEFORE_SEND_IDLE_MS;
    }

    private void closeIdleSocketIfNeeded() {
        synchronized (lock) {
            if (isSocketConnectedLocked() && isConnectionIdleTooLong()) {
                closeSocketLocked();
            }
        }
    }

    private void closeQuietly(Socket closeSocket) {
        if (closeSocket == null) {
            return;
        }
        try {
            closeSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void shutdownExecutor(ExecutorService executorService) {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * retryCount counts reconnects already requested for this message and is changed only on the
     * send thread.
     */
    private static final class PendingMessage {

        private final byte[] data;
        private final TcpSendCallback callback;
        private int retryCount;

        private PendingMessage(byte[] data, TcpSendCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }
}
