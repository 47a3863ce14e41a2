/*
 * Runs an Android bound service that drives one car unit over Bluetooth Low Energy: it scans for
 * advertising units, connects to the chosen actual car, answers a nonce challenge to authenticate,
 * and sends door, reservation, card and trip-data commands. Commands arrive as local broadcasts
 * handled by one receiver, which dispatches on the action string to private helpers that queue
 * packets on the AppLayerPacketManager. Replies come back through BleLayerPacketHandler callbacks
 * or broadcasts, are checked and decoded, and become result broadcasts that carry the caller's
 * request id. Setup has two phases: onCreate builds the callbacks and key buffers and opens the
 * database in the background, and the handlers and the receiver exist only once that finishes. The
 * user id, derived key, IV and backend URLs are static, so every instance shares them.
 */
package ch.landerel.ccorebtlib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import ch.landerel.ccorebtlib.proto203.Memdump;
import ch.landerel.ccorebtlib.proto203.MemdumpFactory;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;

public class CCoreBtService extends Service {

    private final static String TAG = "CCoreBT-Service";
    private final Logger logger = Logger.getDefault();

    // Binder given to clients
    private final IBinder CCoreBinder = new LocalBinder();

    /**
     * Stays null until the background database open completes in dbIsReady, so each use is guarded
     * or reached only through the receiver, which is also registered there.
     */
    @Nullable
    private InformationHandler informationHandler;
    private ReservationSystemDBHelper mDbHelper;
    private BluetoothHandler bluetoothHandler;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BleLayerPacketHandler.CCore_Command_Handler CCore_command_handler;
    private BleLayerPacketHandler.CCore_BT_Command_Handler  cCore_bt_command_handler;
    private BleLayerPacketHandler.CCBT_State_Changed_Handler ccbt_state_changed_handler;
    private AppLayerPacketManager appLayerPacketManager;
    private IntentFilter mIntentFilter;
    /**
     * Last value passed to setAppState; it is kept to one byte (0 to 255) because setAppState
     * rejects anything outside that range before storing it.
     */
    private int appState;
    private final int APP_STATE_SUCCESS = 0;
    private final int CCBT_STATE_SUCCESS = 0;
    private final int CMD_CCBT_GET_TEMPORARY_KEY = 0;
    private final int CMD_CCBT_SEND_CODE = 1;
    private final int CMD_CCBT_GET_VERIFICATION_STATE = 2;
    private final int CMD_CC_GET_DOOR_UPDATE = 0x81;
    private final int CMD_CC_SEND_START_RESERVATION = 0x82;
    private final int CMD_CC_GET_START_VERIFICATION = 0x83;
    private final int CMD_CC_GET_CAR_STATISTICS = 0x84;
    private final int CMD_CC_SEND_CAR_STATISTICS_REQUEST = 0x85;
    private final int CMD_CC_SEND_CAR_STATISTICS_SUBSCRIPTION = 0x86;
    /**
     * Both URLs are static and stay null until setUserOrg receives a non-null key; UpdateTask and
     * UploadLogTask take whichever value is current when they are constructed.
     */
    private static String ble_channel_url;
    private static String log_url;
    /**
     * The first half of the SHA-256 of the raw user id; it is compared against the user id inside
     * each nonce request from the unit.
     */
    private static byte[] userID;
    private static byte[] userIdOrigin;
    private static String userIdOriginString;
    private static String userOrgOriginString;
    /**
     * The second half of the same SHA-256 hash as userID; init allocates it and setUserID(byte[])
     * overwrites it in place.
     */
    private static byte[] aesKey;
    private static byte[] initVec;
    private static byte[] nonce;

    /**
     * Built in init and attached to every nonce answer, so it runs if the unit sends no
     * authentication result within 10 seconds; it goes through the same connection-error broadcast
     * as the other failure paths.
     */
    Runnable responseTimeout;

    long TEMP_startTime = 0;
    long TEMP_stopTime = 0;
    int TEMP_measurements = 0;

    /**
     * Created on the thread that constructs the service, so the timeout runnable is posted to and
     * runs on that thread's looper.
     */
    private Handler transportLayerTimeoutHandler = new Handler();
    /**
     * Posted for ConnectionTimeout milliseconds when a connect starts. It is removed on a
     * connection-state change, on ready-for-auth, on app-layer-connected, and on disconnect,
     * delete or error, so it fires only when none of these arrives in time.
     */
    private Runnable transportLayerTimeout = new Runnable() {
        @Override
        public void run() {

            logger.e(TAG, "Disconnecting actual car because of BLE timeout error!");
            broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
        }
    };

    /**
     * Milliseconds before transportLayerTimeout fires, that is 26 seconds from the connect
     * request.
     */
    private final int ConnectionTimeout = 26000;
    int[] TEMP_classDiagramm = new int[30];

    public static String getUserOrgOriginString() {
        return userOrgOriginString;
    }

    /* -- Ausgabe von Broadcasts -- */
    private void broadcastUpdate(final Intent intent){
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

/**
 * Re-adds the currently connected car to the nearby list, which a scan start or a car change
 * clears. A copy is built from the actual car's name, address, organisation and car id, and it is
 * added only while the last reported BLE state is STATE_CONNECTED.
 */
private void addConnectedCarToNearbyCars(){
    if (informationHandler == null)
        return;
    // should be called on ble connection state change
    Car car = informationHandler.getActualCar();
    if (car == null){
        // no actual car
        return;
    }
    // bleConnectionState holds the last state from ACTION_BLE_CONNECTION_STATE_CHANGED and is 0
    // before any such broadcast, so nothing is added before the first report.
    if (bleConnectionState != BluetoothProfile.STATE_CONNECTED){
        // car is not connected, it does not have to be added to the nearBy list
    } else {
        Car myCar = new Car(car.getCarName(),
                car.getBtAddress(),
                car.getOrganisation(),
                car.getOrganisationCarId());
        if (informationHandler != null)
            informationHandler.updateAddCar(myCar);
    }
}

    /**
     * Current wall-clock time in epoch milliseconds; used as the timestamp of transactions stored
     * for the unit.
     */
    private long timeNow(){
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
    }

    /**
     * Milliseconds that a door or reservation command waits for its answer before its timeout
     * runnable broadcasts a TIME_OUT error.
     */
    final long APPLAYER_CMD_TIMEOUT = 5000;

    /**
     * Queues an END_RESERVATION packet for the actual car under the caller's request id. If no
     * answer is matched within APPLAYER_CMD_TIMEOUT, ACTION_RESERVATION_ENDED_ERROR goes out with
     * TIME_OUT and the same request id, so the caller can pair it with its request. A null actual
     * car is passed through unchanged to the packet.
     */
    private void endReservation(final byte[] requestID){
        AppLayerPacketLanderelProtokoll2 endRes = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.END_RESERVATION,
                informationHandler != null ? informationHandler.getActualCar() : null,
                AppLayerPacket.SrcDst.CCORE,
                requestID, true, APPLAYER_CMD_TIMEOUT,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent endResErr = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR");
                        endResErr.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.TIME_OUT);
                        endResErr.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                        broadcastUpdate(endResErr);
                    }
                }, false);
        appLayerPacketManager.add(endRes);
    }

    /**
     * Sends a toast-command broadcast, which this service's own receiver only logs, then floods
     * the queue with SIZE_TEST packets.
     */
    private void startFirmwareUpdate(){
        Intent intent = new Intent("ch.landerel.carsharing.COMMAND_SHOW_TOAST");
        String test = "512 kBytes more will be sent to the car.";
        intent.putExtra("ch.landerel.carsharing.EXTRA_STRING", test);
        broadcastUpdate(intent);

        // Each of the 2373 packets gets a fresh random request id and no timeout or timeout
        // runnable, so none of them produces an error broadcast if it goes unanswered.
        for (int i = 0; i < 2373; i++){
            byte[] requestID = generateRequestID();
            AppLayerPacketLanderelProtokoll2 sizeTest = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.SIZE_TEST,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, false, 0, null, false);
            appLayerPacketManager.add(sizeTest);
        }
    }

    /**
     * Same pattern as endReservation, but queues CLOSE_DOOR; on timeout it broadcasts
     * ACTION_DOOR_CLOSED_ERROR with TIME_OUT and the request id. A matching answer arrives through
     * handleProto201 as remote function 16.
     */
    private void closeDoor(final byte[] requestID){
        AppLayerPacketLanderelProtokoll2 closeDoor = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.CLOSE_DOOR,
                informationHandler != null ? informationHandler.getActualCar() : null,
                AppLayerPacket.SrcDst.CCORE,
                requestID, true, APPLAYER_CMD_TIMEOUT,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent closeErr = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR");
                        closeErr.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.TIME_OUT);
                        closeErr.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                        broadcastUpdate(closeErr);
                    }
                }, false);
        appLayerPacketManager.add(closeDoor);
    }

    /**
     * Timeout action for the key exchange packet; the broadcast action it sends is not in this
     * service's intent filter, so other receivers handle it.
     */
    final Runnable APPLAYER_CMD_TIMEOUT_RUN = new Runnable() {
        @Override
        public void run() {
            broadcastUpdate("ch.landerel.carsharing.COMMAND_INVALIDATE_ACTUAL_CAR");
        }
    };

    /**
     * Queues OPEN_DOOR for the actual car with a 5 second timeout that broadcasts
     * ACTION_DOOR_OPENED_ERROR/TIME_OUT; a matching answer arrives as remote function 19 in
     * handleProto201.
     */
    private void openDoor(final byte[] requestID){

        AppLayerPacketLanderelProtokoll2 openDoor = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.OPEN_DOOR,
                informationHandler != null ? informationHandler.getActualCar() : null,
                AppLayerPacket.SrcDst.CCORE,
                requestID, true, APPLAYER_CMD_TIMEOUT,
                new Runnable() {
                    @Override
                    public void run() {
                        Intent err = new Intent("ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR");
                        err.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.TIME_OUT);
                        err.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                        broadcastUpdate(err);
                    }
                }, false);
        appLayerPacketManager.add(openDoor);
    }

    /**
     * Unlike the door commands, the trip-data helpers check for an actual car first and do nothing
     * without one; they use a fresh request id, a timeout of 0 and no timeout runnable.
     */
    private void registerForTripDetails(){
        byte[] requestID = generateRequestID();

        Car actCar = informationHandler != null ? informationHandler.getActualCar() : null;
        if (actCar != null) {
            AppLayerPacketLanderelProtokoll2 regTripdata = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.REGISTER_TRIPDATA,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, true, 0, null, false);

            appLayerPacketManager.add(regTripdata);
            logger.d(TAG, "send proto 203 regTripDet with request id " + bytesToHex(requestID));
        }
    }

    /**
     * Asks the unit for its login state. A proto 203 reply with a dashboard group is broadcast as
     * ACTION_RECEIVED_LOGIN_STATE by handleProto203.
     */
    private void recoverAuthState(){
        byte[] requestID = generateRequestID();

        Car actCar = informationHandler != null ? informationHandler.getActualCar() : null;
        if (actCar != null) {
            AppLayerPacketLanderelProtokoll2 recover = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.GET_LOGIN_STATE,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, true, 0, null, false);

            appLayerPacketManager.add(recover);
            logger.d(TAG, "send proto 203 recover with request id " + bytesToHex(requestID));
        }
    }

    private void unregisterFromTripDetails(){
        byte[] requestID = generateRequestID();

        Car actCar = informationHandler != null ? informationHandler.getActualCar() : null;
        if (actCar != null) {
            AppLayerPacketLanderelProtokoll2 unregTripdata = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.UNREGISTER_TRIPDATA,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, true, 0, null, false);

            appLayerPacketManager.add(unregTripdata);
        }
    }

    /**
     * Queues GET_PIN under the caller's request id. handleProto203 reports the reply to the packet
     * manager and broadcasts ACTION_PIN_CODES when the memdump has accessory states; on timeout
     * the door-opened error action is broadcast with TIME_OUT.
     */
    private void getCardPin(final byte[] requestID){
        Car actCar = informationHandler != null ? informationHandler.getActualCar() : null;
        if (actCar != null) {
            AppLayerPacketLanderelProtokoll2 getPin = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.GET_PIN,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, true, APPLAYER_CMD_TIMEOUT,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent err = new Intent("ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR");
                            err.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.TIME_OUT);
                            err.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                            broadcastUpdate(err);
                        }
                    }, false);
            appLayerPacketManager.add(getPin);

            logger.d(TAG, "send proto 203 getCardPin with request id " + bytesToHex(requestID));
        }

    }

    /**
     * Requests card availability; the reply is broadcast as ACTION_ACCESSORIES from
     * handleProto203. The receiver sends the matching command after every ACTION_DOOR_OPENED.
     */
    private void getCardAvailability(){
        byte[] requestID = generateRequestID();

        Car actCar = informationHandler != null ? informationHandler.getActualCar() : null;
        if (actCar != null) {
            AppLayerPacketLanderelProtokoll2 getCard = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.GET_CARD,
                    informationHandler != null ? informationHandler.getActualCar() : null,
                    AppLayerPacket.SrcDst.CCORE,
                    requestID, true, 0, null, false);

            appLayerPacketManager.add(getCard);
            logger.d(TAG, "send proto 203 getCardPin with request id " + bytesToHex(requestID));
        }
    }

    /**
     * Queues KEY_EXCHANGE with a fresh request id; if unanswered within APPLAYER_CMD_TIMEOUT,
     * APPLAYER_CMD_TIMEOUT_RUN runs.
     */
    private void exchangeKey(){
        byte[] requestID = generateRequestID();
        AppLayerPacketLanderelProtokoll2 key_exchange = new AppLayerPacketLanderelProtokoll2(AppLayerPacket.AppLayerCommand.KEY_EXCHANGE,
                informationHandler != null ? informationHandler.getActualCar() : null,
                AppLayerPacket.SrcDst.CCORE,
                requestID, false, APPLAYER_CMD_TIMEOUT, APPLAYER_CMD_TIMEOUT_RUN, false);
        appLayerPacketManager.add(key_exchange);
    }

    /**
     * Four random bytes from a new java.util.Random; callers use it when a command intent brings
     * no request id of its own, and it is also used for internally triggered requests.
     */
    static byte[] generateRequestID(){
        byte[] requestID = new byte[4];
        Random generator = new Random();
        generator.nextBytes(requestID);
        return requestID;
    }

    /* ---- Startablauf ----- */
    @Override
    public void onCreate() {
        super.onCreate();
        // init must run before openDbConnection because dbIsReady, which runs later on the main
        // thread, hands the callbacks and intent filter built in init to BluetoothHandler and the
        // receiver.
        init();
        openDbConnection();
    }

    /**
     * Builds the scan and packet callbacks that forward into this service's handlers, the empty
     * intent filter, the response timeout, and fresh zeroed static key buffers. Because the static
     * arrays are replaced here, user id, key and IV must be set after onCreate; values set earlier
     * are lost.
     */
    private void init(){
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Before Lollipop the scan callback receives every advertiser, so the service UUID
                // is matched by hand; on newer releases addCar is called for each result with no
                // check here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    // The UUID check reads scanRecord[5] to scanRecord[20], so at least 21 bytes
                    // are required; shorter records are dropped without a log.
                    if (scanRecord.length >= 21) {

                        // the service UUID in the scan record must match completely
                        for (int i = 0; i < 16; i++){
                            if (BluetoothHandler.BLE_CCORE_BT_SERVICE_UUID_BYTES[i] != scanRecord[i+5])
                                return;
                        }
                        addCar(device, scanRecord);
                    }
                } else {
                    addCar(device, scanRecord);
                }
            }
        };

        CCore_command_handler = new BleLayerPacketHandler.CCore_Command_Handler() {
            @Override
            public void handleCCoreCommand(byte[] payload) {
                handleCommandAppLayerCCore(payload);
            }
        };

        cCore_bt_command_handler = new BleLayerPacketHandler.CCore_BT_Command_Handler() {
            @Override
            public void handleCCoreBTCommand(byte[] payload) {
                handleCommandFromCCoreBT(payload);
            }
        };

        ccbt_state_changed_handler = new BleLayerPacketHandler.CCBT_State_Changed_Handler() {
            @Override
            public void handleCCBTStateChanged(int state) {
                handleCarStateChanged(state);
            }
        };

        mIntentFilter = new IntentFilter();

        responseTimeout = new Runnable() {
            @Override
            public void run() {
                logger.e(TAG, "Reconnecting actual car because of response timeout error!");
                broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
            }
        };

        // Sizes: 16-byte hashed user id, 32-byte origin buffer (replaced by a copy of the raw id
        // in setUserID), 16-byte AES key and IV, 4-byte nonce.
        userID = new byte[16];
        userIdOrigin = new byte[32];
        aesKey = new byte[16];
        initVec = new byte[16];
        nonce = new byte[4];
        TEMP_startTime = 0;
        TEMP_stopTime = 0;
        TEMP_measurements = 0;

    }

    /**
     * Turns one advertisement into a Car and adds or updates it in the nearby list. Only records
     * whose manufacturer data reports protocol 0 are accepted; others are logged and ignored.
     */
    private void addCar( BluetoothDevice device, byte[] scanRecord){
        String ManuName = null;

        byte[] ManuNameBytes;
        byte[] ADV_RECORD_MANU_BYTES;
        byte[] ADV_RECORD_DEVICE_NAME_BYTES;

        // Both lookups work on the raw scan record; the name record may be absent (null), which is
        // handled below.
        ADV_RECORD_DEVICE_NAME_BYTES = Car.GetAdvRecord(Car.ADV_TYPE_COMPLETE_LOCAL_NAME, scanRecord);
        ADV_RECORD_MANU_BYTES = Car.GetAdvRecord(Car.ADV_TYPE_MANUFACTURER_SPECIFIC_DATA, scanRecord);

        // The displayed name is the complete local name followed by the name carried in the
        // manufacturer data, for example "Car" plus "7" gives "Car7"; if both are empty the
        // Bluetooth address is used instead.
        if (Car.GetAdvProto(ADV_RECORD_MANU_BYTES) == 0) {
            String CarName = new String();
            if (ADV_RECORD_DEVICE_NAME_BYTES != null)
                CarName += new String(ADV_RECORD_DEVICE_NAME_BYTES);

            ManuNameBytes = Car.GetNameFromManufacturerData(ADV_RECORD_MANU_BYTES);
            if (ManuNameBytes.length > 0)
                ManuName = new String(ManuNameBytes);

            if (ManuName != null)
                CarName += ManuName;

            if ("".equals(CarName)) {
                CarName = device.getAddress();
            }

            // Organisation and car id come out of the manufacturer data as hex strings and are
            // stored as decimal strings, for example "1A" becomes "26". A non-hex value makes
            // Integer.parseInt throw inside the scan callback.
            Car curCar = new Car(CarName, device.getAddress(),
                    Integer.toString(Integer.parseInt(Car.GetAdvOrganisation(ADV_RECORD_MANU_BYTES), 16)),
                    Integer.toString(Integer.parseInt(Car.GetAdvCarId(ADV_RECORD_MANU_BYTES), 16)));

            // Add the Car to the global Car list
            if (informationHandler != null)
                informationHandler.updateAddCar(curCar);
        } else {
            logger.e(TAG, "Unknown ADV protocol from " + device.getName() + ", " + device.getAddress());
        }

    }

    /* ---- Akttionsablauf ---- */

    private class OpenDbWriteTask extends AsyncTask<ReservationSystemDBHelper, Void, SQLiteDatabase> {

        /**
         * getWritableDatabase may create or upgrade the database, so it runs off the main thread.
         */
        @Override
        protected SQLiteDatabase doInBackground(ReservationSystemDBHelper... params) {
            return params[0].getWritableDatabase();
        }

        /**
         * onPostExecute runs on the main thread, so dbIsReady and everything it creates are set up
         * on that thread.
         */
        @Override
        protected void onPostExecute(SQLiteDatabase writableDatabase) {
            dbIsReady(writableDatabase);
        }
    }

    /**
     * Returns at once; the service is usable only after dbIsReady has run and ACTION_SERVICE_READY
     * has gone out.
     */
    private void openDbConnection(){
        mDbHelper = new ReservationSystemDBHelper(getApplicationContext());
        new OpenDbWriteTask().execute(mDbHelper);
    }

    /**
     * Second setup phase. The order matters: InformationHandler needs the open database,
     * BluetoothHandler needs the callbacks from init, and AppLayerPacketManager sends through the
     * BluetoothHandler. Only then is the receiver registered, so commands broadcast earlier are
     * never seen.
     */
    private void dbIsReady(SQLiteDatabase writableDatabase){
        informationHandler = new InformationHandler(getApplicationContext(), writableDatabase);
        bluetoothHandler = new BluetoothHandler(mLeScanCallback, CCore_command_handler,
                cCore_bt_command_handler, ccbt_state_changed_handler, this);

        appLayerPacketManager = new AppLayerPacketManager(bluetoothHandler);

        // Each action added here needs a matching branch in mGattUpdateReceiver; an action
        // registered without one reaches the "Unknown action" log.
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_START_SEARCH_CARS");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_STOP_SEARCH_CARS");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_SET_ACTUAL_CAR");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_SHOW_TOAST");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_DISCONNECT_ACTUAL_CAR");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_GET_RESERVATIONS");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED");
        mIntentFilter.addAction("ch.landerel.carsharing.ccorebtlib.action003");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_REGISTER_FOR_TRIP_DETAILS");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_GET_CARD_PIN");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_RECOVER");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_UNREGISTER_FROM_TRIP_DETAILS");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_UNLOCK_DOOR");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_LOCK_DOOR");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_DOOR_CLOSED");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_DOOR_OPENED");
        mIntentFilter.addAction("ch.landerel.carsharing.ccorebtlib.action005");
        mIntentFilter.addAction("ch.landerel.carsharing.ccorebtlib.action004");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_SET_USER_ID");
        mIntentFilter.addAction("ch.landerel.carsharing.ccorebtlib.action001");
        mIntentFilter.addAction("ch.landerel.carsharing.ccorebtlib.action002");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_END_RESERVATION");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_NEW_CCORE_COMMAND");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_NEW_TRANSACTION_TO_CCOM");
        mIntentFilter.addAction("ch.landerel.carsharing.ACTION_NEW_CCOREBT_COMMAND");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_START_FIRMWARE_UPDATE");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_PUSH_LOG");
        mIntentFilter.addAction("ch.landerel.carsharing.COMMAND_GET_CARDS");


        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mGattUpdateReceiver, mIntentFilter);

        // The update task captures the channel URL now; if the organisation changes later, a new
        // task must be built, as the not-synced branch does.
        reservationUpdate = new UpdateTask(ble_channel_url, informationHandler, getApplicationContext());

        startPeriodicTasks();

        // Tells clients that the handlers exist and commands will now be received.
        broadcastUpdate("ch.landerel.carsharing.ACTION_SERVICE_READY");
    }

    /**
     * Decodes a hex string to bytes, padding an odd length with a leading zero: "ABC" becomes
     * "0ABC" and yields {0x0A, 0xBC}. Non-hex characters give Character.digit's -1 and a corrupted
     * byte rather than an error.
     */
    public static byte[] hexStringToByteArray(String s) {
        // missing '0' will be added
        if (s.length()%2 != 0)
            s = "0" + s;
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Same decoding as hexStringToByteArray, but each value stays an unsigned int from 0 to 255,
     * so "FF" gives 255 instead of the byte -1.
     */
    public static int[] hexStringToIntegerArray(String s) {
        // missing '0' will be added
        if (s.length()%2 != 0)
            s = "0" + s;
        int len = s.length();
        int[] data = new int[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Decodes into a buffer of exactly toSize bytes, right-aligned with leading zeros. For example
     * "ABC" with toSize 4 gives {0x00, 0x00, 0x0A, 0xBC}, and with toSize 1 it logs and returns
     * null because two bytes are needed.
     */
    public static byte[] hexStringToByteArray(String s, int toSize) {
        // missing '0' will be added
        if (s.length()%2 != 0)
            s = "0" + s;
        int len = s.length();
        if (toSize < len / 2){
            Logger.getDefault().e(TAG, "HexStringToByteString: nrOfBytes too short!");
            return null;
        }
        byte[] data = new byte[toSize];
        // Offset of the first decoded byte so the value ends at the last index; the bytes before
        // it keep Java's default zero.
        int startIndex = toSize - len / 2;
        for (int i = 0; i < len; i += 2) {
            data[i / 2 + startIndex] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /* -- Actions ausführen -- */

    private void stopPeriodicTasks(){
        // Cancels the Timer itself, so it can take no further tasks after the service stops.
        reservationUpdateTimer.cancel();
    }

    private void addDummyUser(){
        setUserID("1234");
    }


    @Override
    public void onDestroy() {

        // Teardown order: timer, then the BLE link, then the receiver, then the database helper,
        // so no command reaches a closed database through the receiver.
        stopPeriodicTasks();
        if (bluetoothHandler != null) {
            bluetoothHandler.disconnectActualCar();
            bluetoothHandler = null;
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mGattUpdateReceiver);
        mDbHelper.close();
        mDbHelper = null;
        super.onDestroy();
    }

    /**
     * Disconnecting on unbind drops the link as soon as clients leave. Returning false tells
     * Android that onRebind is not wanted.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        if (bluetoothHandler != null) {
            bluetoothHandler.disconnectActualCar();
            bluetoothHandler = null;
        }
        return false;
    }

    /**
     * Keeps the original string for getUserIdOriginString, decodes it through AesHandler and
     * derives the id and key via the byte overload.
     */
    static void setUserID(String longUserID){
        byte[] userIdBytes = AesHandler.HexInputToByte(longUserID);
        userIdOriginString = longUserID;
        CCoreBtService.setUserID(userIdBytes);
    }

    /**
     * Both URLs are built from the subdomain (or the ch.landerel.backend base) and the app key; the log URL is the channel URL plus
     * "/logs". A null key leaves the previous URLs unchanged.
     */
    static void setUserOrg(AppKey org){
        if (org == null ){
            Logger.getDefault().e(TAG, "Invalid org string");
            return;
        }
        String sub = org.getSubdomain();
        userOrgOriginString = org.getAppKey();
        // A system property can override the backend base URL; otherwise it is built from the
        // key's subdomain.
        String base = System.getProperty("ch.landerel.backend", "https://" + sub + ".backend.example");
        ble_channel_url = base + "/rest/channel/unit/" +
                userOrgOriginString + "/" +
                "ble";
        log_url = base + "/rest/channel/unit/" +
                userOrgOriginString + "/" +
                "ble" + "/" + "logs";
        Logger.getDefault().i(TAG, "set user org...");
    }

    /**
     * Derives both secrets from one SHA-256 of the raw id: bytes 0 to 15 become the id sent and
     * compared during authentication, and bytes 16 to 31 the AES key. A null or non-32-byte hash
     * leaves all previous values untouched.
     */
    static void setUserID(byte[] userID){
        byte[] hashComplete = AesHandler.getSHA256Hash(userID);
        if (hashComplete == null) {
            Logger.getDefault().e(TAG, "could not get hash, userID not set");
            return;
        }
        if (hashComplete.length != 32) {
            Logger.getDefault().e(TAG, "hash has wrong length, userID not set");
            return;
        }

        // Copies into the arrays allocated in init instead of replacing them, so references
        // already obtained through getUserID or getAesKey see the new values.
        System.arraycopy(hashComplete, 0, CCoreBtService.userID, 0, 16);
        System.arraycopy(hashComplete, 16, CCoreBtService.aesKey, 0, 16);

        // Unlike the other buffers, userIdOrigin is replaced by a fresh array sized to the raw id.
        CCoreBtService.userIdOrigin = new byte[userID.length];
        System.arraycopy(userID, 0, CCoreBtService.userIdOrigin, 0, userID.length);

        Logger.getDefault().i(TAG, "set user id...");
    }

    /**
     * Accepts only a 16-byte IV and copies it into the buffer allocated by init; null or a wrong
     * length is logged and ignored.
     */
    static void setIV(byte[] iv){
        if (iv == null){
            Logger.getDefault().e(TAG, "iv was null");
            return;
        }
        if (iv.length != 16){
            Logger.getDefault().e(TAG, "wrong iv length");
            return;
        }
        System.arraycopy(iv, 0, initVec, 0, 16);
        Logger.getDefault().i(TAG, "IV: " + bytesToHex(initVec));
    }

    /**
     * These getters return the live static arrays, so a caller that writes into them changes the
     * values the service uses.
     */
    static byte[] getIV(){
        return initVec;
    }

    static byte[] getUserID(){return userID;}

    static byte[] getUserIDOrigin(){ return userIdOrigin; }

    static String getUserIdOriginString(){ return userIdOriginString; }

    static byte[] getAesKey(){return aesKey; }

    /**
     * Extras on the binding intent can set the user id and organisation before the binder is
     * returned; onCreate has run by then, so the buffers exist.
     */
    @Override
    public IBinder onBind(Intent intent) {
        logger.i(TAG, "on bind");
        if (intent.hasExtra("ch.landerel.carsharing.EXTRA_USER_ID"))
            setUserID(intent.getStringExtra("ch.landerel.carsharing.EXTRA_USER_ID"));
        if (intent.hasExtra("ch.landerel.carsharing.EXTRA_USER_ORG"))
            setUserOrg(AppKey.createAppKey(intent.getStringExtra("ch.landerel.carsharing.EXTRA_USER_ORG")));
        return CCoreBinder;
    }

    private void showToast(String text){
        logger.i(TAG, "showing toast");
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Only logs: any state other than 0 is reported, and no recovery is attempted here.
     */
    private void handleCarStateChanged(int state){
        if (state != CCBT_STATE_SUCCESS){
            logger.e(TAG, "CCBT apiState changed to " + state + ". This is not handled in app....");
        }
    }

    /**
     * Entry point for every app-layer packet from the unit, reached from the BLE callback or
     * ACTION_NEW_CCORE_COMMAND. It verifies the 4-byte checksum at offset 12 and dispatches on the
     * protocol number to the proto 201, 203 or 205 handler.
     */
    private void handleCommandAppLayerCCore(byte[] payloadWithAppProto){

        if (payloadWithAppProto == null) {
            logger.e(TAG, "Cannot handle null command!");
            return;
        }

        if (payloadWithAppProto.length < AppLayerPacketLanderelProtokoll2Helper.HEADER.BYTEWISE_TEMPLATE.length){
            logger.e(TAG, "Cannot handle short command!");
            return;
        }

        // The checksum is computed with its own field zeroed, so a copy is made with bytes 12 to
        // 15 cleared. The copy, not the original, is what the protocol handlers receive.
        byte[] payloadNoCRC = new byte[payloadWithAppProto.length];
        System.arraycopy(payloadWithAppProto, 0, payloadNoCRC, 0, payloadWithAppProto.length);

        /* clear CRC in copy **/
        for (int i = 0; i < 4; i++)
            payloadNoCRC[12 + i] = 0;

        // A mismatch in any of the four bytes drops the packet after logging both versions;
        // nothing is broadcast, so the sender's timeout is the only signal to the caller.
        byte[] calculatedCRC = AppLayerPacketLanderelProtokoll2.CalculateSHA256CRC4(payloadNoCRC, 0, payloadNoCRC.length);

        byte[] receivedCRC = new byte[4];
        System.arraycopy(payloadWithAppProto, 12, receivedCRC, 0, 4);

        if (calculatedCRC == null){
            logger.e(TAG, "CRC Error! Could not calculate crc!");
            return;
        } else {
            for (int i = 0; i < 4; i++){
                if(calculatedCRC[i] != receivedCRC[i]) {
                    logger.e(TAG, "CRC Error! Payload with CRC:\n" + bytesToHex(payloadWithAppProto));
                    logger.e(TAG, "CRC Calculation for: " + bytesToHex(payloadNoCRC) +
                            "\nCRC: " + bytesToHex(calculatedCRC));
                    return;
                }
            }
            logger.i(TAG, "CRC OK:\nCMD with CRC:\n" + bytesToHex(payloadWithAppProto) +
                    "\nCMD no CRC:\n" + bytesToHex(payloadNoCRC) +
                    "\nCRC calculated:\n" + bytesToHex(calculatedCRC) +
                    "\nCRC received:\n" + bytesToHex(receivedCRC));
        }

        // Unknown protocol numbers are checked against TEST_PACKET_START only to choose the log
        // message; neither case is acted on.
        int proto = AppLayerPacketLanderelProtokoll2Helper.HEADER.GetProto(payloadNoCRC);

        if (proto == AppLayerPacketLanderelProtokoll2Helper.PROTO_201.PROTO){
            handleProto201(payloadNoCRC);
        } else if (proto == AppLayerPacketLanderelProtokoll2Helper.PROTO_203.PROTO){
            handleProto203(payloadNoCRC);
        } else if (proto == AppLayerPacketLanderelProtokoll2Helper.PROTO_205.PROTO){
            handleProto205(payloadNoCRC);
        } else {
            boolean testPacket = true;
            for (int i = 0; i < AppLayerPacketLanderelProtokoll2Helper.TEST_PACKET_START.length; i++){
                if (payloadNoCRC[i] != AppLayerPacketLanderelProtokoll2Helper.TEST_PACKET_START[i]){
                    testPacket = false;
                    break;
                }
            }
            if (testPacket){
                logger.e(TAG, "Received TestPacket from CCore:\n" + bytesToHex(payloadNoCRC));
            } else {
                logger.e(TAG, "AppLayerCommand not implemented:\n" + bytesToHex(payloadNoCRC));
            }
        }
    }

    /**
     * Handles key exchange replies; only function number 2 is processed, where the car's public
     * key goes into the shared ECDH instance held by the PROTO_204 helper to derive a shared
     * secret.
     */
    private void handleProto205(byte[] payloadWithoutProto) {
        byte[] requestID = AppLayerPacketLanderelProtokoll2Helper.PROTO_205.Get_Request_ID(payloadWithoutProto);
        int function_nr = AppLayerPacketLanderelProtokoll2Helper.PROTO_205.GetKeyExchangeFunctionNr(payloadWithoutProto);

        if (function_nr == 2) {
            byte[] hash_id_and_random = AppLayerPacketLanderelProtokoll2Helper.PROTO_205.GetHashIdAndRandom(payloadWithoutProto);
            byte[] car_nr = AppLayerPacketLanderelProtokoll2Helper.PROTO_205.GetRandomNumber(payloadWithoutProto);
            byte[] car_public_key_without_format_byte = AppLayerPacketLanderelProtokoll2Helper.PROTO_205.GetPublicKey(payloadWithoutProto);

            AppLayerPacketLanderelProtokoll2Helper.PROTO_204.getEcdh().generateDerivedKey(car_public_key_without_format_byte);
            byte[] sharedSecret = AppLayerPacketLanderelProtokoll2Helper.PROTO_204.getEcdh().getSharedSecret();
        }
    }

    /**
     * Decodes a memory dump reply and fans it out into up to three broadcasts depending on which
     * groups it contains. The request id is read first so the PIN answer can be matched to its
     * GET_PIN packet.
     */
    private void handleProto203(byte[] payloadWithoutProto) {
        byte[] requestID = AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Request_ID(payloadWithoutProto);
        logger.d(TAG, "got proto 203 with request id: " + bytesToHex(requestID));
        int nrOfBytes = AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Number_Of_Bytes(payloadWithoutProto);
        logger.i(TAG, "203 Nr of Bytes: " + nrOfBytes);

        Memdump memdump = null;
        try {
            byte[] memDumpBytes = AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Memdump_Data(payloadWithoutProto);
            // Converts through a hex string so that MemdumpFactory receives unsigned values 0 to
            // 255. Any exception here, including a parse failure, is logged and the whole packet
            // is dropped.
            memdump = MemdumpFactory.parse(hexStringToIntegerArray(bytesToHex(memDumpBytes)));
        } catch (Exception e) {
            logger.e(TAG, e.getMessage());
            return;
        }
        // A dashboard group produces both the login-state broadcast and the trip-details
        // broadcast; the distance extra is always 0.
        if (memdump.hasDashboardGroup()) {
            Intent loginState = new Intent("ch.landerel.carsharing.ACTION_RECEIVED_LOGIN_STATE");
            loginState.putExtra("ch.landerel.carsharing.EXTRA_LOGIN_STATE", memdump.getLoginState());
            broadcastUpdate(loginState);
            Intent intent = new Intent("ch.landerel.carsharing.ACTION_TRIP_DETAILS");
            intent.putExtra("ch.landerel.carsharing.EXTRA_MILEAGE_KM", memdump.getMileage());
            intent.putExtra("ch.landerel.carsharing.EXTRA_DISTANCE_M", 0);
            intent.putExtra("ch.landerel.carsharing.EXTRA_PETROL_LEVEL_PERCENT", memdump.getPercent());
            intent.putExtra("ch.landerel.carsharing.EXTRA_DISTANCE_UNIT", memdump.getDistanceUnit());
            intent.putExtra("ch.landerel.carsharing.EXTRA_CHARGE_TYPE", memdump.getChargeType());
            intent.putExtra("ch.landerel.carsharing.EXTRA_IGNITION_STATE", memdump.getIgnitionState());
            broadcastUpdate(intent);
        }
        // Within the accessories group, accessory states mean a PIN answer, which is reported to
        // the packet manager under GET_PIN; without them only fuel card availability is broadcast,
        // and no answer is reported.
        if (memdump.hasAccessoriesGroup()) {
            if (memdump.hasAccessoryStatesGroup()) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.GET_PIN, requestID);
                Intent intent = new Intent("ch.landerel.carsharing.ACTION_PIN_CODES");
                intent.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                intent.putExtra("ch.landerel.carsharing.EXTRA_PIN_CODES", memdump.getFuelCardOutPins());
                broadcastUpdate(intent);
            } else { // no accessory states
                Intent intent = new Intent("ch.landerel.carsharing.ACTION_ACCESSORIES");
                intent.putExtra("ch.landerel.carsharing.EXTRA_HAS_ACCESSORIES", memdump.hasFuelCards());
                broadcastUpdate(intent);
            }
        }
    }

    /**
     * Handles remote function answers: 19 answers OPEN_DOOR, 16 answers CLOSE_DOOR and 17 answers
     * END_RESERVATION. The one-byte parameter is a result code, and known codes are reported to
     * the packet manager under the matching command and request id.
     */
    private void handleProto201(byte[] payloadWithoutProto) {
        byte[] requestID = AppLayerPacketLanderelProtokoll2Helper.PROTO_201.Get_Request_ID(payloadWithoutProto);
        int remFuncNr = AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFunctionNr(payloadWithoutProto);

        if (remFuncNr == 19) {
            int errorCode = AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFuncParameter1Byte(payloadWithoutProto);

            // Code 0 marks the reservation as started unless it is already "ended", then
            // broadcasts ACTION_DOOR_OPENED; code 36 also counts as opened but leaves the
            // reservation state alone.
            if (errorCode == 0){
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.OPEN_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 19 (Login successful)");

                if (informationHandler != null) {
                    if ((informationHandler.getActualReservation() != null))
                        if(!informationHandler.getActualReservation().getState().equals("ended"))
                            informationHandler.updateReservationState(informationHandler.getActualReservation(), "started");

                }

                Intent loginSuccessfull = new Intent("ch.landerel.carsharing.ACTION_DOOR_OPENED");
                loginSuccessfull.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(loginSuccessfull);
            } else if (errorCode == 36) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.OPEN_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 19 (Login successful, door was already open)");

                Intent loginSuccessfull = new Intent("ch.landerel.carsharing.ACTION_DOOR_OPENED");
                loginSuccessfull.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(loginSuccessfull);
            } else {
                // Fallback for unknown result codes of function 19: INTERNAL_LIB_ERROR is
                // broadcast without calling receivedAnswer, as in the fallbacks for 16 and 17.
                logger.e(TAG, "Received remote function Answer 19 with ERROR: " + errorCode);
                logger.e(TAG, "Received remote function Answer 16 with ERROR: " + errorCode);

                Intent loginError = new Intent("ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR");
                loginError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.INTERNAL_LIB_ERROR);
                loginError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(loginError);
            }
        } else if (remFuncNr == 16) {
            // For logout, 0 and 36 both broadcast ACTION_DOOR_CLOSED, while 37 and 38 become
            // specific closed errors, the engine still on and closing with the key, as the log
            // texts say.
            int errorCode = AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFuncParameter1Byte(payloadWithoutProto);

            if (errorCode == 0) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.CLOSE_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 16 (Logout successful)");

                Intent logoutSuccessfull = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED");
                logoutSuccessfull.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(logoutSuccessfull);
            } else if (errorCode == 36) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.CLOSE_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 16 (Logout successful, door was already closed)");

                Intent logoutSuccessfull = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED");
                logoutSuccessfull.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(logoutSuccessfull);
            } else if (errorCode == 37){
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.CLOSE_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 16 (Logout not successful, engine is still on)");

                Intent logoutError = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR");
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.NO_LOG_OUT_ENGINE_ON);
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(logoutError);
            } else if (errorCode == 38){
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.CLOSE_DOOR, requestID);
                logger.i(TAG, "Received remote function Answer 16 (Logout not successful, use key to close door.)");

                Intent logoutError = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR");
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.NO_LOG_OUT_WITH_APP);
                broadcastUpdate(logoutError);
            } else {
                logger.e(TAG, "Received remote function Answer 16 with ERROR: " + errorCode);

                Intent logoutError = new Intent("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR");
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                logoutError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.INTERNAL_LIB_ERROR);
                broadcastUpdate(logoutError);
            }
        } else if (remFuncNr == 17) {
            int errorCode = AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFuncParameter1Byte(payloadWithoutProto);

            // Only code 0 sets the reservation to "ended" locally; code 39, which the log calls an
            // already ended reservation, broadcasts success without touching the stored state.
            if (errorCode == 0){
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.END_RESERVATION, requestID);
                logger.i(TAG, "Received remote function Answer 17 (End Reservation successful)");

                // getActualReservation may be null here; it is handed to updateReservationState
                // unchecked.
                if (informationHandler != null) {
                    informationHandler.updateReservationState(informationHandler.getActualReservation(), "ended");
                }

                Intent reservationEnded = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED");
                reservationEnded.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(reservationEnded);
            } else if (errorCode == 36) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.END_RESERVATION, requestID);
                logger.w(TAG, "Received remote function Answer 17 (End Reservation, but key is not in Car!!)");

                Intent reservationEndedError = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR");
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.NO_RES_KEY_NOT_IN_CAR);
                broadcastUpdate(reservationEndedError);
            } else if (errorCode == 37) {
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.END_RESERVATION, requestID);
                logger.w(TAG, "Received remote function Answer 17 (End Reservation, but engine was on!!)");

                Intent reservationEndedError = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR");
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.NO_RES_END_ENGINE_ON);
                broadcastUpdate(reservationEndedError);
            } else if (errorCode == 39){
                appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.END_RESERVATION, requestID);
                logger.w(TAG, "Received remote function Answer 17 (End Reservation, but Reservation was already ended!!)");

                Intent reservationEnded = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED");
                reservationEnded.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                broadcastUpdate(reservationEnded);
            } else {
                logger.e(TAG, "Received remote function Answer 17 with ERROR: " + errorCode);

                Intent reservationEndedError = new Intent("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR");
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestID);
                reservationEndedError.putExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR", CAppLib.Car.ResultListener.ERROR.INTERNAL_LIB_ERROR);
                broadcastUpdate(reservationEndedError);
            }
        }
    }

    /**
     * Handles the unit's authentication exchange, reached from the BLE callback or
     * ACTION_NEW_CCOREBT_COMMAND. The first byte selects nonce request or authentication result;
     * any other value, or a failed check, sends the connection-error broadcast, which leads to
     * deleting and disconnecting the actual car.
     */
    private void handleCommandFromCCoreBT(byte[] payload){
        if (payload == null) {
            logger.e(TAG, "Cannot handle null command!");
            return;
        }

        if (payload.length < 1){
            logger.e(TAG, "Cannot handle short command!");
            return;
        }

        logger.i(TAG, "Handling command from CCBT, raw:\n" + bytesToHex(payload));

        if (payload[0] == AppLayerPacketBtAuth.RAW_NONCE_REQUEST){
            // AUTHENTICATE is reported as answered before the length check, so even a short
            // request ends that pending packet.
            appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.AUTHENTICATE);

            long size = 0;

            byte[] userID = new byte[16];
            byte[] nonce = new byte[4];

            // Layout is one type byte, the 16-byte hashed user id at offset 1 and the 4-byte nonce
            // at offset 17, so 21 bytes at least.
            if (payload.length < 21){
                logger.e(TAG, "Cannot extract user ID, Nonce. command to short");
                return;
            }

            System.arraycopy(payload, 1, userID, 0, 16);
            System.arraycopy(payload, 17, nonce, 0, 4);

            // The unit must present the same hash-derived id as userID; otherwise the nonce is not
            // answered and the link is torn down.
            if (Arrays.equals(userID,getUserID())) {
                // Reads the nonce little-endian into a long. The masks remove the sign extension
                // of each byte, so byte 0x80 in the top position contributes 0x80000000 and not a
                // negative value.
                long myNonce = ((nonce[0] & 0x00FFL))       +
                        ((nonce[1] << 8) & 0x0000_FF00L) +
                        ((nonce[2] << 16) & 0x00FF_0000L) +
                        ((nonce[3] << 24) & 0xFF00_0000L);

                logger.i(TAG, "Nonce received: " + bytesToHex(nonce));
                // size stays 0 here, so the answer is always the received nonce plus one: bytes
                // {01 02 03 04} are 0x04030201, and the reply is 0x04030202, sent as {02 02 03
                // 04}.
                myNonce += (size + 1);

                // Keeps the value in 32 bits: 0xFFFFFFFF plus one exceeds the limit and wraps to
                // 0, sent as four zero bytes.
                if ( myNonce > 0xFFFF_FFFFL || myNonce < 0 ){
                    myNonce = 0;
                }

                nonce[0] = (byte)(myNonce & 0x0000_00FFL);
                nonce[1] = (byte)((myNonce >>> 8) & 0x0000_00FFL);
                nonce[2] = (byte)((myNonce >>> 16) & 0x0000_00FF);
                nonce[3] = (byte)((myNonce >>> 24) & 0x0000_00FFL);
                logger.i(TAG, "Nonce send:     " + bytesToHex(nonce));


                // The answer waits 10 000 ms; without an authentication result in that time
                // responseTimeout triggers the connection-error broadcast.
                AppLayerPacketBtAuth appLayerNonce = new AppLayerPacketBtAuth(AppLayerPacket.AppLayerCommand.NONCE_ANSWER,
                        nonce, 10_000, responseTimeout);
                appLayerPacketManager.add(appLayerNonce);

            } else {
                logger.e(TAG, "Wrong userID. Will not answer nonce request! Disconnecting");
                broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
            }

        } else if (payload[0] == AppLayerPacketBtAuth.RAW_AUTH_RESULT){

            // The result answers the pending NONCE_ANSWER, which stops its 10 second timeout path.
            appLayerPacketManager.receivedAnswer(AppLayerPacket.AppLayerCommand.NONCE_ANSWER);

            // Only exactly two bytes are evaluated; other lengths are acknowledged to the packet
            // manager but otherwise ignored.
            if (payload.length == 2){
                if (payload[1] == AppLayerPacketBtAuth.RAW_AUTH_RESULT_ACCESS_GRANTED){
                    // Access granted is confirmed to the BLE layer with APP_LAYER_CONNECTED; each
                    // failure code disconnects through the error broadcast.
                    bluetoothHandler.enqueueBleLayerPacket(new BleLayerPacket(BleLayerPacket.Command.APP_LAYER_CONNECTED, null), true);
                } else if (payload[1] == AppLayerPacketBtAuth.RAW_AUTH_RESULT_CHALLENGE_RESPONSE_FAILURE){
                    logger.e(TAG, "Authentication result was negative!");
                    broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");

                } else if (payload[1] == AppLayerPacketBtAuth.RAW_AUTH_RESULT_VERIFICATION_FAILURE){
                    logger.e(TAG, "Authentication result was negative!");
                    broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");

                } else if (payload[1] == AppLayerPacketBtAuth.RAW_AUTH_RESULT_INCREMENTAL_VALUE_FAILURE) {
                    logger.e(TAG,"IncrementalValue failure appeared!");
                    broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
                } else{
                    logger.e(TAG, "Authentication result unknown!");
                    broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
                }
            }
        }else {
            logger.e(TAG, "Unknown command from CCBT. AppLayerCommand dropped!");
            broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
        }
    }

    /**
     * Encodes bytes as uppercase hex, two characters per byte, for example {0x0A, 0xFF} gives
     * "0AFF"; the mask makes negative bytes index 0 to 15 correctly.
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returned from onBind; getService hands bound clients in the same process the service
     * instance itself.
     */
    public class LocalBinder extends Binder {
        CCoreBtService getService() {
            // Return this instance so clients can call public methods
            logger.i(TAG, "Returned this service");
            return CCoreBtService.this;
        }
    }

    /**
     * Single dispatcher for every registered action. LocalBroadcastManager delivers on the main
     * thread, so the branches do not run concurrently, and broadcasts sent from inside a branch
     * are handled only after the current one returns.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger logger = Logger.getDefault();
            final String action = intent.getAction();
            if ("ch.landerel.carsharing.COMMAND_START_SEARCH_CARS".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_START_SEARCH_CARS");

                if (informationHandler != null)
                    informationHandler.clearNearByCarList();
                else
                    logger.e("CCoreBtServiceReceived", "InformationHandler was null!!");

                // Scan start and stop both use bluetoothHandler, which exists only after
                // dbIsReady; the reported action follows the result of startScan.
                if(!bluetoothHandler.startScan()){
                    broadcastUpdate("ch.landerel.carsharing.ACTION_SEARCH_CARS_STOPPED");
                }else{
                    broadcastUpdate("ch.landerel.carsharing.ACTION_SEARCH_CARS_STARTED");
                }
                // The list was just cleared, so the connected car is put back even if it no longer
                // advertises while connected.
                addConnectedCarToNearbyCars(); // add connected car, if there is one...
            } else if ("ch.landerel.carsharing.COMMAND_STOP_SEARCH_CARS".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_STOP_SEARCH_CARS");

                bluetoothHandler.stopScan();

            } else if ("ch.landerel.carsharing.COMMAND_SET_ACTUAL_CAR".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_SET_ACTUAL_CAR");

                // The extra is expected to hold a CAppLib.Car; only its organisation and vehicle
                // ids are kept, and name and address stay null here.
                CAppLib.Car actualCar = intent.getParcelableExtra("ch.landerel.carsharing.EXTRA_CAR");

                Car newCar = new Car(null, null, actualCar.organisationId, actualCar.vehicleId);

                if (informationHandler != null){
                    // Cars are identified by organisation and organisation car id. A different car
                    // replaces the actual one after disconnecting the old link; the same car keeps
                    // the existing entry and its connection.
                    if (informationHandler.getActualCar() == null){
                        informationHandler.setActualCar(newCar);
                        informationHandler.clearNearByCarList();
                    }
                    else{
                        if(!informationHandler.getActualCar().getOrganisation().equals(newCar.getOrganisation()) ||
                           !informationHandler.getActualCar().getOrganisationCarId().equals(newCar.getOrganisationCarId())) {

                            bluetoothHandler.disconnectActualCar();

                            informationHandler.setActualCar(newCar);
                            informationHandler.clearNearByCarList();
                        }
                    }

                } else {
                    logger.e("CCoreBtServiceReceived", "InformationHandler was null!!");
                }
                // Clears queued app-layer packets whether or not the actual car changed.
                appLayerPacketManager.clear();
            } else if ("ch.landerel.carsharing.COMMAND_SHOW_TOAST".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_SHOW_TOAST");

                if (intent.getStringExtra("ch.landerel.carsharing.EXTRA_STRING") != null &&
                   !"".equals(intent.getStringExtra("ch.landerel.carsharing.EXTRA_STRING"))) {
                    // the toast itself is not shown
                }

            } else if ("ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_CONNECT_ACTUAL_CAR");

                if (informationHandler != null) {
                    Car myActualCar = informationHandler.getActualCar();
                    if (myActualCar == null){
                        logger.e("CCoreBtServiceReceived", "Can not connect, car is null.");
                        broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
                    } else {
                        // Arms the connection timeout before connecting; the later state, auth or
                        // error broadcasts cancel it.
                        transportLayerTimeoutHandler.postDelayed(transportLayerTimeout, ConnectionTimeout);
                        bluetoothHandler.connectToBtAddr(myActualCar.getBtAddress());
                    }
                } else{
                    logger.e("CCoreBtServiceReceived", "InformationHandler was null!!");
                }
                appLayerPacketManager.clear();
            } else if ("ch.landerel.carsharing.COMMAND_DISCONNECT_ACTUAL_CAR".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_DISCONNECT_ACTUAL_CAR");

                // Also cancels a pending delayed reservation-ended broadcast, so none reaches
                // listeners after the disconnect.
                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout);
                delayAnswerEndRes.removeCallbacks(resEndedRunnable);
                bluetoothHandler.disconnectActualCar();
                appLayerPacketManager.clear();
            } else if ("ch.landerel.carsharing.COMMAND_GET_RESERVATIONS".equals(action)) {

                logger.i("CCoreBtServiceReceived", "COMMAND_GET_RESERVATIONS");

                if (informationHandler != null){
                    for (Reservation reservation: informationHandler.getReservationList()) {
                        informationHandler.sendReservationIntent(reservation);
                    }
                }
            } else if ("ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_BLE_CONNECTION_STATE_CHANGED");

                // A missing extra defaults to 0, which equals BluetoothProfile.STATE_DISCONNECTED.
                bleConnectionState = intent.getIntExtra("ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE", 0);

                // Any connection-state change cancels the connect timeout and drops queued
                // packets, since they belonged to the previous link state.
                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout);
                appLayerPacketManager.clear();

                if (bleConnectionState == BluetoothProfile.STATE_CONNECTED)
                    addConnectedCarToNearbyCars();

            } else if ("ch.landerel.carsharing.ccorebtlib.action003".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_READY_FOR_AUTH");

                // The transport is up, so the connect timeout is no longer needed; authentication
                // is covered by responseTimeout instead.
                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout); // connection ok

                // send token data first
                if (informationHandler != null && informationHandler.getActualReservation() != null) {
                    // Token data of the actual reservation is queued ahead of the
                    // APP_LAYER_CONNECTED packet, so it is sent first; a null or empty token is
                    // skipped.
                    if (informationHandler.getActualReservation().getTransaction().getTokenData() != null){
                        if(informationHandler.getActualReservation().getTransaction().getTokenData().length != 0){
                            logger.i("CCoreBtServiceReceived", "sending TokenData");
                            AppLayerPacketLanderelProtokoll2 tokenData = new AppLayerPacketLanderelProtokoll2(
                                    AppLayerPacket.AppLayerCommand.TOKEN_DATA,
                                    informationHandler.getActualCar(),
                                    AppLayerPacket.SrcDst.CCORE,
                                    informationHandler.getActualReservation().getTransaction().getTokenData(),
                                    new byte[]{}, false, 0, null, false);
                            appLayerPacketManager.add(tokenData);
                        } else {
                            logger.i(TAG, "No TokenData for this reservation.");
                        }
                    }
                }

                bluetoothHandler.enqueueBleLayerPacket(new BleLayerPacket(BleLayerPacket.Command.APP_LAYER_CONNECTED, null),
                        false);
            } else if ("ch.landerel.carsharing.COMMAND_REGISTER_FOR_TRIP_DETAILS".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_REGISTER_FOR_TRIP_DETAILS");

                registerForTripDetails();
            } else if ("ch.landerel.carsharing.COMMAND_UNREGISTER_FROM_TRIP_DETAILS".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_UNREGISTER_FROM_TRIP_DETAILS");

                unregisterFromTripDetails();
            } else if ("ch.landerel.carsharing.COMMAND_GET_CARD_PIN".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_GET_CARD_PIN");

                // Without a request id extra a fresh one is generated, so the result broadcast
                // carries an id the caller never saw.
                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID")){
                    getCardPin(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                } else {
                    getCardPin(generateRequestID());
                }
            } else if ("ch.landerel.carsharing.COMMAND_RECOVER".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_RECOVER");

                recoverAuthState();
            } else if ("ch.landerel.carsharing.COMMAND_GET_CARDS".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_GET_CARDS");

                getCardAvailability();
            } else if ("ch.landerel.carsharing.COMMAND_UNLOCK_DOOR".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_UNLOCK_DOOR");

                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID")){ // should have always a request ID
                    openDoor(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                } else {
                    openDoor(generateRequestID());
                }
            } else if ("ch.landerel.carsharing.COMMAND_LOCK_DOOR".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_LOCK_DOOR");

                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID")){ // should have always a request ID
                    closeDoor(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                } else {
                    closeDoor(generateRequestID());
                }
            } else if ("ch.landerel.carsharing.COMMAND_END_RESERVATION".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_END_RESERVATION");

                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID")){ // should have always a request ID
                    endReservation(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                } else {
                    endReservation(generateRequestID());
                }
            } else if ("ch.landerel.carsharing.ACTION_DOOR_OPENED".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_DOOR_OPENED");

                // Each door opening triggers a card availability query by re-broadcasting to this
                // same receiver.
                broadcastUpdate("ch.landerel.carsharing.COMMAND_GET_CARDS");
            } else if ("ch.landerel.carsharing.ACTION_DOOR_CLOSED".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_DOOR_CLOSED");
            } else if ("ch.landerel.carsharing.ccorebtlib.action005".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_DELETE_ACTUAL_CAR");

                // The delete branch is also where every connection error ends: the actual car is
                // removed, the link is dropped and the queue is cleared.
                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout);

                if (informationHandler != null)
                    informationHandler.deleteActualCar();
                else
                    logger.e("CCoreBtServiceReceived", "InformationHandler was null!");

                bluetoothHandler.disconnectActualCar();

                appLayerPacketManager.clear();
            } else if ("ch.landerel.carsharing.ccorebtlib.action004".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_CONNECTION_ERROR");

                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout);

                logger.e("CCoreBtServiceReceived", "Disconnecting actCar because error appeared.");
                // Errors are not handled here directly; they are turned into the delete broadcast
                // handled in the branch above.
                broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action005");
            } else if ("ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_APP_LAYER_CONNECTED");

                // After the app layer connects the state is set to success, stale packets are
                // dropped, and the reservation's token is deleted because it was sent during this
                // connection.
                transportLayerTimeoutHandler.removeCallbacks(transportLayerTimeout); // connection confirmed, timeout can be removed
                setAppState(APP_STATE_SUCCESS);
                appLayerPacketManager.clear();

                // set token Data to empty
                if (informationHandler.getActualReservation() != null){
                    if (informationHandler.getActualReservation().getTransaction().getTokenData() != null)
                        if (informationHandler.getActualReservation().getTransaction().getTokenData().length != 0)
                            informationHandler.deleteTokenOfActualReservation();
                }

            } else if ("ch.landerel.carsharing.COMMAND_SET_USER_ID".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_SET_USER_ID");

                // The delete broadcast goes out first, but it is delivered only after this branch
                // returns, so the old car is removed after the new identity is set.
                broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action005");
                // Both the user id and the organisation key extras are required; with either
                // missing nothing changes except the car deletion above.
                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_USER_ID") &&
                        intent.hasExtra("ch.landerel.carsharing.EXTRA_USER_ORG")) {
                    setUserID(intent.getStringExtra("ch.landerel.carsharing.EXTRA_USER_ID"));
                    setUserOrg(AppKey.createAppKey(intent.getStringExtra("ch.landerel.carsharing.EXTRA_USER_ORG")));
                    informationHandler.clear();
                    broadcastUpdate("ch.landerel.carsharing.ACTION_INVALIDATE_ALL_RESERVATIONS");
                    // The not-synced broadcast rebuilds the update task, so it picks up the
                    // channel URL set just before.
                    broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action002");
                } else {
                    logger.e("CCoreBtServiceReceived", "No String Extra in set User ID");
                }
            } else if ("ch.landerel.carsharing.ccorebtlib.action001".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_RESERVATIONS_SYNCED");

                // A cancelled TimerTask cannot be scheduled again, which is why the not-synced
                // branch builds a new UpdateTask.
                reservationUpdate.isRunning = false;
                reservationUpdate.cancel();
            } else if ("ch.landerel.carsharing.ccorebtlib.action002".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_RESERVATIONS_NOT_SYNCED");

                reservationUpdate.isRunning = false;
                reservationUpdate.cancel();

                reservationUpdate = new UpdateTask(ble_channel_url, informationHandler, getApplicationContext());
                // Retries every reservationUpdateRetryTime (3 seconds), starting 3 seconds from
                // now, until a synced or another not-synced broadcast cancels the task.
                reservationUpdateTimer.scheduleAtFixedRate(reservationUpdate, reservationUpdateRetryTime, reservationUpdateRetryTime);
            } else if ("ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_SYNC_RESERVATIONS");

                // Runs the sync directly on the receiver's thread rather than through the timer.
                reservationUpdate.run();
            } else if ("ch.landerel.carsharing.ACTION_NEW_CCORE_COMMAND".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_NEW_CCORE_COMMAND");

                byte[] payloadWithAppProto =
                     intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_PAYLOAD");
                handleCommandAppLayerCCore(payloadWithAppProto);

            } else if ("ch.landerel.carsharing.ACTION_NEW_TRANSACTION_TO_CCOM".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_NEW_TRANSACTION_TO_CCOM");

                byte[] transactionData =
                        intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_PAYLOAD");
                // Stores data for the unit's back end as a ToCCom transaction for the actual car,
                // stamped with the current time; addTransactionIfNotExist is meant to prevent
                // duplicates.
                informationHandler.addTransactionIfNotExist(new Transaction(Transaction.Direction.ToCCom, 1234, transactionData,
                        informationHandler.getActualCar(), timeNow()));
            } else if ("ch.landerel.carsharing.ACTION_NEW_CCOREBT_COMMAND".equals(action)){

                logger.i("CCoreBtServiceReceived", "ACTION_NEW_CCOREBT_COMMAND");

                byte[] payload =
                    intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_PAYLOAD");
                handleCommandFromCCoreBT(payload);

            } else if ("ch.landerel.carsharing.COMMAND_START_FIRMWARE_UPDATE".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_START_FIRMWARE_UPDATE");

                startFirmwareUpdate();

            } else if ("ch.landerel.carsharing.COMMAND_PUSH_LOG".equals(action)){

                logger.i("CCoreBtServiceReceived", "COMMAND_PUSH_LOG");

                // The log upload also runs synchronously on the receiver's thread, using the log
                // URL current at this moment.
                UploadLogTask logTask = new UploadLogTask(log_url,informationHandler,getApplicationContext());
                logTask.run();
            }
            else {
                logger.e("CCoreBtServiceReceived", "Unknown action received!!");
            }
        }
    };

    /**
     * Holds the delayed reservation-ended runnable; the disconnect branch removes its pending
     * posts.
     */
    final Handler delayAnswerEndRes = new Handler();

    private void startPeriodicTasks(){

    }

    Runnable resEndedRunnable = new Runnable() {
        @Override
        public void run() {
           broadcastUpdate("ch.landerel.carsharing.ACTION_RESERVATION_ENDED");
        }
    };

    /**
     * method to broadcast a String based intent
     * @param action String representation of the action to broadcast
     */
    private void broadcastUpdate(String action){
        final Intent intent = new Intent(action);
        broadcastUpdate(intent);
    }

    private int bleConnectionState;

    /**
     * Used by stopPeriodicTasks and the not-synced branch; after onDestroy cancels it, the timer
     * cannot take new tasks.
     */
    private Timer reservationUpdateTimer = new Timer();
    private final long reservationUpdatePeriod = 30_000;
    private final long reservationUpdateRetryTime = 3_000;
    private UpdateTask reservationUpdate = null;
    /**
     * Sends the app state as a single byte to the unit's status characteristic. Values outside 0
     * to 255 are logged and rejected so the byte cast cannot wrap, for example 256 would otherwise
     * become 0.
     */
    public void setAppState(int appState){
        if (appState < 0 || appState > 255){
            logger.e(TAG, "Invalid App State!!!");
            return;
        }
        this.appState = appState;
        byte[] appStateValue = {(byte) (appState & 0xFF)};
        // bluetoothHandler must be non-null here, which holds only between dbIsReady and onUnbind
        // or onDestroy.
        bluetoothHandler.enqueueBleLayerPacket(new BleLayerPacket(AppLayerPacket.AppLayerCommand.SET_APP_STATE,
                    BleLayerPacket.Command.WRITE_CHARACTERISTIC, BleLayerPacketHandler.BLE_STATUS_APP, appStateValue), true);
    }

}
