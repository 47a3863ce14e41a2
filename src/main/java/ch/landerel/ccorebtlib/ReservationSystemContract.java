/*
 * Defines, as string constants, the SQLite schema for stored transactions, cars, car
 * identifications and reservations. Nested classes name each table and its columns. The
 * SQL_CREATE_ strings join those names into CREATE TABLE statements, and the SQL_DELETE_ strings
 * into DROP TABLE IF EXISTS statements, for the database helper to run. Both transaction tables
 * and carIdentification point at car through foreign keys, and reservation points at
 * transactionFromCCom. Inside this class, the name Reservation means the nested table class, not
 * the model class of the same name.
 */
package ch.landerel.ccorebtlib;

import android.provider.BaseColumns;

/**
 * ReservationSystemContract.java - this Object is the database-definition
 */

class ReservationSystemContract {
    /**
     * Only the static members are used. The private constructor prevents instances.
     */
    private ReservationSystemContract(){}

    /**
     * Implementing BaseColumns supplies the _ID name that the CREATE statements below use as
     * INTEGER PRIMARY KEY. The incoming and outgoing transaction tables share this same column
     * set.
     */
    public static class TransactionToCCom implements BaseColumns {
        public static final String TABLE_NAME = "transactionToCCom";
        public static final String COLUMN_TRANSACTION_ID = "transactionId";
        public static final String COLUMN_CAR_ID = "carID";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_VALID_TIME = "validTime";
        public static final String COLUMN_TIME_DOWNLOADED = "timeDownloaded";

    }
    public static class TransactionFromCCom implements BaseColumns {
        public static final String TABLE_NAME = "transactionFromCCom";
        public static final String COLUMN_TRANSACTION_ID = "transactionId";
        public static final String COLUMN_CAR_ID = "carID";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_VALID_TIME = "validTime";
        public static final String COLUMN_TIME_DOWNLOADED = "timeDownloaded";
    }
    public static class Car implements BaseColumns {
        public static final String TABLE_NAME = "car";
        public static final String COLUMN_CAR_NAME = "carName";
        public static final String COLUMN_BT_ADDRESS = "btAddress";
    }
    /**
     * Does not implement BaseColumns, so a row has no _ID of its own. It is keyed by car_ID, which
     * links it one-to-one with a car row.
     */
    public static class CarIdentification {
        public static final String TABLE_NAME = "carIdentification";
        public static final String COLUMN_CAR_ID = "car_ID";
        public static final String COLUMN_ORGANISATION = "organisation";
        public static final String COLUMN_ORGANISATION_CAR_ID = "organisationCarId";
    }
    /**
     * Also has no _ID. Each row is tied to a single transactionFromCCom row through
     * COLUMN_TRANSACTION_FROM_CCOM_ID.
     */
    public static class Reservation {
        public static final String TABLE_NAME = "reservation";
        public static final String COLUMN_TRANSACTION_FROM_CCOM_ID = "transactionFromCCom_ID";
        public static final String COLUMN_START_TIME = "startTime";
        public static final String COLUMN_END_TIME = "endTime";
        public static final String COLUMN_IDX = "idx";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_FUEL_PIN = "fuelPin";
        public static final String COLUMN_SHOW_FUEL_PIN = "showFuelPin";
        public static final String COLUMN_CHIP_ID_UNKNOWN = "chipIdUnknown";
        public static final String COLUMN_IMMEDIATE_ACCESS = "immediateAccess";
        public static final String COLUMN_ACCESS0_DRIVE1 = "acces0Drive1";
        public static final String COLUMN_ONE_TIME_ACCESS = "oneTimeAccess";
        public static final String COLUMN_PRIVATE0_BUSINESS1 = "private0Business1";
        public static final String COLUMN_OPEN_END = "openEnd";
    }



    /**
     * The transaction ID is stored as TEXT and the car ID is required. This foreign key has no ON
     * DELETE clause, so while foreign keys are on, SQLite rejects deleting a car row that is still
     * referenced here.
     */
    public static final String SQL_CREATE_TRANSACTION_TO_CCOM =
            "CREATE TABLE " + TransactionToCCom.TABLE_NAME + " (" +
                    TransactionToCCom._ID + " INTEGER PRIMARY KEY," +
                    TransactionToCCom.COLUMN_TRANSACTION_ID + " TEXT," +
                    TransactionToCCom.COLUMN_CAR_ID + " INTEGER NOT NULL," +
                    TransactionToCCom.COLUMN_DATA + " BLOB, " +
                    TransactionToCCom.COLUMN_VALID_TIME + " INTEGER, " +
                    TransactionToCCom.COLUMN_TIME_DOWNLOADED + " INTEGER, " +
                    "FOREIGN KEY (" + TransactionToCCom.COLUMN_CAR_ID + ") REFERENCES " + Car.TABLE_NAME + "(" + Car._ID + ")" +
                    ")";

    /**
     * Same layout as the outgoing table. Reservation rows refer to this table's _ID.
     */
    public static final String SQL_CREATE_TRANSACTION_FROM_CCOM =
            "CREATE TABLE " + TransactionFromCCom.TABLE_NAME + " (" +
                    TransactionFromCCom._ID + " INTEGER PRIMARY KEY," +
                    TransactionFromCCom.COLUMN_TRANSACTION_ID + " TEXT," +
                    TransactionFromCCom.COLUMN_CAR_ID + " INTEGER NOT NULL," +
                    TransactionFromCCom.COLUMN_DATA + " BLOB, " +
                    TransactionFromCCom.COLUMN_VALID_TIME + " INTEGER, " +
                    TransactionFromCCom.COLUMN_TIME_DOWNLOADED + " INTEGER, " +
                    "FOREIGN KEY (" + TransactionFromCCom.COLUMN_CAR_ID + ") REFERENCES " + Car.TABLE_NAME + "(" + Car._ID + ")" +
                    ")";

    public static final String SQL_CREATE_CAR =
            "CREATE TABLE " + Car.TABLE_NAME + " (" +
                    Car._ID + " INTEGER PRIMARY KEY," +
                    Car.COLUMN_CAR_NAME + " TEXT," +
                    Car.COLUMN_BT_ADDRESS + " TEXT" +
                    ")";

    /**
     * UNIQUE on car_ID allows at most one identification per car. ON DELETE CASCADE removes that
     * row together with its car once foreign keys are enforced.
     */
    public static final String SQL_CREATE_CAR_IDENTIFICATION =
            "CREATE TABLE " + CarIdentification.TABLE_NAME + " (" +
                    CarIdentification.COLUMN_CAR_ID + " INTEGER NOT NULL UNIQUE," + // FK
                    CarIdentification.COLUMN_ORGANISATION + " TEXT," +
                    CarIdentification.COLUMN_ORGANISATION_CAR_ID + " TEXT," +
                    "FOREIGN KEY(" + CarIdentification.COLUMN_CAR_ID + ") REFERENCES " + Car.TABLE_NAME + "(" + Car._ID + ") ON DELETE CASCADE" +
                    ")";

    /**
     * UNIQUE on the foreign key allows at most one reservation per incoming transaction, and the
     * cascade deletes the reservation with that transaction row. The flag columns are INTEGER
     * because SQLite has no boolean type.
     */
    public static final String SQL_CREATE_RESERVATION =
            "CREATE TABLE " + Reservation.TABLE_NAME + " (" +
                    Reservation.COLUMN_TRANSACTION_FROM_CCOM_ID + " INTEGER NOT NULL UNIQUE," + // FK
                    Reservation.COLUMN_START_TIME + " INTEGER," +
                    Reservation.COLUMN_END_TIME + " INTEGER," +
                    Reservation.COLUMN_ID + " INTEGER," +
                    Reservation.COLUMN_IDX + " INTEGER," +
                    Reservation.COLUMN_STATE + " TEXT," +
                    Reservation.COLUMN_FUEL_PIN + " TEXT," +
                    Reservation.COLUMN_SHOW_FUEL_PIN + " INTEGER," +
                    Reservation.COLUMN_CHIP_ID_UNKNOWN + " INTEGER," +
                    Reservation.COLUMN_IMMEDIATE_ACCESS + " INTEGER," +
                    Reservation.COLUMN_ACCESS0_DRIVE1 + " INTEGER," +
                    Reservation.COLUMN_ONE_TIME_ACCESS + " INTEGER," +
                    Reservation.COLUMN_PRIVATE0_BUSINESS1 + " INTEGER," +
                    Reservation.COLUMN_OPEN_END + " INTEGER," +
                    "FOREIGN KEY (" + Reservation.COLUMN_TRANSACTION_FROM_CCOM_ID + ") REFERENCES " + TransactionFromCCom.TABLE_NAME + "(" + TransactionFromCCom._ID + ") ON DELETE CASCADE" +
                    ")";

    /**
     * IF EXISTS lets these statements run when a table was never created, so a rebuild does not
     * fail on a partial schema.
     */
    public static final String SQL_DELETE_TRANSACTION_TO_CCOM =
            "DROP TABLE IF EXISTS " + TransactionToCCom.TABLE_NAME;
    public static final String SQL_DELETE_TRANSACTION_FROM_CCOM =
            "DROP TABLE IF EXISTS " + TransactionFromCCom.TABLE_NAME;
    public static final String SQL_DELETE_CAR =
            "DROP TABLE IF EXISTS " + Car.TABLE_NAME;
    public static final String SQL_DELETE_CAR_IDENTIFICATION =
            "DROP TABLE IF EXISTS " + CarIdentification.TABLE_NAME;
    public static final String SQL_DELETE_RESERVATION =
            "DROP TABLE IF EXISTS " + Reservation.TABLE_NAME;
}
