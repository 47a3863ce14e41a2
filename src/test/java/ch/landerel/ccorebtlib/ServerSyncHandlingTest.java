/*
 * Tests the sync request JSON, the reading of a sync answer and the reservation and token storage
 * of InformationHandler, on a CCoreBtService created by Robolectric. setUp waits until the service
 * has set its informationHandler field, reads that field by reflection and sets the user id.
 * request() builds version-1 request JSON from the handler and parses it with Gson. Tests feed
 * answer JSON to ServerResponseHandler.handle, or reservations to addUpdateReservation, and then
 * read back what the handler stores.
 */
package ch.landerel.ccorebtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the sync request (ServerRequestHandler) and of reading its answer (ServerResponseHandler). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncHandlingTest {
    private ServiceController<CCoreBtService> service;
    private InformationHandler informationHandler;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        // The service's start allocates the user id buffers that setUserID fills and opens the database.
        service = Robolectric.buildService(CCoreBtService.class).create();
        // The field is polled until it is non-null rather than read right after create().
        AppProcess.until(() -> ReflectionHelpers.getField(service.get(), "informationHandler") != null);
        informationHandler = ReflectionHelpers.getField(service.get(), "informationHandler");
        CCoreBtService.setUserID(CCoreBtServiceBackendTest.USER_A);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private JsonObject request() {
        return JsonParser.parseString(ServerRequestHandler.GetServerRequestJSON(informationHandler, 1)).getAsJsonObject();
    }

    @Test
    public void requestStartsAfterTheHighestStoredMessageOnceThereIsOne() {
        JsonObject first = request();
        assertEquals(CCoreBtServiceBackendTest.USER_A, first.get("chipId").getAsString());
        assertEquals(1, first.get("v").getAsInt());
        // With no message stored yet, the request carries no startMsgId.
        assertFalse(first.has("startMsgId"));

        // Messages 3 and 5 for one car, 9 (a plain token, no reservation) for another.
        assertTrue(ServerResponseHandler.handle("{\"msgs\": ["
                + "{\"id\": 3, \"oid\": 26, \"vid\": 4660, \"data\": \"AQ==\", \"reservation\": "
                + "{\"id\": 7, \"idx\": 1, \"startTm\": \"01.05.2024 08:00:00\", \"endTm\": \"01.05.2024 10:00:00\"}},"
                + "{\"id\": 9, \"oid\": 26, \"vid\": 4661, \"data\": \"Ag==\"},"
                + "{\"id\": 5, \"oid\": 26, \"vid\": 4660, \"data\": \"Aw==\"}], \"acks\": []}", informationHandler));
        // startMsgId is the highest stored message id, 9. It is not the last one in the answer
        // (5), nor the one carrying a reservation (3).
        assertEquals(9, request().get("startMsgId").getAsLong());

        // With an empty user id, no request is built and the call returns null.
        CCoreBtService.setUserID("");
        assertNull(ServerRequestHandler.GetServerRequestJSON(informationHandler, 1));
    }

    /** A reservation running now on car 26/vid, with transaction 5 holding the token. */
    private static Reservation running(long id, String vid, String token) {
        // Based on TimeNow and one hour either side, so the reservation is running when
        // getActualReservation checks it.
        long now = InformationHandler.TimeNow();
        return new Reservation(now - 3_600_000, now + 3_600_000, id, 1, "", false, false, false, false, false, false, false,
                new Transaction(Transaction.Direction.FromCCom, 5, token.getBytes(), new Car("", "", "26", vid), now), "newReady");
    }

    @Test
    public void theActualCarHasItsOwnReservationAndToken() {
        long stored = informationHandler.addUpdateReservation(running(7, "4660", "AQ=="));
        // The first store gives an index of 0 or more, storing reservation id 7 again gives -1,
        // and a new id 8 gets a higher index.
        assertTrue(stored >= 0);
        assertEquals(-1, informationHandler.addUpdateReservation(running(7, "4660", "AQ==")));
        assertTrue(informationHandler.addUpdateReservation(running(8, "4661", "Ag==")) > stored);

        informationHandler.updateAddCar(new Car("Golf", "AA:BB:CC:DD:EE:01", "26", "4660"));
        // The actual car is matched by organisation and vehicle id alone; its name and address are
        // null here.
        informationHandler.setActualCar(new Car(null, null, "26", "4660"));
        assertEquals(7, informationHandler.getActualReservation().getId());
        informationHandler.deleteTokenOfActualReservation();
        // Only car 4660's token is emptied to zero length; car 4661 keeps its own token.
        assertEquals(0, informationHandler.getTransactionsFromCcomForCar("26", "4660").get(0).getTokenData().length);
        assertEquals("Ag==", new String(informationHandler.getTransactionsFromCcomForCar("26", "4661").get(0).getTokenData()));

        // No reservation is stored for vehicle 4662, so there is no actual reservation.
        informationHandler.setActualCar(new Car(null, null, "26", "4662"));
        assertNull(informationHandler.getActualReservation());
    }

    @Test
    public void anEmptyAnswerIsNoSyncAndStoresNothing() {
        // Not a sync, which DownloadFileFromURL reports as ACTION_RESERVATIONS_NOT_SYNCED.
        assertFalse(ServerResponseHandler.handle("", informationHandler));
        assertTrue(informationHandler.getReservationList().isEmpty());
        assertTrue(informationHandler.getCars().isEmpty());
    }
}
