package ch.landerel.ccorebtlib;

import android.os.Binder;
import android.os.IBinder;

/**
 * The CCoreBtServiceApi allows the client app to interact with the Bluetooth interface of the
 * complete CarSharing car system.
 * <p/>
 * After the "ACTION_SERVICE_READY" callback, the CCore service should provide the following features:
 * - Establish a BLE Connection for information exchange between App/Service and Gateway devices (like Cars or HotSpots)
 * - Send information requests from the App/Service to connected devices and receive the respective responses
 * - Receive notifications/requests from the App to send updated information to the connected devices
 * <p/>
 */
@SuppressWarnings("unused")
class CCoreBtServiceApiIntents {

    /**
     * The CCoreBtService will broadcast the following event/intent once it's internal initialisation has been completed.
     * After this event it is OK to connect to the service and it's features.
     */
    final static String ACTION_SERVICE_READY = "ch.landerel.carsharing.ACTION_SERVICE_READY";

    /**
     * This intent specifies the error of a car interaction
     */
    final static String EXTRA_CAR_INTERACTION_ERROR = "ch.landerel.carsharing.EXTRA_CAR_INTERACTION_ERROR";

    /**
     * The CCoreBtService will broadcast the following event/intent once it sees a nearby car/hotspot.
     */
    final static String ACTION_NEARBY_CAR = "ch.landerel.carsharing.ACTION_NEARBY_CAR";

    /**
     * This intent specifies a car (name, BT address) to be passed to/from the CCore service
     */
    final static String EXTRA_CAR = "ch.landerel.carsharing.EXTRA_CAR";

    /**
     * This intent specifies a user ID
     */
    final static String EXTRA_USER_ID = "ch.landerel.carsharing.EXTRA_USER_ID";

    /**
     * This intent specifies a distance unit
     */
    final static String EXTRA_DISTANCE_UNIT = "ch.landerel.carsharing.EXTRA_DISTANCE_UNIT";

    /**
     * This intent specifies a charge type
     */
    final static String EXTRA_CHARGE_TYPE = "ch.landerel.carsharing.EXTRA_CHARGE_TYPE";

    /**
     * This command triggers a search for nearby cars and their appearance is signaled by the
     * ACTION_NEARBY_CAR event.
     */
    final static String COMMAND_START_SEARCH_CARS = "ch.landerel.carsharing.COMMAND_START_SEARCH_CARS";

    /**
     * This command stops the search for nearby cars.
     */
    final static String COMMAND_STOP_SEARCH_CARS = "ch.landerel.carsharing.COMMAND_STOP_SEARCH_CARS";

    /**
     * The CCoreBtService will broadcast the following event/intent once search cars had been started.
     */
    final static String ACTION_SEARCH_CARS_STARTED = "ch.landerel.carsharing.ACTION_SEARCH_CARS_STARTED";

    /**
     * The CCoreBtService will broadcast the following event/intent once search cars had been stopped.
     */
    final static String ACTION_SEARCH_CARS_STOPPED = "ch.landerel.carsharing.ACTION_SEARCH_CARS_STOPPED";

    final static String ACTION_BLE_CONNECTION_STATE_CHANGED = "ch.landerel.carsharing.ACTION_BLE_CONNECTION_STATE_CHANGED";

    final static String EXTRA_BLE_CONNECTION_STATE = "ch.landerel.carsharing.EXTRA_BLE_CONNECTION_STATE";

    final static String COMMAND_ENABLE_BLE = "ch.landerel.carsharing.COMMAND_ENABLE_BLE";

    /**
     * This command enables the GPS positioning.
     */
    final static String COMMAND_ENABLE_GPS = "ch.landerel.carsharing.COMMAND_ENABLE_GPS";

    /**
     * This command sets a user ID for the org.
     */
    final static String COMMAND_SET_USER_ID = "ch.landerel.carsharing.COMMAND_SET_USER_ID";

    /**
     * This command lets you specify the cars you want to connect to.
     */
    final static String COMMAND_SET_ACTUAL_CAR = "ch.landerel.carsharing.COMMAND_SET_ACTUAL_CAR";

    /**
     * This command forces a disconnection from the actual car.
     */
    final static String COMMAND_DISCONNECT_ACTUAL_CAR = "ch.landerel.carsharing.COMMAND_DISCONNECT_ACTUAL_CAR";

    /**
     * This command forces a connection to the actual car.
     */
    final static String COMMAND_CONNECT_ACTUAL_CAR = "ch.landerel.carsharing.COMMAND_CONNECT_ACTUAL_CAR";

    /**
     * This command invalidates the actual car.
     */
    final static String COMMAND_INVALIDATE_ACTUAL_CAR = "ch.landerel.carsharing.COMMAND_INVALIDATE_ACTUAL_CAR";

    /**
     * This command triggers the CCore to send the stored reservations.
     */
    final static String COMMAND_SYNC_RESERVATIONS = "ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS";

    /**
     * This intent specifies the reservations which will be synced after the command
     * COMMAND_SYNC_RESERVATIONS was issued
     */
    final static String EXTRA_RESERVATION = "ch.landerel.carsharing.EXTRA_RESERVATION";

    /**
     * The CCoreBtService will broadcast the following event/intent once it received a reservation
     */
    final static String ACTION_RESERVATION = "ch.landerel.carsharing.ACTION_RESERVATION";


    /**
     * The CCoreBtService will broadcast the following event/intent once the active reservation is terminated.
     */
    final static String ACTION_RESERVATION_ENDED = "ch.landerel.carsharing.ACTION_RESERVATION_ENDED";

    /**
     * The CCoreBtService will broadcast the following event/intent once the active reservation could not be terminated.
     */
    final static String ACTION_RESERVATION_ENDED_ERROR = "ch.landerel.carsharing.ACTION_RESERVATION_ENDED_ERROR";

    public final static String EXTRA_IGNITION_STATE = "ch.landerel.carsharing.EXTRA_IGNITION_STATE";

    static final String EXTRA_MILEAGE_KM = "ch.landerel.carsharing.EXTRA_MILEAGE_KM";

    static final String EXTRA_DISTANCE_M = "ch.landerel.carsharing.EXTRA_DISTANCE_M";

    static final String EXTRA_PETROL_LEVEL_PERCENT = "ch.landerel.carsharing.EXTRA_PETROL_LEVEL_PERCENT";

    static final String EXTRA_USER_ORG = "ch.landerel.carsharing.EXTRA_USER_ORG";

    /**
     * The CCoreBtService will broadcast the following event/intent once the connection to the BTapp layer server was made.
     */
    final static String ACTION_APP_LAYER_CONNECTED = "ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED";

    /**
     * The CCoreBtService will broadcast the following event/intent once the connection to the BTapp layer server was made, but got lost afterwards.
     */
    final static String ACTION_APP_LAYER_WAS_CONNECTED = "ch.landerel.carsharing.ACTION_APP_LAYER_WAS_CONNECTED";


    final static String ACTION_INVALIDATE_ALL_RESERVATIONS = "ch.landerel.carsharing.ACTION_INVALIDATE_ALL_RESERVATIONS";
    final static String ACTION_DOOR_CLOSED = "ch.landerel.carsharing.ACTION_DOOR_CLOSED";
    final static String ACTION_DOOR_CLOSED_ERROR = "ch.landerel.carsharing.ACTION_DOOR_CLOSED_ERROR";
    final static String ACTION_DOOR_OPENED = "ch.landerel.carsharing.ACTION_DOOR_OPENED";
    final static String ACTION_DOOR_OPENED_ERROR = "ch.landerel.carsharing.ACTION_DOOR_OPENED_ERROR";
    final static String ACTION_TRIP_DETAILS = "ch.landerel.carsharing.ACTION_TRIP_DETAILS";
    public final static String ACTION_RECEIVED_LOGIN_STATE = "ch.landerel.carsharing.ACTION_RECEIVED_LOGIN_STATE";
    public final static String EXTRA_LOGIN_STATE = "ch.landerel.carsharing.EXTRA_LOGIN_STATE";
    final static String COMMAND_END_RESERVATION = "ch.landerel.carsharing.COMMAND_END_RESERVATION";
    final static String COMMAND_UNLOCK_DOOR = "ch.landerel.carsharing.COMMAND_UNLOCK_DOOR";
    final static String COMMAND_LOCK_DOOR = "ch.landerel.carsharing.COMMAND_LOCK_DOOR";
    final static String COMMAND_GET_RESERVATIONS = "ch.landerel.carsharing.COMMAND_GET_RESERVATIONS";
    final static String COMMAND_REGISTER_FOR_TRIP_DETAILS = "ch.landerel.carsharing.COMMAND_REGISTER_FOR_TRIP_DETAILS";
    final static String COMMAND_UNREGISTER_FROM_TRIP_DETAILS = "ch.landerel.carsharing.COMMAND_UNREGISTER_FROM_TRIP_DETAILS";
    final static String COMMAND_SHOW_TOAST = "ch.landerel.carsharing.COMMAND_SHOW_TOAST";
    final static String EXTRA_STRING = "ch.landerel.carsharing.EXTRA_STRING";
    public final static String COMMAND_GET_CARDS = "ch.landerel.carsharing.COMMAND_GET_CARDS";
    final static String COMMAND_GET_CARD_PIN = "ch.landerel.carsharing.COMMAND_GET_CARD_PIN";
    final static String EXTRA_PIN_CODES = "ch.landerel.carsharing.EXTRA_PIN_CODES";
    public final static String EXTRA_HAS_ACCESSORIES = "ch.landerel.carsharing.EXTRA_HAS_ACCESSORIES";
    public final static String EXTRA_REQUEST_ID = "ch.landerel.carsharing.EXTRA_REQUEST_ID";
    public final static String ACTION_PIN_CODES = "ch.landerel.carsharing.ACTION_PIN_CODES";
    public final static String ACTION_ACCESSORIES = "ch.landerel.carsharing.ACTION_ACCESSORIES";

    final static String COMMAND_START_FIRMWARE_UPDATE = "ch.landerel.carsharing.COMMAND_START_FIRMWARE_UPDATE";
    public final static String COMMAND_PUSH_LOG = "ch.landerel.carsharing.COMMAND_PUSH_LOG";
    public final static String COMMAND_RECOVER = "ch.landerel.carsharing.COMMAND_RECOVER";

    private final Logger logger = Logger.getDefault();
    private final IBinder CCoreAPIBinder = new LocalBinder();

    private class LocalBinder extends Binder {
        CCoreBtServiceApiIntents getService() {
            logger.i(TAG, "Returned this service");
            return CCoreBtServiceApiIntents.this;
        }
    }

    private static final String TAG = "CCoreBtServiceApiIntents";
}
