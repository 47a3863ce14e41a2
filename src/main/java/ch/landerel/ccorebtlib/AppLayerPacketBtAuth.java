package ch.landerel.ccorebtlib;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class AppLayerPacketBtAuth implements AppLayerPacket {

    private static String TAG = "AppLayerPacketBtAuth";
    private static final int RAW_AUTHENTICATE = 1;
    static final int RAW_AUTH_RESULT = 4;
    static final int RAW_AUTH_RESULT_ACCESS_GRANTED = 0;
    static final int RAW_AUTH_RESULT_VERIFICATION_FAILURE = 1;
    static final int RAW_AUTH_RESULT_CHALLENGE_RESPONSE_FAILURE = 2;
    static final int RAW_AUTH_RESULT_INCREMENTAL_VALUE_FAILURE = 3;
    static final int RAW_NONCE_REQUEST = 2;
    public static final int RAW_CCBT_RSSI = 5;

    private static final int USERID_LENGTH = 16; // The length of the user ID
    private static final int NONCE_LENGTH = 4; // The length of the random number
    private static final int HEADER_LENGTH = 1; // The length of the message-type

    private static final int RAW_NONCE_ANSWER = 3;


    private final Logger logger = Logger.getDefault();
    private byte[] raw;
    private long timeOut = 0L;
    private boolean encrypt = false;
    private final AppLayerPacket.SrcDst source = AppLayerPacket.SrcDst.APP;
    private final AppLayerPacket.SrcDst destination = AppLayerPacket.SrcDst.CCORE_BT;
    private boolean highPriority = false;
    private AppLayerPacket.AppLayerCommand appLayerCommand;
    private Handler timeoutHandler;
    private final Runnable runOnTimeOut;

    AppLayerPacketBtAuth(AppLayerCommand appLayerCommand, long timeout, Runnable runOnTimeOut) {
        this.appLayerCommand = appLayerCommand;
        this.timeOut = timeout;
        this.runOnTimeOut = runOnTimeOut;

        switch (appLayerCommand) {
            case AUTHENTICATE:
                encrypt = false;
                raw = new byte[HEADER_LENGTH + USERID_LENGTH]; // Length is fixed to one byte per definition and 16 for the user ID.
                raw[0] = RAW_AUTHENTICATE; // Set the message type.
                System.arraycopy(CCoreBtService.getUserID(), 0, raw, HEADER_LENGTH, USERID_LENGTH); // Copy the user ID from the CCoreService.
                break;

            default:
                logger.e(TAG, "AppLayerCommand type not known!!");
                break;
        }

        logger.i(TAG, "Created CCBTApplayerPacket. Hex:\n" + CCoreBtService.bytesToHex(raw));
    }

    // Constructor for packets carrying a nonce.
    AppLayerPacketBtAuth(AppLayerCommand appLayerCommand, byte[] randomNumber, long timeout, Runnable runOnTimeOut) {
        this.appLayerCommand = appLayerCommand;
        this.timeOut = timeout;
        this.runOnTimeOut = runOnTimeOut;

        if (randomNumber == null) {
            logger.e(TAG, "Nonce was null!!!");
            return;
        }


        if (randomNumber.length != NONCE_LENGTH) {
            logger.e(TAG, "Nonce has wrong length!!!");
            return;
        }

        switch (appLayerCommand) {
            case NONCE_ANSWER:
                encrypt = true;
                raw = new byte[NONCE_LENGTH + HEADER_LENGTH]; // Length is nonce and 1 for the identifier
                raw[0] = RAW_NONCE_ANSWER; // Set the message type.
                System.arraycopy(randomNumber, 0, raw, HEADER_LENGTH, NONCE_LENGTH); // Copy the nonce.
                break;

            default:
                logger.e(TAG, "AppLayerCommand type not known!!");
                break;
        }

        logger.i(TAG, "Created CCBTApplayerPacket. Hex:\n" + CCoreBtService.bytesToHex(raw));

    }

    @Override
    @Nullable
    public byte[] getBytes() {
        return raw;
    }

    @Override
    public long getTimeout() {
        return timeOut;
    }

    @Override
    public boolean isEncrypted() {
        return encrypt;
    }

    @Override
    @NonNull
    public SrcDst getSource() {
        return source;
    }

    @Override
    @NonNull
    public SrcDst getDestination() {
        return destination;
    }

    @Override
    @NonNull
    public AppLayerCommand getAppLayerCommand() {
        return appLayerCommand;
    }

    @Override
    public boolean isHighPriority() {
        return highPriority;
    }

    @Override
    public boolean startTimeOutHandler() {

        // In case there is running a handler for another, remove it.
        removeTimeoutHandler();

        // Start the handler
        if ((runOnTimeOut != null) && (timeOut > 0)) {
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(runOnTimeOut, timeOut);
            return true;
        }
        return false;
    }

    @Override
    public void removeTimeoutHandler() {
        if (runOnTimeOut != null && timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runOnTimeOut);
        }
    }

    /**
     * Packets from Bluetooth do not have an ID, so null has to be returned.
     * @return null.
     */
    @Override
    public byte[] getRequestID() {
        return null;
    }
}
