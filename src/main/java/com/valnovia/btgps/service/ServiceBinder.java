/*
 * Implements the RemoteService binder interface by delegating each call to the ServiceMain
 * singleton and its parts: local preference store, license manager, Bluetooth controller and TCP
 * server manager. Starting and stopping telemetry and TCP servers go to the main thread through
 * callAndWait, which blocks the calling thread until the work finishes. The other calls run
 * directly on whichever thread delivered them. Some methods check for a missing service or
 * controller and throw RemoteException or return false; the rest dereference
 * ServiceMain.getInstance() directly. Client callbacks are added and removed on the ServiceMain
 * given at construction rather than on the singleton.
 */
package com.valnovia.btgps.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.RemoteServiceEvents;
import com.valnovia.btgps.service.bluetooth.BluetoothController;
import com.valnovia.btgps.service.licensing.LicenseManager;
import com.valnovia.btgps.service.protocol.ConnectionManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Binder implementation of RemoteService that forwards calls to ServiceMain.
 */
public class ServiceBinder extends RemoteService.Stub {

    /**
     * Instance given at construction, used only for registering and removing clients.
     */
    private final ServiceMain service;

    public ServiceBinder(ServiceMain service) {
        this.service = service;
        service.getLogger();
    }

    /**
     * Wraps the callable in a FutureTask, so task.get() returns its result or rethrows its
     * exception wrapped in ExecutionException. Off the main thread, ServiceMain.getInstance() must
     * be non-null for the post to work.
     */
    public static <V> V callAndWait(Callable<V> asyncFunction)
            throws InterruptedException, ExecutionException {
        FutureTask<V> task = new FutureTask<>(asyncFunction);
        // On the main thread itself (a caller in this process) the task runs at once; waiting for
        // the main handler there would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else ServiceMain.getInstance().postToMain(task);
        // Blocks until the main thread has run the task; if the waiting thread is interrupted,
        // InterruptedException is thrown while the posted task still runs later.
        return task.get();
    }

    public static void runAndWait(final Runnable runnable)
            throws InterruptedException, ExecutionException {
        // Adapts the runnable to a Callable returning null, so its exceptions still arrive as
        // ExecutionException.
        callAndWait(new Callable<Void>() {
            @Override
            public Void call() {
                runnable.run();
                return null;
            }
        });
    }

    @Override
    public int getMode() throws RemoteException {
        // The license status is reported as the mode; getPriority returns the same value.
        return ServiceMain.getInstance().getLicenseManager().getLicenseStatus();
    }

    @Override
    public void stop() throws RemoteException {
        // Blocks until stopTelemetry has run on the main thread. Failures are only printed, so the
        // remote caller sees a normal return.
        try {
            runAndWait(new Runnable() {
                @Override
                public void run() {
                    ServiceMain.getInstance().stopTelemetry();
                }
            });
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean stopTcpServer(final int serverId) throws RemoteException {
        // Any failure, from interruption or from stopServer itself, is printed and reported as
        // false.
        try {
            boolean temp = callAndWait(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean success = ServiceMain.getInstance().getTcpServerManager()
                                                 .stopServer(serverId);
                    return success;
                }
            });
            return temp;
        } catch (Exception e) {
            // failed
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean applyEnabled(boolean commit) throws RemoteException {
        return ServiceMain.getInstance().getLocalStore().applyEnabled(commit);
    }

    @Override
    public boolean remove(final String prefKey) throws RemoteException {
        return ServiceMain.getInstance().getLocalStore().remove(prefKey);
    }

    @Override
    public boolean unregisterCallback(int clientId) throws RemoteException {
        // Uses the constructor's service rather than the singleton, matching registerCallback.
        return service.removeClient(clientId);
    }

    @Override
    public boolean startTcpServer(final int serverId) throws RemoteException {
        try {
            // Same main-thread round trip as stopTcpServer; false means startServer returned false
            // or the call did not complete.
            boolean temp = callAndWait(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean success = ServiceMain.getInstance().getTcpServerManager()
                                                 .startServer(serverId);
                    return success;
                }
            });
            return temp;
        } catch (Exception e) {
            // failed
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void requestTcpServerStatus(int serverId) throws RemoteException {
        // Returns nothing to the caller; any status is delivered by the TCP server manager, not by
        // this call.
        ServiceMain.getInstance().getTcpServerManager().postUpdateIfPresent(serverId);
    }

    @Override
    public boolean contains(String key) throws RemoteException {
        return ServiceMain.getInstance().getLocalStore().contains(key);
    }

    @Override
    public int getTcpServerPort(int serverId) throws RemoteException {
        return ServiceMain.getInstance().getTcpServerManager().getServerPort(serverId);
    }

    @Override
    public void setActivityVisible(boolean visible) throws RemoteException {
        ServiceMain.getInstance().onActivityVisible(visible);
    }

    @Override
    public int createTcpServer() throws RemoteException {
        return ServiceMain.getInstance().getTcpServerManager().createServer();
    }

    @Override
    public String getDeviceId() throws RemoteException {
        return ServiceMain.getInstance().getDeviceName();
    }

    @Override
    public void putInt(String prefKey, int prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putInt(prefKey, prefValue);
    }

    @Override
    public int[] getTcpServerIds() throws RemoteException {
        // A missing service or manager reaches the caller as RemoteException rather than as a null
        // array.
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        ConnectionManager controllerNet = service.getTcpServerManager();
        if (controllerNet == null) {
            throw new RemoteException("controllerNet NULL");
        }
        int[] serverIds = controllerNet.getServerIds();
        return serverIds;
    }

    @Override
    public void start() throws RemoteException {
        // Like stop, it runs startTelemetry on the main thread and waits; exceptions are printed
        // and not rethrown.
        try {
            ServiceBinder.runAndWait(
                    new Runnable() {
                        @Override
                        public void run() {
                            ServiceMain.getInstance().startTelemetry();
                        }
                    }
            );
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean startBluetoothServer() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            throw new RemoteException("controllerBt NULL");
        }

        // Runs on the calling thread, not the main thread, unlike start and startTcpServer.
        boolean temp = controllerBt.start();

        return temp;
    }

    @Override
    public boolean isDiscoverable() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            throw new RemoteException("controllerBt NULL");
        }

        boolean temp = controllerBt.isDiscoverable();

        return temp;
    }

    @Override
    public Bundle getDetails() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        LicenseManager licensing = service.getLicenseManager();
        if (licensing == null) {
            throw new RemoteException("Licensing NULL");
        }
        // The state bundle, distinct from the status bundle that getInfo returns from the same
        // manager.
        Bundle bundle = licensing.getStateBundle();
        return bundle;
    }

    @Override
    public void setDiscoverable(boolean discoverable) throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            throw new RemoteException("controllerBt NULL");
        }
        controllerBt.setDiscoverable(discoverable);
    }

    @Override
    public void setConfig(Bundle bundle) throws RemoteException {
        ServiceMain.getInstance().getLicenseManager().restoreState(bundle);
        throw null;
    }

    @Override
    public void putBoolean(String prefKey, boolean prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putBoolean(prefKey, prefValue);
    }

    @Override
    public Bundle getInfo() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        LicenseManager licensing = service.getLicenseManager();
        if (licensing == null) {
            throw new RemoteException("Licensing NULL");
        }
        Bundle bundle = licensing.getStatusBundle();
        return bundle;
    }

    @Override
    public void putString(String prefKey, String prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putString(prefKey, prefValue);
    }

    @Override
    public int getInt(String prefKey, int defValue) throws RemoteException {
        int temp = ServiceMain.getInstance().getLocalStore().getInt(prefKey, defValue);
        return temp;
    }

    @Override
    public String getString(String prefKey, String defValue) throws RemoteException {
        String temp = ServiceMain.getInstance().getLocalStore().getString(prefKey, defValue);
        return temp;
    }

    @Override
    public void refreshClientList() throws RemoteException {
        ServiceMain.getInstance().getBtController().refreshClientList();
    }

    @Override
    public void putSecureString(String prefKey, String prefValue) throws RemoteException {
        // Routed to the license manager as purchase data, not to the local store like the other
        // put methods.
        ServiceMain.getInstance().getLicenseManager().handlePurchaseData(prefKey, prefValue);
    }

    @Override
    public void applyPreferences() {
        ServiceMain.getInstance().applyPreferences();
    }

    @Override
    public void removeTcpServer(int serverId) throws RemoteException {
        ServiceMain.getInstance().getTcpServerManager().removeServer(serverId);
    }

    @Override
    public void requestClientInfo(int clientId) throws RemoteException {
        ServiceMain.getInstance().getBtController().notifyClientInfo(clientId);
    }

    @Override
    public int getPriority() throws RemoteException {
        int priority = ServiceMain.getInstance().getLicenseManager().getLicenseStatus();
        return priority;
    }

    @Override
    public void resetPreferences() throws RemoteException {
        ServiceMain.getInstance().resetPreferences();
    }

    @Override
    public void putLong(String prefKey, long prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putLong(prefKey, prefValue);
    }

    @Override
    public boolean exists(String utility) throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            return false;
        }
        LicenseManager licensing = service.getLicenseManager();
        if (licensing == null) {
            return false;
        }
        return licensing.handleMbPurchase(utility);
    }

    @Override
    public void stopBluetoothServer() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            throw new RemoteException("controllerBt NULL");
        }
        // Returns nothing, so the remote caller cannot tell from this call whether the server
        // stopped.
        controllerBt.stop();

    }

    @Override
    public void putBytes(String prefKey, byte[] prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putBytes(prefKey, prefValue);
    }

    @Override
    public boolean getBoolean(String prefKey, boolean defValue) throws RemoteException {
        boolean temp = ServiceMain.getInstance().getLocalStore().getBoolean(prefKey, defValue);
        return temp;
    }

    @Override
    public void disconnectClient(int clientId) throws RemoteException {
        ServiceMain.getInstance().getBtController().disconnectClient(clientId);
    }

    @Override
    public byte[] getBytes(String prefKey, byte[] defValue) throws RemoteException {
        byte[] temp = ServiceMain.getInstance().getLocalStore().getBytes(prefKey, defValue);
        return temp;
    }

    @Override
    public int setTcpServerPort(int serverId, int port) throws RemoteException {
        return ServiceMain.getInstance().getTcpServerManager().setServerPort(serverId, port);
    }

    @Override
    public void putFloat(String prefKey, float prefValue) throws RemoteException {
        ServiceMain.getInstance().getLocalStore().putFloat(prefKey, prefValue);
    }

    @Override
    public float getFloat(String prefKey, float defValue) throws RemoteException {
        float temp = ServiceMain.getInstance().getLocalStore().getFloat(prefKey, defValue);
        return temp;
    }

    @Override
    public boolean isBluetoothEnabled() throws RemoteException {
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            throw new RemoteException("ServiceMain NULL");
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            throw new RemoteException("controllerBt NULL");
        }

        boolean temp = controllerBt.isBluetoothEnabled();

        return temp;
    }

    @Override
    public boolean registerCallback(RemoteServiceEvents callback) throws RemoteException {
        // Returns addClient's result from the constructor's service.
        return service.addClient(callback);
    }

    @Override
    public long getLong(String prefKey, long defValue) throws RemoteException {
        long temp = ServiceMain.getInstance().getLocalStore().getLong(prefKey, defValue);
        return temp;
    }

    @Override
    public boolean isBluetoothListening() throws RemoteException {
        // Like exists, it reports a missing service or controller as false rather than as an
        // error.
        ServiceMain service = ServiceMain.getInstance();
        if (service == null) {
            return false;
        }
        BluetoothController controllerBt = service.getBtController();
        if (controllerBt == null) {
            return false;
        }

        boolean temp = controllerBt.isListening();

        return temp;
    }

    /**
     * Called by the wizard pages once their start button has started the service's telemetry.
     */
    @Override
    public void setWizardDone(boolean done) throws RemoteException {
        // Stored under the key prefs_ui_wizard_done in the local store.
        ServiceMain.getInstance().getLocalStore().putBoolean("prefs_ui_wizard_done", done);
    }
}
