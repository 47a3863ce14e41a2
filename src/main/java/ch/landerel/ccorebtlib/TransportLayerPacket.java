package ch.landerel.ccorebtlib;

import android.support.annotation.Nullable;

import java.security.SecureRandom;

/**
 * Content is sent to the BLE layer. This holds the content for the BLE layer given by the App layer, and provides
 * some methods to get data for the BLE layer.
 *
 * This class handles all the header needed by the BLE layer.
 */
class TransportLayerPacket {

    private final Logger logger = Logger.getDefault();

    static final String TAG = "TransportLayerPacket";
    private static int incValIn;
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * The outgoing counter starts at a random value from 0 to 65534. encrypt() increments it
     * before use, so the first counter sent is that start plus one.
     */
    private static int incValOut = secureRandom.nextInt(65535);
    /**
     * While this is false, the next decrypted packet seeds incValIn instead of being checked
     * against it.
     */
    private static boolean incValInValid = false; // if first packet received set to true

    private byte[] raw;
    private boolean encrypt;

    /** Information about raw of this packet. Always to be found in first byte */
    private static final int HEADER_LENGTH = 0;

    private static final int INCVAL_LENGTH = 2;
    private static final int IV_LENGTH = 16;

    private Runnable runOnInvalidIncVal = null; //called if invalid incVal is received

    static final int INVALID_INPUT = 0xFF;

    /** raw addresses are used inside TL packets */
    static final int RAW_ADR_CCORE = 0x00;
    static final int RAW_ADR_CCORE_BT = 0x01;
    static final int RAW_ADR_CCORE_APP = 0x02;
    static final int RAW_ADR_CCORE_SERVER = 0x03;

    /** This constructor can be used to parse a complete packet (containing all the needed information) from the BT stack into a reasonable
     * CCOREPacket, you can use all methods in this class. This does NOT affect incValIn/Out! */
    TransportLayerPacket(byte[] rawCommand, Runnable runOnInvalidIncVal)
    {
        this.runOnInvalidIncVal = runOnInvalidIncVal;
        if(rawCommand != null) {
            logger.i(TAG, "Received Packet:\n" + CCoreBtService.bytesToHex(rawCommand));
            // Shorter arrays are rejected and raw stays null. The getters then return
            // INVALID_INPUT or false.
            if (rawCommand.length >= AppLayerPacketLanderelProtokoll2Helper.HEADER.BYTEWISE_TEMPLATE.length) {

                // the given array is kept as reference, no copy is made
                this.raw = rawCommand;

            }
            else {
                logger.e(TAG, "rawCommand length error");
            }
        }
        else{
            logger.e(TAG, "rawCommand parameter was null");
        }
    }

    /**Creates a transport layer packet from a given app layer packet. Copies raw and encryption state from
     * app layer packet.
     * @param packet
     */
    TransportLayerPacket(AppLayerPacket packet, Runnable runOnInvalidIncVal) {
        this.runOnInvalidIncVal = runOnInvalidIncVal;
        // The app layer bytes are copied, so later changes to the packet's array do not reach this
        // one.
        createBleLayerCMD(packet.getBytes());
        encrypt = packet.isEncrypted();
    }

    /**Creates a transport layer packet with the specified data. Data src and dst is
     * not set!
     * @param data data in this packet
     * @param encrypt
     * @param incValIn not used in this constructor
     * @param incValOut  not used in this constructor
     *
     * */
    TransportLayerPacket(byte[] data,  boolean encrypt, int incValIn, int incValOut, Runnable runOnInvalidIncVal) {
        this.runOnInvalidIncVal = runOnInvalidIncVal;
        createBleLayerCMD(data);
        this.encrypt = encrypt;
    }

    /**Creates a transport layer packet with the specified data. Data src and dst is
     * not set!
     * Incvals are NOT set
     * @param data data in this packet
     * @param encrypt
     *  */
    TransportLayerPacket(byte[] data,  boolean encrypt, Runnable runOnInvalidIncVal) {
        this.runOnInvalidIncVal = runOnInvalidIncVal;
        createBleLayerCMD(data);
        this.encrypt = encrypt;
    }

    /**
     * The counters are static and guarded by the class lock, so every packet instance shares one
     * incoming and one outgoing sequence.
     */
    private synchronized static int getIncValOut(){
        return incValOut;
    }

    private synchronized static int getIncValIn(){
        return incValIn;
    }
    private synchronized static void setIncValIn(int val){
         incValIn = val;
    }

    /**
     * Wraps 65535 to 0 so the counter always fits the two big-endian bytes written in encrypt().
     */
    private synchronized static void incIncValOut(){
        incValOut++;
        if((incValOut > 65535) || incValOut < 0){
            incValOut = 0;
        }
    }
    /**
     * Wraps the same way as the outgoing counter, so the expected value after 65535 is 0.
     */
    private synchronized static void incIncValIn(){
        incValIn++;
        if((incValIn > 65535)|| incValIn < 0){
            incValIn = 0;
        }
    }
    public synchronized static void setIncValInValid(boolean state){
        incValInValid = state;
    }

    /**
     * Reseeds the outgoing sequence with a new random value from 0 to 65534.
     */
    public synchronized static void setNewIncValOut(){
        incValOut = secureRandom.nextInt(65535);
    }

    private synchronized static boolean isIncValInValid(){
        return incValInValid;
    }

    /**
     * Unknown values map to INVALID_INPUT (0xFF), which does not fit any of the two-bit address
     * fields.
     */
    private static int convertSrcDstToRaw(AppLayerPacket.SrcDst src){
        switch(src){
            case CCORE: return RAW_ADR_CCORE;
            case CCORE_BT: return RAW_ADR_CCORE_BT;
            case CCORE_SERVER: return RAW_ADR_CCORE_SERVER;
            case APP: return RAW_ADR_CCORE_APP;

            default:
                Logger.getDefault().e(TAG, "Unknown SrcDst!!!");
                return INVALID_INPUT;
        }
    }


    public int getProto() {
        return AppLayerPacketLanderelProtokoll2Helper.HEADER.GetProto(raw);
    }

    /**Removes IV from the packet. This truncates the byte array!*/
    private void removeIV(){
        //remove IV from data (16 bytes) if needed
        if(hasIV()){
            if(raw.length >= HEADER_LENGTH + IV_LENGTH) {
                byte[] tmp = new byte[raw.length - HEADER_LENGTH - IV_LENGTH];
                tmp[HEADER_LENGTH] = (byte) (raw[HEADER_LENGTH] & 0xfd); //remove IV bit
                System.arraycopy(raw, HEADER_LENGTH + IV_LENGTH,
                        tmp, HEADER_LENGTH, raw.length - HEADER_LENGTH - IV_LENGTH);

                raw = new byte[tmp.length];
                System.arraycopy(tmp, 0, raw, 0, tmp.length);
            }
            else{
                logger.e(TAG, "Cannot extract IV, packet too short!");
            }
        }
        else{
            logger.e(TAG, "Cannot extract IV from packet without IV!");
        }
    }

    /** Sets the raw for this TLP as a copy of the given command (1 to 255 bytes)*/
    private void createBleLayerCMD(byte[] rawCMD){
        if(rawCMD == null)
            rawCMD = new byte[0];
        int cmdLen = rawCMD.length;
        // Only 1 to 255 bytes are accepted, and null counts as empty. On rejection raw stays null.
        if(cmdLen > 255 || cmdLen <= 0)
        {
            logger.e(TAG, "Length error in command");
            return;
        }

        this.raw = new byte[cmdLen + HEADER_LENGTH];
        System.arraycopy(rawCMD, 0, this.raw, 0, cmdLen);
    }

    public int getSrcAddr(){
        if(this.raw == null){
            logger.e(TAG, "getSrcAddr parameter was null");
            return INVALID_INPUT;
        }
        if (this.raw.length >= 1){
            // Source address is bits 2-3 of the first byte, e.g. 0x0C gives 3.
            return (this.raw[0] & 0xC) >> 2;
        }
        else{
            logger.e(TAG, "getSrcAddr wrong length");
            return INVALID_INPUT;
        }
    }
    public int getDstAddr(){

        if(this.raw == null){
            logger.e(TAG, "getDstAddr parameter was null");
            return INVALID_INPUT;
        }
        if (this.raw.length >= 1){
            // Destination address is bits 5-6 of the first byte, e.g. 0x40 gives 2.
            return (this.raw[0] & 0x60) >> 5;
        }
        else{
            logger.e(TAG, "getDstAddr wrong length");
            return INVALID_INPUT;
        }
    }

    public boolean getEncryptionState(){
        if(this.raw == null){
            logger.e(TAG, "getEncryptionState parameter was null");
            return false;
        }
        if (this.raw.length >= 1){
            // Bit 0 of the first byte is the encryption flag that encrypt() sets.
            return (this.raw[0] & 0x01) == 1;
        }
        else{
            logger.e(TAG, "getEncryptionState wrong length");
            return false;
        }
    }

    public boolean hasIV(){
        if(this.raw == null){
            logger.e(TAG, "hasIV parameter was null");
            return false;
        }
        if (this.raw.length >= 1){
            // Bit 1 of the first byte marks a packet that carries a leading IV.
            return (this.raw[0] & 0x02) > 0;
        }
        else{
            logger.e(TAG, "hasIV wrong length");
            return false;
        }
    }

    /**
     * Decrypts cmd and sets it in this obj.
     *
     * In addition this function checks for dropped packets!
     */
    private void decrypt(){

        if(raw == null){
            logger.e(TAG, "cmd was null!");
            return;
        }
        if(raw.length > 255 || raw.length < (HEADER_LENGTH + 0))
        {
            logger.e(TAG, "Length error in command");
            return;
        }
        /** Copy packet, do NOT touch raw */
        byte[] tmp = new byte[raw.length - HEADER_LENGTH];
        System.arraycopy(raw, HEADER_LENGTH, tmp, 0, raw.length - HEADER_LENGTH);


        /** Decrypt the data */
        AesHandler aesHandler = new AesHandler();
        tmp = aesHandler.decrypt(tmp);
        // On decryption failure raw keeps its original encrypted bytes.
        if(tmp == null){
            logger.e(TAG, "Could not decrypt tmp!");
            return;
        }
        // The decrypted data must at least hold the 2-byte counter.
        if(tmp.length > 255 || tmp.length < INCVAL_LENGTH) { //min length. 2 Bytes incVal, x Bytes Nutzdaten
            logger.e(TAG, "Length error in command");
            return;
        }

        /** Check incVal in our packet counter. Note that we need to first decrypt our packet
         * here, else we cannot read the incVal! */
        if(isIncValInValid()){
            // The local counter holds the last accepted value, so the received one must be exactly
            // one higher (last 41, next 42). It is advanced even when the check then fails.
            incIncValIn(); //Increment local represantiation of incVal_in
            int incValInLocal = getIncValIn();
            // Big-endian: bytes 0x01 0x02 give 258.
            int incValInReceived = ((tmp[0] & 0xff) << 8) | (tmp[1] & 0xff);
            logger.i(TAG, "IncValInLocal is: " + incValInLocal + "\nIncValInReceived is: " + incValInReceived);
            if(incValInLocal != incValInReceived){
                logger.e(TAG, "Received invalid IncVal!!");
                if(runOnInvalidIncVal != null){
                    // With a callback, raw is left as the still-encrypted bytes. Without one it is
                    // emptied, so callers see a zero-length packet.
                    runOnInvalidIncVal.run();
                }
                else{
                    logger.e(TAG, "Nothing todo if invalid incVal, packet dropped...");
                    raw = new byte[0]; //use default empty packet!
                }
                return;
            }
        }
        else {
            /** First valid packet received is used to initialize the incIn */
            int incValInReceived = ((tmp[0] & 0xff) << 8) | (tmp[1] & 0xff);
            // Only the first packet seeds the counter unchecked. After that, every packet is
            // checked until setIncValInValid(false) is called.
            logger.i(TAG, "Setting incValIn to " + incValInReceived);
            setIncValIn(incValInReceived);
            setIncValInValid(true);
        }
        /** IncVals are ok, rest of packet may be used */
        //extract incval, only valid if this cmd was decrypted
        byte[] raw_tmp = new byte[tmp.length -  INCVAL_LENGTH];
        // Drops the 2-byte counter so only the payload remains.
        System.arraycopy(tmp, INCVAL_LENGTH, raw_tmp, 0, tmp.length -  INCVAL_LENGTH);

        this.raw = new byte[HEADER_LENGTH + raw_tmp.length];
        //strip enc bit from packet
        this.raw[HEADER_LENGTH] &= 0xfe;
        System.arraycopy(raw_tmp, 0, this.raw, HEADER_LENGTH, raw_tmp.length);

    }

    private void encrypt(){
        if(raw == null)
            raw = new byte[0];
        if(raw.length > 255 || raw.length < (HEADER_LENGTH + 0))
        {
            logger.e(TAG, "Length error in command");
            return;
        }
        // Skipping an already-flagged packet keeps it from consuming an outgoing counter value.
        if(getEncryptionState()){
            logger.e(TAG, "command is already encrypted, nothing todo...");
            return;
        }

        //copy without header!
        byte[] tmp = new byte[raw.length - HEADER_LENGTH + INCVAL_LENGTH];

        // Incrementing before use gives each encrypted packet a fresh counter value.
        incIncValOut();
        int incValOut = getIncValOut();
        logger.i(TAG, "IncValOut is: " + TransportLayerPacket.incValOut);
        //add incval_out
        tmp[0] = (byte) (incValOut >> 8 & 0xff);
        tmp[1] = (byte) (incValOut & 0xff);

        //append to original data
        System.arraycopy(this.raw, 0, tmp, INCVAL_LENGTH,
                raw.length - HEADER_LENGTH);

        //encrypt only data and incval
        AesHandler aesHandler = new AesHandler();
        tmp = aesHandler.encrypt(tmp);

        // The header byte must be read before raw is replaced by the ciphertext array.
        byte header = raw[0]; //save old header info

        this.raw = new byte[HEADER_LENGTH+tmp.length];

        this.raw[0] = header;   //restore old header into new packet
        this.raw[0] |= 0x01;    //add encryption bit!

        System.arraycopy(tmp, 0, raw, 0, tmp.length); //copy encrypted packet to member cmd
    }

    /**
     * Extract the command for AppLayerPacket if available
     * @return Byte array with command payload or null if encapsulated command was null
     */
    @Nullable
    public byte[] getPayload() {
        if (this.raw ==null) {
            logger.e(TAG, "Could not extract CCBT_CMD from null obj.");
            return null;
        }
        // Returns the internal array itself, so changes made by the caller alter this packet.
        return this.raw;
    }

    public byte[] getBytes(){
        return raw;
    }

    public int size(){
        if(!encrypt){
            return raw.length;
        }
        else{
            // Rounds up to the next multiple of 16 and always adds a block: 20 gives 32, and 32
            // gives 48.
            return 16*(raw.length / 16 + 1);
        }
    }

    /**
     * Extract the IV if available
     * @return Byte array with the IV or null if no IV was found
     */
    public byte[] getIV() {
        if (this.hasIV()) {
            // At least IV_LENGTH bytes are needed to copy the IV from the start of raw.
            if(raw.length >= IV_LENGTH) {
                byte[] iv = new byte[IV_LENGTH];
                System.arraycopy(this.raw, HEADER_LENGTH, iv, 0, IV_LENGTH);
                return iv;
            }
            else{
                logger.e(TAG, "Cannot extract IV, packet too short!");
            }
        }
        else{
            logger.e(TAG, "Cannot extract IV from packet without IV!");
        }
        return null;
    }
}
