/*
 * Parses the server's JSON sync response with Gson and stores each message in the local database,
 * either as a reservation or as a FromCCom transaction, then records the download time. Returns
 * false only when parsing yields null, and true otherwise.
 */
package ch.landerel.ccorebtlib;

import com.google.gson.Gson;

class ServerResponseHandler {
    private static final String TAG = "ServerResponseHandler";

    static Logger logger = Logger.getDefault();

    public static boolean handle(String response, InformationHandler informationHandler) {

        Gson gson = new Gson();
        BleChannelMessageSyncResponse syncResponse = gson.fromJson(response, BleChannelMessageSyncResponse.class);

        if (syncResponse == null)
            return false;

        for (BleChannelMessageSyncResponse.BleChannelOutgoingMessage msg : syncResponse.msgs) {
            // A message without a vehicle name gets one built from its organisation and vehicle
            // IDs, so oid 5 and vid 12 give "org5car12".
            if (msg.vName == null)
                msg.vName = "";
            if ("".equals(msg.vName)) {
                msg.vName = "org" + msg.oid + "car" + msg.vid;
            }
            // A message with a reservation is stored through addUpdateReservation, with every flag
            // false and its token wrapped in a transaction; any other message is added only if it
            // does not already exist.
            if (msg.reservation != null) {
                informationHandler.addUpdateReservation(new Reservation(
                        msg.reservation.startTm,
                        msg.reservation.endTm,
                        msg.reservation.id,
                        msg.reservation.idx,
                        "",
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        new Transaction(Transaction.Direction.FromCCom, msg.id, msg.data.getBytes(), new Car(msg.vName, "", msg.oid + "", msg.vid + ""), InformationHandler.TimeNow()),
                        "newReady"
                ));

            } else {
                informationHandler.addTransactionIfNotExist(new Transaction(Transaction.Direction.FromCCom, msg.id, msg.data.getBytes(), new Car(msg.vName, "", msg.oid + "", msg.vid + ""), InformationHandler.TimeNow()));
            }
        }
        logger.d(TAG, "Saved Server response in DB 1:");
        informationHandler.printDatabase();
        // The download time is updated once, after every message has been stored.
        informationHandler.updateTimeDownloaded(InformationHandler.TimeNow());
        logger.d(TAG, "Saved Server response in DB:");
        informationHandler.printDatabase();

        return true;
    }
}
