package ch.landerel.ccorebtlib;

/**
 * If we have multiple layers of abstraction, the main library sends a packet to the lower layer.
 * This interface must have all the necessary characteristics of the underlying packet used.
 */
interface AppLayerPacket {

    byte[] getBytes();

    byte[] getRequestID();

    long getTimeout();

    boolean isEncrypted();

    SrcDst getSource();

    SrcDst getDestination();

    AppLayerCommand getAppLayerCommand();

    boolean isHighPriority();

    // Start a timeout and return true, if succeeded.
    boolean startTimeOutHandler();

    // Remove the handler when command was received in time.
    void removeTimeoutHandler();

    enum AppLayerCommand {


        /*** Set of valid Commands ***/
        OPEN_DOOR,
        CLOSE_DOOR,
        KEY_EXCHANGE,
        REGISTER_TRIPDATA,
        GET_LOGIN_STATE,
        UNREGISTER_TRIPDATA,
        GET_PIN,
        GET_CARD,
        SIZE_TEST,
        TOKEN_DATA,
        AUTHENTICATE,
        NONCE_REQUEST,
        NONCE_ANSWER,
        CCBT_RSS,
        SET_APP_STATE,
        END_RESERVATION,
    }

    enum SrcDst {
        CCORE, CCORE_BT, CCORE_SERVER, APP
    }
}
