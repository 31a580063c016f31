/*
 * Turns the phone's own location fixes into NMEA 0183 sentences and streams them over a Bluetooth
 * serial link, so that a paired device can use the phone as a GPS receiver. Location, GPS-status
 * and raw-NMEA callbacks build or forward GGA, RMC, GSA and GSV sentences. Each sentence goes
 * through appendCheckSum and then sendNMEAString, which writes to the BluetoothChatService only
 * while it is connected. That service reports back through mHandler, which updates the title and
 * the debug list. preferred_gps_mode, preferred_location_source, status_nativeNMEA and
 * status_hasFix are shared by every path and decide which sentences go out. An unregistered copy
 * is capped at a fixed count of sentences per process.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * This is the main Activity that displays the current chat session.
 */
public class BluetoothChat extends Activity implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener {
    // Debugging
    private static final String TAG = "BluetoothGPS";
    private static final boolean D = false;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * The Handler switch below dispatches on these codes, so the service must send exactly these
     * values in Message.what.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Activity Request Codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Kept apart from the two Bluetooth codes so that onActivityResult can tell the companion
     * check's reply from theirs.
     */
    private static final int AML_CHECK = 10;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Layout Views
    private TextView mTitle;
    private ListView mConversationView;
    private EditText mOutEditText;
    private Button mSendButton;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    /**
     * Replaced with a fresh instance in lmRestarter when the location source changes; onDestroy
     * removes the listeners from whichever instance is current.
     */
    LocationManager myLocationManager;

    /**
     * Opened in onCreate under the private name "btgps100"; every other method reads settings
     * through it, so nothing may touch it before onCreate has run.
     */
    SharedPreferences myPreferences;
    /**
     * Appended to the ANDROID_ID in testHash before hashing, so any stored unlock hash depends on
     * this exact string.
     */
    final static String myPepper = "8205";

    String mymsg = "";
    View myView;
    /**
     * Counts every sentence written by sendNMEAString, registered or not. It is a plain field, so
     * it starts again at zero only in a new process, which onDestroy forces by killing its own
     * process.
     */
    private int limit_nmeaCount = 0;
    /**
     * Cap on sentences an unregistered copy may send; once limit_nmeaCount reaches it,
     * sendNMEAString stops writing and shows the trial notice.
     */
    private static final int limit_nmeaMax = 3000;
    private boolean registered = true;
    /**
     * True while the debug list is shown. MESSAGE_WRITE echoes sent sentences into the list only
     * then, and the dump-log menu item is visible only then.
     */
    private boolean nlv_visible = false;
    /**
     * Set the first time a raw sentence arrives in modes 1 or 3; from then on the emulated GGA and
     * RMC in onLocationChanged are built but not sent.
     */
    private boolean status_nativeNMEA = false;
    /**
     * Set by the first-fix GPS event and cleared by lmRestarter. While false, onGpsStatusChanged
     * sends void RMC and GGA placeholders and native sentences are held back.
     */
    private boolean status_hasFix = false;
    private boolean hasseen_trialmsg = false;
    private boolean hasseen_quickstarthelp = false;
    /**
     * 1 prefers native NMEA and falls back to emulation, 2 always emulates, 3 forwards native
     * sentences only (see updateStatusDisplay and the send conditions).
     */
    private int preferred_gps_mode = 1;
    /**
     * 1 requests GPS_PROVIDER updates and 2 requests NETWORK_PROVIDER updates; the satellite and
     * accuracy lines of the display depend on it too.
     */
    private int preferred_location_source = 1;
    private float status_accuracy = 0;
    private boolean isRegistered = false;
    /**
     * Working copies of the two dump choices. The dump-log menu item loads them from preferences,
     * the check boxes update them, and doLogDump reads them.
     */
    private boolean dumpNMEA = true;
    private boolean dumpLogCat = true;
    /**
     * Gates the extra debug log lines; it is switched on and off together with the debug list.
     */
    private boolean clientDebug = false;
    /**
     * Both rates are passed straight to requestLocationUpdates; zero for both means as fast as the
     * provider delivers, which the status display reports as the hardware maximum.
     */
    private float update_min_distance = 0;
    private long update_min_delay = 0;
    /**
     * Compared with package signature hash codes in sc() and with the "sc" extra returned by the
     * companion check.
     */
    private final int sigd = 441327755;
    private final int sigp = -51022068;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // sc() runs right after the superclass call, before preferences are opened, so it must not
        // read myPreferences.
        super.onCreate(savedInstanceState);
        //anti-crack
        sc();
        //get preference settings
        myPreferences = getSharedPreferences("btgps100", Context.MODE_PRIVATE);
        // The mode is read here because the location callbacks may fire as soon as setupChat
        // registers them; the other settings are read in setupChat.
        preferred_gps_mode = myPreferences.getInt("preferred_gps_mode", 1);

        // Registered when the stored "unlockhash" matches the MD5 of this device's ANDROID_ID plus
        // myPepper; the companion check below can still set it to true later.
        isRegistered = testHash();

        // Ask the AML companion app for a license check if it is installed
        PackageManager packageManager = this.getPackageManager();
        // Targets one explicit activity of another package; the query below finds out whether it
        // is installed before the activity is started.
        Intent i = new Intent();
        i.setClassName("com.valnovia.btgps_aml", "com.valnovia.btgps_aml.MainActivity");
        List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        // Only when that activity exists is it started; its reply arrives in onActivityResult
        // under AML_CHECK.
        if (list.size() > 0) {
            startActivityForResult(i, AML_CHECK);
        }
        // Read before the Bluetooth check so that first launch shows the quick-start help;
        // showHelpDialog sets the flag, so the help appears once.
        hasseen_quickstarthelp = myPreferences.getBoolean("hasSeenQuickStartHelp", false);

        myLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Set up the window layout
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // Set up the custom title
        mTitle = findViewById(R.id.title_left_text);
        // The left title view gets the app name once; mTitle then points to the right view, which
        // the Handler rewrites with the connection state.
        mTitle.setText(R.string.app_name);
        mTitle = findViewById(R.id.title_right_text);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter nothing else can work, and onStart dereferences
            // mBluetoothAdapter, so the activity finishes and returns before the help dialog.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (!hasseen_quickstarthelp) {
            showHelpDialog();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            // setupChat is deferred until the enable request returns RESULT_OK in
            // onActivityResult; a refusal finishes the activity.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the chat session
        } else {
            // The null check keeps a second onStart from building a second service and registering
            // the location listeners again.
            if (mChatService == null) setupChat();
        }
    }

    @Override
    public synchronized void onResume() {
        // synchronized keeps this check on mChatService from overlapping other synchronized
        // methods of this activity.
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Registers the location, GPS-status and raw-NMEA listeners, wires up the list, the text field
     * and the send button, and creates the service with mHandler. It must run once before any
     * callback reaches sendNMEAString, which dereferences mChatService.
     */
    private void setupChat() {
        if (clientDebug) {
            Log.d(TAG, "setupChat()");
        }

        // Initialize the location listener
         update_min_delay = myPreferences.getLong("update_min_delay", 0);
         // The stored rates are loaded into the fields so that lmRestarter and updateStatusDisplay
         // later see the same values used here.
         update_min_distance = myPreferences.getFloat("update_min_distance", 0);
        preferred_location_source = myPreferences.getInt("preferred_location_source", 1);
        // In network mode the display is refreshed at once, because no GPS-status event will come
        // to do it.
        if(preferred_location_source==1) { //GPS
            myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, update_min_delay, update_min_distance, this);
        } else {   //Network
            myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_min_delay, update_min_distance, this);
            updateStatusDisplay();
        }
        // Status and NMEA listeners are added whatever the source; in network mode they may simply
        // stay silent.
        myLocationManager.addGpsStatusListener(this);
        myLocationManager.addNmeaListener(this);

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        // The list backs both the debug view of sent sentences and the source for the NMEA dump
        // file.
        mConversationView = findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        // Initialize the compose field with a listener for the return key
        mOutEditText = findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the send button with a listener that for click events
        mSendButton = findViewById(R.id.button_send);
        // The click handler looks up the field again instead of using mOutEditText; both refer to
        // the same view id.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                sendMessage(message);
            }
        });

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the service and the location manager first, then kills the process, so
        // every field, including the trial counter, is rebuilt on the next launch.
        super.onDestroy();

        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        // Remove Location
        myLocationManager.removeGpsStatusListener(this);
        // Each remove call matches an add or request in setupChat or lmRestarter; if setupChat
        // never ran, these calls get a listener that was never registered.
        myLocationManager.removeNmeaListener(this);
        myLocationManager.removeUpdates(this);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void ensureDiscoverable() {
        // When the adapter already is connectable and discoverable, nothing is requested.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system to keep the phone discoverable for 300 seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            // The bytes come from the platform default charset; the text reaches the peer without
            // any NMEA framing or checksum.
            mChatService.write(send);

            // Reset out string buffer to zero and clear the edit text field
            mOutStringBuffer.setLength(0);
            // The field is cleared only after a write was issued; an empty message leaves the
            // field as it is.
            mOutEditText.setText(mOutStringBuffer);
        }
    }

    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener =
            new TextView.OnEditorActionListener() {
                // Sends only on a key-up with IME_NULL, so a hardware Enter sends once and not on
                // both down and up.
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // If the action is a key-up event on the return key, send the message
                    if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                        String message = view.getText().toString();
                        sendMessage(message);
                    }
                    // Returns true for every action, so the field consumes all editor actions,
                    // including those that did not send.
                    return true;
                }
            };

    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message comes from the service through this Handler, so these updates run on
            // the UI thread.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothChatService.STATE_CONNECTED:
                            // mConnectedDeviceName is set by an earlier MESSAGE_DEVICE_NAME; if
                            // that has not arrived yet, "null" is appended.
                            mTitle.setText(R.string.title_connected_to);
                            mTitle.append(mConnectedDeviceName);
                            // Clearing on each new connection means the debug list and a later
                            // dump hold only the current session.
                            mConversationArrayAdapter.clear();
                            break;
                        case BluetoothChatService.STATE_CONNECTING:
                            mTitle.setText(R.string.title_connecting);
                            break;
                        case BluetoothChatService.STATE_LISTEN:
                        case BluetoothChatService.STATE_NONE:
                            mTitle.setText(R.string.title_not_connected);
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    // Sent sentences are echoed only while the debug list is visible, which keeps
                    // the adapter from growing during normal use.
                    if (nlv_visible) {
                        mConversationArrayAdapter.add(writeMessage);
                    }
                    break;
                case MESSAGE_READ:
                    // arg1 holds the count of valid bytes, so bytes after that count in the buffer
                    // are ignored.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Incoming data is always added, whether or not the list is visible.
                    mConversationArrayAdapter.add(mConnectedDeviceName + ":  " + readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    // The application context lets the toast outlive the activity window.
                    Toast.makeText(getApplicationContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Dispatches on the request code: a picked device is connected, a Bluetooth enable result
     * either sets up the session or finishes, and the companion reply may mark the copy
     * registered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // data is read only on RESULT_OK; a cancelled device picker leaves the connection
            // untouched.
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // Attempt to connect to the device
                    mChatService.connect(device);
                }
                break;
            // Answers the enable request started in onStart; setupChat runs from here in that
            // case.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occured
                    if (clientDebug) {
                        Log.d(TAG, "BT not enabled");
                    }
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            // Result codes 1, 2 and 3 mean licensed, not licensed and error; any other code does
            // nothing.
            case AML_CHECK:
                if (resultCode == 1) {  //listen for success and store registered value

                    // Registration needs the "sc" extra to equal sigd or sigp; a missing extra
                    // reads as 0 and matches neither.
                    if (data.getIntExtra("sc", 0) == sigd) {
                        isRegistered = true;
                    }
                    if (data.getIntExtra("sc", 0) == sigp) {
                        isRegistered = true;
                    }
                    Toast.makeText(getApplicationContext(), "Android Market Licensed", Toast.LENGTH_SHORT).show();
                }
                // A failed check only shows a toast; isRegistered keeps the value testHash gave
                // it.
                if (resultCode == 2) {  //listen for registration check fail
                    Toast.makeText(getApplicationContext(), "Invalid Android Market License", Toast.LENGTH_SHORT).show();
                }

                // On an error the "AML" string extra is shown as it is, so a missing extra prints
                // as "Error: null".
                if (resultCode == 3) {  //listen for aml error
                    Toast.makeText(getApplicationContext(), "Error: " + data.getStringExtra("AML"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    //options for menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // unlockNow starts hidden in the menu resource and is shown here only for an unregistered
        // copy; the menu is built once, so a later registration in the same session does not hide
        // it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        // isRegistered is checked when the menu is first created, which is after onCreate and any
        // companion reply received so far.
        if (!isRegistered) {
            menu.findItem(R.id.unlockNow).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before each menu display, so the dump item tracks the current state of the debug
        // list.
        if (!nlv_visible) {
            menu.findItem(R.id.dumplog).setVisible(false);
        } else {
            menu.findItem(R.id.dumplog).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    // Save the chosen logs to external storage and offer them for sending by email
    public void doLogDump() {
        // Writes the chosen logs to fixed files on external storage on a worker thread, then
        // offers them as attachments to a send chooser. The progress dialog is dismissed at the
        // end of the thread, or at once when storage cannot be written.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving Log Files to External Storage, Please wait...", true);
        boolean nmeaEmpty = false;
        // An empty list still writes an empty NMEA file, but nmeaEmpty1 keeps it out of the
        // attachments.
        if (mConversationArrayAdapter.getCount() <= 0) {
            Toast.makeText(getApplicationContext(), "Notice: NMEA log is empty", Toast.LENGTH_LONG).show();
            nmeaEmpty = true;
        }
        // A final copy is needed because the anonymous thread can only capture final or
        // effectively final locals.
        final boolean nmeaEmpty1 = nmeaEmpty;
        // The thread reads a copy: the UI thread keeps adding to the adapter meanwhile.
        final ArrayList<String> nmeaLog = new ArrayList<String>();
        for (int j = 0; j < mConversationArrayAdapter.getCount(); j++) nmeaLog.add(mConversationArrayAdapter.getItem(j));
        // The thread is created here but started only if storage is mounted writable; otherwise it
        // is never run.
        Thread dumpThread = new Thread() {
            public void run() {
                // logcat -d dumps the current buffer and exits, which is why waitFor returns; an
                // exception here still lets the NMEA dump and the send go ahead.
                if (dumpLogCat) {
                    try {
                        // waited for, so that the file is complete before it is attached
                        Runtime.getRuntime().exec("logcat -d -f /sdcard/logcatdump.txt").waitFor();
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Each list entry is followed by "\n". Entries taken from MESSAGE_WRITE already
                // end in "\r\n", since appendCheckSum adds it, so sentences end up separated by a
                // blank line.
                if (dumpNMEA) {
                    //formulate String Contents
                    String SentNMEAStrings = "";
                    // The string is built by repeated concatenation, so time grows with the square
                    // of the log size; the log is bounded only by the session.
                    for (int j = 0; j < nmeaLog.size(); j++) {
                        SentNMEAStrings += nmeaLog.get(j);
                        SentNMEAStrings += "\n";
                    }
                    // Write Sent NMEA Strings

                    File NMEADumpFile = new File("/sdcard/", "NMEAStringDump.txt");
                    // try-with-resources closes the stream even when write throws; both failures
                    // are only printed, and the attachment URI is still added later.
                    try (FileOutputStream fos = new FileOutputStream(NMEADumpFile)) {
                        fos.write(SentNMEAStrings.getBytes());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                //send email intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                // ACTION_SEND_MULTIPLE with EXTRA_STREAM carries a list of URIs, so the logcat and
                // NMEA files can travel in one message.
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BTGPS Debug");
                // Each URI is added only for a file this run chose to write, matching the
                // dumpLogCat and dumpNMEA choices.
                ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
                if (dumpLogCat) {
                    attachmentUris.add(Uri.parse("file:///sdcard/logcatdump.txt"));
                }
                // Both the user's choice and a non-empty log are required before the NMEA file is
                // attached.
                if (dumpNMEA && !nmeaEmpty1) {
                    attachmentUris.add(Uri.parse("file:///sdcard/NMEAStringDump.txt"));
                }
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);

                // The body adds the version code and name of the package and the display name of
                // the current locale, to identify the build and the setting in a report.
                String emailBodyText = "Bluetooth GPS Debug Files\n";
                try {
                    // A NameNotFoundException only drops the version lines; the body still gets
                    // the header and the locale.
                    emailBodyText += "Version Code:" + getApplicationContext().getPackageManager().getPackageInfo("com.valnovia.btgps", 0).versionCode + "\n";
                    emailBodyText += "Version Name:" + getApplicationContext().getPackageManager().getPackageInfo("com.valnovia.btgps", 0).versionName + "\n";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                emailBodyText += "Locale:" + getApplicationContext().getResources().getConfiguration().locale.getDisplayName() + "\n";
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBodyText);


                // The chooser is started from the worker thread, and the progress dialog is
                // dismissed only after that call returns.
                startActivity(Intent.createChooser(sendIntent, "Email:"));
                dialog.dismiss();

            }
        };
        // MEDIA_MOUNTED means readable and writable; the two other branches show the same notice
        // and differ only in which state led there.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dumpThread.start();
        }
        //If true, read-only
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // The progress dialog was shown before the state check, so every branch that skips the
            // thread must dismiss it.
            dialog.dismiss();
            // Can't write
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please install SD Card or unplug from USB, then try again")
                    .setCancelable(false)
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
//if can't read or write
        } else {
            dialog.dismiss();
            // Can't write or read
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please install SD Card or unplug from USB, then try again")
                    .setCancelable(false)
                    .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the items handled in the switch; other ids return false so the
        // system can handle them.
        boolean handled = false;
        Intent serverIntent;
        switch (item.getItemId()) {
            case R.id.scan:
                // Launch the DeviceListActivity to see devices and do scan
                serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                handled = true;
                break;
            case R.id.discoverable:
                // Ensure this device is discoverable by others
                ensureDiscoverable();
                handled = true;
                break;
            // Toggling shows or hides the list and turns clientDebug on or off with it, so extra
            // logging runs only while the list is visible.
            case R.id.showdebug: //toggle debug list view
                ListView mylistview = findViewById(R.id.in);
                if (!nlv_visible) {
                    // Turning it on does not fill in past sentences: only sentences sent from now
                    // on are echoed into the list.
                    clientDebug = true;
                    mylistview.setVisibility(View.VISIBLE);
                    nlv_visible = true;
                    Toast.makeText(getApplicationContext(), "NMEA Logging Enabled", Toast.LENGTH_LONG).show();
                } else {
                    clientDebug = false;
                    mylistview.setVisibility(View.GONE);
                    nlv_visible = false;
                    Toast.makeText(getApplicationContext(), "NMEA Logging Disabled", Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Only opens the unlock screen; isRegistered is not recomputed here when it returns.
            case R.id.unlockNow:
                Intent i = new Intent(this, UnlockActivity.class);
                startActivity(i);
                handled = true;
                break;
            case R.id.help:
                showHelpDialog();
                handled = true;
                break;
            case R.id.advsetkey:
                showAdvSetDialog();
                handled = true;
                break;
            // Builds a two-item check list, pre-checked from the stored choices; Ok saves the
            // choices and starts doLogDump, Cancel leaves everything as it was.
            case R.id.dumplog:
                //create the multi-choice list
                final CharSequence[] items = {"NMEA Log", "LogCat"};

                // Index 0 is the NMEA log and index 1 is LogCat; the click listener and the Ok
                // handler depend on that order.
                final boolean[] checkedItems = {true, true};
                checkedItems[0] = myPreferences.getBoolean("dumpNMEA", true);
                checkedItems[1] = myPreferences.getBoolean("dumpLogCat", true);
                // The fields are reset from preferences before the dialog opens, so unsaved
                // changes from a cancelled dialog do not carry over.
                dumpNMEA = checkedItems[0];
                dumpLogCat = checkedItems[1];

                // Not cancelable, so the dialog closes only through Ok or Cancel.
                AlertDialog.Builder builderlog = new AlertDialog.Builder(this);
                builderlog.setTitle("Dump which logs?")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor prefEditor;
                                // Saves checkedItems, the array the dialog was built with, under
                                // the same keys that are read when the dialog opens.
                                prefEditor = myPreferences.edit();
                                prefEditor.putBoolean("dumpNMEA", checkedItems[0]);
                                prefEditor.putBoolean("dumpLogCat", checkedItems[1]);
                                prefEditor.commit();

                                // doLogDump reads dumpNMEA and dumpLogCat, which the multi-choice
                                // listener below keeps in step with the boxes.
                                doLogDump();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Each toggle updates the matching field at once, so doLogDump sees the last
                // choice even though the preferences are written only on Ok.
                builderlog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (which == 0) {
                            dumpNMEA = isChecked;
                        }

                        if (which == 1) {
                            dumpLogCat = isChecked;
                        }

                    }

                });
                AlertDialog logchoser = builderlog.create();
                logchoser.show();
                handled = true;
                break;

        }
        return handled;
    }


    /**
     * Starts at 1 and is overwritten both by the "satellites" extra of a fix and by the count from
     * each satellite-status event; GGA and GSV both read it.
     */
    int numsats = 1;
    /**
     * Count of satellites whose usedInFix is true in the latest status event; only the display
     * uses it.
     */
    int numsatstracking = 0;
    /**
     * Keeps the satellite list from the last status event, so GSA and GSV for later events of
     * other kinds reuse that list.
     */
    Iterable<GpsSatellite> sats = null;

    /**
     * Emulates GGA and then RMC from a fix when mode 2 is chosen, or when mode 1 has not yet seen
     * native NMEA. Each sentence is sent only while no native sentence has arrived.
     */
    public void onLocationChanged(Location location) {
        //make NMEA strings
        if ((preferred_gps_mode == 1 && !status_nativeNMEA) || preferred_gps_mode == 2) {
            // The accuracy is stored for the display even when the sentences end up not being
            // sent.
            status_accuracy = location.getAccuracy();
            // Some providers attach a satellite count in the extras; without extras, the count
            // from the last status event stays.
            if (location.getExtras() != null) {
                numsats = location.getExtras().getInt("satellites", 0);
            }

            //INITIALIZE NMEA VARIABLES
            String myNMEA = "$GPGGA,"; //0

            // The time of day comes from the fix time, formatted as hhmmss in GMT as NMEA
            // requires.
            DateFormat utcdateFormat = new SimpleDateFormat("HHmmss");
            utcdateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(location.getTime());
            myNMEA += utcdateFormat.format(date); //1
            // FORMAT_MINUTES yields "degrees:minutes" of the absolute value; the hemisphere letter
            // carries the sign. For 5.1234 that is "5:7.404".
            String mylat = Location.convert(Math.abs(location.getLatitude()), Location.FORMAT_MINUTES);
            //1 digit check
            int lat_decimal_location_digits = mylat.indexOf(":");
            if (clientDebug) {
                Log.d("lat-decimal", Integer.toString(lat_decimal_location_digits));
            }
            // A one-digit degree gets a leading zero: "5:7.404" becomes "05:7.404".
            if (lat_decimal_location_digits == 1) {
                mylat = "0" + mylat;
            }
            // After the colon is removed and any comma decimal separator becomes a period,
            // "05:7.404" is "057.404".
            mylat = mylat.replace(":", "");
            mylat = mylat.replace(",", ".");
            //check for 3 digits total
            int lat_minute_digits = mylat.indexOf(".");
            // A period at index 3 means the minutes have one integer digit, so a zero goes after
            // the two degree digits: "057.404" becomes "0507.404", the ddmm.mmm form.
            if (lat_minute_digits == 3) {
                String latdegree = mylat.substring(0, 2);
                String latminute = mylat.substring(2);
                mylat = latdegree + "0" + latminute;
            }
            myNMEA += "," + mylat + ",";
            if (location.getLatitude() > 0) {
                myNMEA += "N"; //3
            } else {
                myNMEA += "S"; //3
            }

            // The longitude uses dddmm.mmm; for 12.1234 the conversion gives "12:7.404".
            String mylon = Location.convert(Math.abs(location.getLongitude()), Location.FORMAT_MINUTES);
            //check for 2 digits before :
            int decimal_location_digits = mylon.indexOf(":");
            if (clientDebug) {
                Log.d("long-decimal", Integer.toString(decimal_location_digits));
            }
            // A two-digit degree gets one leading zero: "12:7.404" becomes "012:7.404".
            if (decimal_location_digits == 2) {
                mylon = "0" + mylon;
            }
            // The comma is replaced first, so the period search below works whatever the decimal
            // separator.
            mylon = mylon.replace(",", ".");
            //pad the whole minutes to two digits
            int period_loc = mylon.indexOf(".");
            // The colon index is taken after the degree padding, so it is 3 for the example.
            int colon_loc = mylon.indexOf(":");
            Log.d("period_loc", Integer.toString(period_loc));
            Log.d("colon_loc", Integer.toString(colon_loc));
            // Fewer than two digits between colon and period means one-digit minutes, so the colon
            // becomes a zero: "012:7.404" becomes "01207.404"; otherwise the colon is just
            // removed.
            if (period_loc - colon_loc - 1 < 2) {
                mylon = mylon.replace(":", "0");
            } else {
                mylon = mylon.replace(":", "");
            }
            //now prepend as many 0's needed to get 3 digits
            if (colon_loc < 3) {
                // Adds 3 minus colon_loc zeros when the colon sat before index 3; for the example
                // colon_loc is 3, so nothing is added.
                for (int i = 0; i < 3 - colon_loc; i++) {
                    mylon = "0" + mylon;
                }
            }

            Log.d("mylon fixed: ", mylon);
            // A latitude of exactly zero gets S and a longitude of exactly zero gets W, because
            // only values strictly above zero take N or E.
            myNMEA += "," + mylon + ",";
            if (location.getLongitude() > 0) {
                myNMEA += "E"; //5
            } else {
                myNMEA += "W"; //5
            }
            // Fix quality 1, then the satellite count, then 1 as the HDOP value, then altitude in
            // metres and the empty geoid and age fields.
            myNMEA += ",1,"; //6
            myNMEA += numsats + ",";
            myNMEA += "1,";
            myNMEA += location.getAltitude() + ",M,";
            myNMEA += ",,,";
            // The checksum covers everything after "$", so it must be added last.
            myNMEA = this.appendCheckSum(myNMEA);
            // Sent only while no native sentence has arrived, even in mode 2.
            if (!status_nativeNMEA) {
                sendNMEAString(myNMEA);
            }

            //RMC NMEA STRING in format
            //$GPRMC,000030.0,V,,,,,29.0,321208,10.4,E*79
            String myRMC = "$GPRMC,";
            // RMC reuses the formatted time and the padded lat and lon from the GGA step, so both
            // sentences agree on position; status is always A.
            myRMC += utcdateFormat.format(date) + ",";
            myRMC += "A,";
            myRMC += mylat + ",";
            if (location.getLatitude() > 0) {
                myRMC += "N,";
            } else {
                myRMC += "S,";
            }
            myRMC += mylon + ",";
            if (location.getLongitude() > 0) {
                myRMC += "E,";
            } else {
                myRMC += "W,";
            }
            //speed
            myRMC += (location.getSpeed() * 1.94384449) + ",";
            //bearing
            myRMC += location.getBearing() + ",";
            //add date
            DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
            // The date is taken from the current clock, not the fix time, so a fix received just
            // after midnight GMT can pair the old time with the new date.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Speed in m/s times 1.94384449 gives knots; 10 m/s is written as about 19.44.
            date = new Date();
            myRMC += dateFormat.format(date);
            // Magnetic variation is always written as 0 W.
            myRMC += "," + "0" + ",W";
            // The checksum is computed only after the final field is in place.
            myRMC = this.appendCheckSum(myRMC);
            if (!status_nativeNMEA) {
                sendNMEAString(myRMC);
            }
        }

    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Main GUI status updater
    public void updateStatusDisplay() {
        // Sets the four status lines from the shared fields. Later checks override earlier ones,
        // so forced native mode wins over network mode, which wins over the native and emulation
        // texts.
        TextView nmeatv = findViewById(R.id.TextView01);
        if (status_nativeNMEA) {
            nmeatv.setText("NMEA Mode: Auto Selected Native");
        } else if (status_hasFix) {
            nmeatv.setText("NMEA Mode: Emulation 0183 GGA RMC GSA GSV");
        } else {
            nmeatv.setText("NMEA Mode: VOID Emulation 0183 GGA RMC GSA GSV");
        }
        // Network mode replaces whichever NMEA text was just set.
        if (preferred_location_source == 2) {
            nmeatv.setText("NETWORK Mode: Emulation 0183 GGA RMC");
        }
        // Mode 3 is checked last, so its text shows even when the source is network.
        if (preferred_gps_mode == 3) {
            nmeatv.setText("NMEA Mode: Forced NATIVE NMEA Only");
        }

        TextView tv2 = findViewById(R.id.TextView02);
        // Both values at zero mean no rate limit was asked for.
        if (update_min_delay == 0 && update_min_distance == 0) {
            tv2.setText("Update Rate: Hardware maximum");
        } else {
            tv2.setText("Update Rate: " + update_min_delay + "ms Delay, " + update_min_distance + "M Differential");
        }
        TextView tv3 = findViewById(R.id.TextView03);
        // The satellite line changes only in GPS mode and only after a status event has built the
        // list.
        if (preferred_location_source == 1) {
            if (status_satlist != "") tv3.setText("\nSatellites: (" + numsatstracking + "/" + numsats + ")\n" + status_satlist);
        } else {
            tv3.setText("Satellites: N/A in Network Mode");
        }
        TextView tv4 = findViewById(R.id.TextView04);
        if (preferred_location_source == 1) {
            // In network mode no fix flag is set, so the fixed note is shown instead.
            if (status_hasFix) {
                tv4.setText("Last fix accurate to: " + status_accuracy + " M");
            } else {
                tv4.setText("Waiting for location fix...");
            }
        } else {
            tv4.setText("Note - network mode is dependent on Google Location Services. Time to first fix and update intervals can be one minute or longer.");
        }
    }

    public void onGpsStatusChanged(int event) {
        // The display is refreshed before this event's flags change, so a first-fix event appears
        // only on the next refresh.
        updateStatusDisplay();
        // Set only here; lmRestarter clears it so the void placeholders resume after a source or
        // rate change.
        if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            status_hasFix = true;
        }
        // Rebuilds the satellite text and both counts from the current GpsStatus on each
        // satellite-status event.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            status_satlist = "";
            // Passing null asks the manager to create a new GpsStatus for the result.
            GpsStatus status = myLocationManager.getGpsStatus(null);
            sats = status.getSatellites();
            Iterator<GpsSatellite> satI = sats.iterator();
            int satCount = 0;
            int satinfixcount = 0;
            while (satI.hasNext()) {
                GpsSatellite sat = satI.next();
                satCount++;
                //construct new satlist
                status_satlist += sat.getPrn() + ": " + sat.getSnr() + " dBm ";
                // Each line shows PRN, SNR and whether the satellite is used in the fix;
                // satinfixcount counts the used ones.
                if (sat.usedInFix()) {
                    status_satlist += "Tracking \n";
                    satinfixcount++;
                } else {
                    status_satlist += "Visible\n";
                }
            }
            // numsats here becomes the count of satellites listed; a later fix with a "satellites"
            // extra may replace it.
            numsats = satCount;
            numsatstracking = satinfixcount;
        }

        // GSA NMEA STRING
        // $GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39
        int satcount;
        // GSA and GSV are built only after the first satellite-status event has stored a list.
        if (sats != null) {
            String myGSA = "$GPGSA,";
            myGSA += "A,3,";
            // satcount starts at 1 and counts up past each PRN, so after k PRNs it is k+1 and the
            // padding loop adds the remaining empty ID fields.
            satcount = 1;
            for (final GpsSatellite satellite : sats) {
                // the sentence has twelve ID fields
                if (satcount > 12) break;
                myGSA += satellite.getPrn() + ",";
                satcount++;
            }
            // With 3 satellites satcount ends at 4, and the loop adds 9 commas, giving 12 ID
            // fields; with 12 or more the loop does not run.
            if (satcount <= 12) {
                for (int i = satcount; i <= 12; i++) {
                    myGSA += ",";
                }
            }
            // Mode A, fix type 3, and 1 for each of PDOP, HDOP and VDOP.
            myGSA += "1,1,1";
            myGSA = this.appendCheckSum(myGSA);
            // Sent in mode 3 until the first fix, and in modes 1 and 2 under the same rule as the
            // emulated fix sentences.
            if ((!status_hasFix && preferred_gps_mode == 3) || (preferred_gps_mode == 1 && !status_nativeNMEA) || preferred_gps_mode == 2) {
                sendNMEAString(myGSA);
            }
        }

        //GSV NMEA STRING, four satellites per line
        satcount = 1;
        // satremain counts down from numsats so that a last partial line can be recognised.
        int satremain = numsats;

        // The line count is ceil(numsats / 4); 6 satellites give 1.5 and so 2 lines, written in
        // every line's header.
        float stotalnum = numsats;
        float slines = stotalnum / 4;
        double slinesceil = Math.ceil(slines);
        // Zero satellites give a count of 0, and no line is sent since the loop has nothing to
        // iterate.
        int stotallines = (int) slinesceil;

        int currentline = 1;
        String myGSV = "$GPGSV,";
        myGSV += stotallines + ",";
        myGSV += currentline + ",";
        myGSV += numsats + ",";

        // Each satellite adds PRN, elevation, azimuth and SNR; after four, satcount is 5 and the
        // line is closed.
        if (sats != null) {
            for (final GpsSatellite satellite : sats) {
                myGSV += satellite.getPrn() + ",";
                myGSV += satellite.getElevation() + ",";
                myGSV += satellite.getAzimuth() + ",";
                myGSV += satellite.getSnr() + ",";
                satcount++;
                satremain--;
                if (satremain == 0 && satcount < 5) {
                    myGSV = this.appendCheckSum(myGSV);

                    if ((!status_hasFix && preferred_gps_mode == 3) || (preferred_gps_mode == 1 && !status_nativeNMEA) || preferred_gps_mode == 2) {
                        sendNMEAString(myGSV);
                        Log.d("oGSC","GSV1 " + status_hasFix + " " + preferred_gps_mode);
                    }
                }
                // The trailing comma is dropped before the checksum only on full lines; the
                // partial-line branch above keeps it.
                if (satcount >= 5) {
                    myGSV = myGSV.substring(0, myGSV.length() - 1);
                    myGSV = this.appendCheckSum(myGSV);
                    if ((!status_hasFix && preferred_gps_mode == 3) || (preferred_gps_mode == 1 && !status_nativeNMEA) || preferred_gps_mode == 2) {
                        sendNMEAString(myGSV);
                        Log.d("oGSC","GSV1 " + status_hasFix + " " + preferred_gps_mode);
                    }
                    // The next line gets the same total and satellite count with the line number
                    // increased, and satcount goes back to 1.
                    currentline++;
                    myGSV = "$GPGSV,";
                    myGSV += stotallines + ",";
                    myGSV += currentline + ",";
                    myGSV += numsats + ",";
                    satcount = 1;
                }
            }
        }
        // Void placeholders keep the receiving device supplied with valid, checksummed sentences
        // while there is no fix.
        if (sats != null) {
            //can't use current value from fix
            //so we need to generate out own utc
            DateFormat utcdateFormat = new SimpleDateFormat("HHmmss");
            // No fix time exists yet, so the current clock gives the time of day, as the comment
            // above says.
            utcdateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
            String myNMEA = "$GPRMC,";
            myNMEA += utcdateFormat.format(date) + ",";
            // Status V marks the RMC as void; the position, speed and course fields are all zero.
            myNMEA += "V,"; //status
            myNMEA += "0" + ","; //latitude
            myNMEA += "N,";
            myNMEA += "0" + ","; //longitude
            myNMEA += "E,";

            myNMEA += "0" + ",";
            myNMEA += "0" + ",";
            DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = new Date();
            myNMEA += dateFormat.format(date);
            myNMEA += ",0,W";
            myNMEA = this.appendCheckSum(myNMEA);
            // Only modes 1 and 2 send placeholders, and only until the first fix; mode 3 never
            // does.
            if (!status_hasFix && preferred_gps_mode < 3) {
                sendNMEAString(myNMEA);
            }
            //$GPGGA,000030,,,,,0,0,,,M,,M,,*5F
            String myGGA = "$GPGGA,";
            // date was reset to the current time just before, so GGA and RMC carry the same
            // second.
            myGGA += utcdateFormat.format(date);
            // Fix quality 0 marks the GGA as invalid; the remaining fields are zeros.
            myGGA += ",0,N,0,E,0,0,1,0,M,0,M,,";
            myGGA = this.appendCheckSum(myGGA);
            if (!status_hasFix && preferred_gps_mode < 3) {
                sendNMEAString(myGGA);
            }
        }
    }

    public void onNmeaReceived(long timestamp, String nmea) {

        // Mode 2 ignores raw sentences completely, so emulation stays active.
        if (preferred_gps_mode == 1 || preferred_gps_mode == 3) {
            // Raw sentences are forwarded only after the first fix; before that in mode 1 they are
            // dropped while the void placeholders go out.
            if (status_hasFix) sendNMEAString(nmea);
            // Setting this flag on every raw sentence stops the emulated GGA and RMC for the rest
            // of the process in modes 1 and 3.
            status_nativeNMEA = true;
            updateStatusDisplay();
        }
    }

    /**
     * Computes the NMEA checksum, XOR of every character after the leading "$", and returns the
     * sentence with "*", two uppercase hex digits and CRLF added.
     */
    public String appendCheckSum(String nmeaString) {
        char[] nmeachar = nmeaString.toCharArray();
        int nmeaint;
        int chk = 0x00;
        // Index 0 is skipped, since the "$" is not part of the checksum; the input must not
        // contain "*" yet.
        for (int i = 1; i < nmeachar.length; i++) {
            nmeaint = nmeachar[i];
            chk = chk ^ nmeaint;
        }
        // "$A" gives 0x41 and "41"; "$AB" gives 0x41^0x42 = 0x03, which is padded below to "03".
        String chk_s = Integer.toHexString(chk).toUpperCase();

        // Characters of the built sentences are below 0x80, so the XOR fits in two hex digits and
        // only a single digit needs padding.
        while (chk_s.length() < 2) {
            chk_s = "0" + chk_s;
        }
        // CRLF ends each sentence, so the bytes can be written as they are, one sentence per line.
        nmeaString += "*" + chk_s + "\r\n";
        return nmeaString;
    }

    public void sendNMEAString(String nmeaString) {
        // Sentences produced while disconnected are dropped and do not count toward the limit.
        if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
            // A registered copy always writes, but still counts up limit_nmeaCount.
            if (isRegistered) {
                byte[] send = nmeaString.getBytes();
                mChatService.write(send);
                // The count grows on every write, so a later change to registration in this
                // process is judged on the full count.
                limit_nmeaCount++;
            } else
            //limit until reboot
            if (limit_nmeaCount < limit_nmeaMax) {
                byte[] send = nmeaString.getBytes();
                mChatService.write(send);
                limit_nmeaCount++;
            } else {
                // After the limit, every further sentence rewrites and shows this notice, while
                // the dialog below appears only once per process.
                TextView trialmsg = (TextView) findViewById(R.id.TextView05);
                trialmsg.setText("***Trial time limit reached: GPS output disabled.");
                trialmsg.setVisibility(TextView.VISIBLE);
                // hasseen_trialmsg is an in-memory field, so the dialog appears again after a
                // restart.
                if (!hasseen_trialmsg) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Trial Time-Limit Reached");

                    View myview = LayoutInflater.from(this).inflate(R.layout.trialmsg, null);
                    builder.setView(myview);

                    // Quit finishes the activity, Unlock opens UnlockActivity, and Buy License
                    // opens the companion's store page and then kills the process.
                    builder.setCancelable(true)
                            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            })

                            .setNeutralButton("Unlock", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //unlock code option
                                    Intent i = new Intent(BluetoothChat.this, UnlockActivity.class);
                                    startActivity(i);
                                }
                            }).setPositiveButton("Buy License", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //open market
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.valnovia.btgps_aml"));
                            startActivity(marketIntent);
                            // The process is killed right after the store page is requested, so
                            // that activity runs without this one behind it.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });


                    AlertDialog alert = builder.create();
                    alert.show();
                    // The flag is set as soon as the dialog is shown, whatever button is pressed
                    // later.
                    hasseen_trialmsg = true;
                }
            }
        }
    }

    //MD5
    public boolean testHash() {
        // The expected value is tied to this device: its ANDROID_ID plus myPepper, hashed with
        // hash(..., "md5").
        String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceid += myPepper;
        // Without a stored hash the default "none" is compared, which is never a hex digest.
        String prefHash = myPreferences.getString("unlockhash", "none");
        String mymd5 = "";
        try {
            mymd5 = hash(deviceid, "md5");
        } catch (Exception e) {
        }
        // A plain string comparison; the stored value must use the same lowercase hex and the same
        // padding that hash() produces.
        boolean there = prefHash.equals(mymd5);

        if (there) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hashes the bytes of text in the default charset with the named MessageDigest algorithm and
     * returns lowercase hex; an unknown algorithm throws NoSuchAlgorithmException.
     */
    public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes());
        // Signum 1 makes the digest a positive number, so the hex has no minus sign; leading zero
        // bytes leave no digits.
        BigInteger bigInt = new BigInteger(1, hash);
        // A 16-byte MD5 whose first byte is 0x0a gives 31 hex digits here; the check below adds
        // "0" to make 32.
        String result = bigInt.toString(16);

        // Pad to an even number of hex digits
        if (result.length() % 2 != 0) {
            return "0" + result;
        }

        return result;
    }

    /**
     * Rebuilt on each satellite-status event; the display shows the satellite line only after it
     * holds something.
     */
    String status_satlist = "";

    /**
     * Marks the help as seen before showing it, so the quick start does not open again even if the
     * dialog is dismissed at once.
     */
    public void showHelpDialog() {
        SharedPreferences.Editor prefEditor;
        // commit writes synchronously, so the flag is stored before the dialog appears.
        prefEditor = myPreferences.edit();
        prefEditor.putBoolean("hasSeenQuickStartHelp", true);
        prefEditor.commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quick Start:");

        // The quick-start content comes from a layout; Detailed Help opens a web page with
        // ACTION_VIEW.
        View myview = LayoutInflater.from(this).inflate(R.layout.maingui, null);
        builder.setView(myview);

        builder.setCancelable(true)
                .setNegativeButton("Close Help", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                })

                .setPositiveButton("Detailed Help", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myBrowser = new Intent(Intent.ACTION_VIEW);
                        String myURIString = "http://www.maker.example/btgps";
                        Uri helpUri = Uri.parse(myURIString);
                        myBrowser.setData(helpUri);
                        startActivity(myBrowser);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows the rate fields and the two radio groups filled from the current fields. Apply stores
     * the choices in the fields and preferences, then restarts location updates through
     * lmRestarter.
     */
    public void showAdvSetDialog() {
        getApplicationContext();

        View MAView = LayoutInflater.from(this).inflate(R.layout.advset, null);
        // The fields are prefilled with the current values, so pressing Apply unchanged keeps the
        // same rates.
        final EditText min_delay = MAView.findViewById(R.id.EditText01);
        final EditText min_distance = MAView.findViewById(R.id.EditText02);
        min_delay.setText(Long.toString(update_min_delay));
        min_distance.setText(Float.toString(update_min_distance));
        //radio buttons
        final RadioGroup mRGNMEA_Behavior = MAView.findViewById(R.id.RadioGroup01);
        // A mode other than 1 to 3 leaves no button checked, and Apply then keeps the mode
        // unchanged.
        switch (preferred_gps_mode) {
            case 1:
                mRGNMEA_Behavior.check(R.id.RadioButton01);
                break;
            case 2:
                mRGNMEA_Behavior.check(R.id.RadioButton02);
                break;
            case 3:
                mRGNMEA_Behavior.check(R.id.RadioButton03);
                break;
        }
        // Source 1 maps to radio0 and source 2 to radio1, the same mapping Apply reads back.
        final RadioGroup mRG_Location_Source = MAView.findViewById(R.id.RadioGroup2);
        switch (preferred_location_source) {
            case 1:
                mRG_Location_Source.check(R.id.radio0);
                break;
            case 2:
                mRG_Location_Source.check(R.id.radio1);
                break;
        }
        // The help dialog is built once here and shown from the Help button, so it can be reopened
        // with each press.
        final AlertDialog.Builder hbuilder = new AlertDialog.Builder(this);
        hbuilder.setTitle("Advanced Settings Help:");

        View myhview = LayoutInflater.from(this).inflate(R.layout.advhelp, null);
        hbuilder.setView(myhview);

        hbuilder.setCancelable(true)
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // The Help button's handler shows this dialog; on some platform versions a neutral button
        // also closes the settings dialog.
        final AlertDialog halert = hbuilder.create();

        // The settings dialog holds MAView, so the Apply handler reads values from the same
        // widgets that were prefilled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Advanced Settings:");

        builder.setView(MAView);

        builder.setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })

                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    // Writes all choices to one editor and commits once before restarting, so the
                    // stored values and the fields match when updates start again.
                    public void onClick(DialogInterface dialog, int id) {
                        //lets read stuff
                        SharedPreferences.Editor prefEditor;
                        prefEditor = myPreferences.edit();


                        // With nothing checked no case matches, and both the field and the stored
                        // mode stay as they were.
                        switch (mRGNMEA_Behavior.getCheckedRadioButtonId()) {
                            case R.id.RadioButton01:
                                preferred_gps_mode = 1;
                                prefEditor.putInt("preferred_gps_mode", 1);
                                break;
                            case R.id.RadioButton02:
                                preferred_gps_mode = 2;
                                prefEditor.putInt("preferred_gps_mode", 2);
                                break;
                            case R.id.RadioButton03:
                                preferred_gps_mode = 3;
                                prefEditor.putInt("preferred_gps_mode", 3);
                                break;
                        }
                        // Input that is empty or not a number becomes 0, which means no limit.
                        Long myLong;
                        try {
                            // the string to Long conversion
                            myLong = Long.parseLong(min_delay.getText().toString());
                        } catch (NumberFormatException e) {
                            // A value of 0 means no minimum delay.
                            myLong = (long) 0.0;
                        }
                        Float myFloat;
                        try {
                            // the string to float conversion
                            myFloat = Float.parseFloat(min_distance.getText().toString());
                        } catch (NumberFormatException e) {
                            myFloat = (float) 0.0;
                        }
                        // The fields change before lmRestarter runs, since it reads them to
                        // request updates.
                        update_min_delay = myLong;
                        update_min_distance = myFloat;
                        prefEditor.putLong("update_min_delay", myLong);
                        prefEditor.putFloat("update_min_distance", myFloat);

                        // Only a real switch of provider counts as a change, which makes
                        // lmRestarter re-register the status and NMEA listeners.
                        Boolean mRGLS_hasChanged = false;
                        switch (mRG_Location_Source.getCheckedRadioButtonId()) {
                            case R.id.radio0:
                                if (preferred_location_source != 1) {
                                    mRGLS_hasChanged = true;
                                }
                                preferred_location_source = 1;
                                prefEditor.putInt("preferred_location_source", 1);
                                break;
                            case R.id.radio1:
                                if (preferred_location_source != 2) {
                                    mRGLS_hasChanged = true;
                                }
                                preferred_location_source = 2;
                                prefEditor.putInt("preferred_location_source", 2);
                                break;
                        }

                        // Committed before restarting, so the new source and rates are already
                        // stored if the restart fails.
                        prefEditor.commit();
                        dialog.cancel();
                        // Called even when nothing changed, so the new rates always take effect.
                        lmRestarter(mRGLS_hasChanged);

                    }
                }).setNeutralButton("Help", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                halert.show();
            }
        })

        ;

        AlertDialog alert = builder.create();
        alert.show();


    }

    /**
     * Applies the current source and rates to the location manager and resets the fix flag. A
     * changed source first removes every listener and gets a fresh manager, then adds the status
     * and NMEA listeners back.
     */
    private void lmRestarter(Boolean sourceChanged) {
        // Removing updates, status and NMEA listeners together keeps the old provider from
        // delivering to this activity while the new one starts.
        if (sourceChanged) {
            myLocationManager.removeGpsStatusListener(this);
            myLocationManager.removeNmeaListener(this);
            myLocationManager.removeUpdates(this);
            // The field is null only between these lines; callbacks arriving in between would find
            // it null.
            myLocationManager = null;
            System.gc();
            myLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        //now start
           if(preferred_location_source == 1) { //GPS
            // Without a source change this call is made on the manager that already holds this
            // listener, with the new rate values.
            myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, update_min_delay, update_min_distance, this);
        } else {   //Network
            myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_min_delay, update_min_distance, this);
        }

        // Re-adding only after a change matches the removal above, so an unchanged source keeps
        // one registration each.
        if (sourceChanged) {
            myLocationManager.addGpsStatusListener(this);
            myLocationManager.addNmeaListener(this);
        }

        // Cleared so the display shows waiting and the void placeholders start again until a new
        // first-fix event.
        status_hasFix = false;

        // Refreshes the status lines with the new source and rates.
        updateStatusDisplay();
    }

    /**
     * Checks this package's signing certificates: anything other than exactly one signature kills
     * the process, and when no signature hash code equals sigd or sigp, isRegistered is set to
     * false.
     */
    protected void sc() {
        boolean sp = false;

        // GET_SIGNATURES fills PackageInfo.signatures, which is read below.
        PackageManager myPM = getPackageManager();
        PackageInfo myPI = null;
        try {
            myPI = myPM.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package cannot be found the process is killed, and myPI stays null for the
            // rest of the method.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        if (myPI != null) {
            Signature[] mySigs = myPI.signatures;
            // Exactly one signing certificate is required; the loop below runs only if the kill
            // has not already ended the process.
            if (mySigs.length != 1) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // Signature.hashCode is compared with both constants, and either one is enough for sp.
            for (int i = 0; i < mySigs.length; i++) {

                if (mySigs[i].hashCode() == this.sigd) {
                    sp = true;
                }
                if (mySigs[i].hashCode() == this.sigp) {
                    sp = true;
                }
            }
        }

        // Only clears registration; a matching signature never sets it to true.
        if (!sp) {
            isRegistered = false;
        }
    }
}
