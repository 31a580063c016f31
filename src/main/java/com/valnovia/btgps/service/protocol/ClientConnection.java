/*
 * Wraps one accepted client socket for sending text. The constructor turns on TCP keep-alive and
 * opens a data output stream. send writes a string and, on a write failure, hands this connection
 * back to the owning TcpClientManager through addPending. close shuts the socket and drops every
 * reference, which leaves the object inert.
 */
package com.valnovia.btgps.service.protocol;

import com.valnovia.btgps.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class ClientConnection {
    public final String TAG = ClientConnection.class.getName();
    private final TcpClientManager server;
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    public ClientConnection(TcpClientManager server, Socket client) {
        this.server = server;
        socket = client;

        try {
            client.setKeepAlive(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // A failure here is only printed. output then stays null, and every later send returns
        // false.
        try {
            output = new DataOutputStream(client.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close(Logger logger) {
        closeSocket(logger);

        // Clearing the fields after closing makes send return false and getRemoteAddress return
        // null from then on.
        socket = null;
        output = null;
        input = null;
    }

    public void closeSocket(Logger logger) {
        if (socket == null) {
            return;
        }
        // An already closed socket returns here before any stream is touched, so repeated closes
        // do nothing.
        if (socket.isClosed()) {
            return;
        }

        try {
            socket.close();
            if (output != null) {
                output.close();
            }
            if (input != null) {
                this.input.close();
            }
        } catch (IOException e) {
            if (logger != null) {
                logger.logException(TAG, 4, e);
            }
        }
    }

    public String getRemoteAddress() {
        if (socket == null) {
            return null;
        }

        InetAddress inetAddress = this.socket.getInetAddress();
        if (inetAddress == null) {
            return null;
        }

        return inetAddress.getHostAddress() + ":" + socket.getPort();
    }

    public Socket getSocket() {
        return this.socket;
    }

    public boolean send(Logger logger, String line) {
        if (output == null) {
            return false;
        }
        try {
            // writeBytes keeps only the low byte of each char and adds no line terminator, so the
            // caller must supply any newline.
            output.writeBytes(line);
            return true;
        }
        catch (IOException e) {
            server.addPending(this);
            if (logger != null) {
                logger.logException(TAG, 4, e);
            }
        }
        return false;
    }
}
