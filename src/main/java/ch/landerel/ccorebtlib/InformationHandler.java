/*
 * Keeps a local SQLite store of cars, their organisation identities, transactions in both
 * directions and reservations, and announces changes as local broadcasts. Lookups join car with
 * carIdentification, plus transactionFromCCom and reservation where needed, and turn each cursor
 * row into a Car, Transaction or Reservation object. Writes share the dbWrite handle, and most of
 * them open their own nested transaction, so an inner block left unmarked makes the outermost one
 * roll back. The selected car and its current reservation are kept in memory. clearNearByCarList,
 * run at construction, removes cars that no transaction refers to and wipes every stored BT
 * address.
 */
package ch.landerel.ccorebtlib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Package-private, so only classes in ch.landerel.ccorebtlib can create it; it works on the open
 * database it is given and never opens or closes that database itself.
 */
class InformationHandler {

    public static final String COMMAND_DELETE_ACTUAL_CAR="ch.landerel.carsharing.ccorebtlib.action005";

    private static final String TAG = "InformationHandler";

    private final Logger logger = Logger.getDefault();

    /**
     * Every query and write here goes through this one handle. Android nests beginTransaction
     * calls on the same handle, and the public methods rely on that when they call each other.
     */
    private SQLiteDatabase dbWrite;
    /**
     * Used only to reach the LocalBroadcastManager in broadcastUpdate.
     */
    private Context context;

    /**
     * Car chosen with setActualCar, or null. When set, it is a row read from the database that had
     * a non-empty BT address at that moment, and deleteNotReferencedCars spares its row.
     */
    private Car actualCar=null;
    /**
     * Reservation of actualCar that was valid when it was looked up. It is not refreshed as time
     * passes, only by setActualCar and deleteTokenOfActualReservation.
     */
    private Reservation actualReservation=null;

    /**
     * clearNearByCarList runs before anything else, while actualCar is still null, so no car row
     * is spared from pruning and every BT address starts empty. A car must get a BT address again,
     * through updateAddCar or a fresh insert, before setActualCar accepts it.
     */
    InformationHandler(Context context, SQLiteDatabase dbWrite) {
        this.context = context;
        this.dbWrite = dbWrite;
        clearNearByCarList();
        logger.d(TAG,"DB is open now:");
        printDatabase();
    }






    /**
     * Looks the car up by organisation and organisationCarId and needs exactly one row whose
     * stored BT address is non-empty; the BT address on the argument is not consulted. On success,
     * actualReservation becomes the reservation valid now, which may be null. Any failure
     * broadcasts the action004 intent and clears both fields, so an earlier selection does not
     * survive a failed call.
     */
    public void setActualCar(Car car) {
        logger.d(TAG,"Func: setActualCar");
        List<Car> carList = findCar(car);
        // Zero rows also covers an invalid organisation or id, because findCar returns an empty
        // list for those; two or more rows count as a failure too.
        if(carList.size()==1) {
            // The stored address is checked rather than the argument's, because clearNearByCarList
            // sets it to NULL for every car.
            if(IsValid(carList.get(0).getBtAddress())) {
                actualCar = carList.get(0);
                actualReservation=getActualReservation(car);
            }else
            {
                logger.e(TAG,"Can not set actual car, because no BT address!!");
                broadcastUpdate(new Intent("ch.landerel.carsharing.ccorebtlib.action004"));
                actualCar=null;
                actualReservation=null;
            }
        } else
        {
            logger.e(TAG,"Can not set actual car, because not in DB!!");
            broadcastUpdate(new Intent("ch.landerel.carsharing.ccorebtlib.action004"));
            actualCar=null;
            actualReservation=null;
        }

    }

    /**
     * The fields are cleared before clearNearByCarList runs, so deleteNotReferencedCars no longer
     * spares the former actual car. If no transaction refers to that car, its row is deleted along
     * with the other unreferenced ones.
     */
    public void deleteActualCar() {
        logger.d(TAG,"Func: deleteActualCar");
        actualCar=null;
        actualReservation=null;
        clearNearByCarList();
    }

    public Car getActualCar() {
        logger.d(TAG,"Func: getActualCar");
        return actualCar;
    }

    /**
     * Returns the stored field without querying again, so it keeps returning the reservation after
     * its endTime has passed, until setActualCar or deleteTokenOfActualReservation runs.
     */
    public Reservation getActualReservation(){
        logger.d(TAG,"Func: getActualReservation");
        return actualReservation;
        }

    /**
     * Asks for this car's reservations with startTime <= now <= endTime. Example: stored ranges
     * 100–300 and 200–400 at now = 250 both match, so the list is sorted with Reservation's own
     * compareTo and the first entry is taken. An empty list gives null.
     */
    private Reservation getActualReservation(Car car){
        logger.d(TAG,"Func: getActualReservation(Car car)");
        List<Reservation> reservationArrayList = findValidReservations(TimeNow(),car);
        if(reservationArrayList.size()>0) {
            if (reservationArrayList.size() != 1)//take the earliest valid one
            {
                Collections.sort(reservationArrayList);
                logger.e(TAG,"more than one valid res for this car, takes the earliest one...");
            }
            return reservationArrayList.get(0);
        }
        else
            return null;
    }






    /**
     * Routes by direction: FromCCom goes to transactionFromCCom and any other direction goes to
     * transactionToCCom. Both paths return the new row id, or -1 when the transaction is already
     * stored for that car, when the car row cannot be found or made, or when an exception
     * occurred.
     */
    long addTransactionIfNotExist(Transaction transaction)
    {
        if(transaction.getDirection()== Transaction.Direction.FromCCom)
            return  addTransactionFromCComIfNotExist(transaction);
        else
            return  addTransactionToCComIfNotExist(transaction);
    }

    /**
     * A duplicate here means the same transactionId for the same organisation and
     * organisationCarId; the same transactionId under another car is stored as a separate row. The
     * car row is looked up or inserted first, so that its _id can fill carID.
     */
    private long addTransactionFromCComIfNotExist(Transaction transaction)
    {
        logger.d(TAG,"Func: addTransactionFromCComIfNotExsit");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start addTransactionifNotExsit");
        long transactionRowID=-1;
        long carID=-1;
        boolean exception=false;
        try {
            printTable("transactionFromCCom");
            // The duplicate check runs inside the transaction, so the check and the insert below
            // see the same state.
            List<Transaction> transactionList=findTransactionFromCComByTransactionId(transaction.getTransactionID(),transaction.getCar().getOrganisationCarId(),transaction.getCar().getOrganisation());
            if(transactionList.size()==0) //do everything only if not already in DB
            {
                // Runs as a nested transaction. If it ends without marking success, this
                // transaction, and any caller's, rolls back when the outermost endTransaction
                // runs.
                carID=addCarByOrganisationIfNotExist(transaction.getCar());
                if(carID<0)
                    transactionRowID=-1;//Car could not be added
                else {
                    printTable("transactionFromCCom");
                    ContentValues values = new ContentValues();
                    values.put("carID", carID);
                    values.put("transactionId", transaction.getTransactionID());
                    values.put("data", transaction.getTokenData());
                    values.put("timeDownloaded", transaction.getTimeDownloaded());
                    transactionRowID = dbWrite.insert("transactionFromCCom", null, values);
                    // Marked successful even when insert returned -1; that -1 still reaches the
                    // caller through the check after finally.
                    dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success addTransactionifNotExsit");
                }
            } else
                transactionRowID=-1;//already exists
        } catch (Exception ex)
        {
            // An exception thrown before setTransactionSuccessful leaves the transaction unmarked,
            // so nothing is committed. The exception is logged and becomes -1 instead of reaching
            // the caller.
            logger.e(TAG,"Could not add Transaction:\n"+ex);
            exception=true;
        }
        finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end addTransactionifNotExsit");
        }
        // carID and the exception flag are checked together with the row id, so any path that
        // skipped or failed the insert returns -1.
        if(transactionRowID>=0&&carID>=0&&!exception)
            return transactionRowID;
        else
            return -1;
    }

    /**
     * Same steps as addTransactionFromCComIfNotExist, except that the duplicate check and the
     * insert use transactionToCCom.
     */
    private long addTransactionToCComIfNotExist(Transaction transaction)
    {
        logger.d(TAG,"Func: addTransactionToCComIfNotExsit");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start addTransactionToCcomIfToCComNotExsit");
        long transactionRowID=-1;
        long carID=-1;
        boolean exception=false;
        try {
            printTable("transactionToCCom");
            List<Transaction> transactionList=findTransactionToCComByTransactionId(transaction.getTransactionID(),transaction.getCar().getOrganisationCarId(),transaction.getCar().getOrganisation());
            if(transactionList.size()==0) //do everything only if not already in DB
            {
                carID=addCarByOrganisationIfNotExist(transaction.getCar());
                if(carID<0)
                    transactionRowID=-1;//Car could not be added
                else {
                    printTable("transactionToCCom");
                    ContentValues values = new ContentValues();
                    values.put("carID", carID);
                    values.put("transactionId", transaction.getTransactionID());
                    values.put("data", transaction.getTokenData());
                    values.put("timeDownloaded", transaction.getTimeDownloaded());
                    transactionRowID = dbWrite.insert("transactionToCCom", null, values);
                    dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success addTransactionToCComIfNotExsit");
                }
            } else
                transactionRowID=-1;//already exists
        } catch (Exception ex)
        {
            logger.e(TAG,"Could not add Transaction:\n"+ex);
            exception=true;
        }
        finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end addTransactionifNotExsit");
        }
        if(transactionRowID>=0&&carID>=0&&!exception)
            return transactionRowID;
        else
            return -1;
    }

    /**
     * Inserts a reservation, or replaces a stored one with the same id for the same organisation
     * and organisationCarId. A stored one is replaced only when the incoming idx is higher or the
     * state differs. Equal idx and equal state leave the stored row as it is. Replacing deletes
     * the old transactionFromCCom row and adds the incoming transaction again, all inside one
     * transaction. Returns the stored transaction's row id, or -1 when nothing was stored.
     */
    long addUpdateReservation(Reservation reservation)
    {
        logger.d(TAG,"Func: addReservationIfNotExist");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start addReservationIfNotExist");
        long transactionRowID=-1;
        try {
            printTable("transactionFromCCom");
            // Matches on the reservation id plus the car's organisation and organisationCarId, so
            // equal ids on different cars are separate reservations.
            List<Reservation> reservationList=findReservationById(reservation.getId(),reservation.getTransaction().getCar().getOrganisationCarId(),reservation.getTransaction().getCar().getOrganisation());
                if (reservationList.size() > 0) {
                    if (reservationList.size() == 1) {
                        // Worked cases: stored idx 3 with incoming idx 4 replaces the row. Stored
                        // idx 4 with incoming idx 4 and the same state keeps the row and returns
                        // -1. Stored idx 5 with incoming idx 4 and a different state also
                        // replaces, because the state test does not look at idx.
                        if (reservationList.get(0).getIdx() < reservation.getIdx())//if new res, then it replaces the old
                        {
                            // The old transaction row is removed so that addTransactionIfNotExist
                            // below does not reject the incoming transaction as a duplicate. The
                            // reservation is only deleted through its transaction.
                            deleteReservation(reservationList.get(0));
                            // Read again after the delete; only an empty list lets the insert
                            // block below run.
                            reservationList=findReservationById(reservation.getId(),reservation.getTransaction().getCar().getOrganisationCarId(),reservation.getTransaction().getCar().getOrganisation());
                            if(reservationList.size()!=0)
                                logger.e(TAG,"Could not delete Reservation!!");
                        }else
                        if(!reservationList.get(0).getState().equals(reservation.getState())){//if state changed then update is necessary
                            deleteReservation(reservationList.get(0));
                            reservationList=findReservationById(reservation.getId(),reservation.getTransaction().getCar().getOrganisationCarId(),reservation.getTransaction().getCar().getOrganisation());
                            if(reservationList.size()!=0)
                                logger.e(TAG,"Could not delete Reservation!!");
                        }
                        else {
                            logger.e(TAG, "Newer or same reservation already available");
                        }
                    } else
                        logger.e(TAG,"more than one reservation with same ID!!");
                }

                // An empty list means either nothing was stored or the old row was just deleted.
                // With two or more matches, or a row that was kept, control goes to the else
                // branch and -1 is returned.
                if (reservationList.size() == 0)//start add reservation procedur/also if reservation was deleted before
                {
                        // Runs nested. If the transaction is rejected here, this method never
                        // marks success, so the deletion done above is rolled back as well and the
                        // old reservation stays.
                        transactionRowID=addTransactionIfNotExist(reservation.getTransaction());

                        if (transactionRowID >= 0) {
                            ContentValues values = new ContentValues();
                            // Links the reservation to the transaction row id just returned; this
                            // is the transactionFromCCom row that deleteReservation later removes
                            // by transactionId.
                            values.put("transactionFromCCom_ID", transactionRowID);
                            values.put("startTime", reservation.getStartTime());
                            values.put("endTime", reservation.getEndTime());
                            values.put("id", reservation.getId());
                            values.put("idx", reservation.getIdx());
                            values.put("fuelPin", reservation.getFuelPin());

                            // These flags go into ContentValues as Booleans and are read back in
                            // findReservationDB as integers greater than zero.
                            values.put("showFuelPin", reservation.isShowFuelPin());
                            values.put("chipIdUnknown", reservation.isChipIdUnknown());
                            values.put("immediateAccess", reservation.isImmediateAccess());
                            values.put("acces0Drive1", reservation.isAccess0drive1());
                            values.put("oneTimeAccess", reservation.isOneTimeAccess());
                            values.put("private0Business1", reservation.isPrivate0business1());
                            values.put("openEnd", reservation.isOpenEnd());
                            values.put("state", reservation.getState());

                            long val = dbWrite.insert("reservation", null, values);
                            // A failed reservation insert is only logged. The transaction row
                            // stays, the block is still marked successful, and that row id is
                            // returned.
                            if (val < 0)
                                logger.e(TAG, "Add Reservation: could not add Reservation...");


                            reservationList=findReservationById(reservation.getId(),reservation.getTransaction().getCar().getOrganisationCarId(),reservation.getTransaction().getCar().getOrganisation());
                            // The broadcast is built from a fresh read, so it carries the values
                            // as stored. It goes out before the outer transaction ends.
                            if(reservationList.size()==1)
                                sendReservationIntent(reservationList.get(0));
                            logger.d(TAG, "addReservation:\n" + reservation.toString() + "\n" + reservation.getTransaction().toString() + "\n" + reservation.getTransaction().getCar().toString());
                            printTable("car");
                            printTable("transactionFromCCom");
                            printTable("reservation");
                            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success addReservationIfNotExist");
                        } else
                            logger.e(TAG, "Add Reservation: could not add transaction because it already exists...");

                } else
                {
                    logger.e(TAG, "Add Reservation: could not add Reservation because it already exists...");transactionRowID=-1;
                }

        } catch (Exception ex)
        {
            // Any exception turns the result into -1 and leaves the transaction unmarked. The
            // delete, the transaction insert and the reservation insert are then undone together.
            logger.e(TAG,"Could not add Reservation:\n"+ex);
            transactionRowID=-1;
        }
        finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end addReservationIfNotExist");
            logger.d(TAG,"After EndTrans");printTable("car");printTable("transactionFromCCom");printTable("reservation");
        }

        return transactionRowID;
    }

    /**
     * The car identity and transactionId come from the reservation's Transaction, not from the
     * reservation id, so getTransaction() and its Car must both be set.
     */
    private void deleteReservation(Reservation reservation)
    {
        logger.d(TAG,"Func: deleteReservation");
        deleteTransactionFromCCom(reservation.getTransaction().getCar().getOrganisation(), reservation.getTransaction().getCar().getOrganisationCarId(), reservation.getTransaction().getTransactionID());
    }


    /**
     * Returns the car's _id: the existing one when exactly one car has this organisation and
     * organisationCarId, a new one after inserting into car and carIdentification, or -1. Example:
     * two stored cars with the same pair give -1 and leave the transaction unmarked, which also
     * rolls back any enclosing transaction.
     */
    private long addCarByOrganisationIfNotExist(Car car)
    {
        logger.d(TAG,"Func: addCarByOrganisationIfNotExist");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start addCarByOrganisationIfNotExist");long val=-1;
        try {
            List<Car> carList=findCarByOrganisationId(car.getOrganisation(),car.getOrganisationCarId());
            if(carList.size()==0)//if not yet available
            {
                ContentValues values = new ContentValues();
                values.put("carName",car.getCarName());
                values.put("btAddress", car.getBtAddress());
                // Only carName and btAddress go into car. The organisation pair lives in
                // carIdentification keyed by car_ID, and every lookup joins the two tables.
                val=dbWrite.insert("car",null, values);
                if(val>=0)//if car added succesfully carIdentification can be added
                {
                    values = new ContentValues();
                    values.put("car_ID", val);
                    values.put("organisation",car.getOrganisation());
                    values.put("organisationCarId",car.getOrganisationCarId());
                    dbWrite.insert("carIdentification",null, values);
                    logger.d(TAG, "Added Car:\n" + car.toString());
                    printTable("car");
                    printTable("carIdentification");
                    dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success addCarByOrganisationIfNotExist");
                }
                else {
                    logger.e(TAG, "Could not add Car!");
                }
            }
            else
            if(carList.size()>1) {
                logger.e(TAG, "More than one car with same organID,CarId in DB!!");val = -1;
            }
            else {
                val=carList.get(0).getCarId_DB();
                // An existing match is marked successful too, so finding a car does not roll back
                // the caller's work.
                dbWrite.setTransactionSuccessful();
            }
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end addCarByOrganisationIfNotExist");
        }
        return val;
    }

    /**
     * Reads the reservation again by id, organisation and organisationCarId, and broadcasts
     * ACTION_RESERVATION only when exactly one row matches. The argument supplies just those three
     * keys; the times, timeDownloaded, car details, idx and state in the intent all come from the
     * stored row.
     */
    void sendReservationIntent(Reservation reservation)
    {
        //send Reservation Intent
        logger.d(TAG,"Func: sendReservationIntent");
        List<Reservation> ResList=findReservationById(reservation.getId(),reservation.getTransaction().getCar().getOrganisationCarId(),reservation.getTransaction().getCar().getOrganisation());
        if(ResList.size()==1) {
            CAppLib.Reservation resForIntent = new CAppLib.Reservation(ResList.get(0).getStartTime(),
                    ResList.get(0).getEndTime(), ResList.get(0).getTransaction().getTimeDownloaded(), ResList.get(0).getTransaction().getCar().getCarName(),
                    ResList.get(0).getId(),
                    ResList.get(0).getIdx(),
                    new CAppLib.Car(ResList.get(0).getTransaction().getCar().getCarName(), ResList.get(0).getTransaction().getCar().getBtAddress(),
                            ResList.get(0).getTransaction().getCar().getOrganisation(), ResList.get(0).getTransaction().getCar().getOrganisationCarId(), "dummySerial"),
                    ResList.get(0).getState());

            Intent intent = new Intent("ch.landerel.carsharing.ACTION_RESERVATION");
            intent.putExtra("ch.landerel.carsharing.EXTRA_RESERVATION", resForIntent);

            broadcastUpdate(intent);
        }else {
            logger.e(TAG, "Cannot send reservation Intent...");
        }
    }

    /**
     * The order matters: unreferenced cars are deleted first, then the BT addresses are cleared on
     * the rows that remain. Both steps commit together or not at all.
     */
    void clearNearByCarList() {
        logger.d(TAG,"Func: clearNearByCarList");printDatabase();
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start clearNearByCarList");
        try {
            deleteNotReferencedCars();

            ContentValues val = new ContentValues();
            val.putNull("btAddress");
            // A null where clause updates every row, so the BT address of every remaining car, the
            // actual car included, becomes NULL.
            dbWrite.update("car",val,null,null);
            logger.i(TAG,"Cleared NearByCars:");
            printTable("car");
            printTable("carIdentification");
            printTable("transactionFromCCom");
            printTable("transactionToCCom");
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success clearNearByCarList");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end clearNearByCarList");
        }
        logger.d(TAG,"after: clearNearByCarList");printDatabase();
    }


    /**
     * The delete runs only when exactly one car matches. With zero or several matches, it logs and
     * leaves the transaction unmarked, which also rolls back an enclosing transaction.
     */
    void deleteTransactionFromCCom(String organisation, String organisationCarId, long transactionId)
    {
        logger.d(TAG,"Func: deleteTransaction");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start deleteTransaction");
        try {
            // Appending an empty string turns a null organisation or id into the text "null",
            // which is then searched for literally.
            List<Car> carList = findCarByOrganisationId(organisation + "", organisationCarId + "");
            if (carList.size() == 1) {
                // Both values are longs, so the statement is built by concatenation. It removes
                // only the row with this transactionId under this car's _id.
                String whereClause = "DELETE FROM transactionFromCCom WHERE transactionFromCCom.transactionId = " + transactionId + " AND transactionFromCCom.carID = " + (carList.get(0).getCarId_DB());
                dbWrite.execSQL(whereClause);
                dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success deleteTransaction");
            }else
                logger.e(TAG,"Could not delete transaction because car was not found");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end deleteTransaction");
        }
    }



    /**
     * Deletes every car whose _id appears in neither transactionFromCCom.carID nor
     * transactionToCCom.carID. The IS NOT NULL filters matter because NOT IN against a list that
     * contains NULL matches no row at all.
     */
    private void deleteNotReferencedCars()
    {
        logger.d(TAG,"Func: deleteNotReferencedCars");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start deleteNotReferencedCars");
        Car myCar=getActualCar();
        String actualCarExclude="";
        if(myCar!=null) {
            // The fragment ends in "And" so that it joins the conditions below. Example with _id
            // 7: "DELETE FROM car WHERE NOT car._id=7 And car._id NOT IN (...)". A set actual car
            // thus survives even when no transaction refers to it.
            actualCarExclude = " NOT car._id="+myCar.getCarId_DB()+" And ";
        }
        try {
            String whereClause ="DELETE FROM car WHERE "+actualCarExclude+"car._id NOT IN ( SELECT transactionFromCCom.carID FROM transactionFromCCom WHERE transactionFromCCom.carID IS NOT NULL ) AND car._id NOT IN ( SELECT transactionToCCom.carID FROM transactionToCCom WHERE transactionToCCom.carID IS NOT NULL )";
            dbWrite.execSQL(whereClause);
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success deleteNotReferencedCars");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end deleteNotReferencedCars");
        }
    }




    /**
     * Returns false only when organisation or organisationCarId is null or empty. Otherwise it
     * returns true, whether the car was inserted, was already present, or could not be added. An
     * existing row keeps its stored btAddress, because this path never updates it.
     */
    public boolean addCarIfNotExist(Car car)
    {
        logger.d(TAG,"Func: addCarIfNotExist");
        boolean exit =true;
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start addCarIfNotExist");
        try {
            if(!IsValid(car.getOrganisation())||!IsValid(car.getOrganisationCarId()))//no valid organisation
            {
                logger.e(TAG, "Could not add car with invalid organisation/id or Serialnumber");
                exit=false;
            } else {
                addCarByOrganisationIfNotExist(car);
                // The nearby-car broadcast needs a non-empty BT address on the argument, not on
                // the stored row.
                if(IsValid(car.getBtAddress()))
                    sendNearByCarIntent(car);
            }
            // Marked successful in both branches, but a nested car insert that was left unmarked
            // still rolls back the whole transaction.
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success addCarIfNotExist");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end addCarIfNotExist");
        }
        return exit;
    }

    /**
     * Returns an empty list for a null or empty organisation or organisationCarId instead of
     * querying, which also keeps null values out of the bound query arguments.
     */
    public List<Car> findCar(Car car)
    {
        logger.d(TAG,"Func: findCar");
        if(!IsValid(car.getOrganisation())||!IsValid(car.getOrganisationCarId()))//no valid organisation
        {
            logger.e(TAG,"Could not add car with invalid organisation/id or Serialnumber");
            return new ArrayList<Car>();
        } else
            return findCarByOrganisationId(car.getOrganisation(),car.getOrganisationCarId());
    }

    /**
     * With one stored match, only fields that are non-empty on the argument and differ from the
     * stored row are written. No match goes to addCarIfNotExist, and several matches are only
     * logged. Example: stored name "A" with a NULL BT address, and an argument with name "A" plus
     * a BT address, puts just btAddress into the update.
     */
    public void updateAddCar(Car car)
    {
        logger.d(TAG,"Func: updateAddCar");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start updateAddCar");
        try {
            List<Car> carList=findCar(car);
            if (carList.size() >0) {
                if (carList.size() == 1) {
                    ContentValues val = new ContentValues();
                    if (IsValid(car.getCarName()))
                        if (!car.getCarName().equals(carList.get(0).getCarName()))
                            val.put("carName", car.getCarName());
                    if (IsValid(car.getBtAddress()))
                        if (!car.getBtAddress().equals(carList.get(0).getBtAddress()))
                            val.put("btAddress", car.getBtAddress());
                    boolean updated=false;
                    // Both updates use the matched car's _id, which is car._id in the car table
                    // and car_ID in carIdentification.
                    String[] selectionArgs = { String.valueOf(carList.get(0).getCarId_DB())};
                    if(val.size()>0) {
                        dbWrite.update("car", val, "_id=?", selectionArgs);
                        updated=true;
                    }

                    // The identity row is touched only when both parts on the argument are
                    // non-empty.
                    if (IsValid(car.getOrganisation()) && IsValid(car.getOrganisationCarId())) {
                        ContentValues valident = new ContentValues();
                        if (!car.getOrganisation().equals(carList.get(0).getOrganisation()))
                            valident.put("organisation", car.getOrganisation());
                        if (!car.getOrganisationCarId().equals(carList.get(0).getOrganisationCarId()))
                            valident.put("organisationCarId", car.getOrganisationCarId());
                        if(valident.size()>0){
                            dbWrite.update("carIdentification",valident,"car_ID=?",selectionArgs);
                            updated=true;
                        }
                    }

                    if(updated) {
                        logger.d(TAG, "Updated CarIntentStyle:\n" + car.toString());
                        printTable("car");
                        printTable("carIdentification");
                    }


                    // Broadcasts only after a real change and with a non-empty BT address;
                    // repeating a call with identical data broadcasts nothing.
                    if(updated&&IsValid(car.getBtAddress()))
                        sendNearByCarIntent(car);

                } else
                logger.e(TAG,"More than one car with same identification!!");
            }else//car doesnt exist
            {
                // Runs as a nested transaction inside this one.
                addCarIfNotExist(car);
            }
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success updateAddCar");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end updateAddCar");
        }
    }

    /**
     * False for null and for ""; any other string, even " ", counts as valid.
     */
    static boolean IsValid(String s)
    {
        if(s==null)
            return false;
        return !s.equals("");
    }









    /**
     * Both values are bound as query arguments. The WHERE on carIdentification columns drops cars
     * that have no identification row despite the LEFT JOIN. Each result carries its car._id
     * through the five-argument Car constructor, which getCarId_DB relies on.
     */
    private List<Car> findCarByOrganisationId(String organisation, String organisationCarId) {
        logger.d(TAG,"Func: findCarByOrganisationId");
        String selectQuery = "SELECT " +
                "car._id AS car_id_db, " +
                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM car LEFT JOIN carIdentification ON car._id=carIdentification.car_ID WHERE carIdentification.organisation=? AND carIdentification.organisationCarId=?";
        String selectQueryArguments[] = new String[] {organisation, organisationCarId};
        Cursor cursor = dbWrite.rawQuery(selectQuery, selectQueryArguments);
        List<Car> retVal = new ArrayList<>();
        while (cursor.moveToNext()) {
            long carId = cursor.getLong(cursor.getColumnIndexOrThrow("car_id_db"));
            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation_new=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId_new=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));
            retVal.add(new Car(carName,btAddress,organisation_new,organisationCarId_new,carId));
        }
        cursor.close();
        return retVal;
    }













    /**
     * wherecond is appended directly after "carIdentification.car_ID", so it must start with a
     * space, as every caller's does, or be empty to return every reservation row. Each row becomes
     * one Reservation holding its transaction data, token blob and car identity.
     */
    private List<Reservation> findReservationDB(String wherecond, String[] selectQueryArguments)
    {
        logger.d(TAG,"Func: findReservationDB");
        String selectQuery = "SELECT " +
                "transactionFromCCom.transactionId AS transaction_id, " +
                "transactionFromCCom.data AS token_data, " +
                "transactionFromCCom.timeDownloaded AS time_downloaded, " +

                "reservation.startTime AS start_time, " +
                "reservation.endTime AS end_time, " +
                "reservation.id AS res_id, " +
                "reservation.idx AS res_idx, " +
                "reservation.fuelPin AS fuel_pin, " +
                "reservation.showFuelPin AS show_fuel_pin, " +
                "reservation.chipIdUnknown AS chip_id_unknown, " +
                "reservation.immediateAccess AS immediate_access, " +
                "reservation.acces0Drive1 AS access0_drive1, " +
                "reservation.oneTimeAccess AS one_time_access, " +
                "reservation.private0Business1 AS private0_business1, " +
                "reservation.openEnd AS open_end, " +
                "reservation.state AS state, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM reservation "+
                "LEFT JOIN transactionFromCCom ON reservation.transactionFromCCom_ID=transactionFromCCom._id "+
                "LEFT JOIN car ON transactionFromCCom.carID=car._id "+
                "LEFT JOIN carIdentification ON car._id=carIdentification.car_ID"+
                wherecond;
        // selectQueryArguments needs one entry for each ? in wherecond, in order; callers pass
        // null when there is none.
        Cursor cursor = dbWrite.rawQuery(selectQuery, selectQueryArguments);
        List<Reservation> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));
            long startTime=cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
            long endTime=cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
            long id=cursor.getLong(cursor.getColumnIndexOrThrow("res_id"));
            int idx=cursor.getInt(cursor.getColumnIndexOrThrow("res_idx"));

            long timeDownloaded=cursor.getLong(cursor.getColumnIndexOrThrow("time_downloaded"));
            String fuelPin=cursor.getString(cursor.getColumnIndexOrThrow("fuel_pin"));

            // Booleans are stored as integers, and any value above zero reads as true: 1 gives
            // true and 0 gives false.
            boolean showFuelPin=cursor.getInt(cursor.getColumnIndexOrThrow("show_fuel_pin"))>0;
            boolean chipIdUnknown=cursor.getInt(cursor.getColumnIndexOrThrow("chip_id_unknown"))>0;
            boolean immediateAccess=cursor.getInt(cursor.getColumnIndexOrThrow("immediate_access"))>0;
            boolean access0drive1=cursor.getInt(cursor.getColumnIndexOrThrow("access0_drive1"))>0;
            boolean oneTimeAccess=cursor.getInt(cursor.getColumnIndexOrThrow("one_time_access"))>0;
            boolean private0Business1=cursor.getInt(cursor.getColumnIndexOrThrow("private0_business1"))>0;
            boolean openEnd=cursor.getInt(cursor.getColumnIndexOrThrow("open_end"))>0;

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            String state=cursor.getString(cursor.getColumnIndexOrThrow("state"));

            retval.add(new Reservation(transactionID,startTime,endTime,id,idx,
                    carName,btAddress,organisation,organisationCarId,
                    fuelPin, showFuelPin,  chipIdUnknown,  immediateAccess,  access0drive1,
                    oneTimeAccess,private0Business1,openEnd,data,timeDownloaded,state));
        }
        cursor.close();
        return retval;
    }

    /**
     * Works like findReservationDB but over transactionFromCCom alone. Each Transaction gets
     * direction FromCCom and a Car without a database _id.
     */
    private List<Transaction> findTransactionFromCComDB(String wherecond, String[] selectQueryArguments)
    {
        logger.d(TAG,"Func: findTransactionDB");
        String selectQuery = "SELECT " +
                "transactionFromCCom.transactionId AS transaction_id, " +
                "transactionFromCCom.data AS token_data, " +
                "transactionFromCCom.timeDownloaded AS time_downloaded, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM transactionFromCCom LEFT JOIN car ON transactionFromCCom.carID=car._id LEFT JOIN carIdentification ON car._id=carIdentification.car_ID"+wherecond;
        Cursor cursor = dbWrite.rawQuery(selectQuery, selectQueryArguments);
        List<Transaction> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));
            long timeDownloaded=cursor.getLong(cursor.getColumnIndexOrThrow("time_downloaded"));

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            retval.add(new Transaction(Transaction.Direction.FromCCom, transactionID,data,new Car(carName,btAddress,organisation,organisationCarId),timeDownloaded));
        }
        cursor.close();
        return retval;
    }

    /**
     * Mirror of findTransactionFromCComDB over transactionToCCom, with each result tagged ToCCom.
     */
    private List<Transaction> findTransactionToCComDB(String wherecond, String[] selectQueryArguments)
    {
        logger.d(TAG,"Func: findTransactionDB");
        String selectQuery = "SELECT " +
                "transactionToCCom.transactionId AS transaction_id, " +
                "transactionToCCom.data AS token_data, " +
                "transactionToCCom.timeDownloaded AS time_downloaded, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM transactionToCCom LEFT JOIN car ON transactionToCCom.carID=car._id LEFT JOIN carIdentification ON car._id=carIdentification.car_ID"+wherecond;
        Cursor cursor = dbWrite.rawQuery(selectQuery, selectQueryArguments);
        List<Transaction> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));
            long timeDownloaded=cursor.getLong(cursor.getColumnIndexOrThrow("time_downloaded"));

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            retval.add(new Transaction(Transaction.Direction.ToCCom, transactionID,data,new Car(carName,btAddress,organisation,organisationCarId),timeDownloaded));
        }
        cursor.close();
        return retval;
    }

    /**
     * The arguments come in the order id, organisationCarId, organisation, and the bound array
     * follows the placeholder order in cond.
     */
    private List<Reservation> findReservationById(long id, String organisationCarId, String organisation)
    {
        logger.d(TAG,"Func: findReservationByTransactionId");
        String cond=" WHERE reservation.id=?"+
                " AND carIdentification.organisationCarId=?"+
                " AND carIdentification.organisation=?";
        return findReservationDB(cond,new String[] { String.valueOf(id),organisationCarId,organisation});
    }

    /**
     * Does nothing when either argument is null. Otherwise the replace-or-keep rules of
     * addUpdateReservation decide whether the stored row changes.
     */
    void updateReservationState(Reservation reservation, String state)
    {
        if(reservation!=null&&state!=null) {
            addUpdateReservation(new Reservation(reservation, state));
        }
    }



    /**
     * Finds transactions by transactionId, limited to one car's organisation and
     * organisationCarId; the add methods use it as their duplicate check before inserting.
     */
    private List<Transaction> findTransactionFromCComByTransactionId(long transactionId, String organisationCarId, String organisation)
    {
        logger.d(TAG,"Func: findTransactionByTransactionId");
        String cond=" WHERE transactionFromCCom.transactionId=?"+
                " AND carIdentification.organisationCarId=?"+
                " AND carIdentification.organisation=?";
        return findTransactionFromCComDB(cond,new String[] { String.valueOf(transactionId),organisationCarId,organisation});
    }

    private List<Transaction> findTransactionToCComByTransactionId(long transactionId, String organisationCarId, String organisation)
    {
        logger.d(TAG,"Func: findTransactionByTransactionId");
        String cond=" WHERE transactionToCCom.transactionId=?"+
                " AND carIdentification.organisationCarId=?"+
                " AND carIdentification.organisation=?";
        return findTransactionToCComDB(cond,new String[] { String.valueOf(transactionId),organisationCarId,organisation});
    }



    /**
     * An empty condition with null arguments selects every reservation row.
     */
    private List<Reservation> findReservation()
    {
        logger.d(TAG,"Func: findReservation");
        return findReservationDB("",null);
    }

    /**
     * Both bounds are inclusive: a reservation from 1000 to 2000 matches time 1000 and time 2000,
     * but not 2001. An invalid organisation or organisationCarId returns an empty list without
     * querying.
     */
    public List<Reservation> findValidReservations(long time, Car car)
    {
        logger.d(TAG,"Func: findValidReservations");
        if(IsValid(car.getOrganisation())&&IsValid(car.getOrganisationCarId())) {
            String wherecond = " WHERE carIdentification.organisation=?" +
                    " AND carIdentification.organisationCarId=?" +
                    " AND " + "reservation.startTime<=?" + " AND reservation.endTime>=?";

            return findReservationDB(wherecond, new String[]{car.getOrganisation(), car.getOrganisationCarId(), String.valueOf(time), String.valueOf(time)});
        } else {
            logger.e(TAG, "Could not search reservations for unknown car!!");
            return new ArrayList<Reservation>();
        }
    }

    /**
     * Milliseconds since the epoch from the default Calendar; findValidReservations compares this
     * value as it is with the stored startTime and endTime.
     */
    static long TimeNow()
    {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * With reservations valid now, the car details come from the first one after sorting, taken
     * from its joined car row rather than the argument, and one reservation intent follows for
     * each valid reservation. With none valid, only the car is broadcast, and only when exactly
     * one stored car matches.
     */
    private void sendNearByCarIntent(Car carToCConBt)
    {
        logger.d(TAG,"Func: sendNearByCarIntent");
        List<Reservation> val=findValidReservations(TimeNow(),carToCConBt); //valid Reservations will be send
        if(val.size()>0) {//there are valid Reservations for this car-> send Car_IntentStyle + Reservations Intent
            if(val.size()!=1)//the earliest one is used for the car infos
            {
                Collections.sort(val);
                logger.e(TAG,"more than one valid res for this car: " + carToCConBt.getCarName()+", "+carToCConBt.getOrganisation()+", "+carToCConBt.getOrganisationCarId());
            }
            //send Car Infos: Intent (NEARBY_CAR)
            Intent intent = new Intent("ch.landerel.carsharing.ACTION_NEARBY_CAR");
            CAppLib.Car carForIntent = new CAppLib.Car(val.get(0).getTransaction().getCar().getCarName(),
                    val.get(0).getTransaction().getCar().getBtAddress(),
                    val.get(0).getTransaction().getCar().getOrganisation(),
                    val.get(0).getTransaction().getCar().getOrganisationCarId(),
                    null);

            intent.putExtra("ch.landerel.carsharing.EXTRA_CAR", carForIntent);
            broadcastUpdate(intent);



            //send reservation Intent
            for(Reservation reservation:val)
            {
                // sendReservationIntent reads each reservation again by id, so one whose lookup
                // does not find exactly one row is skipped with a log.
                sendReservationIntent(reservation);
            }


        }
        else
        {
        //send only the car
            List<Car> carList=findCar(carToCConBt);
            if(carList.size()==1) {// car must be valid with this organisation and number
                Intent intent = new Intent("ch.landerel.carsharing.ACTION_NEARBY_CAR");
                CAppLib.Car carForIntent = new CAppLib.Car(carList.get(0).getCarName(), carList.get(0).getBtAddress(), carList.get(0).getOrganisation(), carList.get(0).getOrganisationCarId(),
                        null);
                intent.putExtra("ch.landerel.carsharing.EXTRA_CAR", carForIntent);
                broadcastUpdate(intent);
            } else
                logger.e(TAG,"Could not identify car...");
        }
    }


    /**
     * Local broadcasts reach only receivers registered with LocalBroadcastManager inside this
     * app's process.
     */
    private void broadcastUpdate(Intent intent) {
        logger.d(TAG,"Func: broadcastUpdate");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



    /**
     * Every reservation row, with no time or car filter.
     */
    public List<Reservation> getReservationList()
    {
        logger.d(TAG,"Func: getReservationList");
        return findReservation();
    }


    /**
     * ReservationSystemDBHelper.clear runs inside a transaction, and the database is printed after
     * that transaction ends. actualCar and actualReservation are not reset by this call.
     */
    public void clear()
    {
        logger.d(TAG,"Func: clear");
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start clear");
        try {
            ReservationSystemDBHelper.clear(dbWrite);
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success clear");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end clear");
        }
        ReservationSystemDBHelper.PrintDatabase(dbWrite);
    }


    //update all TimeDownloaded fields in transaction to the given parameter and broadcast
    //that the reservations have been received again
    public void updateTimeDownloaded(long timeDownloaded)
    {
        logger.d(TAG,"Func: updateTimeDownloaded");
        // val adds up the rows changed in both tables. Example: 3 rows in transactionFromCCom and
        // none in transactionToCCom give 3 and a COMMAND_GET_RESERVATIONS broadcast after the
        // transaction ends; with both tables empty the total stays 0.
        int val=0;
        dbWrite.beginTransaction();logger.d(TAG,"Transaction start updateTimeDownloaded");
        try {
            ContentValues values = new ContentValues();
            values.put("timeDownloaded", timeDownloaded);
            val += dbWrite.update("transactionFromCCom", values, null, null);
            values = new ContentValues();
            values.put("timeDownloaded", timeDownloaded);
            val += dbWrite.update("transactionToCCom", values, null, null);
            dbWrite.setTransactionSuccessful();logger.d(TAG,"Transaction success updateTimeDownloaded");
        } finally {
            dbWrite.endTransaction();logger.d(TAG,"Transaction end updateTimeDownloaded");
        }
        if(val!=0) {//only broadcast if a table was updated
            Intent intent = new Intent("ch.landerel.carsharing.COMMAND_GET_RESERVATIONS");
            broadcastUpdate(intent);

        }
    }






    /**
     * The query does not select timeDownloaded, so each returned Transaction gets the current time
     * from TimeNow instead. The LEFT JOINs keep transactions whose car has no identification row,
     * with null organisation fields.
     */
    List<Transaction> getTransactionsToCcom()
    {
        logger.d(TAG,"Func: getTransactionsToCcom");
        String selectQuery = "SELECT " +
                "transactionToCCom.transactionId AS transaction_id, " +

                "transactionToCCom.data AS token_data, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM transactionToCCom LEFT JOIN car ON transactionToCCom.carID=car._id"+
                " LEFT JOIN carIdentification ON car._id=carIdentification.car_ID";
        Cursor cursor = dbWrite.rawQuery(selectQuery, null);
        List<Transaction> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            retval.add(new Transaction(Transaction.Direction.ToCCom, transactionID,data,new Car(carName,btAddress,organisation,organisationCarId),TimeNow()));
        }
        cursor.close();
        return retval;
    }




    /**
     * Reads every transactionFromCCom row together with its stored timeDownloaded; unlike
     * getTransactionsFromCcomForCar, it applies no car filter.
     */
    public List<Transaction> getTransactionsFromCcom()
    {
        logger.d(TAG,"func: getTransactionsFromCcom");
        String selectQuery = "SELECT " +
                "transactionFromCCom.transactionId AS transaction_id, " +

                "transactionFromCCom.data AS token_data, " +
                "transactionFromCCom.timeDownloaded AS time_downloaded, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM transactionFromCCom LEFT JOIN car ON transactionFromCCom.carID=car._id"+
                " LEFT JOIN carIdentification ON car._id=carIdentification.car_ID";
        Cursor cursor = dbWrite.rawQuery(selectQuery, null);
        List<Transaction> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));
            long timeDownloaded=cursor.getLong(cursor.getColumnIndexOrThrow("time_downloaded"));

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            retval.add(new Transaction(Transaction.Direction.FromCCom, transactionID,data,new Car(carName,btAddress,organisation,organisationCarId),timeDownloaded));
        }
        cursor.close();
        return retval;
    }

    /**
     * Every car row, including ones without an identification row, which come back with null
     * organisation and organisationCarId. The Cars are built without their database _id.
     */
    public List<Car> getCars()
    {
        logger.d(TAG,"Func: getCars");
        String selectQuery = "SELECT " +
                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM car LEFT JOIN carIdentification ON car._id=carIdentification.car_ID";
        Cursor cursor = dbWrite.rawQuery(selectQuery, null);
        List<Car> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            retval.add(new Car(carName,btAddress,organisation,organisationCarId));
        }
        cursor.close();
        return retval;
    }

    public List<Transaction> getTransactionsFromCcomForCar(String organisation,String organisationCarId)
    {
        logger.d(TAG,"Func: getTransactionsFromCcomForCar");
        String selectQuery = "SELECT " +
                "transactionFromCCom.transactionId AS transaction_id, " +

                "transactionFromCCom.data AS token_data, " +
                "transactionFromCCom.timeDownloaded AS time_downloaded, " +

                "car.carName AS car_name, " +
                "car.btAddress AS bt_address, " +

                "carIdentification.organisation AS organisation, " +
                "carIdentification.organisationCarId AS organisation_car_id " +

                " FROM transactionFromCCom LEFT JOIN car ON transactionFromCCom.carID=car._id"+
                " LEFT JOIN carIdentification ON car._id=carIdentification.car_ID" +
                " WHERE carIdentification.organisation = ? AND carIdentification.organisationCarId = ?";
        // String.valueOf turns a null argument into the text "null", so a null organisation
        // searches for that literal instead of failing.
        String selectQueryArguments[] = new String[] {String.valueOf(organisation), String.valueOf(organisationCarId)};
        Cursor cursor = dbWrite.rawQuery(selectQuery, selectQueryArguments);
        List<Transaction> retval = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionID=cursor.getLong(cursor.getColumnIndexOrThrow("transaction_id"));
            long timeDownloaded=cursor.getLong(cursor.getColumnIndexOrThrow("time_downloaded"));

            String carName=cursor.getString(cursor.getColumnIndexOrThrow("car_name"));
            String btAddress=cursor.getString(cursor.getColumnIndexOrThrow("bt_address"));

            String organisation_=cursor.getString(cursor.getColumnIndexOrThrow("organisation"));
            String organisationCarId_=cursor.getString(cursor.getColumnIndexOrThrow("organisation_car_id"));

            byte[] data=cursor.getBlob(cursor.getColumnIndexOrThrow("token_data"));

            retval.add(new Transaction(Transaction.Direction.FromCCom, transactionID,data,new Car(carName,btAddress,organisation_,organisationCarId_),timeDownloaded));
        }
        cursor.close();
        return retval;
    }


    /**
     * Replaces the token blob of the actual reservation's transaction with an empty array, then
     * selects again the reservation valid now for the same car. actualReservation then holds the
     * emptied data, or null if no reservation is valid any more.
     */
    public void deleteTokenOfActualReservation() {
        if(actualReservation!=null) {
            updateTransactionFromCComData(actualReservation.getTransaction().getTransactionID(),actualReservation.getTransaction().getCar(),new byte[]{});
            actualReservation = getActualReservation(actualReservation.getTransaction().getCar());
            logger.i(TAG, "TokenData of actual Reservation deleted");
        }else
        logger.e(TAG, "ActualReservation not found!!");
    }

    private void updateTransactionFromCComData(long transactionID_,Car car_,byte[] data_)
    {
        // Rows are matched on transactionId and the car's organisation and id: another car's
        // transaction with the same id keeps its data.
        String selection = "transactionId" + "=? AND carID IN (SELECT car_ID FROM carIdentification WHERE organisation=? AND organisationCarId=?)";
        // The transactionId long is bound as text and fills the first placeholder; the car's
        // organisation and organisationCarId fill the subquery's two placeholders.
        String[] selectionArgs = { ""+transactionID_, car_.getOrganisation(), car_.getOrganisationCarId() };
        ContentValues values = new ContentValues();
        values.put("data", data_);
        dbWrite.update("transactionFromCCom",values,selection,selectionArgs);
    }

    void printDatabase() {}

    void printTable(String name) {}
}
