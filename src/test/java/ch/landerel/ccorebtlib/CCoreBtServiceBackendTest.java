/*
 * Robolectric tests that run CCoreBtService against a backend server started from stubs/backend,
 * whose base URL goes into the "ch.landerel.backend" system property. setUp resets the process,
 * starts the server and registers one local broadcast receiver. That receiver collects every
 * service-ready, reservation and sync-outcome intent into the received list, and tearDown undoes
 * each step. Each test starts the service, sends the sync command as a local broadcast and polls
 * the collected intents with AppProcess.until. It then reads the broadcast reservations back by
 * id.
 */
package ch.landerel.ccorebtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ch.landerel.stubs.BackendStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** CCoreBtService against the backend stand-in: reservation sync (job 7) and log upload (job 11). */
@RunWith(RobolectricTestRunner.class)
public class CCoreBtServiceBackendTest {
    /**
     * Chip id given to the service as its user id; ServerSyncHandlingTest uses the same value for
     * its own user id.
     */
    static final String USER_A = "04A1B2C3D4E5F6";
    static final String SYNCED = DownloadFileFromURL.ACTION_RESERVATIONS_SYNCED;
    static final String NOT_SYNCED = DownloadFileFromURL.ACTION_RESERVATIONS_NOT_SYNCED;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order. await scans it and takeReservations
     * empties it, so a later await only matches intents that arrived after that.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private File logs;
    private BackendStandIn backend;
    private ServiceController<CCoreBtService> service;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        logs = tmp.newFolder("logs");
        // The last argument is the port. The backend-down test reads the port back from baseUrl()
        // so it can start a new server on the same one.
        backend = new BackendStandIn(new File("stubs/backend"), logs, 0);
        System.setProperty("ch.landerel.backend", backend.baseUrl());
        IntentFilter filter = new IntentFilter("ch.landerel.carsharing.ACTION_SERVICE_READY");
        filter.addAction("ch.landerel.carsharing.ACTION_RESERVATION");
        filter.addAction(SYNCED);
        filter.addAction(NOT_SYNCED);
        // Registered before any test starts the service, so that ACTION_SERVICE_READY is caught;
        // without it, await in startService would never match.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // service is still null when a test failed before startService assigned it.
        if (service != null) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // In the backend-down test the field holds the restarted server by now, so that one is
        // stopped.
        backend.stop();
        System.clearProperty("ch.landerel.backend");
    }

    /** The host's part of CAppLib.setUserId: creates the service and binds it with the app's extras. */
    private void startService(String userId) throws Exception {
        Intent bind = new Intent(app, CCoreBtService.class)
                .putExtra("ch.landerel.carsharing.EXTRA_USER_ID", userId)
                .putExtra("ch.landerel.carsharing.EXTRA_USER_ORG", AppKey.createAppKey("i-demo0001").keyPair.toString());
        // create() only runs onCreate; onBind is then called by hand with the same intent, so the
        // service sees the user and organisation extras as a bound client would hand them over.
        service = Robolectric.buildService(CCoreBtService.class, bind).create();
        service.get().onBind(bind);
        await("ch.landerel.carsharing.ACTION_SERVICE_READY");
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    private void await(String action) throws Exception {
        // Any intent with the action counts, including one that arrived before this call, unless
        // takeReservations has cleared the list since.
        AppProcess.until(() -> {
            for (Intent intent : received) if (action.equals(intent.getAction())) return true;
            return false;
        });
    }

    /** The reservations broadcast so far, by id; clears what was received. */
    private Map<Long, CAppLib.Reservation> takeReservations() {
        // Keyed by reservationId, so a reservation broadcast twice is kept once, as its last copy;
        // the TreeMap also orders the ids.
        Map<Long, CAppLib.Reservation> reservations = new TreeMap<>();
        for (Intent intent : received) {
            if ("ch.landerel.carsharing.ACTION_RESERVATION".equals(intent.getAction())) {
                CAppLib.Reservation reservation = intent.getParcelableExtra("ch.landerel.carsharing.EXTRA_RESERVATION");
                reservations.put(reservation.reservationId, reservation);
            }
        }
        received.clear();
        return reservations;
    }

    @Test
    public void syncStoresAndBroadcastsTheUsersReservations() throws Exception {
        startService(USER_A);
        // Taken just before the sync command; the one-minute tolerances below absorb the time
        // between this and the backend's own clock.
        long now = System.currentTimeMillis();
        send(new Intent("ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS"));
        await(SYNCED);

        Map<Long, CAppLib.Reservation> reservations = takeReservations();
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), reservations.keySet());
        CAppLib.Reservation current = reservations.get(101L);
        assertEquals("26", current.car.organisationId);
        assertEquals("4660", current.car.vehicleId);
        assertEquals("Example Car 4660", current.vehicleName);
        // Reservation 101 runs from 30 minutes before now to 120 minutes after. For example, now =
        // 1_000_000_000 expects a start near 998_200_000 and an end near 1_007_200_000.
        assertEquals(now - 30 * 60_000, current.startDate, 60_000);
        assertEquals(now + 120 * 60_000, current.endDate, 60_000);
        assertEquals("org26car4661", reservations.get(102L).vehicleName);
    }

    @Test
    public void syncWithTheBackendDownReportsNotSyncedAndRetriesUntilItIsBack() throws Exception {
        // Keeps the text after the last colon of the base URL, so one ending in ":54321" gives
        // 54321.
        int port = Integer.parseInt(backend.baseUrl().replaceAll(".*:", ""));
        // Stopped before the service starts, so the first sync attempt cannot reach it.
        backend.stop();
        startService(USER_A);
        send(new Intent("ch.landerel.carsharing.COMMAND_SYNC_RESERVATIONS"));
        await(NOT_SYNCED);
        // takeReservations also clears received, so the SYNCED await further down can only match
        // an intent that comes later.
        assertTrue(takeReservations().isEmpty());

        // Started on the same port with no new sync command sent, so the SYNCED that follows must
        // come from the service trying again by itself.
        backend = new BackendStandIn(new File("stubs/backend"), logs, port);
        await(SYNCED);
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), takeReservations().keySet());
    }
}
