/*
 * Keeps the set of TCP servers, each a TcpClientManager keyed by an integer id. It persists their
 * id:port pairs in local preferences and owns the single OutputWorker thread that feeds them. The
 * constructor reloads the saved servers and creates one on a free port when none were saved.
 * Callers then start, stop, re-port or remove servers by id, with map access held under the
 * servers lock. Changes are announced as a ServerEvent on the EventBus from a short-lived thread.
 * After a start or stop, the ListeningListener also hears how many servers are running.
 */
package com.valnovia.btgps.service.protocol;

import android.os.Bundle;

import com.valnovia.btgps.service.BundleEvent;
import com.valnovia.btgps.service.GpsTracker;
import com.valnovia.btgps.service.LocationService;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ConnectionManager {
    public final String TAG = ConnectionManager.class.getName();
    Logger logger;
    private final ServiceMain service;
    /**
     * Maps id to server. It is also the lock object for reads and writes of the server set.
     */
    private HashMap<Integer, TcpClientManager> servers = new HashMap();
    /**
     * Holds the highest id handed out or loaded. allocateId increments it before returning, so ids
     * start at 1.
     */
    private volatile Integer nextServerId = Integer.valueOf(0);
    private ListeningListener listener;
    /**
     * startServer creates this whenever no running worker exists. One worker serves all servers.
     */
    private volatile OutputWorker outputWorker;
    private volatile Thread outputThread;

    public ConnectionManager(ServiceMain service) {
        this.service = service;
        this.logger = service.getLogger();
        service.getDataManager();

        loadServers();
        // A fresh install, or a saved list with no valid entry, still ends up with one server.
        if (this.servers.isEmpty()) {
            createServer();
        }
    }

    /**
     * Returns the lowest port from 6000 up that no registered server uses; with servers on 6000
     * and 6001 it returns 6002. Only the registered servers are checked, not other use of the port
     * on the host.
     */
    private int findFreePort() {
        int i = 6000;
        while (isPortInUse(i)) {
            i++;
        }
        return i;
    }

    /**
     * Pre-increments, so after loading ids 1 and 2 the next created server gets id 3.
     */
    private int allocateId() {
        synchronized (nextServerId) {
            nextServerId = Integer.valueOf(nextServerId + 1);
            return nextServerId;
        }
    }

    /**
     * Counts the servers whose isRunning is true. The result is what the ListeningListener
     * receives.
     */
    private int countListening() {
        synchronized (servers) {
            int count = 0;
            for (TcpClientManager server : servers.values()) {
                if (server.isRunning()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Recreates the servers that saveServers stored as "id:port" pairs, e.g. "1:6000,2:6001", and
     * lets new ids continue after the highest one loaded. The servers are not started.
     */
    private void loadServers() {
        // An empty setting splits into one empty entry, which fails the two-part check below and
        // loads nothing.
        String saved = service.getLocalStore().getString("prefs_server_settings_bundle", "");
        synchronized (servers) {
            for (String entry : saved.split(",")) {
                String[] idPort = entry.split(":");
                if (idPort.length != 2) continue;
                int serverId = Integer.parseInt(idPort[0]);
                TcpClientManager server = new TcpClientManager(this);
                server.setPort(Integer.parseInt(idPort[1]));
                servers.put(serverId, server);
                if (serverId > nextServerId) nextServerId = serverId;
            }
        }
    }

    /**
     * Writes each server as id:port, joined by commas, in the format loadServers reads. The map is
     * read under the lock, but the preference write happens outside it.
     */
    private void saveServers() {
        StringBuilder saved = new StringBuilder();
        synchronized (servers) {
            for (Map.Entry<Integer, TcpClientManager> es : servers.entrySet()) {
                if (saved.length() > 0) saved.append(',');
                saved.append(es.getKey()).append(':').append(es.getValue().getPort());
            }
        }
        Preferences store = service.getLocalStore();
        store.putString("prefs_server_settings_bundle", saved.toString());
        store.applyEnabled(true);
    }

    /**
     * Null until the service has started its location sources; the worker then skips the round.
     */
    public GpsTracker getGpsData() {
        LocationService dataManager = this.service.getDataManager();
        return dataManager == null ? null : dataManager.getLocationUnified();
    }

    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Adds a stopped server on the lowest unused port from 6000, saves the list and returns the
     * new id. findFreePort and allocateId run under the same servers lock, so two concurrent calls
     * cannot pick the same port.
     */
    public int createServer() {
        synchronized (this.servers) {
            TcpClientManager server = new TcpClientManager(this);
            int freePort = findFreePort();
            server.setPort(freePort);
            int serverId = allocateId();
            this.servers.put(Integer.valueOf(serverId), server);

            saveServers();
            return serverId;
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock while servers are
     * added or removed.
     */
    public LinkedList<TcpClientManager> getServers() {
        synchronized (this.servers) {
            return new LinkedList(this.servers.values());
        }
    }

    /**
     * Returns null, not an empty array, when there are no servers. The order follows the HashMap
     * and is not sorted.
     */
    public int[] getServerIds() {
        synchronized (this.servers) {
            if (this.servers.isEmpty()) {
                return null;
            }
            Integer[] idsObj = this.servers.keySet().toArray(new Integer[this.servers.size()]);
            int[] ints = new int[idsObj.length];

            for (int i = 0; i < ints.length; i++) {
                if (idsObj[i] == null) {
                    ints[i] = -1;
                }
                else {
                    ints[i] = idsObj[i].intValue();
                }
            }
            return ints;
        }
    }

    /**
     * Only reloads settings into a worker that already exists. With none, the next startServer
     * loads them when it creates one.
     */
    public void applyPreferences() {
        if (outputWorker != null) {
            outputWorker.loadSettings(this.service);
        }
    }

    /**
     * Stops the worker and every server and empties the map. saveServers is not called, so the
     * stored id:port list survives for the next load.
     */
    public void stopAll() {
        if (outputWorker != null) {
            outputWorker.stop();
            outputWorker = null;
            outputThread = null;
        }
        synchronized (this.servers) {
            for (TcpClientManager server : this.servers.values()) {
                server.stop();
            }
            this.servers.clear();
        }
    }

    public void shutdown() {
        stopAll();
    }

    public void onServerChanged(TcpClientManager server) {
    }

    public void postUpdateFor(TcpClientManager server) {
        // Nothing is posted if the server is no longer registered, because findServerId then
        // returns -1.
        postServerUpdate(findServerId(server));
    }

    /**
     * Returns false for an unknown id. Removing the last server also stops the output worker;
     * startServer later replaces any worker that reports it is not running.
     */
    public boolean removeServer(int serverId) {
        synchronized (servers) {
            TcpClientManager removed = servers.get(serverId);
            if (removed == null) {
                logger.log(TAG, 3, "serverId not found");
                return false;
            }
            servers.remove(serverId);
            removed.stop();
            if (servers.isEmpty()) {
                if (outputWorker != null) {
                    outputWorker.stop();
                }
            }
        }
        // The list is saved after the lock is released; by then the map no longer holds the id.
        saveServers();
        return true;
    }

    /**
     * The post runs on a new thread so the caller is not blocked. When the caller holds the
     * servers lock, as startServer and stopServer do, the thread waits for it before taking its
     * snapshot.
     */
    private void postServerUpdate(final int serverId) {
        // A negative id is the not-found result of findServerId.
        if (serverId < 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isListening;
                int port;
                ArrayList<String> clientsAsStr;
                int lastError;
                // Values are copied under the lock and the Bundle is built outside it. A server
                // removed before the thread runs posts nothing.
                synchronized (servers) {
                    TcpClientManager server = servers.get(serverId);
                    if (server == null) {
                        return;
                    }
                    clientsAsStr = server.getClientAddresses();
                    isListening = server.isRunning();
                    port = server.getPort();
                    lastError = server.getServerStatus();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("m_svr_id", serverId);
                bundle.putBoolean("m_svr_islisten", isListening);
                bundle.putInt("m_svr_lerr", lastError);
                bundle.putInt("m_svr_port", port);
                bundle.putStringArrayList("m_svr_clist", clientsAsStr);
                BundleEvent event = new ConnectionManager.ServerEvent();
                event.bundle = bundle;
                EventBus.getDefault().post(event);
            }
        }).start();
    }

    public static class ServerEvent extends BundleEvent {
    }

    /**
     * Returns -1 for an unknown id.
     */
    public int getServerPort(int serverId) {
        synchronized (servers) {
            TcpClientManager server = servers.get(serverId);
            if (server == null) {
                return -1;
            }
            return server.getPort();
        }
    }

    public void postUpdateIfPresent(int serverId) {
        synchronized (servers) {
            TcpClientManager server = servers.get(serverId);
            if (server == null) {
                return;
            }
            postServerUpdate(serverId);
        }
    }

    /**
     * Stops one server but keeps it registered with its port saved, then posts its state and the
     * new listening count.
     */
    public boolean stopServer(int serverId) {
        synchronized (this.servers) {
            TcpClientManager server = this.servers.get(serverId);
            if (server == null) {
                return false;
            }
            server.stop();
            postServerUpdate(serverId);
            if (listener != null) {
                listener.onListeningCountChanged(countListening());
            }
            return true;
        }
    }

    /**
     * True when a server other than the one with this id already uses the port. This lets a server
     * keep its own current port.
     */
    private boolean isPortTaken(int id, int port) {
        synchronized (this.servers) {
            for (Map.Entry<Integer, TcpClientManager> es : this.servers.entrySet()) {
                if (es.getKey().intValue() == id) {
                    continue;
                }
                if (port == es.getValue().getPort()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setListener(ListeningListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 on success, 1 for an unknown id, 2 for a port outside 1024 to 65534, and 3 when
     * another server holds the port. The range and conflict checks run before the lookup, so an
     * unknown id with port 80 gets 2, not 1.
     */
    public int setServerPort(int serverId, int port) {
        synchronized (this.servers) {
            if ((port < 1024) || (port > 65534)) {
                return 2;
            }
            if (isPortTaken(serverId, port)) {
                return 3;
            }
            TcpClientManager server = this.servers.get(Integer.valueOf(serverId));

            if (server == null) {
                return 1;
            }

            server.setPort(port);
            saveServers();
            return 0;
        }
    }

    /**
     * Starts the server and returns what its start call reports. Settings are loaded into a new
     * worker before its thread starts, so the worker's first round already uses them.
     */
    public boolean startServer(int serverId) {
        synchronized (servers) {
            TcpClientManager server = servers.get(serverId);
            if (server == null) {
                return false;
            }

            boolean wasUp = server.start();
            if ((outputThread == null) || (outputWorker == null) || (!outputWorker.isRunning())) {
                outputWorker = new OutputWorker(this);
                outputThread = new Thread(outputWorker);

                outputWorker.loadSettings(this.service);
                outputThread.start();
            }
            postServerUpdate(serverId);
            if (listener != null) {
                listener.onListeningCountChanged(countListening());
            }
            return wasUp;
        }
    }

    /**
     * Unlike isPortTaken, this counts every server; only findFreePort calls it, when choosing a
     * port for a new server.
     */
    private boolean isPortInUse(int port) {
        synchronized (this.servers) {
            for (TcpClientManager server : this.servers.values()) {
                if (port == server.getPort()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by identity, not equals. Returns -1 once the server is no longer registered.
     */
    private int findServerId(TcpClientManager server) {
        synchronized (this.servers) {
            for (Map.Entry<Integer, TcpClientManager> es : this.servers.entrySet()) {
                if (es.getValue() == server) {
                    return es.getKey().intValue();
                }
            }
            return -1;
        }
    }

    /**
     * Receives the number of running servers after startServer and stopServer.
     */
    public interface ListeningListener {
        void onListeningCountChanged(int count);
    }
}
