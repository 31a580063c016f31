/*
 * Runs the TCP side of the service. A TcpAcceptor runs on its own thread, accepts sockets on the
 * configured port and hands each new ClientConnection to addClient. broadcast sends one line to
 * every client. Connections queued with addPending are removed and closed by flushPending, which
 * broadcast calls only after its send loop has released the clients lock. The clients list and the
 * pending list each lock on themselves, and the controller is told of changes through
 * postUpdateFor. setPort must give a positive port before start, and stop drops the acceptor and
 * thread so that the next start builds new ones.
 */
package com.valnovia.btgps.service.protocol;

import com.valnovia.btgps.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings("WeakerAccess")
public class TcpClientManager {

    private final LinkedList<ClientConnection> clients = new LinkedList<>();
    /**
     * Connections queued here stay in clients and keep receiving broadcasts until the next
     * flushPending.
     */
    private final LinkedList<ClientConnection> pendingClients = new LinkedList<>(); // staging list for removal of closed clients
    /* references */
    Logger logger;
    private final ConnectionManager controller;
    /* working */
    private TcpAcceptor acceptor;
    private Thread thread;
    private int port = -1;

    public TcpClientManager(ConnectionManager controller) {
        this.logger = controller.getLogger();
        this.controller = controller;
    }

    /**
     * Holds the pending lock for the whole pass and takes the clients lock once per connection. An
     * empty queue returns without posting an update; otherwise one update is posted after every
     * queued connection is removed and closed.
     */
    private void flushPending() {
        synchronized (pendingClients) {
            if (pendingClients.isEmpty()) return;
            for (ClientConnection conn : pendingClients) {
                synchronized (clients) {
                    clients.remove(conn);
                    conn.close(logger);
                }
            }
            pendingClients.clear();
            controller.postUpdateFor(this);
        }
    }

    /**
     * Closes each socket with closeSocket rather than close, then empties the list in one step. No
     * update is posted to the controller here.
     */
    public void disconnectAll() {
        synchronized (this.clients) {
            Iterator<ClientConnection> iter = this.clients.iterator();
            while (iter.hasNext()) {
                final ClientConnection next = iter.next();
                next.closeSocket(logger);
            }
            clients.clear();
        }

    }

    public void addPending(ClientConnection connection) {
        synchronized (this.pendingClients) {
            pendingClients.add(connection);
        }
    }

    @SuppressWarnings("SameReturnValue")
    public int getServerStatus() {
        // 0 when no acceptor exists, as after stop; otherwise the acceptor's own code, where 1 is
        // a socket error and 2 any other error.
        return acceptor == null ? 0 : acceptor.getStatus();
    }

    int getPort() {
        return port;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isRunning() {
        // False before the first start and after stop, since both leave thread null.
        return thread == null ? false : thread.isAlive();
    }

    public void reportStopped() {
        controller.postUpdateFor(this);
    }

    @SuppressWarnings("SameReturnValue")
    public boolean start() {
        // port starts at -1, so start returns false until setPort supplies a value above zero.
        if (port <= 0) return false;
        if (thread != null) {
            if (thread.isAlive()) return true; // already active
        }
        // An existing acceptor is reused, with a new thread running the same instance. For
        // example, after an error ends its run, isAlive is false and start runs it again.
        if (acceptor == null) acceptor = new TcpAcceptor(this, port);
        thread = new Thread(acceptor);
        thread.start();
        return true;
    }

    public void stop() {
        // Closing the server socket makes a blocked accept throw, which ends the acceptor thread.
        // The acceptor is dropped because one that has been closed never opens a socket again.
        if (acceptor != null) acceptor.closeServer();
        disconnectAll();
        acceptor = null;
        thread = null;
    }

    ArrayList<String> getClientAddresses() {
        // The addresses are copied under the lock, so the caller can use the list without holding
        // it.
        final ArrayList<String> ret = new ArrayList<>();
        synchronized (this.clients) {
            for (ClientConnection conn : clients) {
                ret.add(conn.getRemoteAddress());
            }
        }
        return ret;
    }

    public void broadcast(String line) {
        synchronized (this.clients) {
            for (ClientConnection conn : clients) {
                conn.send(logger, line);
            }
        }
        flushPending();
    }

    /**
     * Called from the acceptor thread once for each accepted socket.
     */
    void addClient(ClientConnection client) {
        synchronized (this.clients) {
            this.clients.add(client);
        }
        controller.postUpdateFor(this);
    }

    public void setPort(int port) {
        this.port = port;
    }
}
