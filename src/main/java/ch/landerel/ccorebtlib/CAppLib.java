/*
 * Connects an app to a bound background service, CCoreBtService, entirely through in-process local
 * broadcasts, and exposes the results as plain callbacks. setUserId must come first: it stores the
 * Context, registers the receiver and binds the service. Scan and reload requests made before
 * ACTION_SERVICE_READY arrives are remembered in flags and replayed when it does. Car commands
 * queue an intent and, where needed, a result holder keyed by a request id. They then ask the
 * service to select and connect the car; the queue is flushed when the app layer reports it is
 * connected, and answers are matched back to holders by request id. Nearby cars and reservations
 * are kept in lists and pushed to every registered ScannerListener when they change.
 */
package ch.landerel.ccorebtlib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@Keep
public class CAppLib {
    public final static String VERSION = "0.73";

    private static final String TAG = "CAppLib";
    /**
     * Built eagerly when the class loads, so the instance fields below, including stopScanHandler,
     * are created on whichever thread first touches CAppLib.
     */
    private final static CAppLib instance = new CAppLib();
    private final Logger logger = Logger.getDefault();
    /**
     * Moves from STOPPED to STARTING in setUserId, to STARTED on ACTION_SERVICE_READY, and back to
     * STOPPED in onServiceDisconnected. Scan and reload calls only act directly in STARTED.
     */
    private static State serviceState = State.STOPPED;
    private static State libState = State.IDLE;
    private List<ScannerListener> scannerListeners;
    private List<Car> nearbyCars;
    private List<Reservation> reservations;
    /**
     * The car most recently passed to registerCarListener. Receiver branches that update
     * dashboard, auth state, pin codes or accessories act on this object and skip their work when
     * it is null.
     */
    private static Car car;
    /**
     * One holder per outstanding car request. It leaves the list when the first answer with a
     * matching request id arrives, or when a connection error empties the list.
     */
    private static List<Car.ResultListenerHolder> resultListeners = new ArrayList<>();
    /**
     * Command intents waiting for the app layer to connect. They are broadcast in insertion order
     * and cleared by sendPendingIntents, or dropped on a connection error.
     */
    private static List<Intent> pendingIntents = new ArrayList<>();
    private static Intent intentPending = null;
    /**
     * Set by setUserId. Every broadcast and the receiver registration go through
     * LocalBroadcastManager.getInstance with this context, so it must be set before any command is
     * issued.
     */
    private static Context context = null;

    /**
     * Readiness is not taken from onServiceConnected. Only the ACTION_SERVICE_READY broadcast
     * moves the state to STARTED.
     */
    private ServiceConnection mCCore_serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            logger.i(TAG, "connected to CCoreBT-Service");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Returning to STOPPED makes the next setUserId re-register the receiver and bind
            // again, instead of only broadcasting the new user id.
            serviceState = State.STOPPED;
        }
    };

    /**
     * The pending fields record a request made while the service was not STARTED. The receiver
     * replays each one on ACTION_SERVICE_READY and then clears its flag.
     */
    private int refreshPendingTime;
    private boolean refreshNearCarsPending = false;
    private int refreshNearCarsPendingTime;
    private boolean refreshReservationPending = false;
    private boolean refreshPending = false;
    /**
     * The no-argument Handler uses the Looper of the creating thread, which is the thread that
     * first loads CAppLib. That thread needs a Looper, and stopScanRunnable will run on it.
     */
    private Handler stopScanHandler = new Handler();

    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // Drops any further queued copy of this runnable, so one scan ends only once.
            stopScanHandler.removeCallbacks(stopScanRunnable);
        }
    };

    /**
     * Dispatches each action from the service to state updates and callbacks. Because it is
     * registered through LocalBroadcastManager, it only sees broadcasts sent inside this process.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Logger logger = Logger.getDefault();
            final String action = intent.getAction();
            if ("ch.landerel.carsharing.ACTION_SERVICE_READY".equals(action)) {
                logger.d(TAG, "ACTION_SERVICE_READY");
                serviceState = State.STARTED;
                // Asks for the stored reservations as soon as the service is ready. The replays
                // below then run directly, because serviceState is already STARTED.
                broadcastUpdate("ch.landerel.carsharing.COMMAND_GET_RESERVATIONS");
                if (refreshPending) {
                    refresh(refreshPendingTime);
                    refreshPending = false;
                }
                if (refreshNearCarsPending) {
                    scanForNearbyCars(refreshNearCarsPendingTime);
                    refreshNearCarsPending = false;
                }
                if (refreshReservationPending) {
                    reloadReservations();
                    refreshReservationPending = false;
                }
            } else if ("ch.landerel.carsharing.ACTION_RESERVATION".equals(action)) {
                logger.d(TAG, "ACTION_RESERVATION");
                final Reservation reservation = intent.<Reservation>getParcelableExtra("ch.landerel.carsharing.EXTRA_RESERVATION");
                // Reservation.equals matches on dates and car identity (not its name), so an update
                // replaces the stored entry. An EXPIRED one is only removed. Listeners hear about
                // it only if the list actually changed.
                boolean listHasChanged = reservations.remove(reservation);
                if (reservation.getState() != Reservation.STATE.EXPIRED) {
                    reservations.add(reservation);
                    listHasChanged = true;
                }
                if(listHasChanged){
                    notifyReservations();
                }
            } else if ("ch.landerel.carsharing.ACTION_INVALIDATE_ALL_RESERVATIONS".equals(action)) {
                logger.d(TAG, "ACTION_INVALIDATE_ALL_RESERVATIONS");
                reservations.clear();
                notifyReservations();
            } else if ("ch.landerel.carsharing.ACTION_NEARBY_CAR".equals(action)) {
                logger.d(TAG, "ACTION_NEARBY_CAR");
                // Car.equals compares organisation and vehicle id, so removing and then adding
                // replaces a stale copy and moves it to the end. For example, the same vehicle
                // reported again with a new btAddress keeps only the new object.
                final Car car = intent.<Car>getParcelableExtra("ch.landerel.carsharing.EXTRA_CAR");
                nearbyCars.remove(car);
                nearbyCars.add(car);
                notifyNearbyCars();
            } else if ("ch.landerel.carsharing.ACTION_SEARCH_CARS_STARTED".equals(action)) {
                logger.d(TAG, "ACTION_SEARCH_CARS_STARTED");
                // No listener call is made for ACTION_SEARCH_CARS_STOPPED below; didEndScanning is
                // sent by stopScan itself when the timer fires.
                notifyStartScan();
            } else if ("ch.landerel.carsharing.ACTION_SEARCH_CARS_STOPPED".equals(action)) {
                logger.d(TAG, "ACTION_SEARCH_CARS_STOPPED");
            } else if ("ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED".equals(action)) {
                logger.d(TAG, "ACTION_APP_LAYER_CONNECTED");
                // Both connection actions flush the queued commands, so login, logout and the
                // other commands only reach the service at this point.
                sendPendingIntents();
            } else if ("ch.landerel.carsharing.ACTION_APP_LAYER_WAS_CONNECTED".equals(action)) {
                logger.d(TAG, "ACTION_APP_LAYER_WAS_CONNECTED");
                sendPendingIntents();
            } else if ("ch.landerel.carsharing.ACTION_DOOR_OPENED".equals(action)) {
                logger.d(TAG, "ACTION_DOOR_OPENED");
                // The requester's onResult runs first. Only then does setAuthState notify the car
                // listener.
                receivedPositiveAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                setAuthState(Car.AuthState.LOGGED_IN);
            } else if ("ch.landerel.carsharing.ACTION_DOOR_CLOSED".equals(action)) {
                logger.d(TAG, "ACTION_DOOR_CLOSED");
                receivedPositiveAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                // Setting LOGGED_OUT also makes setAuthState broadcast
                // COMMAND_DISCONNECT_ACTUAL_CAR.
                setAuthState(Car.AuthState.LOGGED_OUT);
            } else if ("ch.landerel.carsharing.ACTION_RESERVATION_ENDED".equals(action)) {
                logger.d(TAG, "ACTION_RESERVATION_ENDED");
                receivedPositiveAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"));
                setAuthState(Car.AuthState.LOGGED_OUT);
            } else if ("ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR".equals(action)) {
                logger.d(TAG, "ACTION_DOOR_OPENED_ERROR");
                // The error arrives as a serialized ResultListener.ERROR and is passed unchanged
                // to the matching listener.
                final Car.ResultListener.ERROR error = (Car.ResultListener.ERROR) intent.getSerializableExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR");
                receivedNegativeAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"), error);
            } else if ("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR".equals(action)) {
                logger.d(TAG, "ACTION_DOOR_CLOSED_ERROR");
                final Car.ResultListener.ERROR error = (Car.ResultListener.ERROR) intent.getSerializableExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR");
                receivedNegativeAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"), error);
                // logout and endReservation unregister trip details before sending their command.
                // When that command fails, the current car is registered for dashboard updates
                // again.
                if (car != null) car.registerDashboardUpdates();
            } else if ("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR".equals(action)) {
                logger.d(TAG, "ACTION_RESERVATION_ENDED_ERROR");
                final Car.ResultListener.ERROR error = (Car.ResultListener.ERROR) intent.getSerializableExtra("ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR");
                receivedNegativeAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"), error);
                if (car != null) car.registerDashboardUpdates();
            } else if ("ch.landerel.carsharing.COMMAND_ENABLE_BLE".equals(action)) {
                logger.d(TAG, "COMMAND_ENABLE_BLE");
                // The service reports that the radio or location must be enabled. Scan listeners
                // get didEndScanning with the matching error instead of a normal end.
                notifyEndScan(ScannerListener.ERROR.BLE_NOT_ENABLED);
            } else if ("ch.landerel.carsharing.COMMAND_ENABLE_GPS".equals(action)) {
                logger.d(TAG, "COMMAND_ENABLE_GPS");
                notifyEndScan(ScannerListener.ERROR.GPS_NOT_ENABLED);
            } else if ("ch.landerel.carsharing.ACTION_TRIP_DETAILS".equals(action)) {
                logger.d(TAG, "ACTION_TRIP_DETAILS");
                // Only the extras that are present overwrite fields. An intent with only
                // EXTRA_MILEAGE_KM=1200 sets milageKm to 1200 and keeps the previous distance,
                // fuel and strings, then notifies the car listener once.
                if (car != null && car.dashboard != null) {
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_MILEAGE_KM"))
                        car.dashboard.milageKm = intent.getIntExtra("ch.landerel.carsharing.EXTRA_MILEAGE_KM", 0);
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_DISTANCE_M"))
                        car.dashboard.distanceMeters = intent.getIntExtra("ch.landerel.carsharing.EXTRA_DISTANCE_M", 0);
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_PETROL_LEVEL_PERCENT"))
                        car.dashboard.petrolLevelPercent = intent.getIntExtra("ch.landerel.carsharing.EXTRA_PETROL_LEVEL_PERCENT", 0);
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_DISTANCE_UNIT"))
                        car.dashboard.distanceUnit = intent.getStringExtra("ch.landerel.carsharing.EXTRA_DISTANCE_UNIT");
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_CHARGE_TYPE"))
                        car.dashboard.chargeType = intent.getStringExtra("ch.landerel.carsharing.EXTRA_CHARGE_TYPE");
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_IGNITION_STATE"))
                        car.dashboard.ignitionState = intent.getStringExtra("ch.landerel.carsharing.EXTRA_IGNITION_STATE");
                    car.notifyDashboardUpdate();
                }
            } else if ("ch.landerel.carsharing.ACTION_RECEIVED_LOGIN_STATE".equals(action)) {
                logger.d(TAG, "ACTION_RECEIVED_LOGIN_STATE");
                if (intent.hasExtra("ch.landerel.carsharing.EXTRA_LOGIN_STATE")) {
                    // Only the exact string "LOGGED_OUT" logs out. Any other value is treated as
                    // LOGGED_IN.
                    if (intent.getStringExtra("ch.landerel.carsharing.EXTRA_LOGIN_STATE").equals("LOGGED_OUT"))
                        setAuthState(Car.AuthState.LOGGED_OUT);
                    else setAuthState(Car.AuthState.LOGGED_IN);
                }
            } else if ("ch.landerel.carsharing.ACTION_PIN_CODES".equals(action)) {
                logger.d(TAG, "ACTION_PIN_CODES");
                if (car != null) {
                    // Reset first, so a reply without a usable pin array yields an empty array
                    // rather than the previous codes.
                    car.pinCodes = new String[0];
                    if (intent.hasExtra("ch.landerel.carsharing.EXTRA_PIN_CODES")) {
                        if (null != intent.getStringArrayExtra("ch.landerel.carsharing.EXTRA_PIN_CODES"))
                            car.pinCodes = intent.getStringArrayExtra("ch.landerel.carsharing.EXTRA_PIN_CODES");
                    }
                    // This overload also accepts the alternative four-byte request id form when
                    // looking for the holder to answer.
                    receivedPositiveAnswer(intent.getByteArrayExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID"), car.pinCodes);
                }
            } else if ("ch.landerel.carsharing.ACTION_ACCESSORIES".equals(action)) {
                logger.d(TAG, "ACTION_ACCESSORIES");
                if (car != null) {
                    // When the extra is absent, the car is reported as having a fuel card, because
                    // the default is true.
                    car.hasFuelCard = intent.getBooleanExtra("ch.landerel.carsharing.EXTRA_HAS_ACCESSORIES", true);
                    car.notifyDiscoverFuelCard();
                    car.registerDashboardUpdates();
                }
            } else if ("ch.landerel.carsharing.ccorebtlib.action004".equals(action)) {
                logger.d(TAG, "ACTION_CONNECTION_ERROR");
                logger.e(TAG, "---Received connection error.");
                // A copy is walked and both lists are emptied first, so a listener that retries
                // from onResult adds its request to the fresh list and queue.
                final Iterator<Car.ResultListenerHolder> it = new ArrayList<>(resultListeners).iterator();
                resultListeners.clear();
                pendingIntents.clear();
                while (it.hasNext()) {
                    final Car.ResultListenerHolder mRl = it.next();
                    mRl.resultListener.onResult(false, null, Car.ResultListener.ERROR.DISCONNECTED);
                }
            } else {
                logger.e(TAG, "Unknown intent....");
            }
        }
    };

    /**
     * Private, so getInstance is the only way to reach the lists and listeners.
     */
    private CAppLib() {
        this.scannerListeners = new ArrayList<>();
        this.nearbyCars = new ArrayList<>();
        this.reservations = new ArrayList<>();


    }


    //Singleton
    public static CAppLib getInstance() {
        return instance;
    }

    private static void setCar(Car car) {
        CAppLib.car = car;
    }

    /**
     * Lists every action the receiver accepts. An action handled in onReceive but missing here is
     * never delivered.
     */
    private void registerBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ch.landerel.carsharing.COMMAND_ENABLE_BLE");
        filter.addAction("ch.landerel.carsharing.COMMAND_ENABLE_GPS");
        filter.addAction("ch.landerel.carsharing.ACTION_SERVICE_READY");
        filter.addAction("ch.landerel.carsharing.COMMAND_INVALIDATE_ACTUAL_CAR");
        filter.addAction("ch.landerel.carsharing.ACTION_NEARBY_CAR");
        filter.addAction("ch.landerel.carsharing.ACTION_SEARCH_CARS_STARTED");

        filter.addAction("ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED");
        filter.addAction("ch.landerel.carsharing.ACTION_APP_LAYER_WAS_CONNECTED");

        filter.addAction("ch.landerel.carsharing.ACTION_DOOR_OPENED");
        filter.addAction("ch.landerel.carsharing.ACTION_DOOR_CLOSED");
        filter.addAction("ch.landerel.carsharing.ACTION_RESERVATION_ENDED");

        filter.addAction("ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR");
        filter.addAction("ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR");
        filter.addAction("ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR");

        filter.addAction("ch.landerel.carsharing.ACTION_RESERVATION");
        filter.addAction("ch.landerel.carsharing.ACTION_INVALIDATE_ALL_RESERVATIONS");
        filter.addAction("ch.landerel.carsharing.ACTION_SEARCH_CARS_STOPPED");
        filter.addAction("ch.landerel.carsharing.ACTION_TRIP_DETAILS");
        filter.addAction("ch.landerel.carsharing.ACTION_RECEIVED_LOGIN_STATE");
        filter.addAction("ch.landerel.carsharing.ACTION_PIN_CODES");
        filter.addAction("ch.landerel.carsharing.ACTION_ACCESSORIES");
        filter.addAction("ch.landerel.carsharing.ccorebtlib.action004");
        // Registered once: a bind after onServiceDisconnected comes here again.
        LocalBroadcastManager.getInstance(CAppLib.context).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(CAppLib.context).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * The car listener hears about the change only when the new state differs from the stored one;
     * a null previous state counts as a change. A LOGGED_OUT value always broadcasts a disconnect,
     * even when it repeats the current state.
     */
    private void setAuthState(Car.AuthState authState) {
        if (car != null) {
            boolean stateChanged = true;
            if (car.authState != null) {
                if (car.authState == authState) {
                    stateChanged = false;
                    logger.d(TAG, "Received AuthState: no changes.");

                }
            }
            car.authState = authState;
            if (stateChanged) car.notifyRecoverAuthState();
            if (car.authState == Car.AuthState.LOGGED_OUT) {
                broadcastUpdate("ch.landerel.carsharing.COMMAND_DISCONNECT_ACTUAL_CAR");
            }
        } else {
            logger.e(TAG, "Failed to change login state, car object was null");

        }
    }

    /**
     * Intents go out in the order the commands were queued, then the queue is emptied.
     */
    private void sendPendingIntents() {
        for (Intent intent : pendingIntents) {
            broadcastUpdate(intent);
        }
        pendingIntents.clear();
    }

    /**
     * Ids are compared by content with Arrays.equals. Only the first matching holder is answered
     * and removed, and other holders keep waiting.
     */
    private void receivedNegativeAnswer(byte[] requestId, Car.ResultListener.ERROR error) {
        logger.e(TAG, "---Received negative answer. Error: " + error);
        final Iterator<Car.ResultListenerHolder> it = resultListeners.iterator();
        while (it.hasNext()) {
            final Car.ResultListenerHolder mRl = it.next();
            if (Arrays.equals(mRl.requestId, requestId)) {
                mRl.resultListener.onResult(false, null, error);
                it.remove();
                return;
            }
        }
        logger.e(TAG, "Received negative answer for unknown request id");
    }

    /**
     * Success answers carry no pin codes and no error. As with failures, only the first holder
     * with an equal id is consumed.
     */
    private void receivedPositiveAnswer(byte[] requestId) {
        final Iterator<Car.ResultListenerHolder> it = resultListeners.iterator();
        while (it.hasNext()) {
            final Car.ResultListenerHolder mRl = it.next();
            if (Arrays.equals(mRl.requestId, requestId)) {
                mRl.resultListener.onResult(true, null, null);
                it.remove();
                return;
            }
        }
        logger.e(TAG, "Received positive answer for unknown request id");
    }

    /**
     * A holder also matches a reply whose four bytes all equal its own id byte at index 3. For a
     * holder id {0x12,0x34,0x56,0x78}, a reply of {0x78,0x78,0x78,0x78} matches. Every queued id
     * therefore needs at least four bytes, and the first matching holder wins, whatever command
     * created it.
     */
    private void receivedPositiveAnswer(byte[] requestId, String[] pinCodes) {
        final Iterator<Car.ResultListenerHolder> it = resultListeners.iterator();
        while (it.hasNext()) {
            final Car.ResultListenerHolder mRl = it.next();
            byte[] alternativeRequestId = {0, 0, 0, 0};
            Arrays.fill(alternativeRequestId, mRl.requestId[3]);
            if (Arrays.equals(mRl.requestId, requestId) || Arrays.equals(requestId, alternativeRequestId)) {
                mRl.resultListener.onResult(true, pinCodes, null);
                it.remove();
                return;
            }
        }
        logger.e(TAG, "Received positive pin answer for unknown request id");
    }

    private void broadcastUpdate(final String action) {
        broadcastUpdate(new Intent(action));
    }

    /**
     * Static, so the nested Car class can send through it. Delivery stays within the process.
     */
    private static void broadcastUpdate(final Intent intent) {
        LocalBroadcastManager.getInstance(CAppLib.context).sendBroadcast(intent);
    }

    /**
     * Listeners get the live nearbyCars list, not a copy, so they see later changes made by the
     * receiver.
     */
    private void notifyNearbyCars() {
        for (ScannerListener sl : scannerListeners) {
            sl.didUpdateCar(nearbyCars);
        }
    }

    /**
     * Passes the live reservations list; the receiver may change it after the callback returns.
     */
    private void notifyReservations() {
        for (ScannerListener sl : scannerListeners) {
            sl.didUpdateReservation(reservations);
        }
    }

    /**
     * Runs when the scan timer fires. It tells the service to stop and reports a normal end with a
     * null error.
     */
    private void stopScan() {
        broadcastUpdate("ch.landerel.carsharing.COMMAND_STOP_SEARCH_CARS");
        notifyEndScan(null);
    }

    private void notifyEndScan(ScannerListener.ERROR error) {
        for (ScannerListener sl : scannerListeners) {
            sl.didEndScanning(error);
        }
    }

    private void notifyStartScan() {
        for (ScannerListener sl : scannerListeners) {
            sl.didStartScanning();
        }
    }

    /**
     * Clearing each reservation car's btAddress makes isInRange false, so those reservations
     * report their OUT_OF_RANGE states until addresses are set again.
     */
    private void deleteNearbyCars() {
        nearbyCars.clear();
        for (Reservation res : reservations) {
            res.car.btAddress = null;
        }
        notifyNearbyCars();
        notifyReservations();
    }

    /**
     * Uses a default window of 3000 ms.
     */
    public void refresh() {
        refresh(3000);
    }

    public void scanForNearbyCars() {
        scanForNearbyCars(3000);
    }

    /**
     * Starts a timed scan and a reservation sync. Each call is deferred separately if the service
     * is not yet ready.
     */
    public void refresh(int durationMillis) {
        scanForNearbyCars(durationMillis);
        reloadReservations();
    }

    /**
     * When the service is STARTED, the list is cleared, a search starts and the stop timer is
     * reset. A second call therefore restarts the full window. Before that, only the last duration
     * is kept: calls with 5000 and then 2000 replay as one 2000 ms scan.
     */
    public void scanForNearbyCars(int durationMillis) {
        libState = State.REFRESHING;
        if (serviceState == State.STARTED) {
            deleteNearbyCars();
            //---Start Scanning for cars
            broadcastUpdate("ch.landerel.carsharing.COMMAND_START_SEARCH_CARS");
            //---Stop Scanning after durationMillis
            stopScanHandler.removeCallbacks(stopScanRunnable);
            stopScanHandler.postDelayed(stopScanRunnable, durationMillis);
        } else {
            refreshNearCarsPending = true;
            refreshNearCarsPendingTime = durationMillis;
        }
    }

    /**
     * Sends a sync request when the service is ready. Otherwise it sets a flag that the ready
     * handler replays.
     */
    public void reloadReservations() {
        libState = State.REFRESHING;
        if (serviceState == State.STARTED) broadcastUpdate("ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS");
        else refreshReservationPending = true;
    }

    /**
     * Only a STOPPED service triggers registration and binding, with the user id and key passed as
     * extras. In STARTING or STARTED, the new id is broadcast as COMMAND_SET_USER_ID instead. The
     * stored context is replaced on every call.
     */
    public void setUserId(String userId, final AppKey key, Context context) {
        CAppLib.context = context;
        if (serviceState == State.STOPPED) {
            serviceState = State.STARTING;
            registerBroadcastReceiver();
            final Intent serviceIntent = new Intent(CAppLib.context, CCoreBtService.class);
            serviceIntent.putExtra("ch.landerel.carsharing.EXTRA_USER_ID", userId);
            serviceIntent.putExtra("ch.landerel.carsharing.EXTRA_USER_ORG", key.keyPair.toString());
            //---Bind CCoreBtService
            CAppLib.context.bindService(serviceIntent, mCCore_serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_SET_USER_ID");
            intent.putExtra("ch.landerel.carsharing.EXTRA_USER_ID", userId);
            intent.putExtra("ch.landerel.carsharing.EXTRA_USER_ORG", key.keyPair.toString());
            broadcastUpdate(intent);
        }
    }

    public void pushInternalLogfileToServer() {
        broadcastUpdate("ch.landerel.carsharing.COMMAND_PUSH_LOG");
    }

    /**
     * Reads the whole log file into one string, ending every line with a newline. It returns an
     * empty string when there is no log file or the read fails, and in that case no partially read
     * text is returned.
     */
    public String getLog() {
        final File log_file = Logger.getLogFile();
        FileInputStream fis;
        String rtn = "";
        if (log_file == null) return rtn;
        try {
            fis = new FileInputStream(log_file);

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            rtn = sb.toString();
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return rtn;
    }

    public void setConsoleLogLevel(Logger.Level level){
        Logger.getDefault().setForcedConsoleLogLevel(level);
    }

    /**
     * The new listener immediately receives the current reservations and then the current cars, so
     * it starts in sync. Adding the same listener twice makes it receive every callback twice.
     */
    public void registerScannerListener(ScannerListener scannerListener) {
        scannerListeners.add(scannerListener);
        scannerListener.didUpdateReservation(reservations);
        scannerListener.didUpdateCar(nearbyCars);
    }

    /**
     * Removes one registration, so a listener added twice stays registered once.
     */
    public void unregisterScannerListener(ScannerListener scannerListener) {
        scannerListeners.remove(scannerListener);
    }

    /**
     * Shared by serviceState and libState. IDLE and REFRESHING are used only for libState.
     */
    private enum State {IDLE, STOPPED, STARTING, REFRESHING, STARTED}

    @Keep
    public interface ScannerListener {
        @Keep
        enum ERROR {GPS_NOT_ENABLED, BLE_NOT_ENABLED}

        void didStartScanning();

        void didEndScanning(ERROR error);

        void didUpdateCar(List<Car> cars);

        void didUpdateReservation(List<Reservation> reservations);
    }

    @Keep
    public static class Car implements Parcelable, Comparable<Car> {
        public final String name;
        public String btAddress;
        public final String vehicleId;
        public final String organisationId;
        public final String serialNo;
        /**
         * Updated in place by ACTION_TRIP_DETAILS on the current car, then handed to the car
         * listener.
         */
        public Dashboard dashboard = new Dashboard();
        /**
         * Filled by ACTION_PIN_CODES on the current car and also passed to the getCardPin
         * listener.
         */
        String[] pinCodes;
        public boolean hasFuelCard;
        private CarListener carListener = null;
        public AuthState authState = null;
        private Logger logger = Logger.getDefault();

        /**
         * Fields must be read in the same order writeToParcel writes them.
         */
        protected Car(Parcel in) {
            name = in.readString();
            btAddress = in.readString();
            vehicleId = in.readString();
            organisationId = in.readString();
            serialNo = in.readString();
        }

        public static final Creator<Car> CREATOR = new Creator<Car>() {
            @Override
            public Car createFromParcel(Parcel in) {
                return new Car(in);
            }

            @Override
            public Car[] newArray(int size) {
                return new Car[size];
            }
        };

        public Car(String name, String address, String organisationId, String vehicleId, String serialNo) {
            this.name = name;
            this.btAddress = address;
            this.vehicleId = vehicleId;
            this.organisationId = organisationId;
            this.serialNo = serialNo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(btAddress);
            dest.writeString(vehicleId);
            dest.writeString(organisationId);
            dest.writeString(serialNo);
        }

        /**
         * Orders by organisation id and then by vehicle id. If either car lacks one of these, the
         * result is 1 in both directions, so such cars never compare equal.
         */
        @Override
        public int compareTo(@NonNull Car car) {
            if (this.organisationId == null || this.vehicleId == null || car.organisationId == null || car.vehicleId == null)
                return 1;
            final int byOrganisation = this.organisationId.compareTo(car.organisationId);
            return byOrganisation != 0 ? byOrganisation : this.vehicleId.compareTo(car.vehicleId);
        }

        /** The same organisation and vehicle id make the same car, as in compareTo. */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof Car && compareTo((Car) o) == 0);
        }

        /**
         * Hashes the same two fields that equals compares, so equal cars share a hash.
         * Arrays.hashCode also accepts null elements.
         */
        @Override
        public int hashCode() {
            return Arrays.hashCode(new String[]{organisationId, vehicleId});
        }

        /**
         * A non-static inner class, so each holder also keeps a reference to the Car that created
         * it.
         */
        private class ResultListenerHolder {
            ResultListener resultListener;
            byte[] requestId;

            ResultListenerHolder(ResultListener resultListener, byte[] requestId) {
                this.resultListener = resultListener;
                this.requestId = requestId;
            }
        }

        /**
         * Adds to the static list, so requests from every Car share one queue of answers.
         */
        private void addResultListener(ResultListener resultListener, byte[] requestId) {
            resultListeners.add(new ResultListenerHolder(resultListener, requestId));
        }

        /**
         * Registering also makes this car the current one that the receiver updates. Passing null
         * still sets the car, and additionally queues an unregister from trip details.
         */
        public void registerCarListener(CarListener actualCarListener) {
            this.carListener = actualCarListener;
            setCar(this);
            if (actualCarListener == null) unregisterDashboardUpdates();
        }

        public void unregisterCarListener() {
            logger.w(TAG, "unregisterCarListener is obsolete and has no more functionality");
        }

        /**
         * The unlock command is only queued here. It reaches the service when the app layer
         * reports it is connected, and the listener is answered through ACTION_DOOR_OPENED or its
         * error action.
         */
        public void login(ResultListener resultListener) {
            final byte[] requestId = CCoreBtService.generateRequestID();
            addResultListener(resultListener, requestId);
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_UNLOCK_DOOR");
            intent.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestId);
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        /**
         * The logged id helps match this request with the pin answer, which may come back in the
         * alternative four-byte form.
         */
        public void getCardPin(ResultListener resultListener) {
            final byte[] requestId = CCoreBtService.generateRequestID();
            logger.d(TAG, "CardPinRequestId: " + CCoreBtService.bytesToHex(requestId));
            addResultListener(resultListener, requestId);
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_GET_CARD_PIN");
            intent.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestId);
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        /**
         * Queues a recover command without a request id or result listener, so no onResult
         * follows.
         */
        public void recover() {
            logger.d(TAG, "sending recover");
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_RECOVER");
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        /**
         * Unregistering first puts the unregister intent ahead of the lock intent in the queue. It
         * also sends the set-and-connect broadcasts a first time, before they are sent again
         * below.
         */
        public void logout(ResultListener resultListener) {
            unregisterDashboardUpdates();
            final byte[] requestId = CCoreBtService.generateRequestID();
            addResultListener(resultListener, requestId);
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_LOCK_DOOR");
            intent.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestId);
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        /**
         * Follows the same order as logout. The answer comes through ACTION_RESERVATION_ENDED or
         * its error action, and a success also sets LOGGED_OUT.
         */
        public void endReservation(ResultListener resultListener) {
            unregisterDashboardUpdates();
            final byte[] requestId = CCoreBtService.generateRequestID();
            addResultListener(resultListener, requestId);
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_END_RESERVATION");
            intent.putExtra("ch.landerel.carsharing.EXTRA_REQUEST_ID", requestId);
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        void unregisterDashboardUpdates() {
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_UNREGISTER_FROM_TRIP_DETAILS");
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        void registerDashboardUpdates() {
            final Intent intent = new Intent("ch.landerel.carsharing.COMMAND_REGISTER_FOR_TRIP_DETAILS");
            pendingIntents.add(intent);
            connectIfNotConnected();
        }

        /**
         * Unconditional: every call sends the parcelled car as the actual car and then a connect
         * command. No connection state is checked here.
         */
        private void connectIfNotConnected() {
            final Intent setCarIntent = new Intent("ch.landerel.carsharing.COMMAND_SET_ACTUAL_CAR");
            setCarIntent.putExtra("ch.landerel.carsharing.EXTRA_CAR", this);
            broadcastUpdate(setCarIntent);
            final Intent connectIntent = new Intent("ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR");
            broadcastUpdate(connectIntent);
        }

        /**
         * Each notify helper is a no-op until a listener has been registered for this car.
         */
        private void notifyDashboardUpdate() {
            if (carListener != null) carListener.onDashboardUpdate(this.dashboard);
        }

        private void notifyRecoverAuthState() {
            if (carListener != null) carListener.onRecoverAuthState(this.authState);
        }

        private void notifyDiscoverFuelCard() {
            if (carListener != null) carListener.onDiscoverFuelCard(this.hasFuelCard);
        }

        @Keep
        public interface ResultListener {
            @Keep
            enum ERROR {
                TIME_OUT,
                DISCONNECTED,
                PERMISSION_DENIED,
                NO_LOG_OUT_ENGINE_ON,
                NO_LOG_OUT_WITH_APP,
                NO_RES_KEY_NOT_IN_CAR,
                NO_RES_END_ENGINE_ON,
                INTERNAL_LIB_ERROR,
                BUSY
            }

            void onResult(boolean success, String[] pinCodes, ERROR error);
        }

        @Keep
        public interface CarListener {
            void onDashboardUpdate(Dashboard dashboard);

            void onRecoverAuthState(AuthState authState);

            void onDiscoverFuelCard(boolean hasFuelCard);

            void onLogoutAndDisconnect();
        }

        @Keep
        public static class Dashboard {
            public int milageKm;
            public int distanceMeters;
            public int petrolLevelPercent;
            public String distanceUnit;
            public String chargeType;
            public String ignitionState;
        }

        public enum AuthState {LOGGED_IN, LOGGED_OUT}
    }

    @Keep
    public static class Reservation implements Parcelable {

        public final long startDate;
        public final long endDate;
        public final long timeDownloaded;
        public final String vehicleName;
        public final long reservationId;
        public final int index;
        public final Car car;
        /**
         * Raw state text. "started", "newReady" and "ended" are recognised by getState; the public
         * constructor leaves it unset.
         */
        private String dbState;

        /**
         * Fields must be read in the same order writeToParcel writes them; the nested car uses
         * Car's class loader.
         */
        protected Reservation(Parcel in) {
            startDate = in.readLong();
            endDate = in.readLong();
            timeDownloaded = in.readLong();
            vehicleName = in.readString();
            dbState = in.readString();
            reservationId = in.readLong();
            index = in.readInt();
            car = in.readParcelable(Car.class.getClassLoader());
        }

        public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
            @Override
            public Reservation createFromParcel(Parcel in) {
                return new Reservation(in);
            }

            @Override
            public Reservation[] newArray(int size) {
                return new Reservation[size];
            }
        };

        public Reservation(final long startDate, final long endDate, final long timeDownloaded,
                           final String vehicleName, final long reservationId, final int index, Car car) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.timeDownloaded = timeDownloaded;
            this.car = car;
            this.vehicleName = vehicleName;
            this.reservationId = reservationId;
            this.index = index;
        }

        /**
         * Package-private constructor that also sets dbState.
         */
        Reservation(final long startDate, final long endDate, final long timeDownloaded,
                    final String vehicleName, final long reservationId, final int index,
                    Car car, final String dbState) {
            this(startDate, endDate, timeDownloaded, vehicleName, reservationId, index, car);
            this.dbState = dbState;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(startDate);
            dest.writeLong(endDate);
            dest.writeLong(timeDownloaded);
            dest.writeString(vehicleName);
            dest.writeString(dbState);
            dest.writeLong(reservationId);
            dest.writeInt(index);
            dest.writeParcelable(car, 0);
        }

        /**
         * Combines dbState with the current time and car presence. For "newReady" with now between
         * start and end, a car with a non-empty btAddress gives READY and a null one gives
         * READY_OUT_OF_RANGE. Before the start, the result is PENDING or PENDING_OUT_OF_RANGE;
         * after the end, it is EXPIRED. "ended" is always EXPIRED, and any other text is INVALID.
         */
        public STATE getState() {
            if (dbState.equals("started")) {
                if (isExpired()) return STATE.STARTED_EXPIRED;
                else if (isInRange(this.car)) return STATE.STARTED;
                else return STATE.STARTED_OUT_OF_RANGE;
            } else if (dbState.equals("newReady")) {
                if (isValid()) {
                    if (isInRange(this.car)) return STATE.READY;
                    else return STATE.READY_OUT_OF_RANGE;
                } else if (isPending()) {
                    if (isInRange(this.car)) return STATE.PENDING;
                    else return STATE.PENDING_OUT_OF_RANGE;
                } else return STATE.EXPIRED;
            } else if (dbState.equals("ended")) {
                return STATE.EXPIRED;
            } else {
                return STATE.INVALID;
            }
        }

        private boolean isPending() {
            return (InformationHandler.TimeNow() < startDate);
        }

        private boolean isExpired() {
            return (InformationHandler.TimeNow() > endDate);
        }

        /**
         * Both comparisons are strict and use two separate TimeNow readings.
         */
        private boolean isValid() {
            return (startDate < InformationHandler.TimeNow()) && (InformationHandler.TimeNow() < endDate);
        }

        /**
         * A car counts as in range only when it has a non-null, non-empty btAddress.
         */
        private boolean isInRange(Car car) {
            return !(car.btAddress == null) && !(car.btAddress.equals(""));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * vehicleName, reservationId, index and dbState are ignored. The same booking, moving from
         * "newReady" to "started", therefore equals its earlier copy.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o == this) return true;
            if (!(o instanceof Reservation)) return false;

            final Reservation reservation = (Reservation) o;
            return (this.startDate == reservation.startDate) &&
                    (this.endDate == reservation.endDate) &&
                    (this.car.organisationId.equals(reservation.car.organisationId)) &&
                    (this.car.vehicleId.equals(reservation.car.vehicleId)) &&
                    (this.car.serialNo.equals(reservation.car.serialNo));
        }

        /**
         * PENDING_NEED_REFRESH and INVALID are part of the enum alongside the states getState
         * derives from time and range.
         */
        public enum STATE {INVALID, READY, READY_OUT_OF_RANGE, STARTED, STARTED_EXPIRED, STARTED_OUT_OF_RANGE, PENDING, PENDING_NEED_REFRESH, PENDING_OUT_OF_RANGE, EXPIRED}
    }

}
