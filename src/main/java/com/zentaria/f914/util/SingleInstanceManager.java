/*
 * Keeps the application to one running instance by using a loopback TCP port as both a lock and a
 * message channel. initialize tries to connect to the port. If something accepts, it sends an
 * ACTIVATE line to that process and returns false. Otherwise it starts a daemon listener thread
 * that binds the port and, for each ACTIVATE line it receives, schedules window activation on the
 * JavaFX thread. The listener thread writes serverSocket and listenerThread, and cleanup reads
 * them: it closes the socket so the accept loop ends, then waits briefly for the thread.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * 单实例管理器
 * 
 * 功能说明：
 * 1. 防止应用多开，确保同一时间只有一个实例运行
 * 2. 后启动的实例通知已运行的实例激活其窗口
 * 3. 资源清理：正式退出时关闭 Socket 监听器
 */
public class SingleInstanceManager {
    
    /**
     * Any process already listening on this port makes initialize treat the current process as a
     * second instance, whatever that process is.
     */
    private static final int PORT = 32914;
    /**
     * Stays null until the listener thread has run its bind; cleanup and isServerClosed treat null
     * as nothing to close.
     */
    private static ServerSocket serverSocket;
    /**
     * Set only after the listener thread has been started, so it stays false in a second instance
     * and before initialize runs.
     */
    private static boolean isFirstInstance = false;
    private static Thread listenerThread;
    
    /**
     * 初始化单实例管理器
     * @return true 如果是第一个实例，false 如果已有实例运行
     */
    public static boolean initialize() {
        // 尝试连接到已运行的实例
        if (checkExistingInstance()) {
            // This opens a second connection. The probe's connection was closed without sending
            // anything, so the listener reads null from it and ignores it.
            notifyExistingInstance();
            return false; // 已有实例运行，退出当前实例
        }
        
        // 第一个实例，启动监听器
        startListener();
        // Binding happens on the listener thread after this method returns, so a failure to bind
        // appears only as a logged exception and the return value is still true.
        isFirstInstance = true;
        return true;
    }
    
    /**
     * 检查是否已有实例运行
     */
    private static boolean checkExistingInstance() {
        try {
            // A refused connection throws IOException and is read as no running instance.
            Socket socket = new Socket("localhost", PORT);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * 通知已运行的实例激活窗口
     */
    private static void notifyExistingInstance() {
        try (Socket socket = new Socket("localhost", PORT);
             PrintWriter out = new PrintWriter(
                 socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // The writer was built with auto-flush, so println sends the line right away; the
            // listener reads exactly one line per connection.
            out.println("ACTIVATE");
        } catch (IOException e) {
            LogSanitizer.logException(e);
        }
    }
    
    /**
     * 启动监听其他实例的 Socket 服务器
     */
    private static void startListener() {
        listenerThread = new Thread(() -> {
            try {
                serverSocket = new ServerSocket(PORT);
                // Every 1000 ms accept gives up with a timeout, which lets the loop recheck
                // isClosed; a close from cleanup also ends accept with an exception caught below.
                serverSocket.setSoTimeout(1000); // 设置超时，允许定期检查关闭状态
                while (!serverSocket.isClosed()) {
                    try {
                        Socket clientSocket = serverSocket.accept();
                        // Clients are handled one after another on this thread, so the next accept
                        // waits until this client's line has been read.
                        handleClient(clientSocket);
                    } catch (SocketTimeoutException e) {
                        // 超时继续循环，检查 isClosed 状态
                    }
                }
            } catch (IOException e) {
                // Closing the socket from cleanup makes accept throw; that expected exception is
                // not logged because the socket is already closed.
                if (!isServerClosed()) {
                    LogSanitizer.logException(e);
                }
            }
        });
        // Daemon, so the JVM can exit even if cleanup is never called.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }
    
    /**
     * 处理客户端连接
     */
    private static void handleClient(Socket clientSocket) {
        // Closing the reader at the end of the try closes the client socket's stream as well.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8))) {
            String message = in.readLine();
            if ("ACTIVATE".equals(message)) {
                // Stage methods must run on the JavaFX application thread, and this method runs on
                // the listener thread.
                Platform.runLater(SingleInstanceManager::activateExistingWindow);
            }
        } catch (IOException e) {
            LogSanitizer.logException(e);
        }
    }
    
    /**
     * 激活已存在的窗口：通过 TrayManager 显示已隐藏的 Stage
     */
    private static void activateExistingWindow() {
        // The tray path is tried first and returns early; the stage fallback runs only when there
        // is no tray manager or its stage is not valid.
        TrayManager trayManager = BelieveManager.getSessionManager().getTrayManager();
        if (trayManager != null && trayManager.isStageValid()) {
            trayManager.showStage();
            return;
        }

        // Fallback: 如果系统托盘不可用，直接显示现有 Stage
        Stage existingStage = BelieveManager.getSessionManager().getStageGlobal();
        if (existingStage == null) {
            // The main stage is preferred over the login stage; when both are null, the activation
            // request does nothing.
            existingStage = BelieveManager.getSessionManager().getStageLogin();
        }

        if (existingStage != null) {
            // A minimized stage is restored first; show and toFront alone would leave it
            // minimized.
            if (existingStage.isIconified()) {
                existingStage.setIconified(false);
            }
            existingStage.show();
            existingStage.toFront();
            existingStage.requestFocus();
        }
    }
    
    /**
     * 正式退出应用时清理资源：关闭监听线程和 Socket
     */
    public static void cleanup() {
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LogSanitizer.logException(e);
        }
        
        // 等待监听线程结束
        if (listenerThread != null && listenerThread.isAlive()) {
            try {
                // Waits up to 1500 ms, longer than the 1000 ms accept timeout, so a thread blocked
                // in accept has time to see the closed socket. An interrupt ends the wait early
                // and is not reported.
                listenerThread.join(1500);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
        }
    }
    
    /**
     * 辅助方法：检查 Socket Server 是否正常关闭
     */
    private static boolean isServerClosed() {
        // Also true before the listener has bound, which keeps start-up errors from being logged
        // in that window.
        return serverSocket == null || serverSocket.isClosed();
    }
    
    public static boolean isFirstInstance() {
        return isFirstInstance;
    }
}
