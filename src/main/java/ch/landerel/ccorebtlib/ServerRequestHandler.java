/*
 * Builds the JSON sync request for the server from the local database. It finds the highest
 * transaction ID already received from CCom across all of the user's cars, then serializes it with
 * Gson together with the protocol version and chip ID.
 */
package ch.landerel.ccorebtlib;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

class ServerRequestHandler {
    private static final String TAG = "ServerRequestHandler";

    static Logger logger = Logger.getDefault();

    static String GetServerRequestJSON(InformationHandler informationHandler, int vers) {

        if (informationHandler == null)
            return null;
        logger.d(TAG, "Creating server request from DB:");
        informationHandler.printDatabase();

        //Create object to be sent to server
        BleChannelMessageSyncRequest sync = new BleChannelMessageSyncRequest();
        BleChannelMessageSyncRequestNoStartMsgID syncNoStartMsgId = new BleChannelMessageSyncRequestNoStartMsgID();

        // -1 means nothing has been received yet; any real ID, even 0, is larger and replaces it.
        sync.startMsgId = -1;

        //Find all cars which are accessed by this user
        List<Car> cars = informationHandler.getCars();

        // Find the highest transaction ID already received from CCom
        List<Transaction> txs = new ArrayList<Transaction>();
        for (Car car : cars) {

            // Create a list of all transactions related to this car

            List<Transaction> transactions = informationHandler.getTransactionsFromCcomForCar("" + car.getOrganisation(), "" + car.getOrganisationCarId());
            for (Transaction transaction : transactions) {
                if (transaction.getTransactionID() > sync.startMsgId)
                    sync.startMsgId = transaction.getTransactionID();
            }

        }

        sync.v = vers;
        syncNoStartMsgId.v = vers;
        sync.chipId = CCoreBtService.getUserIdOriginString();
        syncNoStartMsgId.chipId = CCoreBtService.getUserIdOriginString();

        // A null or empty chip ID aborts with null, so callers must handle the case where no
        // request is built.
        if (sync.chipId == null) {
            logger.e(TAG, "UserID is null!!");
            return null;
        } else if ("".equals(sync.chipId)) {
            logger.e(TAG, "No UserID set!!");
            return null;
        }

        Gson gson = new Gson();
        // With received IDs 3, 7 and 5 the request carries startMsgId 7; with none, the variant
        // without a startMsgId field is serialized instead.
        if(sync.startMsgId != -1)return gson.toJson(sync);
        else return gson.toJson(syncNoStartMsgId);
    }
}
