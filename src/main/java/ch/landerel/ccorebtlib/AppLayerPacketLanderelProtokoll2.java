/*
 * Builds the byte payload of one app-layer command for the car unit and carries the metadata and
 * timeout that the sending side needs. Each public constructor goes through a chain. The chain
 * fixes the source to APP and records the timeout, then the private core constructor builds raw by
 * command: a helper-built frame, the last four SHA-256 bytes as a checksum, and optional AES
 * encryption of everything after the header. The token-data constructor then overwrites raw with
 * Base64-decoded token bytes. startTimeOutHandler and removeTimeoutHandler arm and cancel a
 * Handler callback that runs runOnTimeOut unless an answer cancels it first.
 */
package ch.landerel.ccorebtlib;

import android.os.Handler;
import android.util.Base64;

class AppLayerPacketLanderelProtokoll2 implements AppLayerPacket {
    private static final String TAG = "AppLayerPacketConvadisProtokoll2";
    /**
     * Reported by isHighPriority; the public constructors set it only after the whole chain has
     * built the packet, and it stays false otherwise.
     */
    private boolean highPriority = false;
    /**
     * Length of the SIZE_TEST packet; the SIZE_TEST case is the only place here that uses this
     * constant.
     */
    public static final int MAX_PAYLOAD_SIZE = 221;

    /**
     * Shared by all instances and never reset, so successive SIZE_TEST packets carry 0, 1, 2 and
     * so on in their first three bytes.
     */
    private static int sizeTestCounter = 0;

    private
    final Logger logger = Logger.getDefault();
    private boolean encrypt;
    /**
     * The bytes that getBytes returns: the finished, possibly encrypted packet, or null when
     * nothing was built, as for TOKEN_DATA without token bytes, unknown commands, or a Proto86
     * builder called with a null car.
     */
    private byte[] raw;
    private AppLayerPacket.AppLayerCommand cmd;
    private AppLayerPacket.SrcDst src;
    private AppLayerPacket.SrcDst dst;
    /**
     * Copied into the frame and also used by AppLayerPacketManager to pair an answer with this
     * packet; a null request ID matches only answers that also have none.
     */
    private byte[] requestID = null;
    /**
     * Delay in milliseconds passed to Handler.postDelayed; 0 means no timeout is armed.
     */
    private long timeout;
    private Runnable runOnTimeOut;
    private Handler timeoutHandler;

    private Car car; //For commands with car
    /**
     * Core constructor: builds raw for the command, then encrypts it if asked. Every case that
     * builds a frame reads car.getOrganisation() and car.getOrganisationCarId(), so car must be
     * non-null for those commands; only SIZE_TEST, TOKEN_DATA and unknown commands ignore it.
     */
    private AppLayerPacketLanderelProtokoll2(AppLayerCommand cmd, Car car, SrcDst src, SrcDst dst, byte[] requestID, boolean encrypt){

        this.cmd = cmd;
        this.src = src;
        this.dst = dst;
        this.encrypt = encrypt;
        this.car = car;
        this.requestID = requestID;


        // Each framed case takes the same three steps: build the frame with a PROTO_* helper, hash
        // the whole frame and keep its last four SHA-256 bytes, then take the frame that
        // HEADER.FILL_CHECKSUM returns with that checksum.
        switch (this.cmd){
            case OPEN_DOOR:{
                logger.i(TAG, "Creating packet open door...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_200.CREATE(0, 19, car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                // The checksum is computed over the plaintext frame as built, before the optional
                // encryption further down.
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Open Door:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case CLOSE_DOOR:{
                logger.i(TAG, "Creating packet close door...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_200.CREATE(0, 16, car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Close Door:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case END_RESERVATION:{
                logger.i(TAG, "Creating packet end reservation...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_200.CREATE(0, 17, car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet End Res:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case KEY_EXCHANGE:{
                logger.i(TAG, "Creating packet key exchange...");
                // The same requestID array fills both of the last two parameters of
                // PROTO_204.CREATE.
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_204.CREATE(0, 1, car.getOrganisation(), car.getOrganisationCarId(),this.requestID,this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Key Exchange:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case REGISTER_TRIPDATA:{
                logger.i(TAG, "Creating packet register for tripdata...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_202.CREATE(0,1,1,new byte[]{0x1a},car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Register Tripdata Exchange:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case GET_LOGIN_STATE:{
                logger.i(TAG, "Creating packet GET_LOGIN_STATE...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_202.CREATE(0,0,1,new byte[]{0x1a},car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Register Tripdata Exchange:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case GET_PIN:{
                logger.i(TAG, "Creating packet register for tripdata...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_202.CREATE(0,0,2,new byte[]{0x05,0x0A},car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Register Tripdata Exchange:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            // Builds nothing, so raw stays null here; the token-data constructor fills raw
            // afterwards from the Base64 token, if one is given.
            case TOKEN_DATA:{
                break;
            }
            case GET_CARD:{
                logger.i(TAG, "Creating packet register for tripdata...");
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_202.CREATE(0,0,1,new byte[]{0x05},car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet get Cards:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            case UNREGISTER_TRIPDATA:{
                logger.i(TAG, "Creating packet unregister from tripdata...");
                // In every PROTO_202 call here, the third argument equals the length of the byte
                // array that follows: 1, 1, 2 and 1 above, and 0 with null here.
                this.raw = AppLayerPacketLanderelProtokoll2Helper.PROTO_202.CREATE(0,1,0,null,car.getOrganisation(), car.getOrganisationCarId(),this.requestID);
                byte[] crc = CalculateSHA256CRC4(this.raw,0,this.raw.length);
                this.raw = AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(this.raw, crc);
                logger.i(TAG, "Packet Register Tripdata Exchange:\n" + CCoreBtService.bytesToHex(this.raw));
                break;
            }
            // Produces a MAX_PAYLOAD_SIZE test pattern with no header or checksum: byte i holds i,
            // then bytes 0 to 2 are overwritten with the shared counter as a 24-bit big-endian
            // number. Example: counter 258 (0x000102) gives bytes 00 01 02; bits above 24 are
            // dropped, so counter 0x1000000 writes 00 00 00 again.
            case SIZE_TEST:{
                this.raw = new byte[MAX_PAYLOAD_SIZE];
                for (int i = 0; i < this.raw.length; i++) {
                    // The cast wraps values above 127, so for example i = 200 is stored as the
                    // byte 0xC8.
                    this.raw[i] = (byte) i;
                }
                this.raw[2] = (byte)(sizeTestCounter & 0xff);
                this.raw[1] = (byte)((sizeTestCounter >>> 8) &0xff);
                this.raw[0] = (byte)((sizeTestCounter >>> 16) &0xff);
                sizeTestCounter++;
                break;
            }
            // Unknown commands leave raw null; if encrypt is set, only the null branch at the end
            // runs, and it just logs.
            default: {
                logger.e(TAG, "Can not create unknown CC Applayer appLayerCommand");
            }

        }

        // Encrypts everything after the fixed-length header with AES and leaves the header in
        // clear. The IV is the first 16 bytes of the SHA-256 of that header, so it depends only on
        // bytes that are sent unencrypted. A frame of HEADER.LENGTH plus n bytes becomes the
        // unchanged header followed by the ciphertext of those n bytes.
        if(this.encrypt && this.raw!=null){
            byte[] header = new byte[AppLayerPacketLanderelProtokoll2Helper.HEADER.LENGTH];
            // A frame exactly as long as the header passes this check and encrypts an empty data
            // array; a shorter one is logged and left unencrypted.
            if((this.raw.length-header.length)>=0){
                byte[] data = new byte[this.raw.length-header.length];
                System.arraycopy(this.raw,header.length,data,0,data.length);

                byte[] iv = new byte[16];
                // The header has to be copied out of raw here, before raw is replaced by the new
                // buffer below.
                System.arraycopy(this.raw,0,header,0,header.length);
                byte[] hsh = AesHandler.getSHA256Hash(header);
                System.arraycopy(hsh,0,iv,0,iv.length);


                AesHandler aesHandler = new AesHandler(iv, null);
                byte[] enc = aesHandler.encrypt(data);

                // The buffer size comes from enc rather than data, because the ciphertext length
                // can differ from the plaintext length.
                this.raw = new byte[header.length+enc.length];
                System.arraycopy(header,0,this.raw,0,header.length);
                System.arraycopy(enc,0,this.raw,header.length,enc.length);



                logger.i(TAG, "qrst Header:\n" + CCoreBtService.bytesToHex(header));
                logger.i(TAG, "qrst Hash:\n" + CCoreBtService.bytesToHex(hsh));
                logger.i(TAG, "qrst Iv:\n" + CCoreBtService.bytesToHex(iv));
                logger.i(TAG, "qrst Raw:\n" + CCoreBtService.bytesToHex(this.raw));
            }
            else{
                logger.e(TAG, "Should encrypt short package!!");
            }
        }
        else if((this.raw==null) && encrypt){
            logger.e(TAG, "Should encrypt null package!!");
        }
    }

    /**
     * Public entry for framed commands: chains to the timeout constructor, which fixes the source
     * to APP, and sets the priority only after raw is built.
     */
    AppLayerPacketLanderelProtokoll2(AppLayerCommand command, Car car, SrcDst dest, byte[] requestID, boolean encrypt, long timeout, Runnable runOnTimeOut, boolean highPriority) {
        this(command,car, dest,requestID,encrypt, timeout, runOnTimeOut);
        this.highPriority = highPriority;
    }

    /**
     * Works like the constructor above, but for any command it replaces whatever the core
     * constructor built, including any encryption it applied, with the Base64-decoded token bytes.
     * If tokenData is null, raw keeps the built value, which is null for TOKEN_DATA.
     */
    AppLayerPacketLanderelProtokoll2(AppLayerCommand command, Car car, SrcDst dest, byte[] tokenData, byte[] requestID, boolean encrypt, long timeout, Runnable runOnTimeOut, boolean highPriority) {
        this(command,car, dest,requestID,encrypt, timeout, runOnTimeOut);
        this.highPriority = highPriority;
        if(tokenData != null){
            // The decoded bytes are used as they are: no header, checksum or encryption is added.
            // new String uses the platform default charset.
            this.raw = Base64.decode(new String(tokenData), Base64.DEFAULT);
        }
        else{
            logger.e(TAG, "TokenData was null!!");
        }
    }

    /**
     * Fixes the source to AppLayerPacket.SrcDst.APP and makes dest the destination. The core
     * constructor runs first, so timeout and runOnTimeOut are still unset while raw is built.
     */
    private AppLayerPacketLanderelProtokoll2(AppLayerCommand command, Car car, SrcDst dest, byte[] requestID, boolean encrypt, long timeout, Runnable runOnTimeOut) {
        this(command,car, AppLayerPacket.SrcDst.APP, dest,requestID, encrypt);
        this.timeout = timeout;
        this.runOnTimeOut = runOnTimeOut;
    }

    //Reverse not null byte array
    private static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        // Swaps bytes in place from both ends inward, so {1,2,3,4} becomes {4,3,2,1}. With an odd
        // length the middle byte stays put, and empty or one-byte arrays are left unchanged.
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Fills a fixed template with the car and user fields at set offsets: the reversed 2-byte
     * organisation at 1, the reversed 4-byte car id at 3, 4 request-ID bytes at 14, the 32-byte
     * SHA-256 of the user ID at 24, and the 4-byte checksum of bytes 0 to 135 at 136. The template
     * must hold at least 140 bytes. Any field whose source is null keeps its template bytes, and a
     * null car sets raw to null.
     */
    private void createProto86func19CMD(){
        if(car!=null){
            this.raw = new byte[AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_19.BYTEWISE_TEMPLATE.length];
            //Copy template
            System.arraycopy(AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_19.BYTEWISE_TEMPLATE,0,this.raw,0,this.raw.length);

            //Save org id reverse
            byte[] org = CCoreBtService.hexStringToByteArray(car.getOrganisation(), 2);
            if(org!=null){
                reverse(org);
                // Exactly 2 bytes are copied, so the array from hexStringToByteArray must hold at
                // least 2 or arraycopy throws; the car id below likewise needs 4.
                System.arraycopy(org,0,this.raw,1, 2);
            }

            //Save car serial number reverse, only 4 bytes
            byte[] car = CCoreBtService.hexStringToByteArray(this.car.getOrganisationCarId(),4);
            // The local car shadows the field from its own declaration onward, which is why the
            // line above reads the field as this.car.
            if(car!= null){
                reverse(car);
                System.arraycopy(car,0,this.raw,3, 4);
            }

            //Save RequestID
            if(this.requestID!=null) System.arraycopy(this.requestID,0,this.raw,14, 4);

            //Save user id hash
            byte[] userIDHash = AesHandler.getSHA256Hash(CCoreBtService.getUserIDOrigin());
            if(userIDHash!=null){
                if(userIDHash.length == 32){
                    System.arraycopy(userIDHash,0,this.raw,24, 32);
                }
                else{
                    logger.e(TAG, "Could not generate user id hash");
                }
            }
            else{
                logger.e(TAG, "Could not generate user id hash");
            }

            //Calculate CRC
            byte[] crc = CalculateSHA256CRC4(this.raw,0,136);
            // The checksum covers the 136 bytes before it, so every field must be written first;
            // if hashing fails, the template's checksum bytes stay in place.
            if(crc!=null) System.arraycopy(crc,0,this.raw,136, 4);
        }
        else{
            this.raw = null;
            logger.e(TAG, "Should open door but car is null!");
        }
    }

    /**
     * Same layout, offsets and steps as createProto86func19CMD, using the OLD_Protocol86_17
     * template.
     */
    private void createProto86func17CMD(){
        if(car!=null){
            this.raw = new byte[AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_17.BYTEWISE_TEMPLATE.length];
            //Copy template
            System.arraycopy(AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_17.BYTEWISE_TEMPLATE,0,this.raw,0,this.raw.length);

            //Save org id reverse
            byte[] org = CCoreBtService.hexStringToByteArray(car.getOrganisation(), 2);
            if(org!=null){
                reverse(org);
                System.arraycopy(org,0,this.raw,1, 2);
            }

            //Save car serial number reverse, only 4 bytes
            byte[] car = CCoreBtService.hexStringToByteArray(this.car.getOrganisationCarId(),4);
            if(car!= null){
                reverse(car);
                System.arraycopy(car,0,this.raw,3, 4);
            }

            //Save RequestID
            if(this.requestID!=null) System.arraycopy(this.requestID,0,this.raw,14, 4);

            //Save user id hash
            byte[] userIDHash = AesHandler.getSHA256Hash(CCoreBtService.getUserIDOrigin());
            if(userIDHash!=null){
                if(userIDHash.length == 32){
                    System.arraycopy(userIDHash,0,this.raw,24, 32);
                }
                else{
                    logger.e(TAG, "Could not generate user id hash");
                }
            }
            else{
                logger.e(TAG, "Could not generate user id hash");
            }

            //Calculate CRC
            byte[] crc = CalculateSHA256CRC4(this.raw,0,136);
            if(crc!=null) System.arraycopy(crc,0,this.raw,136, 4);
        }
        else{
            this.raw = null;
            logger.e(TAG, "Should open door but car is null!");
        }
    }

    /**
     * Same layout, offsets and steps as createProto86func19CMD, using the OLD_Protocol86_16
     * template.
     */
    private void createProto86func16CMD(){
        if(car!=null){
            this.raw = new byte[AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_16.BYTEWISE_TEMPLATE.length];
            //Copy template
            System.arraycopy(AppLayerPacketLanderelProtokoll2Helper.OLD_Protocol86_16.BYTEWISE_TEMPLATE,0,this.raw,0,this.raw.length);

            //Save org id reverse
            byte[] org = CCoreBtService.hexStringToByteArray(car.getOrganisation(), 2);
            if(org!=null){
                reverse(org);
                System.arraycopy(org,0,this.raw,1, 2);
            }

            //Save car serial number reverse, only 4 bytes
            byte[] car = CCoreBtService.hexStringToByteArray(this.car.getOrganisationCarId(),4);
            if(car!= null){
                reverse(car);
                System.arraycopy(car,0,this.raw,3, 4);
            }

            //Save RequestID
            if(this.requestID!=null) System.arraycopy(this.requestID,0,this.raw,14, 4);

                //Save user id hash
            byte[] userIDHash = AesHandler.getSHA256Hash(CCoreBtService.getUserIDOrigin());
            if(userIDHash!=null){
                if(userIDHash.length == 32){
                    System.arraycopy(userIDHash,0,this.raw,24, 32);
                }
                else{
                    logger.e(TAG, "Could not generate user id hash");
                }
            }
            else{
                logger.e(TAG, "Could not generate user id hash");
            }

            //Calculate CRC
            byte[] crc = CalculateSHA256CRC4(this.raw,0,136);
            if(crc!=null) System.arraycopy(crc,0,this.raw,136, 4);
        }
        else{
            this.raw = null;
            logger.e(TAG, "Should open door but car is null!");
        }
    }

    /**
     * Copies data from offset through offset+length-1, hashes the copy with SHA-256 and returns
     * the last 4 of the 32 digest bytes (indices 28 to 31), or null if hashing fails. The range
     * must lie inside data or arraycopy throws; a length of 0 hashes an empty array.
     */
    public static byte[] CalculateSHA256CRC4(byte[] data, int offset, int length){
        byte[] dataToCrc = new byte[length];
        System.arraycopy(data,offset,dataToCrc,0,dataToCrc.length);
        byte[] hash = AesHandler.getSHA256Hash(dataToCrc);
        byte[] crc = new byte[4];
        if(hash!=null){
            System.arraycopy(hash,28,crc,0,crc.length);
        }
        else{
            Logger.getDefault().e(TAG, "CalculateSHA256CRC: Could not create sha256");
            return null;
        }
        return crc;
    }


    @Override
    public byte[] getBytes(){
        // Returns the internal array itself, so a caller that changes it changes this packet.
        return this.raw;
    }

    @Override
    public long getTimeout(){
        return this.timeout;
    }

    @Override
    public boolean isEncrypted(){
        return encrypt;
    }

    @Override
    public AppLayerPacket.SrcDst getSource(){
        return this.src;
    }

    @Override
    public AppLayerPacket.SrcDst getDestination(){
        return this.dst;
    }

    @Override
    public byte[] getRequestID(){
        return this.requestID;
    }

    @Override
    public AppLayerPacket.AppLayerCommand getAppLayerCommand(){
        return this.cmd;
    }

    @Override
    public boolean isHighPriority() {
        return this.highPriority;
    }


    @Override
    public boolean startTimeOutHandler(){
        // Cancels a callback armed by an earlier call first, so a restart does not leave two
        // pending timeouts.
        removeTimeoutHandler();
        // Arms nothing and returns false when there is no callback or the timeout is 0;
        // AppLayerPacketManager then does not track the packet.
        if(this.runOnTimeOut != null && this.timeout != 0){
            // new Handler() binds to the Looper of the calling thread, so this must run on a
            // thread that has one, and runOnTimeOut later runs on that thread.
            this.timeoutHandler = new Handler();
            timeoutHandler.postDelayed(this.runOnTimeOut, this.timeout);
            return true;
        }
        return false;
    }

    @Override
    public void removeTimeoutHandler(){
        // Removes only pending posts of runOnTimeOut; a callback that already ran is unaffected,
        // and a call before any start does nothing.
        if(this.runOnTimeOut != null && this.timeoutHandler !=null){
            this.timeoutHandler.removeCallbacks(this.runOnTimeOut);
        }
    }

}
