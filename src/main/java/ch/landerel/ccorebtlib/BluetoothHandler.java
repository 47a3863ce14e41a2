/*
 * Handles Bluetooth LE scanning and the GATT connection to one device, and reports every state
 * change to the rest of the app as local broadcasts. startScan and stopScan drive scanLeDevice,
 * which uses the Lollipop scanner with a service-UUID filter or the older adapter scan; both
 * deliver results to the LeScanCallback given to the constructor. connectToBtAddr posts
 * connectGatt to the main looper, and mGattCallback then tracks mConnectionState, starts the
 * packet handler once connected, retries or reports failures, and forwards reads, writes and
 * notifications to it. connectToBtAddr needs startScan to have run first, because only startScan
 * sets mBluetoothAdapter.
 */
package ch.landerel.ccorebtlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BluetoothHandler {



    //CCORE
    static final byte[] BLE_CCORE_BT_SERVICE_UUID_BYTES = new byte[]{62, 87, (byte) 243, 39, (byte) 243, (byte) 207, (byte) 244, (byte) 181, (byte) 192, 68, (byte) 224, 4, (byte) 176, (byte) 204, 70, 29};
    /**
     * Service UUID used as the only Lollipop scan filter, so only advertisements carrying it reach
     * the scan callback.
     */
    private static final UUID BLE_CCORE_BT_SERVICE_UUID = new UUID(2109598531837772992L, -5335411015272933570L);
    /**
     * Broadcast for connection failures; bleConnectionError sends the same action string, and
     * runOnInvalidIncVal sends this constant.
     */
    public static final String ACTION_CONNECTION_ERROR = "ch.landerel.carsharing.ccorebtlib.action004";

    private final Logger logger = Logger.getDefault();

    private static final String TAG = "BluetoothHandler";

    /**
     * Caller's callback; it receives results from both scan paths, directly below Lollipop and
     * through the mScanCallback adapter from Lollipop on.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Stays null below Lollipop, where only the adapter scan with mLeScanCallback is used.
     */
    private ScanCallback mScanCallback;
    private BleLayerPacketHandler bleLayerPacketHandler;

    private Context context;

    /**
     * Given to the packet handler to run; it logs and broadcasts ACTION_CONNECTION_ERROR, so
     * listeners treat it like any other connection failure.
     */
    private final Runnable runOnInvalidIncVal = new Runnable() {
        @Override
        public void run() {
            logger.e(TAG, "ConnectionError because of invalid Inc Value...");
            broadcastUpdate(ACTION_CONNECTION_ERROR);
        }
    };

    BluetoothHandler(BluetoothAdapter.LeScanCallback mLeScanCallback, BleLayerPacketHandler.CCore_Command_Handler coreCommandHandler, BleLayerPacketHandler.CCore_BT_Command_Handler btCommandHandler, BleLayerPacketHandler.CCBT_State_Changed_Handler stateChangedHandler, Context context) {

        this.mLeScanCallback = mLeScanCallback;
        this.context = context;

        // ScanCallback exists only from Lollipop, so the adapter is built only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        byte[] record;
                        // A result can come without a scan record; the NullPointerException is
                        // caught and an empty record passed on, so the device is still reported.
                        try {
                            record = result.getScanRecord().getBytes();
                        } catch (NullPointerException ex) {
                            logger.e(TAG, "Could not add car because scanRecord was null!!");
                            record = new byte[0];
                        }
                        // Converts the newer result into the older three-argument form, so callers
                        // handle a single callback shape on every platform level.
                        mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), record);
                    }
                }
            };
        }

        // The packet handler gets the caller's command and state handlers plus the invalid IncVal
        // runnable; this class only feeds it GATT events.
        bleLayerPacketHandler = new BleLayerPacketHandler(this.context, coreCommandHandler, btCommandHandler, stateChangedHandler, runOnInvalidIncVal);
    }

    /**
     * Runs after each read, write and notification: an empty send queue drops to balanced
     * priority, more than four queued items raise it to high, and one to four leave it unchanged.
     * Example: a queue of 5 requests HIGH, a later queue of 0 requests BALANCED; setPriority skips
     * a request equal to the current level.
     */
    private void adjustConnectionSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bleLayerPacketHandler.isAppLayerConnected()) {
                if (bleLayerPacketHandler.getQueueLength() == 0) {
                    setPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                } else if (bleLayerPacketHandler.getQueueLength() > 4) {
                    setPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }
        }
    }

    /**
     * Asks the app by broadcast to disconnect and then connect the current device again; used for
     * the status 133 retries.
     */
    private void bleConnectionReconnect() {
        broadcastUpdate("ch.landerel.carsharing.COMMAND_DISCONNECT_ACTUAL_CAR");
        broadcastUpdate("ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR");
    }

    /**
     * Set only by startScan; stopScan, scanLeDevice and connectToBtAddr all depend on it.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Holds BluetoothProfile state constants; written by the disconnect path, the posted connect
     * task and the GATT callback, and read to make repeated connect or disconnect requests answer
     * with the current state.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Makes a second start or a stop without a running scan a no-op.
     */
    private boolean mScanning = false;

    /**
     * Returns true only when a scan was requested. It returns false when there is no adapter, the
     * GPS provider is off or Bluetooth is off, after asking the app by broadcast to enable the
     * missing one; GPS is checked first, so with both off only the GPS request goes out.
     */
    boolean startScan() {

        logger.i(TAG, "starting BLE scan");

        // The adapter is fetched again on every start, from the system BluetoothManager.
        mBluetoothAdapter = null;

        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            logger.e(TAG, "Could not get BT Adapter to start scan...");
            return false;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {
            askForEnableGPS();
            return false;
        }

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            askForEnableBLE();
            return false;
        } else {
            scanLeDevice(true);
            return true;
        }
    }

    /**
     * Once setIsClosing sets it, the enable requests are no longer broadcast; nothing clears it
     * again.
     */
    private Boolean closingApp = false;

    void setIsClosing() {
        closingApp = true;
    }

    private void askForEnableBLE() {

        if (!closingApp) {
            logger.i(TAG, "Asking for enabling BLE");
            broadcastUpdate("ch.landerel.carsharing.COMMAND_ENABLE_BLE");
        }
    }

    private void askForEnableGPS() {

        if (!closingApp) {
            logger.i(TAG, "Asking for enabling GPS");
            broadcastUpdate("ch.landerel.carsharing.COMMAND_ENABLE_GPS");
        }
    }

    /**
     * LocalBroadcastManager keeps these broadcasts inside the app process.
     */
    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdate(final Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Returns false only if startScan never obtained an adapter; otherwise the stop is requested,
     * and it does nothing when no scan is running.
     */
    boolean stopScan() {
        logger.i(TAG, "stopping scan");

        if (mBluetoothAdapter == null) {
            return false;
        } else {
            scanLeDevice(false);
            return true;
        }
    }

    /**
     * Chooses the scanner by platform level; mScanning makes a repeated start or stop do nothing
     * on both paths.
     */
    private void scanLeDevice(final boolean enable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            BluetoothLeScanner mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

            if (enable) {
                if (!mScanning) {
                    mScanning = true;
                    // A single filter on the service UUID limits results to matching devices.
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    builder.setServiceUuid(new ParcelUuid(BLE_CCORE_BT_SERVICE_UUID));

                    filters.add(builder.build());

                    ScanSettings.Builder settings = new ScanSettings.Builder();
                    // Low latency with zero report delay delivers each match at once rather than
                    // in batches.
                    settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    settings.setReportDelay(0);
                    // These settings exist only from Marshmallow: report every advertisement,
                    // match aggressively and allow the maximum matches per filter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                        settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    }

                    // startScan has already checked that the adapter is enabled before this start
                    // path runs.
                    mLEScanner.startScan(filters, settings.build(), mScanCallback);
                    logger.i(TAG, "start scan api >= 21");
                }
            } else {
                if (mScanning) {
                    mScanning = false;
                    // There is no scanner while Bluetooth is off, and so no scan left to stop.
                    if (mLEScanner != null) mLEScanner.stopScan(mScanCallback);
                    logger.i(TAG, "stop scan api >= 21");
                }
            }
        } else {
            if (enable) {
                if (!mScanning) {
                    mScanning = true;
                    // The older call takes no filter, so every LE advertiser is reported to
                    // mLeScanCallback.
                    boolean res = mBluetoothAdapter.startLeScan(mLeScanCallback);
                    logger.i(TAG, "start scan api < 21 returned " + res);
                }
            } else {
                if (mScanning) {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    logger.i(TAG, "stop scan api < 21");
                }
            }
        }
    }

    /**
     * Sends the same action string as ACTION_CONNECTION_ERROR.
     */
    private void bleConnectionError() {
        broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
    }

    /**
     * Static, so the open GATT is shared by every instance; set by the posted connect task and
     * cleared after close.
     */
    private static BluetoothGatt mBluetoothGatt;

    /**
     * Every path ends with a state broadcast: DISCONNECTED when already disconnected,
     * DISCONNECTING otherwise. Only when a GATT is open does it disconnect, close and switch the
     * state to DISCONNECTING; the transport and queue reset runs on all paths past the two early
     * returns.
     */
    void disconnectActualCar() {

        logger.i(TAG, "---Disconnect act car called");

        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
            logger.i(TAG, "---BT Device is disconnected, nothing todo...");

            Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
            intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_DISCONNECTED);
            broadcastUpdate(intent);

            return;
        }

        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTING) {
            logger.i(TAG, "---BT Device is disconnecting, nothing todo...");

            Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
            intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_DISCONNECTING);
            broadcastUpdate(intent);

            return;
        }

        if (mBluetoothGatt != null) {
            logger.i(TAG, "---Disconnect initiated...");

            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            // DISCONNECTING marks the disconnect as requested, so the callback closes instead of
            // reconnecting when DISCONNECTED arrives.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
        }

        // Clears the IncVal invalid flag, sets a new outgoing IncVal and empties the packet queue,
        // the same reset connectToBtAddr does before connecting.
        TransportLayerPacket.setIncValInValid(false);
        TransportLayerPacket.setNewIncValOut();
        bleLayerPacketHandler.clear();

        Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
        intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_DISCONNECTING);
        broadcastUpdate(intent);
    }

    /**
     * Static flag set while a connect is posted but not yet run, so a second call in that window
     * only logs.
     */
    private static boolean alreadyConnecting = false;

    /**
     * When connected it rebroadcasts CONNECTED and the app-layer-connected action; when connecting
     * it rebroadcasts CONNECTING. A null or empty address only logs. Otherwise it resets transport
     * state and posts connectGatt with autoConnect false, so mConnectionState becomes CONNECTING
     * only when the posted task runs.
     */
    void connectToBtAddr(final String actCarBtAddr) {

        int BTConnectionState = mConnectionState;

        logger.i(TAG, "---connect to actCar called");

        //If app is already connected...
        if (BTConnectionState == BluetoothProfile.STATE_CONNECTED) {
            logger.i(TAG, "---Already connected, nothing todo");

            Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
            intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_CONNECTED);
            broadcastUpdate(intent);

            broadcastUpdate("ch.landerel.carsharing.ACTION_APP_LAYER_WAS_CONNECTED");

            return;
        }

        //If app is already connecting...
        if (BTConnectionState == BluetoothProfile.STATE_CONNECTING) {
            logger.i(TAG, "---Already connecting, nothing todo");

            Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
            intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_CONNECTING);
            broadcastUpdate(intent);

            return;
        }

        if (actCarBtAddr != null && !"".equals(actCarBtAddr)) {

            if (!alreadyConnecting) {
                logger.i(TAG, "---connect initiated...");

                TransportLayerPacket.setIncValInValid(false);
                TransportLayerPacket.setNewIncValOut();
                bleLayerPacketHandler.clear();

                // Uses the adapter from startScan; getRemoteDevice throws IllegalArgumentException
                // for a malformed address.
                final BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(actCarBtAddr);

                if (bluetoothDevice != null) {

                    Handler mHandler = new Handler(context.getMainLooper());

                    alreadyConnecting = true;

                    // The connect runs on the main looper; the GATT, the CONNECTING state and its
                    // broadcast are set there before the flag is cleared.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);

                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
                            intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", BluetoothProfile.STATE_CONNECTING);
                            broadcastUpdate(intent);
                            alreadyConnecting = false;
                        }
                    });
                } else {
                    logger.e(TAG, "Could not connect because BT device is null.");
                }
            } else {
                logger.i(TAG, "---already connecting");
            }
        } else {
            logger.e(TAG, "---act car was null!!");
        }
    }

    /**
     * Counts consecutive status 133 retries; reset by any successful state change, by another
     * error status and when the limit is reached.
     */
    private int reconnectCounter = 0;

    /**
     * Receives all GATT events; each failed status except the 133 retry is reported as a
     * connection error broadcast.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int apiStatus, int newConnectionState) {
            super.onConnectionStateChange(gatt, apiStatus, newConnectionState);

            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {

                // Any successful status change ends a 133 retry series.
                reconnectCounter = 0;

                logger.i(TAG, "---Connection apiState changed: " + newConnectionState);
                int oldConnectionState = mConnectionState;
                mConnectionState = newConnectionState;
                // A fresh connect and a repeated CONNECTED report both request high priority and
                // start the packet handler on the current GATT.
                if (newConnectionState == BluetoothProfile.STATE_CONNECTED) {

                    if (oldConnectionState == BluetoothProfile.STATE_CONNECTING) {
                        logger.i(TAG, "Connected to GATT server.");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Cleared so setPriority does not skip HIGH as unchanged when the last
                            // link already had it.
                            actualPriority = -1;
                            setPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }

                        bleLayerPacketHandler.start(mBluetoothGatt);
                    } else if (oldConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        logger.i(TAG, "---was already connected");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            actualPriority = -1;
                            setPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }

                        bleLayerPacketHandler.start(mBluetoothGatt);
                    } else {
                        logger.e(TAG, "Connected but was not connecting!! Removing act car...");
                        // A connection that was neither being made nor already up is reported with
                        // a separate action and the packet handler is not started.
                        broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action005");
                    }
                } else if (newConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    logger.i(TAG, "BLE Disconnected");

                    // A disconnect that was not requested through disconnectActualCar starts a
                    // reconnect. The existing GATT object is reused when it is still open, and
                    // the link counts as connecting again. Otherwise a fresh connect is requested
                    // by broadcast.
                    if (oldConnectionState != BluetoothProfile.STATE_DISCONNECTING) {
                        //fire reconnect...
                        logger.i(TAG, "reconnecting, because no disconnection was fired...");

                        if (mBluetoothGatt != null) {
                            logger.i(TAG, "Using old GATT");

                            mBluetoothGatt.connect();
                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                        } else {
                            logger.i(TAG, "Using new GATT");

                            broadcastUpdate("ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR");
                        }
                    } else {
                        // After a requested disconnect the GATT is closed here if it is still
                        // open.
                        if (mBluetoothGatt != null) {
                            logger.i(TAG, "Disconnected from gatt, closing now");

                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                    }
                }

                // Every successful status change, including the reconnect cases, is broadcast with
                // the new state.
                Intent intent = new Intent("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
                intent.putExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", newConnectionState);
                broadcastUpdate(intent);

            } else {
                logger.e(TAG, "onConnectionStateChanged received: " + apiStatus);

                // Status 133: retry by reconnecting, up to a fixed number of times
                if (apiStatus == 133 && reconnectCounter < 50) {

                    logger.w(TAG, "Reconnecting... ReconnectCount: " + reconnectCounter);
                    // Example: with no success in between, counters 0 to 49 give fifty retries;
                    // the next 133 finds 50, so the counter resets to 0 and a connection error is
                    // reported.
                    bleConnectionReconnect();
                    reconnectCounter++;
                } else {
                    reconnectCounter = 0;
                    bleConnectionError();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int apiStatus) {
            super.onServicesDiscovered(gatt, apiStatus);

            logger.i(TAG, "GATT Services discovered");

            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {
                bleLayerPacketHandler.onServicesDiscovered(gatt);
            } else {
                logger.e(TAG, "onServicesDiscovered received: " + apiStatus);
                bleConnectionError();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int apiStatus) {
            super.onCharacteristicRead(gatt, characteristic, apiStatus);

            logger.i(TAG, "on Characteristic read");

            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {


                // The UUID and hex dump are only logged; the packet handler receives the
                // characteristic itself.
                String uuid = characteristic.getUuid().toString();
                characteristic.getStringValue(0);
                byte[] data = characteristic.getValue();
                String dataString = bytesToHex(data);

                logger.i(TAG, "UUID: " + uuid);
                logger.i(TAG, "Hex: " + dataString);

                bleLayerPacketHandler.onCharacteristicRead(characteristic);

                // Each completed read, write and notification re-evaluates the priority from the
                // queue length.
                adjustConnectionSpeed();
            } else {
                logger.e(TAG, "received onCharacteristicRead with apiState: " + apiStatus);
                bleConnectionError();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int apiStatus) {
            super.onCharacteristicWrite(gatt, characteristic, apiStatus);

            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {
                // Only the first byte of the value is logged, read as unsigned.
                logger.i(TAG, "wrote characteristic " + characteristic.getUuid().toString() +
                        "\nnew val: " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));


                bleLayerPacketHandler.onCharacteristicWrite(characteristic);

                adjustConnectionSpeed();
            } else {
                logger.e(TAG, "onCharacteristicWrite received apiState: " + apiStatus);
                bleConnectionError();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            logger.i(TAG, "Characteristic changed " + characteristic.getUuid().toString() +
                    ": " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

            // Notifications go to the packet handler with no status check, since this callback
            // carries none.
            bleLayerPacketHandler.onCharacteristicChanged(characteristic);

            adjustConnectionSpeed();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int apiStatus) {
            super.onDescriptorWrite(gatt, descriptor, apiStatus);

            // Success is signalled to the packet handler without the descriptor; failure becomes a
            // connection error.
            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {
                logger.i(TAG, "Wrote characteristic descriptor");

                bleLayerPacketHandler.onDescriptorWrite();
            } else {
                logger.e(TAG, "onDescriptorWrite received apiState: " + apiStatus);
                bleConnectionError();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int apiStatus) {
            super.onReadRemoteRssi(gatt, rssi, apiStatus);

            if (apiStatus == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful RSSI read reaches the packet handler.
                bleLayerPacketHandler.onReadRemoteRssi(rssi);
            } else {
                logger.e(TAG, "onReadRemoteRssi received apiState: " + apiStatus);
                bleConnectionError();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: 0x3F gives "3F" and -1 gives
     * "FF", because masking with 0xFF keeps negative bytes from indexing out of range. An empty
     * array gives an empty string.
     */
    @Nullable
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Passes the packet and its priority flag straight to the packet handler's queue.
     */
    void enqueueBleLayerPacket(BleLayerPacket bleLayerPacket, boolean sendWithHighPriority) {
        bleLayerPacketHandler.enqueueItem(bleLayerPacket, sendWithHighPriority);
    }

    /**
     * -1 means no known level; it equals none of the three priority constants, so the next valid
     * request is always sent.
     */
    private int actualPriority = -1;

    /**
     * Sends a request only from Lollipop, only for the three known levels, only when the level
     * differs from the last granted one and only while a GATT exists. A refused request resets the
     * stored level to -1 so the same level is tried again next time.
     */
    public void setPriority(final int priority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (actualPriority == priority) {
                return;
            }

            if (priority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                    || priority == BluetoothGatt.CONNECTION_PRIORITY_BALANCED
                    || priority == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {

                if (mBluetoothGatt != null) {

                    boolean success = mBluetoothGatt.requestConnectionPriority(priority);

                    if (success) {
                        actualPriority = priority;
                        logger.i(TAG, "BLE Connection Priority set to " + actualPriority);
                    } else {
                        actualPriority = -1;
                        logger.e(TAG, "Could not init connection priority update!!");
                    }
                }
            }
        }
    }
}
