/*
 * Binds to the service through LicenseHelper, keeps the RemoteService while connected, and turns
 * taps on switches and rows into service calls. What the page shows comes back separately. On
 * connect it reads the current state and requests status; after that, EventBus events on the main
 * thread update the Bluetooth server line, the client list and each TCP row. Every service call
 * checks for null and logs a RemoteException, and every event handler returns early when the view
 * is gone.
 */
package com.valnovia.btgps;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.widget.BtClientRow;
import com.valnovia.btgps.widget.DialogWizardFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 0: the Bluetooth server (on/off, discoverable, connected clients) and the TCP servers. It
 * drives them through the RemoteService and shows the status bundles that MainActivity relays:
 * StatusEvent (Bluetooth server), DataEvent (Bluetooth radio) and ConnectionEvent (TCP server).
 */
public class FragmentBluetooth extends BaseFragment implements LicenseHelper.LicenseListener,
        BtClientRow.ClientSelectListener {
    /**
     * Static, so it is fetched at class load; getLogger() creates the logger even if the
     * Application has not yet run onCreate.
     */
    private final static Logger log = ApplicationMain.getLogger();
    final String tag = FragmentBluetooth.class.getName();
    /**
     * Null until bound and again after a disconnect; every action returns early while it is null.
     */
    private RemoteService service;
    private LicenseHelper licenseHelper;
    private CompoundButton serverSwitch;
    private CompoundButton discoverableSwitch;
    private TextView serverState;
    private ItemAdapter<BtClientRow> clientAdapter;
    private ItemAdapter<TcpServerRow> tcpAdapter;
    /**
     * Kept so that a single TCP row can be notified by its position.
     */
    private FastAdapter<TcpServerRow> tcpFastAdapter;
    /**
     * These three fields are fed by separate events and combined by updateServerState().
     */
    private boolean radioEnabled;
    private boolean listening;
    private int listenError;

    @Override
    public String getTitle() {
        return "FragmentBluetooth";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding begins only in onResume, not here.
        licenseHelper = new LicenseHelper(log, this, requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        serverState = view.findViewById(R.id.frag_bt_server_state);
        serverSwitch = view.findViewById(R.id.frag_bt_server_switch);
        // By the time the listener runs, the click has already toggled the switch, so isChecked()
        // is the value the user asked for.
        serverSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) return;
                try {
                    // The state shown follows the server's bundle, not the switch.
                    if (serverSwitch.isChecked()) service.startBluetoothServer();
                    else service.stopBluetoothServer();
                } catch (RemoteException e) {
                    log.log(tag, Log.WARN, e);
                }
            }
        });
        discoverableSwitch = view.findViewById(R.id.frag_bt_discoverable);
        discoverableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) return;
                try {
                    service.setDiscoverable(discoverableSwitch.isChecked());
                } catch (RemoteException e) {
                    log.log(tag, Log.WARN, e);
                }
            }
        });

        clientAdapter = new ItemAdapter<>();
        FastAdapter<BtClientRow> clientFastAdapter = FastAdapter.with(clientAdapter);
        clientFastAdapter.withOnClickListener(new OnClickListener<BtClientRow>() {
            @Override
            public boolean onClick(View v, IAdapter<BtClientRow> adapter, BtClientRow item, int position) {
                // Reports the click as not handled while unbound.
                if (service == null) return false;
                try {
                    // Only closes the link; the row goes with the next server bundle.
                    service.disconnectClient(item.getSelectedId());
                } catch (RemoteException e) {
                    log.log(tag, Log.WARN, e);
                }
                return true;
            }
        });
        RecyclerView clientList = view.findViewById(R.id.frag_bt_clients);
        clientList.setLayoutManager(new LinearLayoutManager(requireContext()));
        clientList.setAdapter(clientFastAdapter);

        tcpAdapter = new ItemAdapter<>();
        tcpFastAdapter = FastAdapter.with(tcpAdapter);
        RecyclerView tcpList = view.findViewById(R.id.frag_bt_tcp_servers);
        tcpList.setLayoutManager(new LinearLayoutManager(requireContext()));
        tcpList.setAdapter(tcpFastAdapter);
        view.findViewById(R.id.frag_bt_tcp_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTcpServer();
            }
        });
        view.findViewById(R.id.frag_bt_pair_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pairing guide, which needs no service.
                DialogWizardFragment.show(getFragmentManager());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        licenseHelper.start();
        // onResume can run again without an onStop in between, so this check prevents a second
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // No events arrive while stopped; the next connect re-reads everything.
        licenseHelper.stop();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(RemoteService s) {
        service = s;
        // The service can connect before the views exist; in that case only the reference is kept.
        if (getView() == null) return;
        try {
            radioEnabled = s.isBluetoothEnabled();
            listening = s.isBluetoothListening();
            serverSwitch.setChecked(listening);
            discoverableSwitch.setChecked(s.isDiscoverable());
            updateServerState();
            // The client list comes back as a Bluetooth server bundle.
            s.refreshClientList();
            ArrayList<TcpServerRow> rows = new ArrayList<>();
            // A null array is tolerated and leaves the TCP list empty.
            int[] ids = s.getTcpServerIds();
            if (ids != null) {
                for (int id : ids) rows.add(new TcpServerRow(id, s.getTcpServerPort(id)));
            }
            // The whole list is replaced, then one status request is sent per row; the answers
            // land in onTcpServerStatus.
            tcpAdapter.set(rows);
            for (TcpServerRow row : rows) s.requestTcpServerStatus(row.id);
        } catch (RemoteException e) {
            log.log(tag, Log.WARN, e);
        }
    }

    @Override
    public void onServiceDisconnected() {
        // The views keep showing the last known state.
        service = null;
    }

    @Override
    public void onServiceConnectTimeout() {
        // The helper has already unbound, so this retries the bind every ten seconds until it
        // connects.
        licenseHelper.start();
    }

    /**
     * Each client row asks the service for its name and address when it is bound.
     */
    @Override
    public void onClientSelected(int clientId) {
        if (service == null) return;
        try {
            // The answer arrives outside this call, not as a return value.
            service.requestClientInfo(clientId);
        } catch (RemoteException e) {
            log.log(tag, Log.WARN, e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtServerStatus(AppEvents.StatusEvent event) {
        Bundle b = event.bundle;
        // Events that arrive while there is no view are dropped.
        if (b == null || getView() == null) return;
        listening = b.getBoolean("m_svr_islisten");
        // A positive error is shown only when the server is not listening; see updateServerState.
        listenError = b.getInt("m_svr_lerr");
        serverSwitch.setChecked(listening);
        updateServerState();
        ArrayList<BtClientRow> rows = new ArrayList<>();
        ArrayList<Integer> ids = b.getIntegerArrayList("m_svr_clist_id");
        if (ids != null) {
            // Rows carry only the id; each one fetches its details through onClientSelected when
            // it is bound.
            for (int id : ids) rows.add(new BtClientRow().setSelectedId(id).setListener(this));
        }
        clientAdapter.set(rows);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtRadioStatus(AppEvents.DataEvent event) {
        Bundle b = event.bundle;
        if (b == null || getView() == null) return;
        radioEnabled = b.getBoolean("m_svr_radio_status_enabled");
        // setChecked does not call the click listener, so no service call is echoed back.
        discoverableSwitch.setChecked(b.getBoolean("m_svr_radio_status_discoverable"));
        updateServerState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpServerStatus(AppEvents.ConnectionEvent event) {
        Bundle b = event.bundle;
        if (b == null || getView() == null) return;
        // A bundle without an id yields -1.
        int id = b.getInt("m_svr_id", -1);
        // The loop does not stop at the first match; every row with that id is updated.
        for (int i = 0; i < tcpAdapter.getAdapterItemCount(); i++) {
            TcpServerRow row = tcpAdapter.getAdapterItem(i);
            if (row.id != id) continue;
            row.listening = b.getBoolean("m_svr_islisten");
            row.error = b.getInt("m_svr_lerr");
            row.port = b.getInt("m_svr_port");
            // May be null, in which case the row shows no clients.
            row.clients = b.getStringArrayList("m_svr_clist");
            tcpFastAdapter.notifyAdapterItemChanged(i);
        }
    }

    private void updateServerState() {
        // The order sets precedence: radio off, then listening, then an error code, then stopped.
        // For example, radio on, not listening and listenError 3 shows the error text with 3.
        if (!radioEnabled) serverState.setText(R.string.frag_bt_state_radio_off);
        else if (listening) serverState.setText(R.string.frag_bt_state_listening);
        else if (listenError > 0) serverState.setText(getString(R.string.frag_bt_state_error, listenError));
        else serverState.setText(R.string.frag_bt_state_stopped);
    }

    private void addTcpServer() {
        if (service == null) return;
        try {
            // The service picks a free port for the new server.
            int id = service.createTcpServer();
            // Added locally at once; its state fills in when the requested status arrives.
            tcpAdapter.add(new TcpServerRow(id, service.getTcpServerPort(id)));
            service.requestTcpServerStatus(id);
        } catch (RemoteException e) {
            log.log(tag, Log.WARN, e);
        }
    }

    /**
     * Start sets the typed port first; a refused port shows the service's answer and the server
     * stays stopped.
     */
    private void startOrStopTcpServer(TcpServerRow row, EditText portEdit) {
        if (service == null) return;
        try {
            // listening is the last reported state, so a tap on a running row only stops it and
            // ignores the typed port.
            if (row.listening) {
                service.stopTcpServer(row.id);
                return;
            }
            int port;
            try {
                port = Integer.parseInt(portEdit.getText().toString());
            } catch (NumberFormatException e) {
                // Text that is not a number is sent as -1 and left for the service to refuse.
                port = -1;
            }
            int result = service.setTcpServerPort(row.id, port);
            if (result != 0) {
                // A nonzero answer is an index into frag_bt_tcp_port_answers; the message shows on
                // the port field and nothing starts.
                portEdit.setError(getResources().getStringArray(R.array.frag_bt_tcp_port_answers)[result]);
                return;
            }
            // Only the port is updated locally; listening changes when the next status bundle
            // arrives.
            row.port = port;
            service.startTcpServer(row.id);
        } catch (RemoteException e) {
            log.log(tag, Log.WARN, e);
        }
    }

    private void removeTcpServer(TcpServerRow row) {
        if (service == null) return;
        try {
            service.removeTcpServer(row.id);
            // If the remote call throws, this line is skipped and the row stays.
            tcpAdapter.remove(tcpAdapter.getAdapterPosition(row));
        } catch (RemoteException e) {
            log.log(tag, Log.WARN, e);
        }
    }

    /**
     * One TCP server: its state, port, start/stop, removal and the addresses of its clients.
     */
    class TcpServerRow extends AbstractItem<TcpServerRow, TcpServerRow.ViewHolder> {
        /**
         * id is fixed; the other fields are overwritten by each status bundle for that id.
         */
        final int id;
        int port;
        boolean listening;
        int error;
        ArrayList<String> clients;

        TcpServerRow(int id, int port) {
            this.id = id;
            this.port = port;
        }

        @Override
        public int getType() {
            // A fixed view type that tells these rows apart from other item types in FastAdapter.
            return 101;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_tcp_server_row;
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        class ViewHolder extends FastAdapter.ViewHolder<TcpServerRow> {
            final TextView state;
            final EditText portEdit;
            final Button startStop;
            final Button remove;
            final TextView clientList;

            ViewHolder(View view) {
                super(view);
                state = view.findViewById(R.id.tcp_row_state);
                portEdit = view.findViewById(R.id.tcp_row_port);
                startStop = view.findViewById(R.id.tcp_row_start);
                remove = view.findViewById(R.id.tcp_row_remove);
                clientList = view.findViewById(R.id.tcp_row_clients);
            }

            @Override
            public void bindView(final TcpServerRow item, List<Object> payloads) {
                // Same precedence as updateServerState: listening, then a positive error, then
                // stopped.
                if (item.listening) state.setText(getString(R.string.frag_bt_tcp_listening, item.port));
                else if (item.error > 0) state.setText(getString(R.string.frag_bt_tcp_error, item.error));
                else state.setText(R.string.frag_bt_tcp_stopped);
                // Reset on every bind, so a typed port that has not been started is replaced when
                // the row rebinds after a status bundle.
                portEdit.setText(String.valueOf(item.port));
                startStop.setText(item.listening ? R.string.frag_bt_tcp_stop : R.string.frag_bt_tcp_start);
                clientList.setText(item.clients == null ? "" : TextUtils.join("\n", item.clients));
                // Listeners are set on every bind because holders are recycled; each one captures
                // this item.
                startStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's field is passed so that the typed text, not item.port, is
                        // what gets sent.
                        startOrStopTcpServer(item, portEdit);
                    }
                });
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeTcpServer(item);
                    }
                });
            }

            @Override
            public void unbindView(TcpServerRow item) {
                // Cleared so that a recycled holder cannot act on a row it no longer shows.
                startStop.setOnClickListener(null);
                remove.setOnClickListener(null);
            }
        }
    }
}
