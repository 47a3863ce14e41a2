/*
 * Robolectric tests of the Bluetooth LE car jobs of CAppLib, run against CarStandIn on the
 * shadowed adapter. setUp turns Bluetooth and GPS on and puts one car in range (Golf, organisation
 * 26, car 4660). It then sets the user id, waits for ACTION_SERVICE_READY and registers a scanner
 * listener that keeps the latest car list and records scan errors. scannedCar scans, takes the
 * first car and adds its events to the same events list. result turns one command's ResultListener
 * callback into a single value. Tests set CarStandIn's fields, run commands and compare the
 * outcomes.
 */
package ch.landerel.ccorebtlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.landerel.ccorebtlib.AppProcess.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    Application app;
    CarStandIn car;
    /**
     * Replaced as a whole on each didUpdateCar, so it always holds the latest list.
     */
    final List<CAppLib.Car> cars = new ArrayList<>();
    /**
     * Mixes scan errors, auth states and dashboard or fuel-card strings, so tests look for entries
     * with contains.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        app = RuntimeEnvironment.getApplication();
        // Both Bluetooth and GPS must be on for a scan to run, as
        // scanWithGpsOrBluetoothOffEndsWithItsError shows by turning each one off.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Put in range before the user id is set, so the first scan of every test already finds
        // this car.
        car = new CarStandIn("Golf", "AA:BB:CC:DD:EE:01", 26, 4660).putInRange(app);
        // A one-element array so the anonymous receiver can set the flag that until polls.
        final boolean[] ready = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { ready[0] = true; }
        }, new IntentFilter("ch.landerel.carsharing.ACTION_SERVICE_READY"));
        CAppLib.getInstance().setUserId("1234abcd", AppKey.createAppKey("p-example"), app);
        until(() -> ready[0]);
        // Registered only once the service has reported ready.
        CAppLib.getInstance().registerScannerListener(new CAppLib.ScannerListener() {
            public void didStartScanning() {}
            public void didEndScanning(ERROR error) { events.add(error); }
            public void didUpdateCar(List<CAppLib.Car> c) { cars.clear(); cars.addAll(c); }
            public void didUpdateReservation(List<CAppLib.Reservation> r) {}
        });
    }

    CAppLib.Car scannedCar() {
        CAppLib.getInstance().scanForNearbyCars();
        // Waits for the first non-empty list; with only the Golf in range, get(0) is that car.
        until(() -> !cars.isEmpty());
        CAppLib.Car scanned = cars.get(0);
        scanned.registerCarListener(new CAppLib.Car.CarListener() {
            public void onDashboardUpdate(CAppLib.Car.Dashboard d) { events.add(d.milageKm + " " + d.distanceUnit + " " + d.petrolLevelPercent + "%"); }
            public void onRecoverAuthState(CAppLib.Car.AuthState s) { events.add(s); }
            public void onDiscoverFuelCard(boolean hasFuelCard) { events.add("fuel card " + hasFuelCard); }
            public void onLogoutAndDisconnect() {}
        });
        return scanned;
    }

    /** Runs one car command and gives its result: "ok", the pin codes, or the error. */
    static Object result(java.util.function.Consumer<CAppLib.Car.ResultListener> command) {
        final Object[] result = {null};
        // On success the value is the pin-code array if one came back, otherwise "ok"; on failure
        // it is the error. result[0] stays null until the callback runs, which is what until waits
        // for.
        command.accept((success, pinCodes, error) -> result[0] = success ? (pinCodes != null ? pinCodes : "ok") : error);
        until(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void scanReportsEachAdvertisedCar() {
        // 0x1A2B3C is 1715004 in decimal, which is how this car's vehicleId appears in the
        // expected list.
        new CarStandIn("Polo", "AA:BB:CC:DD:EE:02", 27, 0x1A2B3C).putInRange(app);
        CAppLib.getInstance().scanForNearbyCars();
        until(() -> cars.size() == 2);
        List<String> found = new ArrayList<>();
        for (CAppLib.Car c: cars) found.add(c.name + " " + c.organisationId + " " + c.vehicleId);
        // Sorted so the comparison does not depend on the order in which the two cars were
        // reported.
        java.util.Collections.sort(found);
        assertEquals(java.util.Arrays.asList("Golf 26 4660", "Polo 27 1715004"), found);
    }

    @Test
    public void loginUnlocksTheCarThenFuelCardsAndDashboardFollow() {
        // With miles left false, mileage 12345 and fuel level 80 come back as the dashboard string
        // "12345 km 80%".
        car.mileage = 12345;
        car.fuelLevel = 80;
        car.fuelCards.add(new CarStandIn.FuelCard(0x11, 1234, false));
        CAppLib.Car scanned = scannedCar();
        assertEquals("ok", result(scanned::login));
        // The dashboard comes after the login answer, because CarStandIn sends it only after a
        // successful proto 201 answer while the dashboard is subscribed.
        until(() -> events.contains("12345 km 80%"));
        assertTrue(car.loggedIn);
        assertEquals(CAppLib.Car.AuthState.LOGGED_IN, scanned.authState);
        assertTrue(events.contains("fuel card true"));
        // appState is the byte the app wrote to STATUS_APP; -1 would mean it wrote nothing.
        assertEquals(0, car.appState);
        assertEquals(1, cars.size());
    }

    @Test
    public void showPinGivesThePinOfTheCardThatIsOutOrNone() {
        CarStandIn.FuelCard card = new CarStandIn.FuelCard(0xA1B2C3D4L, 4321, true);
        car.fuelCards.add(new CarStandIn.FuelCard(0x55, 1111, false));
        car.fuelCards.add(card);
        CAppLib.Car scanned = scannedCar();
        // Only the card whose out flag is true gives its pin. Once that flag is false, the same
        // command gives an empty array, not null.
        assertArrayEquals(new String[]{"4321"}, (String[]) result(scanned::getCardPin));
        card.out = false;
        assertArrayEquals(new String[0], (String[]) result(scanned::getCardPin));
    }

    @Test
    public void logoutAndEndReservationSucceed() {
        // CarStandIn sets loggedIn from each successful answer (true only for function 19), so
        // logout clears it. It is set again before endReservation, which clears it too.
        car.loggedIn = true;
        CAppLib.Car scanned = scannedCar();
        assertEquals("ok", result(scanned::logout));
        assertEquals(CAppLib.Car.AuthState.LOGGED_OUT, scanned.authState);
        car.loggedIn = true;
        assertEquals("ok", result(scanned::endReservation));
        assertTrue(!car.loggedIn);
    }

    @Test
    public void eachCarErrorReachesTheResultListener() {
        CAppLib.Car scanned = scannedCar();
        // answerCode goes into each proto 201 answer, and its meaning depends on the command. 37
        // reads as NO_LOG_OUT_ENGINE_ON for logout but NO_RES_END_ENGINE_ON for endReservation,
        // and a code such as 99 gives INTERNAL_LIB_ERROR.
        car.answerCode = 37;
        assertEquals(CAppLib.Car.ResultListener.ERROR.NO_LOG_OUT_ENGINE_ON, result(scanned::logout));
        car.answerCode = 38;
        assertEquals(CAppLib.Car.ResultListener.ERROR.NO_LOG_OUT_WITH_APP, result(scanned::logout));
        car.answerCode = 36;
        assertEquals(CAppLib.Car.ResultListener.ERROR.NO_RES_KEY_NOT_IN_CAR, result(scanned::endReservation));
        car.answerCode = 37;
        assertEquals(CAppLib.Car.ResultListener.ERROR.NO_RES_END_ENGINE_ON, result(scanned::endReservation));
        car.answerCode = 99;
        assertEquals(CAppLib.Car.ResultListener.ERROR.INTERNAL_LIB_ERROR, result(scanned::login));
        // The car now takes packets but sends no answer, so the callback can only come from the
        // library's timeout.
        car.answers = false;
        final Object[] timedOut = {null};
        scanned.login((success, pinCodes, error) -> timedOut[0] = error);
        // idle() runs only what is due now, leaving the listener unfired; idleFor then moves the
        // main looper clock 5000 ms on, far enough for TIME_OUT to fire.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(timedOut[0]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000));
        assertEquals(CAppLib.Car.ResultListener.ERROR.TIME_OUT, timedOut[0]);
    }

    @Test
    public void recoverReportsTheCarsLoginState() {
        car.loggedIn = true;
        car.mileage = 777;
        // miles gives "mi", and fuelLevel left at 0 gives "0%" in the expected dashboard string.
        car.miles = true;
        scannedCar().recover();
        until(() -> events.contains(CAppLib.Car.AuthState.LOGGED_IN) && events.contains("777 mi 0%"));
    }

    @Test
    public void scanWithGpsOrBluetoothOffEndsWithItsError() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS off first, giving GPS_NOT_ENABLED. Then GPS is turned back on and Bluetooth off,
        // giving BLE_NOT_ENABLED; neither scan reports a car.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CAppLib.getInstance().scanForNearbyCars();
        until(() -> events.contains(CAppLib.ScannerListener.ERROR.GPS_NOT_ENABLED));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        CAppLib.getInstance().scanForNearbyCars();
        until(() -> events.contains(CAppLib.ScannerListener.ERROR.BLE_NOT_ENABLED));
        assertTrue(cars.isEmpty());
    }

    @Test
    public void aLinkThatDropsIsTakenUpAgain() {
        CAppLib.Car scanned = scannedCar();
        assertEquals("ok", result(scanned::login));
        // dropLink posts a disconnect while the app's GATT stays open; the logout after it still
        // succeeds only if the library connects again.
        car.dropLink();
        assertEquals("ok", result(scanned::logout));
    }

    @Test
    public void aCommandRetriedOnAConnectionErrorIsAnsweredToo() {
        // Built directly with the address of a car that is not in range, so every connection
        // attempt fails.
        final CAppLib.Car notNearby = new CAppLib.Car("Polo", "AA:BB:CC:DD:EE:02", "27", "1715004", null);
        final List<Object> results = new ArrayList<>();
        notNearby.login((success, pinCodes, error) -> {
            results.add(error);
            // The second login starts from inside the first one's callback, and both are expected
            // to end with DISCONNECTED.
            if (results.size() == 1) notNearby.login((retried, codes, again) -> results.add(again));
        });
        until(() -> results.size() == 2);
        assertEquals(java.util.Arrays.asList(CAppLib.Car.ResultListener.ERROR.DISCONNECTED, CAppLib.Car.ResultListener.ERROR.DISCONNECTED), results);
    }

    @Test
    public void afterTheServiceDisconnectsANewUserHearsEachEventOnce() {
        // The service connection bound during setUp, disconnected by hand as the system would do.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(app, CCoreBtService.class));
        CAppLib.getInstance().setUserId("5678abcd", AppKey.createAppKey("p-example"), app);
        // The host starts the service again, which reports ready.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ch.landerel.carsharing.ACTION_SERVICE_READY"));
        // Counts start events on this new listener only; exactly 1 after one scan means the event
        // is delivered once, not once per earlier registration.
        final int[] scans = {0};
        CAppLib.getInstance().registerScannerListener(new CAppLib.ScannerListener() {
            public void didStartScanning() { scans[0]++; }
            public void didEndScanning(ERROR error) {}
            public void didUpdateCar(List<CAppLib.Car> c) {}
            public void didUpdateReservation(List<CAppLib.Reservation> r) {}
        });
        scannedCar();
        assertEquals(1, scans[0]);
    }

    @Test
    public void withoutALogFolderLoggingGoesOnAndTheLogIsEmpty() throws Exception {
        java.io.File storage = java.io.File.createTempFile("storage", null);
        // External storage points at a plain file rather than a directory, so no log folder can be
        // made under it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Logger.getDefault().e("CarJobsTest", "logged without a folder");
        assertEquals("", CAppLib.getInstance().getLog());
        storage.delete();
    }

    @Test
    public void firmwareUpdateSendsItsSizeTestPacketsToTheConnectedCar() {
        // Logged in first, so the firmware command has a connected car to send to.
        assertEquals("ok", result(scannedCar()::login));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ch.landerel.carsharing.COMMAND_START_FIRMWARE_UPDATE"));
        // CarStandIn counts each 221-byte packet whose bytes from index 3 on equal their index;
        // the update is expected to send 2373 of them.
        until(() -> car.sizeTestPackets == 2373);
    }
}
