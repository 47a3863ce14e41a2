/*
 * Robolectric tests drive the main screen through AppHost, which launches activities, settles the
 * main looper, returns the activity on top and records intents sent outside the app, such as
 * permission prompts and Bluetooth enable requests. setUp resets process-wide state with
 * AppProcess.fresh, turns Bluetooth and GPS on, puts a CarStandIn in range and stores a user id
 * and organisation in the "CApp" preferences, so launching MainEmptyActivity lands on
 * MainActivity. The helpers answer permission prompts by returning results against the recorded
 * prompt intent, tap dialog buttons and end a scan by advancing the looper clock. Tests that
 * should see no prompts grant permissions first through launchWithPermissions.
 */
package ch.landerel.carsharing.example_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.ThemeColors;
import ch.landerel.carsharing.example_gui.dashboard.DashboardActivity;
import ch.landerel.carsharing.example_gui.login.LoginActivity;
import ch.landerel.carsharing.example_gui.settings.DeviceLogActivity;
import ch.landerel.ccorebtlib.AppProcess;
import ch.landerel.ccorebtlib.CarStandIn;
import ch.landerel.stubs.AppHost;

/** Jobs 6, 8 to 10: the main screen and its tabs, from the start with a stored user and the car in range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(null);
    /**
     * A new car is made in every setUp; tests change its fields (mileage, fuel level, fuel cards,
     * answer code) to steer what the dashboard reads back from it.
     */
    private CarStandIn car;

    @Before
    public void setUp() throws Exception {
        // Must come first: Robolectric keeps one class loader for all tests, so without it the
        // library singletons, broadcast manager and Vendor would carry the previous test's state.
        AppProcess.fresh();
        bluetooth().setEnabled(true);
        gps(true);
        car = new CarStandIn("Golf", "AA:BB:CC:DD:EE:01", 26, 4660).putInRange(app);
        // MainEmptyActivity reads these two keys to choose between login and the main screen;
        // commit writes synchronously, so they are stored before the launch below.
        app.getSharedPreferences("CApp", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREFS_USR_ID, "1234abcd").putString(MainActivity.PREFS_USR_ORG, "p-example").commit();
    }

    @Test
    public void mainScreenSwitchesTabsRefreshesAndAsksForWhatItNeeds() {
        // No permissions are granted in this test, so the main screen raises its prompts, and the
        // order in which they appear is checked below.
        Activity main = host.launch(MainEmptyActivity.class);
        assertTrue(main instanceof MainActivity);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        int[] checked = {android.R.attr.state_checked};
        // The checked state is passed explicitly because getColorForState picks the colour for the
        // given state set; 0 is only the fallback.
        assertEquals(Color.parseColor("#2D5AB4"), navigation.getItemTextColor().getColorForState(checked, 0));

        // Storage is requested at once; denying it asks nothing more. Location first shows its
        // rationale, then is requested; denying it shows a notice and asks again.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Denying storage must not lead to another storage request; the next thing shown is the
        // location rationale dialog, not a prompt.
        answer(main, false);
        // Baseline count of outside intents, so that each new permission prompt can be counted as
        // exactly one added intent.
        int prompts = host.outside().size();
        tapOk("This app needs location access");
        assertEquals(prompts + 1, host.outside().size());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Denying location shows the "Functionality limited" notice, and confirming it brings the
        // rationale back, which leads to a second location prompt (prompts + 2).
        answer(main, false);
        tapOk("Functionality limited");
        tapOk("This app needs location access");
        assertEquals(prompts + 2, host.outside().size());
        // Granting ends the permission sequence; answer also grants in the shadow application, so
        // later permission checks pass.
        answer(main, true);

        // The first scan runs from the start: the spinner shows until it ends.
        assertTrue(main.findViewById(R.id.menu_refresh) instanceof ProgressBar);
        // The spinner must disappear once the scan's time has run out; the refresh tap that
        // follows restarts the scan and brings the spinner back.
        endScan();
        assertFalse(main.findViewById(R.id.menu_refresh) instanceof ProgressBar);
        main.findViewById(R.id.menu_refresh).performClick();
        host.settle();
        assertTrue(main.findViewById(R.id.menu_refresh) instanceof ProgressBar);
        endScan();

        // Each tab swaps its fragment into the activity, so its root view exists only after a
        // settle.
        navigation.findViewById(R.id.nav_car_list).performClick();
        host.settle();
        assertNotNull(main.findViewById(R.id.cars_recycler));
        navigation.findViewById(R.id.nav_settings).performClick();
        host.settle();
        assertNotNull(main.findViewById(R.id.active_user_id_text_view));
        navigation.findViewById(R.id.nav_reservation_keys).performClick();
        host.settle();
        assertNotNull(main.findViewById(R.id.reservations_recycler));

        // A scan with Bluetooth off asks to enable it; with GPS off it offers the location settings.
        endScan();
        // With the adapter off, refresh sends ACTION_REQUEST_ENABLE outside instead of scanning;
        // it is read as the last recorded outside intent.
        bluetooth().setEnabled(false);
        main.findViewById(R.id.menu_refresh).performClick();
        host.settle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.outside().get(host.outside().size() - 1).getAction());
        bluetooth().setEnabled(true);
        // Bluetooth is on again, so only the disabled GPS provider blocks this scan, and a dialog
        // carrying enable_gps_msg appears.
        gps(false);
        main.findViewById(R.id.menu_refresh).performClick();
        host.settle();
        assertEquals(main.getString(R.string.enable_gps_msg), text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void carsTabListsTheCarInRangeAndTapOpensItsDashboard() {
        // Permissions are granted up front, so no prompt or dialog covers the list.
        MainActivity main = launchWithPermissions();
        endScan();
        main.findViewById(R.id.nav_car_list).performClick();
        host.settle();
        RecyclerView cars = main.findViewById(R.id.cars_recycler);
        // Rows are added after the scan result reaches the adapter, so the test waits until
        // exactly one row (the single car in range) is laid out.
        host.settleUntil(() -> cars.getChildCount() == 1);

        assertEquals("Golf", text(cars.getChildAt(0), R.id.car_name_text));
        cars.getChildAt(0).performClick();
        // settle returns the activity now on top, here the dashboard started by the row tap.
        Activity dashboard = host.settle();
        assertTrue(dashboard instanceof DashboardActivity);
        assertEquals("Golf", dashboard.getTitle().toString());
    }

    @Test
    public void dashboardLogsInShowsPinsAndErrorsThenLogsOutOrEndsTheReservation() {
        // These values are read from the car after login; the assertions below expect 12345 to
        // show as "12345 km" and 80 as "80%".
        car.mileage = 12345;
        car.fuelLevel = 80;
        // This card has out set and PIN 4321, the PIN the dialog must show; the second card starts
        // with out false, so exactly one card is out.
        CarStandIn.FuelCard card = new CarStandIn.FuelCard(0xA1B2C3D4L, 4321, true);
        car.fuelCards.add(card);
        car.fuelCards.add(new CarStandIn.FuelCard(0x55, 1111, false));
        Activity dashboard = openDashboard();
        assertEquals(Color.parseColor("#2D5AB4"), BackendJobsTest.actionBarColour(dashboard));
        assertEquals("Golf", text(dashboard.findViewById(R.id.model_view), R.id.description_text_view));
        // Before login only the login button is offered; logout stays hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.logout_button).getVisibility());

        click(dashboard, R.id.login_button);
        // The fill level text appears only after the login has finished and the car's values have
        // been read, so it serves as the wait condition.
        host.settleUntil(() -> "80%".equals(text(dashboard.findViewById(R.id.fill_level_view), R.id.description_text_view)));
        assertTrue(car.loggedIn);
        assertEquals(View.GONE, dashboard.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.show_pin_button).getVisibility());
        assertEquals("12345 km", text(dashboard.findViewById(R.id.driven_distance_view), R.id.description_text_view));

        click(dashboard, R.id.show_pin_button);
        host.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("4321", text(ShadowDialog.getLatestDialog(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        // The PIN request depends on how many cards have out set: none gives the remove_a_card
        // toast, and two (after the second card is set as well) give one_card_only_pls.
        card.out = false;
        assertEquals(dashboard.getString(R.string.remove_a_card), toastAfter(dashboard, R.id.show_pin_button));
        card.out = true;
        car.fuelCards.get(1).out = true;
        assertEquals(dashboard.getString(R.string.one_card_only_pls), toastAfter(dashboard, R.id.show_pin_button));

        // With a non-zero answer code from the car, logout shows turn_engine_off and the car stays
        // logged in; code 0 lets logout go through and finish the dashboard.
        car.answerCode = 37;
        assertEquals(dashboard.getString(R.string.turn_engine_off), toastAfter(dashboard, R.id.logout_button));
        assertTrue(car.loggedIn);
        car.answerCode = 0;
        click(dashboard, R.id.logout_button);
        host.settleUntil(dashboard::isFinishing);
        assertFalse(car.loggedIn);

        // A new theme colour applies to the dashboard it recreates.
        ThemeColors.setNewThemeColor(openDashboard(), "#C8501E");
        // setNewThemeColor recreates the dashboard, so the new instance is taken from settle; its
        // action bar is expected in the colour ThemeColors derives, which differs from the string
        // that was passed.
        Activity again = host.settle();
        assertEquals(Color.parseColor("#C34B1E"), BackendJobsTest.actionBarColour(again));
        click(again, R.id.login_button);
        host.settleUntil(() -> car.loggedIn);
        // Ending the reservation also logs the car out and finishes the dashboard.
        click(again, R.id.res_end_button);
        host.settleUntil(again::isFinishing);
        assertFalse(car.loggedIn);
    }

    @Test
    public void settingsShowUserOpenTheDeviceLogAndChangeUser() {
        MainActivity main = launchWithPermissions();
        main.findViewById(R.id.nav_settings).performClick();
        host.settle();
        // Shows the id that setUp stored under PREFS_USR_ID.
        assertEquals("1234abcd", ((TextView) main.findViewById(R.id.active_user_id_text_view)).getText().toString());

        click(main, R.id.buttonCellView);
        Activity log = host.settle();
        assertTrue(log instanceof DeviceLogActivity);
        // The device log contains the library's version line.
        assertTrue(((TextView) log.findViewById(R.id.log_view)).getText().toString().contains("CAppLib: 0.73"));
        log.onBackPressed();
        // Back closes the log and returns to the same MainActivity instance.
        assertEquals(main, host.settle());

        // Changing user removes the stored id and opens login, so the next start routes to login.
        main.findViewById(R.id.change_user_button).performClick();
        assertTrue(host.settle() instanceof LoginActivity);
        assertFalse(app.getSharedPreferences("CApp", Context.MODE_PRIVATE).contains(MainActivity.PREFS_USR_ID));
    }

    private MainActivity launchWithPermissions() {
        // Granting before launch means MainActivity finds its permissions already held and raises
        // neither prompts nor rationale dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (MainActivity) host.launch(MainEmptyActivity.class);
    }

    /** The dashboard of the car in range, opened from the cars tab (refreshed when it shows). */
    private Activity openDashboard() {
        // A second call (after a dashboard has finished) reuses the main screen on top instead of
        // launching another one.
        Activity main = host.top() == null ? launchWithPermissions() : host.top();
        // Ends any running scan first, so the refresh below starts a new one rather than landing
        // on one in progress.
        endScan();
        // If the cars tab is not showing, its navigation item is tapped and the tab refreshes as
        // it appears; if it is already showing, the refresh item is tapped.
        main.findViewById(main.findViewById(R.id.cars_recycler) == null ? R.id.nav_car_list : R.id.menu_refresh).performClick();
        host.settle();
        RecyclerView cars = main.findViewById(R.id.cars_recycler);
        host.settleUntil(() -> cars.getChildCount() == 1);
        cars.getChildAt(0).performClick();
        return host.settle();
    }

    /** Taps the button of a button cell. */
    private static void click(Activity activity, int cell) {
        activity.findViewById(cell).findViewById(R.id.button).performClick();
    }

    private String toastAfter(Activity activity, int cell) {
        // Clears earlier toasts, so the wait below can only end on a toast caused by this tap.
        ShadowToast.reset();
        click(activity, cell);
        host.settleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user grants or denies what the permission prompt on top asks for. */
    private void answer(Activity activity, boolean granted) {
        // The permissions of the prompt now on top, which were recorded when the activity
        // requested them.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting in the shadow application keeps later permission checks consistent with the
        // answer given.
        if (granted) shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        // One result per requested name, all the same, as the request-permissions result extras
        // require.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The result must be delivered against the prompt's own intent, which is the last one
        // recorded outside.
        Intent prompt = host.outside().get(host.outside().size() - 1);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Lets the activity run its permission callback and show whatever comes next.
        host.settle();
    }

    /** Checks the dialog on top by its title and taps its OK. */
    private void tapOk(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the expected dialog is the one on top before its OK is
        // tapped.
        assertEquals(title, text(dialog, R.id.alertTitle));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void endScan() {
        // Advances the main looper's clock by three seconds so the running scan's timer elapses,
        // then settles the UI updates that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.settle();
    }

    private org.robolectric.shadows.ShadowBluetoothAdapter bluetooth() {
        // The shadow of the system adapter, so setEnabled changes what the app sees when it checks
        // Bluetooth.
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    private void gps(boolean on) {
        // Toggles only the GPS provider, which is what the scan checks before offering location
        // settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }
}
