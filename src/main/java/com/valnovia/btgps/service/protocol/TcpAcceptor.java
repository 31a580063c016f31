package com.valnovia.btgps.service.protocol;

import com.valnovia.btgps.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accept loop for TcpClientManager.start. Each accepted socket becomes a ClientConnection handed
 * to the owner.
 */
class TcpAcceptor implements Runnable {

    public final String tag = TcpAcceptor.class.getName();

    private ServerSocket serverSocket;
    private volatile boolean running = false;
    private volatile boolean closing = false;
    // 0 = ok, 1 = socket error, 2 = other error
    private int status = 0;

    private final Logger logger;
    private final TcpClientManager owner;
    private final int port;

    TcpAcceptor(TcpClientManager owner, int port) {
        this.logger = owner.logger;
        this.owner = owner;
        this.port = port;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Clearing running alone cannot end a thread blocked in accept; closing the socket makes
     * accept throw. Called before run has opened the socket, it keeps run from opening one.
     */
    public synchronized void closeServer() {
        running = false;
        // Set before close, so run can tell that the exception it catches was requested.
        closing = true;
        try {
            if (serverSocket != null) {
                if (!serverSocket.isClosed()) serverSocket.close();
            }
        } catch (IOException e) {
            logger.logException(tag, 5, e);
        }
    }

    @Override
    public void run() {
        // Reset here so the same instance can run again on a new thread. closing is not reset:
        // closeServer ends this acceptor for good, and stop then drops it.
        running = true;
        serverSocket = null;
        status = 0;
        try {
            synchronized (this) {
                if (closing) return;
                serverSocket = new ServerSocket(port);
            }
            running = true;
            while (running) {
                final Socket socket = serverSocket.accept();
                final ClientConnection client = new ClientConnection(owner, socket);
                owner.addClient(client);
                logger.log(tag, 4, "ClientTcp connected from: " + client.getSocket().getInetAddress().getHostAddress() + ":" + client.getSocket().getPort());
            }
        } catch (SocketException e) {
            status = 1;
            running = false;
            logger.logException(tag, 5, e);
            owner.reportStopped();
        } catch (Exception e) {
            status = 2;
            running = false;
            logger.logException(tag, 5, e);
            // Other errors report the stop only when no close was requested. The socket is closed
            // so a later run of this acceptor can bind the port again.
            if (!closing) owner.reportStopped();
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException ce) {
                logger.logException(tag, 5, ce);
            }
        }
    }
}
