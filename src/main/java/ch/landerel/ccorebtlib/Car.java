/*
 * Holds one car's identity (name, Bluetooth address, organisation, organisation car id and
 * database id) and offers static helpers that read a BLE advertisement's manufacturer record.
 * GetAdvProto reads the protocol byte at offset 2, and each protocol-0 getter checks it first,
 * then reads fixed offsets: serial number from bytes 3–5, car id from 6–9, organisation from
 * 10–11, flags from byte 12 and name bytes from 13 on. GetAdvRecord instead walks length/type
 * records to find a record by type. Ids are turned into uppercase hex with leading zeros stripped.
 */
package ch.landerel.ccorebtlib;

import java.util.Arrays;

class Car {

    private static final String TAG = "Car";

    /**
     * Length of the fixed protocol-0 header, bytes 0 to 12; the name bytes start at this offset.
     */
    private static final int ADV_FLAG_LENGTH_PROTO_0 = 13;

    public static int ADV_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    public static int ADV_TYPE_SHORTENED_LOCAL_NAME = 0x08;

    public static int ADV_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;

    /**
     * The four reservation states are the values 0 to 3 that GetAdvCarFlagReservationState takes
     * from bits 1–2 of the flags byte.
     */
    public static byte ADV_FLAG_RESERVATION_STATE_ACTIVATED = 0x0;

    public static byte ADV_FLAG_RESERVATION_STATE_WAITING_FOR_ACTIVATION = 0x1;

    public static byte ADV_FLAG_RESERVATION_STATE_FREE = 0x2;

    public static byte ADV_FLAG_RESERVATION_STATE_UNDEFINED = 0x3;

    private String carName, btAddress;

    private String organisation, organisationCarId;

    /**
     * Set to -1 by the four-argument constructor, which marks a car with no database id yet.
     */
    private long carId_DB;

    // ---------------------------------------------------------------------------------------------

    public Car(String carName, String btAddress, String organisation,
               String organisationCarId, long carId_DB) {

        this.carName = carName;
        this.btAddress = btAddress;
        this.organisation = organisation;
        this.organisationCarId = organisationCarId;
        this.carId_DB = carId_DB;
    }

    // ---------------------------------------------------------------------------------------------

    public Car(String carName, String btAddress, String organisation,
               String organisationCarId) {

        this.carName = carName;
        this.btAddress = btAddress;
        this.organisation = organisation;
        this.organisationCarId = organisationCarId;
        this.carId_DB = -1;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getOrganisationCarId() {
        return organisationCarId;
    }

    public long getCarId_DB() {
        return carId_DB;
    }

    public void setCarId_DB(long carId_DB) {
        this.carId_DB = carId_DB;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "CarIntentStyle{" +
                "carName='" + carName + '\'' +
                ", btAddress='" + btAddress + '\'' +
                ", organisation='" + organisation + '\'' +
                ", organisationCarId='" + organisationCarId + '\'' +
                ", carId_DB=" + carId_DB +
                '}';
    }

    /**
     * Returns the byte at offset 2 as unsigned (0x80 gives 128), or -1 for null or a record
     * shorter than 13 bytes; -1 is never 0, so every protocol-0 getter then returns its fallback
     * value.
     */
    public static int GetAdvProto(byte[] manufacturerRecord) {

        if (manufacturerRecord == null) return -1;

        if (manufacturerRecord.length < ADV_FLAG_LENGTH_PROTO_0) {

            Logger.getDefault().e(TAG, "Car.GetAdvProto(), manufacturerRecord too small!!");

            return -1;
        }

        return manufacturerRecord[2] & 0xFF;
    }


    // walks the length/type records and returns the payload of the first record of the given type
    static byte[] GetAdvRecord(int type, byte[] manufacturerRecord) {

        if (manufacturerRecord == null) return null;

        int index = 0;
        int len;
        int t;
        byte[] result;

        // Each record is a length byte L, a type byte, then L-1 payload bytes; e.g. {0x03, 0x09,
        // 'A', 'B'} searched for type 0x09 gives len 3, type at index 1, payload length 2 from
        // index 2, so "AB".
        while (index < manufacturerRecord.length) {

            len = manufacturerRecord[index] & 0xFF;
            // A zero length or zero type ends the walk and the method returns null.
            if (len == 0) break;

            index++;
            if (index >= manufacturerRecord.length) break;
            t = manufacturerRecord[index] & 0xFF;
            if (t == 0) break;

            if (t == type) { // found!
                len--;
                index++;
                // Stops instead of copying past the end when the claimed length overruns the
                // array.
                if (len > manufacturerRecord.length - index) break;
                result = new byte[len];
                System.arraycopy(manufacturerRecord, index, result, 0, result.length);
                return result;
            }

            // index points at the type byte here, so adding len lands on the next length byte:
            // type at 1 with len 3 moves to 4.
            index += len;
        }

        return null;
    }

    public static String GetAdvOrganisation(byte[] manufacturerRecord) {

        if (GetAdvProto(manufacturerRecord) != 0) return null;

        // Bytes 10–11 give four hex digits with leading zeros removed but one kept: {0x00, 0x05}
        // gives "0005" and then "5", while {0x00, 0x00} gives "0".
        return BytesToHex(Arrays.copyOfRange(manufacturerRecord, 10, 12)).replaceFirst("^0+(?!$)", "");
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two hex digits per byte, high nibble first; masking with 0xFF keeps negative bytes
     * correct, so (byte) 0xAB gives v = 171 and then "AB".
     */
    private static String BytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static boolean GetAdvCarFlagDataForServer(byte[] manufacturerRecord) {

        if (GetAdvProto(manufacturerRecord) != 0) return false;
        return ((manufacturerRecord[12] & 0x01) == 1); // value = 1 => data needs to be sent to server
    }

    public static byte GetAdvCarFlagReservationState(byte[] manufacturerRecord) {

        if (GetAdvProto(manufacturerRecord) != 0) return ADV_FLAG_RESERVATION_STATE_UNDEFINED;
        // Keeps bits 1–2 of the flags byte and shifts them down: 0x05 & 0x06 = 0x04, shifted gives
        // 2, the FREE state.
        return (byte) ((manufacturerRecord[12] & 0x06) >> 1);
    }

    public static String GetAdvCarId(byte[] manufacturerRecord) {

        if (GetAdvProto(manufacturerRecord) != 0) return null;

        // Bytes 6–9 give eight hex digits, stripped of leading zeros in the same way as the
        // organisation.
        return BytesToHex(Arrays.copyOfRange(manufacturerRecord, 6, 10)).replaceFirst("^0+(?!$)", "");
    }

    public static String GetAdvSerialNo(byte[] manufacturerRecord) {

        if (GetAdvProto(manufacturerRecord) != 0) return null;

        // Bytes 3–5 give six hex digits; leading zeros are kept here.
        return BytesToHex(Arrays.copyOfRange(manufacturerRecord, 3, 6));
    }

    public static byte[] GetNameFromManufacturerData(byte[] manufacturerRecord) {

        if (manufacturerRecord == null) return new byte[0];

        // A name needs more than 13 bytes; null, short and non-protocol-0 input all give an empty
        // array, never null.
        if (manufacturerRecord.length <= ADV_FLAG_LENGTH_PROTO_0) return new byte[0];

        if (GetAdvProto(manufacturerRecord) == 0) {

            // A 20-byte record yields 7 name bytes, copied from offset 13 to the end.
            byte[] names = new byte[manufacturerRecord.length - ADV_FLAG_LENGTH_PROTO_0];

            System.arraycopy(manufacturerRecord, ADV_FLAG_LENGTH_PROTO_0, names, 0, manufacturerRecord.length - ADV_FLAG_LENGTH_PROTO_0);

            return names;
        }

        return new byte[0];
    }

}
