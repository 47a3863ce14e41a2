/*
 * Holds one booking: a start and end time (epoch milliseconds when parsed from strings), access
 * and usage flags, a fuel PIN, an id and idx, a state string, and the Transaction it came with.
 * Three constructors feed the main one. The string constructor parses times with
 * GetTimestampFromString. The flat-field constructor builds a FromCCom Transaction wrapping a new
 * Car. The copy constructor changes only the state. Time checks compare the window with a current
 * time supplied by the caller, and compareTo orders bookings by start time.
 */
package ch.landerel.ccorebtlib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Reservation implements Comparable<Reservation> {
    private static final String TAG = "Reservation";

    private Logger logger = Logger.getDefault();

    /**
     * Zero only until construction: every constructor chains to the main one, which sets both
     * times.
     */
    private long startTime = 0;
    private long endTime = 0;

    private String fuelPin;
    private boolean showFuelPin;
    private boolean chipIdUnknown;
    private boolean immediateAccess;
    private boolean access0drive1;      // 0 = access, 1 = drive
    private boolean oneTimeAccess;
    private boolean private0business1;  // 0 = private booking, 1 = business booking
    private boolean openEnd;

    private Transaction transaction;        // The transaction used to create this reservation.

    private long id;
    private int idx;
    private String state;


    /**
     * Plain string constants. The constructors accept any state string and do not check it against
     * these four.
     */
    public static final class STATE {
        public static final String NEW_READY = "newReady";
        public static final String NEW_NEED_REFRESH = "newNeedRefresh";
        public static final String STARTED = "started";
        public static final String ENDED = "ended";
    }


    public Reservation(long startTime, long endTime, long id, int idx, String fuelPin, boolean showFuelPin, boolean chipIdUnknown, boolean immediateAccess, boolean access0drive1, boolean oneTimeAccess, boolean private0business1, boolean openEnd, Transaction transaction, String state){
        this.startTime = startTime;
        this.endTime = endTime;
        this.fuelPin = fuelPin;
        this.showFuelPin = showFuelPin;
        this.chipIdUnknown = chipIdUnknown;
        this.immediateAccess = immediateAccess;
        this.access0drive1 = access0drive1;
        this.oneTimeAccess = oneTimeAccess;
        this.private0business1 = private0business1;
        this.openEnd = openEnd;
        this.transaction = transaction;
        this.id = id;
        this.idx = idx;
        this.state = state;
    }

    /**
     * Copies every field except state. The new object refers to the same Transaction instance as
     * r, so a change made through one's transaction shows through the other.
     */
    public Reservation(Reservation r, String state){
        this(r.startTime, r.endTime, r.id, r.idx, r.fuelPin, r.showFuelPin, r.chipIdUnknown, r.immediateAccess, r.access0drive1, r.oneTimeAccess, r.private0business1, r.openEnd, r.transaction, state);
    }

    public String getState() {
        return state;
    }

    /**
     * An unparseable time string becomes -1 here instead of an exception. Such a reservation then
     * starts or ends before any positive current time.
     */
    public Reservation(String startTimeString, String endTimeString, long id, int idx, String fuelPin, boolean showFuelPin, boolean chipIdUnknown, boolean immediateAccess, boolean access0drive1, boolean oneTimeAccess, boolean private0business1, boolean openEnd, Transaction transaction, String state){
        this(GetTimestampFromString(startTimeString), GetTimestampFromString(endTimeString), id, idx, fuelPin, showFuelPin, chipIdUnknown, immediateAccess, access0drive1, oneTimeAccess, private0business1, openEnd, transaction, state);
    }

    /**
     * transactionId, transactionData and validTime go into a new Transaction with direction
     * FromCCom. carName, btAddress, organisation and organisationCarId go into its Car. None of
     * these is kept as a field of the reservation itself.
     */
    public Reservation(Long transactionId, long startTime, long endTime, long id, int idx, String carName, String btAddress, String organisation, String organisationCarId, String fuelPin, boolean showFuelPin, boolean chipIdUnknown, boolean immediateAccess, boolean access0drive1, boolean oneTimeAccess, boolean private0business1, boolean openEnd, byte[] transactionData, long validTime, String state){
        this(startTime, endTime, id, idx, fuelPin, showFuelPin, chipIdUnknown, immediateAccess, access0drive1, oneTimeAccess, private0business1, openEnd,
                new Transaction(Transaction.Direction.FromCCom, transactionId, transactionData, new Car(carName, btAddress, organisation, organisationCarId), validTime), state);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }


    /**
     * Both ends are inclusive. Example with start 1000 and end 2000: currentTime 1000 and 2000 are
     * valid, 999 is future and 2001 is past. While start is not after end, exactly one of isValid,
     * isPast and isFuture is true.
     */
    public Boolean isValid(long currentTime){
        return getStartTime() <= currentTime && getEndTime() >= currentTime;
    }

    public Boolean isPast(long currentTime){
        return getEndTime() < currentTime;
    }

    public Boolean isFuture(long currentTime){
        return getStartTime() > currentTime;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) calls do
     * not use it. Two reservations match when getTransactionID of their transactions compares
     * equal with ==.
     */
    public Boolean equals(Reservation r){
        return transaction.getTransactionID() == r.getTransaction().getTransactionID();
    }


    /**
     * Tries day.month.year hour:minute:second first, then an ISO-like form with milliseconds and a
     * numeric zone offset, and returns the first success. Failures are logged at info, then warn,
     * then error, and -1 is returned when both formats fail.
     */
    private static long GetTimestampFromString(String s){
        Date d = null;
        try {
            d = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN).parse(s);
        } catch (ParseException e) {
            Logger.getDefault().i(TAG, "Could not parse time-string (" + s + "), trying other format.");
        }

        if(d != null) return d.getTime();

        try {
            d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMAN).parse(s);
        } catch (ParseException e) {
            Logger.getDefault().w(TAG, "Could not parse time-string, no other format known...");
        }
        if(d != null) return d.getTime();

        Logger.getDefault().e(TAG, "Could not parse time-string!!");
        return -1;
    }

    /**
     * Orders ascending by startTime only, so equal start times compare as 0 whatever the other
     * fields hold. Example: a start of 500 against 800 gives -1, and 800 against 500 gives 1.
     */
    @Override
    public int compareTo(Reservation r) {
        if(this.startTime > r.startTime) {
            return 1;
        } else if(this.startTime < r.startTime) {
            return -1;
        }
        return 0;
    }



    public String getFuelPin() {
        return fuelPin;
    }

    public void setFuelPin(String fuelPin) {
        this.fuelPin = fuelPin;
    }

    public boolean isShowFuelPin() {
        return showFuelPin;
    }

    public void setShowFuelPin(boolean showFuelPin) {
        this.showFuelPin = showFuelPin;
    }

    public boolean isChipIdUnknown() {
        return chipIdUnknown;
    }

    public void setChipIdUnknown(boolean chipIdUnknown) {
        this.chipIdUnknown = chipIdUnknown;
    }

    public boolean isImmediateAccess() {
        return immediateAccess;
    }

    public void setImmediateAccess(boolean immediateAccess) {
        this.immediateAccess = immediateAccess;
    }

    public boolean isAccess0drive1() {
        return access0drive1;
    }

    public void setAccess0drive1(boolean access0drive1) {
        this.access0drive1 = access0drive1;
    }

    public boolean isOneTimeAccess() {
        return oneTimeAccess;
    }

    public void setOneTimeAccess(boolean oneTimeAccess) {
        this.oneTimeAccess = oneTimeAccess;
    }

    public boolean isPrivate0business1() {
        return private0business1;
    }

    public void setPrivate0business1(boolean private0business1) {
        this.private0business1 = private0business1;
    }

    public boolean isOpenEnd() {
        return openEnd;
    }

    public void setOpenEnd(boolean openEnd) {
        this.openEnd = openEnd;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Masks the fuel PIN: prints *** when one is set and null otherwise, so logs built from this
     * string never contain the PIN.
     */
    @Override
    public String toString() {
        return "Reservation{" +
                ", startDate=" + startTime +
                ", endDate=" + endTime +
                ", id=" + id +
                ", idx=" + idx +
                "fuelPin='" + (fuelPin != null ? "***" : null) + '\'' +
                ", showFuelPin=" + showFuelPin +
                ", chipIdUnknown=" + chipIdUnknown +
                ", immediateAccess=" + immediateAccess +
                ", access0drive1=" + access0drive1 +
                ", oneTimeAccess=" + oneTimeAccess +
                ", private0business1=" + private0business1 +
                ", openEnd=" + openEnd +
                ", transaction=" + transaction +
                '}';
    }

    public long getId() {
        return id;
    }

    public int getIdx() {
        return idx;
    }
}
