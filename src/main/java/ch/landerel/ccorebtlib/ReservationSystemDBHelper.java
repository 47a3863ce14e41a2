/*
 * Opens and manages the on-device SQLite database whose schema the contract class defines. The
 * framework calls onCreate for a new file, and onUpgrade or onDowngrade when the stored version
 * differs from DATABASE_VERSION. Both version paths drop every table and recreate it, so stored
 * rows are lost on any version change. onOpen switches on foreign-key enforcement for each
 * connection, which makes the contract's cascades take effect. Static helpers empty all tables and
 * dump them to the debug log.
 */
package ch.landerel.ccorebtlib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ReservationSystemDBHelper.java - this Object interacts with the database
 */

class ReservationSystemDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "ReservationSystem.db";

    private static final String TAG = "ReservationSystemDBHelper";

    private final Logger logger = Logger.getDefault();

    public ReservationSystemDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * SQLite keeps foreign_keys per connection and has it off by default, so it is set every time
     * the database opens rather than once at creation.
     */
    public void onOpen (SQLiteDatabase db){
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    /**
     * SQLite does not need a referenced table to exist when the referencing table is created, so
     * the transaction tables can come before car.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReservationSystemContract.SQL_CREATE_TRANSACTION_FROM_CCOM);
        db.execSQL(ReservationSystemContract.SQL_CREATE_TRANSACTION_TO_CCOM);
        db.execSQL(ReservationSystemContract.SQL_CREATE_CAR);
        db.execSQL(ReservationSystemContract.SQL_CREATE_RESERVATION);
        db.execSQL(ReservationSystemContract.SQL_CREATE_CAR_IDENTIFICATION);
    }

    /**
     * oldVersion and newVersion are not consulted: every version change rebuilds an empty schema.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(ReservationSystemContract.SQL_DELETE_TRANSACTION_FROM_CCOM);
        db.execSQL(ReservationSystemContract.SQL_DELETE_TRANSACTION_TO_CCOM);
        db.execSQL(ReservationSystemContract.SQL_DELETE_CAR);
        db.execSQL(ReservationSystemContract.SQL_DELETE_RESERVATION);
        db.execSQL(ReservationSystemContract.SQL_DELETE_CAR_IDENTIFICATION);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    // removes all rows, the tables stay
    static void clear(SQLiteDatabase db){
        // Deletes transactionFromCCom first, which with foreign keys on also cascades away its
        // reservation rows. Both transaction tables are emptied before car, so no remaining row
        // refers to a car being deleted.
        db.execSQL("DELETE FROM " + ReservationSystemContract.TransactionFromCCom.TABLE_NAME);
        db.execSQL("DELETE FROM " + ReservationSystemContract.TransactionToCCom.TABLE_NAME);
        db.execSQL("DELETE FROM " + ReservationSystemContract.Car.TABLE_NAME);
        db.execSQL("DELETE FROM " + ReservationSystemContract.Reservation.TABLE_NAME);
        db.execSQL("DELETE FROM " + ReservationSystemContract.CarIdentification.TABLE_NAME);

        Logger.getDefault().d(TAG, "Cleared Database");
        PrintDatabase(db);
    }


    /**
     * Reads all five tables inside one transaction so the dump reflects a single state. It only
     * reads, so marking it successful commits nothing.
     */
    static void PrintDatabase(SQLiteDatabase db){
        db.beginTransaction();
        try {
            Logger.getDefault().d(TAG, "Database:\n" +
                    GetTableAsString(db, ReservationSystemContract.TransactionFromCCom.TABLE_NAME) + "\n" +
                    GetTableAsString(db, ReservationSystemContract.Reservation.TABLE_NAME) + "\n" +
                    GetTableAsString(db, ReservationSystemContract.Car.TABLE_NAME) + "\n" +
                    GetTableAsString(db, ReservationSystemContract.CarIdentification.TABLE_NAME) + "\n" +
                    GetTableAsString(db, ReservationSystemContract.TransactionToCCom.TABLE_NAME));
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Emits a 'Table <name>:' header, then one 'column: value' line per column, with a blank line
     * after each row; an empty table yields only the header. fuelPin prints *** or null, a BLOB
     * prints its length such as '<16 bytes>', and every other type goes through getString.
     */
    public static String GetTableAsString(SQLiteDatabase db, String tableName) {
        String tableString = String.format("Table %s:\n", tableName);
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        if (cursor.moveToFirst()) {
            String[] columnNames = cursor.getColumnNames();
            do {
                for (String name: columnNames) {
                    if(ReservationSystemContract.Reservation.COLUMN_FUEL_PIN.equals(name)) {
                        tableString += String.format("%s: %s\n", name, cursor.isNull(cursor.getColumnIndex(name)) ? null : "***");
                    } else if(cursor.getType(cursor.getColumnIndex(name)) != Cursor.FIELD_TYPE_BLOB) {
                        tableString += String.format("%s: %s\n", name, cursor.getString(cursor.getColumnIndex(name)));
                    } else {
                        tableString += String.format("%s: <%d bytes>\n", name, cursor.getBlob(cursor.getColumnIndex(name)).length);
                    }
                }
                tableString += "\n";

            } while (cursor.moveToNext());
        }
        cursor.close();
        return tableString;
    }
}
