package ch.landerel.ccorebtlib;

/**
 * One token exchanged with CCom. direction says whether it was received from CCom or is to be sent
 * to it.
 */
class Transaction {

    public enum Direction {
        FromCCom,
        ToCCom
    }

    /**
     * Direction of transaction, FromCCom is if received from CCom, ToCom
     * if this is for CCom.
     */
    private Direction direction;

    /**
     * ID of transaction, used to identify this transaction between this app
     * and the server.
     */
    private long transactionID;

    /**
     * This contains the raw data that comes from or goes to CCom.
     */
    private byte[] tokenData;

    /**
     * This represents the car that this transaction is related to.
     */
    private Car car;

    /**
     * This is the time the transaction was received.
     */
    private long timeDownloaded;

    public long getTimeDownloaded() {
        return timeDownloaded;
    }

    public void setTimeDownloaded(long timeDownloaded) {
        this.timeDownloaded = timeDownloaded;
    }

    @Override
    public String toString() {
        // Token bytes are shown as hex.
        return "Transaction{" +
                "direction=" + direction +
                ", transactionID=" + transactionID +
                ", tokenData='" + CCoreBtService.bytesToHex(tokenData) +
                "', car=" + car +
                ", timeDownloaded=" + timeDownloaded +
                '}';
    }

    /**
     * The token array is stored as given, and getTokenData returns that same array. Changes made
     * through either reference are visible to the other.
     */
    public Transaction(Direction direction, long transactionID, byte[] tokenData, Car car, long timeDownloaded) {
        this.direction = direction;
        this.transactionID = transactionID;
        this.tokenData = tokenData;
        this.car = car;
        this.timeDownloaded = timeDownloaded;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setTransactionID(long transactionID) {
        this.transactionID = transactionID;
    }

    public byte[] getTokenData() {
        return tokenData;
    }

    public void setTokenData(byte[] tokenData) {
        this.tokenData = tokenData;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }
}
