package ch.landerel.ccorebtlib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the older request format as an org.json object, using the short keys below.
 */
class ServerRequestOld {
    private static final String TAG = "ServerRequestOld";

    private static final String USER = "usr"; //ID/Name of the User
    private static final String VERSION = "vrs"; //Identifier to check the version of the exchanged JSON file
    private static final String TYPE = "type"; //Type of client which does the request
    private static final String ORGANISATIONS = "orgs"; //List of known organisations

    private static final String DATA_TO_CCOME = "datToCcome"; //List of tokens transferred from the cars
    private static final String DATA = "dat"; //Data from the token
    private static final String SOURCE = "src"; //The car definition from where the data comes from.

    private static final String INDEX_TO_CAR = "idxToCar"; //List of received indexes per car
    private static final String DESTINATION = "dst";//The car definition for which the list of indexes is valid for
    private static final String INDEX = "idx"; //Index or list of indexes of the specific car
    private static final String DAT_TO_CAR = "datToCar"; //List of all known connections from one specific car
    private static final String RECEIVED_IDX = "recIdxFromCar"; //List of received indexes from the specific car
    private static final String CAR_ID = "cId"; //The internal car id of one car (within one organisation)
    private static final String ORGANIZATION_ID = "oId"; //The internal organization id (used in combination with the car internal id)

    private static final String RESERVATION  = "res"; //Specific key if reservations are received
    private static final String SYS_TIME = "sysTm"; //Current system time
    private static final String RES_IMMEDIAT_ACCESS = "immediataccess"; //Instant reservation without a fix start and end time
    private static final String RES_START_TIME = "startTm"; //Start time of a reservation
    private static final String RES_END_TIME = "endTm"; //End time of a reservation
    private static final String RES_CHIP_ID_UNKNOWN = "chipIdUnkown"; //The chip ID is not yet known
    private static final String RES_ACCESS0_DRIVE1 = "access0Drive1"; //Depending on this value the access should be granted or the car should be unlocked
    private static final String RES_PRIVATE0_BUSSINES1 = "priv0Buss1"; //Purpose of the trip (private or business)
    private static final String RES_SHOW_PIN = "showFuelPin"; //Whether the fuel card pin can be displayed
    private static final String RES_FUEL_PIN = "fuelPin"; //The fuel card identifier which should be shown
    private static final String RES_OPENEND = "openEnd"; //State that the reservation is an open end reservation
    private static final String RES_ONE_TIME_ACCESS = "oneTimeAccess"; //Reservation is only active for the first trip
    private static final String VAL_TIME = "valTm"; //How long is the reservation currently valid

    /**
     * Created before the null check, so getServerRequestJSON returns "{}" instead of failing when
     * there is no handler.
     */
    private JSONObject mainJson;

    Logger logger = Logger.getDefault();

    public ServerRequestOld(InformationHandler informationHandler, String vers) {

        mainJson = new JSONObject();

        if (informationHandler == null)
            return;

        //Fixed list of organisations
        int[] organisations = {1234, 54321};

        //Get user ID as concatenated decimal byte values
        StringBuilder sb = new StringBuilder();
        // Bytes are appended as signed decimals without separators, e.g. {1, -2, 30} gives
        // "1-230".
        for (byte b : CCoreBtService.getUserID()) {
            sb.append(b);
        }
        String userID = sb.toString();

        // If this fails, "idxToCar" and "datToCcome" may be missing. getJSONArray then throws
        // JSONException in the add calls, and those are caught per item below.
        try {
            //Create the first layer of the JSON structure
            createServerRequest(vers, userID, "client", organisations);
        } catch (JSONException e) {
            logger.e(TAG,"Coud not create ServerRequestOld");
            e.printStackTrace();
        }

        for (Transaction transaction : informationHandler.getTransactionsToCcom()) {
            try {
                // Organisation and car IDs are stored as strings and must parse as decimal ints.
                // The long transaction ID is narrowed to int. Token bytes are decoded with the
                // platform default charset.
                addDatToCcome(Integer.parseInt(transaction.getCar().getOrganisation()),
                        Integer.parseInt(transaction.getCar().getOrganisationCarId()),
                        (int) transaction.getTransactionID(), new String(transaction.getTokenData()));
            } catch (JSONException e) {
                logger.e(TAG, "Could not add data to ccome.");
                e.printStackTrace();
            }
        }


        //Find all cars which are accessed by this user
        List<Car> cars = informationHandler.getCars();

        //Add the received indexes of every car
        for (Car car : cars) {
            // Every car gets an entry, even with no transactions, in which case "idx" is an empty
            // array.
            List<Transaction> transactions = informationHandler.getTransactionsFromCcomForCar(""+car.getOrganisation(),""+car.getOrganisationCarId());

            // put the transactionIDs into a list
            List<Integer> indices = new ArrayList<>();
            for (Transaction transaction : transactions){
                indices.add((int)transaction.getTransactionID());
            }

            try {
                addIndexToCar(Integer.parseInt(car.getOrganisation()), Integer.parseInt(car.getOrganisationCarId()), convertIntegers(indices));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Keeps list order. Each element is unboxed.
     */
    private static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i).intValue();
        }
        return ret;
    }

    /**
     * Creats a server request.
     *
     * @param version The version of the request.
     * @param user The user ID.
     * @param type The type of the client.
     * @param organizations The known organisation IDs.
     * @throws JSONException
     */
    private void createServerRequest(String version, String user, String type, int[] organizations) throws JSONException {
        mainJson.put(VERSION, version);
        mainJson.put(USER, user);
        mainJson.put(TYPE, type);
        JSONArray organisationArray = new JSONArray();
        for(int element:organizations)
            organisationArray.put(element);
        mainJson.put(ORGANISATIONS, organisationArray);

        mainJson.put(INDEX_TO_CAR, new JSONArray());
        mainJson.put(DATA_TO_CCOME, new JSONArray());
    }

    /**
     * Adds an index to an existing JSON structure.
     *
     * @param organization The organisation ID.
     * @param carId The ID of the car.
     * @param indexes Array with all received indexes of the given car data combination.
     * @throws JSONException
     */
    private void addIndexToCar(int organization, int carId, int[] indexes) throws JSONException {
        // Appends e.g. {"dst":{"oId":1,"cId":7},"idx":[3,4]}.
        JSONObject dest = new JSONObject();

        dest.put(ORGANIZATION_ID, organization);
        dest.put(CAR_ID, carId);

        JSONArray indicesArray = new JSONArray();
        for(int index:indexes)
            indicesArray.put(index);

        JSONObject indexToCar = new JSONObject();
        indexToCar.put(DESTINATION, dest);
        indexToCar.put(INDEX, indicesArray);

        mainJson.getJSONArray(INDEX_TO_CAR).put(indexToCar);
    }

    /**
     * Adds the tokens as they were transferred from a car to an already existing JSON structure.
     *
     * @param organization The organisation ID.
     * @param carId The ID of the car.
     * @param index The index of the transferred token.
     * @param data The data of the transferred token.
     * @throws JSONException
     */
    private void addDatToCcome(int organization, int carId, int index, String data) throws JSONException {
        // Appends e.g. {"src":{"oId":1,"cId":7},"idx":12,"dat":"..."}.
        JSONObject src = new JSONObject();

        src.put(ORGANIZATION_ID, organization);
        src.put(CAR_ID, carId);

        JSONObject datToCcome = new JSONObject();
        datToCcome.put(SOURCE, src);
        datToCcome.put(INDEX, index);
        datToCcome.put(DATA, data);

        mainJson.getJSONArray(DATA_TO_CCOME).put(datToCcome);
    }

    String getServerRequestJSON() {
        return mainJson.toString();
    }
}
