/*
 * Drives three user flows of the app under Robolectric with native graphics, against a
 * BackendStandIn serving a fresh copy of the stub files. The flows are: an added identity
 * downloads and keeps the vendor config that styles the main screen; the reservations tab lists
 * reservations by state, follows the car coming into range, and opens the dashboard, the booking
 * link and a change of user; the device log is uploaded. setUp sets up what every test shares (the
 * process state, the copied data, the backend URL property, Bluetooth, GPS and permissions), and
 * tearDown undoes the backend and the property. Small helpers turn views into text, minutes and
 * colours for the asserts.
 */
package ch.landerel.carsharing.example_gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.dashboard.DashboardActivity;
import ch.landerel.carsharing.example_gui.login.LoginActivity;
import ch.landerel.carsharing.example_gui.settings.DeviceLogActivity;
import ch.landerel.carsharing.models.Identity;
import ch.landerel.carsharing.models.TinyDB;
import ch.landerel.ccorebtlib.AppProcess;
import ch.landerel.ccorebtlib.CarStandIn;
import ch.landerel.stubs.AppHost;
import ch.landerel.stubs.BackendStandIn;

/**
 * Jobs 5, 7 and 11 from the start, as a user runs them: the backend stand-in serving the example
 * vendor, Bluetooth and GPS on; the car stand-in comes into range in the reservations test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackendJobsTest {
    /**
     * Each user id has its own reservations file copied in setUp, and KEY is the app key stored
     * with both identities.
     */
    private static final String USER_A = "04A1B2C3D4E5F6", USER_B = "04112233445566", KEY = "i-demo0001";
    /**
     * The colour the unchanged config names; the reservations test rewrites it to #C8501E before
     * anything reads it.
     */
    private static final int VENDOR_COLOUR = Color.parseColor("#0078B4");

    /**
     * Gives each test new backend and logs folders, so a test's edits never reach the next one.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(null);
    private File data, logs;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        // A copy of the stand-in's data, so a test can change what the backend serves.
        data = tmp.newFolder("backend");
        // The config, its logo and one reservations file per user, copied from stubs/backend
        // relative to the working directory.
        for (String name : new String[]{"config/demo0001.json", "logos/example.png",
                "reservations/" + USER_A + ".json", "reservations/" + USER_B + ".json"}) {
            File copy = new File(data, name);
            copy.getParentFile().mkdirs();
            // Files.copy without REPLACE_EXISTING throws if the target exists, which cannot happen
            // in the new folder.
            Files.copy(new File("stubs/backend", name).toPath(), copy.toPath());
        }
        logs = tmp.newFolder("logs");
        // The backend serves from the copy in data and writes uploads under logs, where the device
        // log test looks for them.
        backend = new BackendStandIn(data, logs, 0);
        // Cleared in tearDown, so each test sees only the URL of its own backend.
        System.setProperty("ch.landerel.backend", backend.baseUrl());
        // Bluetooth on, the GPS provider on and the permissions granted: the starting state the
        // class comment describes.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("ch.landerel.backend");
    }

    @Test
    public void addedIdentityDownloadsTheVendorConfigThatStylesTheMainScreen() throws Exception {
        // No user is stored yet, so MainEmptyActivity ends up at LoginActivity.
        Activity login = host.launch(MainEmptyActivity.class);
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.add_user_button).performClick();
        // The form's fields can only be found once the click has been settled.
        host.settle();
        ((TextView) login.findViewById(R.id.user_name)).setText("Alice");
        ((TextView) login.findViewById(R.id.user_id)).setText(USER_A);
        ((TextView) login.findViewById(R.id.app_key_prefix)).setText("i");
        ((TextView) login.findViewById(R.id.app_key)).setText("demo0001");
        login.findViewById(R.id.save_user_button).performClick();
        // The list's recycler shows again once the form has saved and closed.
        host.settleUntil(() -> login.findViewById(R.id.user_list_recycler) != null);

        File configDir = app.getDir("config", Context.MODE_PRIVATE);
        File served = new File(data, "config/demo0001.json");
        // Milliseconds are cut to whole seconds, as HTTP dates carry: 1700000123456 gives
        // demo0001_1700000123000.json.
        String stored = "demo0001_" + served.lastModified() / 1000 * 1000 + ".json";
        // Exactly one stored config, named after the served file's date.
        assertArrayEquals(new String[]{stored}, configDir.list());

        RecyclerView identities = login.findViewById(R.id.user_list_recycler);
        identities.getChildAt(0).performClick();
        // Selecting the identity leads through MainEmptyActivity to MainActivity, which is awaited
        // here.
        MainActivity main = (MainActivity) host.settleUntil(() -> host.top() instanceof MainActivity);
        assertStyledByTheExampleVendor(main);

        // A second start asks with the stored file's date: the backend answers 304, so what it
        // serves now under the same date is not taken, and the stored file stays the only one.
        long modified = served.lastModified();
        Files.write(served.toPath(), new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8)
                .replace("Example Carsharing", "Changed").getBytes(StandardCharsets.UTF_8));
        // Writing the file moved its date; setting it back keeps the date the stored name was
        // built from.
        served.setLastModified(modified);
        host.launch(MainEmptyActivity.class);
        // A MainActivity other than main, so it is the one from this second launch.
        Activity again = host.settleUntil(() -> host.top() instanceof MainActivity && host.top() != main);
        assertEquals("Example Carsharing", again.getTitle().toString());
        assertArrayEquals(new String[]{stored}, configDir.list());
    }

    @Test
    public void reservationsTabShowsTheUsersReservationsByStateAndFollowsAChangeOfUser() throws Exception {
        // A vendor colour of its own: the dashboard takes the theme of its stepped colour.
        File config = new File(data, "config/demo0001.json");
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                .replace("#0078B4", "#C8501E").getBytes(StandardCharsets.UTF_8));
        // Alice comes first and Bob second, so Bob is the second row of the login list later on.
        new TinyDB(app).putListObject("identities", new ArrayList<>(Arrays.asList(
                new Identity("Alice", USER_A, KEY), new Identity("Bob", USER_B, KEY))));
        // With a user stored, the launch goes straight to MainActivity.
        storeUser(USER_A);
        // Taken before launch; rows measure every start and end in minutes from this moment.
        long now = System.currentTimeMillis();
        MainActivity main = (MainActivity) host.launch(MainEmptyActivity.class);
        RecyclerView list = main.findViewById(R.id.reservations_recycler);
        // Synced before the car is in range: the running one is out of range and comes first;
        // tomorrow's, on another car, waits below it.
        String ready = main.getString(R.string.reservation_ready), notYet = main.getString(R.string.reservation_to_soon);
        String outOfRange = main.getString(R.string.reservation_out_of_range);
        // The order counts: the running reservation (started 30 minutes ago, ending in 120) must
        // be the first row.
        host.settleUntil(() -> rows(list, now).equals(Arrays.asList(outOfRange + " -30..120", notYet + " 1440..1680")));
        assertEquals("Example Car 4660", text(list.getChildAt(0), R.id.vehicle_name));

        // The car comes into range under its own name; after a refresh the same reservation is
        // listed once, ready, under that name.
        new CarStandIn("Golf", "AA:BB:CC:DD:EE:01", 26, 4660).putInRange(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.menu_refresh).performClick();
        host.settleUntil(() -> rows(list, now).equals(Arrays.asList(ready + " -30..120", notYet + " 1440..1680")));
        assertEquals("Golf", text(list.getChildAt(0), R.id.vehicle_name));
        // Ready is drawn green and the one not yet due orange.
        assertEquals(main.getColor(R.color.carGreen), state(list.getChildAt(0)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.carOrange), state(list.getChildAt(1)).getCurrentTextColor());

        String start = text(list.getChildAt(0), R.id.reservation_start), end = text(list.getChildAt(0), R.id.reservation_end);
        list.getChildAt(0).performClick();
        Activity dashboard = host.settle();
        assertTrue(dashboard instanceof DashboardActivity);
        // The rewritten #C8501E appears as #C34B1E: red 200 becomes 195, green 80 becomes 75, and
        // blue 30 stays.
        assertEquals(Color.parseColor("#C34B1E"), actionBarColour(dashboard));
        assertEquals(start, text(dashboard.findViewById(R.id.reservation_start_view), R.id.description_text_view));
        assertEquals(end, text(dashboard.findViewById(R.id.reservation_end_view), R.id.description_text_view));
        dashboard.onBackPressed();
        // Back returns to the same MainActivity instance, not a new one.
        assertEquals(main, host.settle());

        main.findViewById(R.id.button_booking_system).performClick();
        host.settle();
        // The last intent sent outside the app is the booking system's browser view.
        Intent browser = host.outside().get(host.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://booking.example/", browser.getDataString());

        // Settings -> Change user -> Bob: Alice's reservations go, Bob's one (in 3 hours) shows.
        main.findViewById(R.id.nav_settings).performClick();
        host.settle();
        main.findViewById(R.id.change_user_button).performClick();
        Activity login = host.settleUntil(() -> host.top() instanceof LoginActivity);
        ((RecyclerView) login.findViewById(R.id.user_list_recycler)).getChildAt(1).performClick();
        MainActivity bobs = (MainActivity) host.settleUntil(() -> host.top() instanceof MainActivity);
        RecyclerView bobsList = bobs.findViewById(R.id.reservations_recycler);
        // Only Bob's reservation is left, starting 180 minutes from now and ending after 300.
        host.settleUntil(() -> rows(bobsList, now).equals(Arrays.asList(notYet + " 180..300")));
    }

    @Test
    public void deviceLogSendUploadsTheLogWithTheChipIdAndCloses() throws Exception {
        storeUser(USER_A);
        MainActivity main = (MainActivity) host.launch(MainEmptyActivity.class);
        main.findViewById(R.id.nav_settings).performClick();
        host.settle();
        // The button inside buttonCellView on the settings tab opens the device log.
        main.findViewById(R.id.buttonCellView).findViewById(R.id.button).performClick();
        Activity log = host.settle();
        assertTrue(log instanceof DeviceLogActivity);
        String shown = ((TextView) log.findViewById(R.id.log_view)).getText().toString();
        assertTrue(shown.startsWith("Device: "));

        log.findViewById(R.id.send_log_button).performClick();
        // The stand-in stores it under the chipId it came with.
        File folder = new File(logs, USER_A);
        // A name ending in .part does not count as finished; the wait ends at exactly one finished
        // file.
        host.settleUntil(() -> folder.list() != null && folder.list().length == 1 && !folder.list()[0].endsWith(".part"));
        // Sending closes the log screen, leaving main on top.
        assertEquals(main, host.top());
        String uploaded = new String(Files.readAllBytes(folder.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The upload starts with the text the screen showed, followed by more lines.
        assertTrue(uploaded.startsWith(shown));
        // Lines read level, tag, then message.
        assertTrue(uploaded, uploaded.contains("debug, sendLogToURL: Starting..."));
    }

    private void assertStyledByTheExampleVendor(MainActivity main) {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The text colour of a checked navigation item, 0 if none is set for that state.
        assertEquals(VENDOR_COLOUR, navigation.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(VENDOR_COLOUR, actionBarColour(main));
        assertEquals("Example Carsharing", main.getTitle().toString());
        Button booking = main.findViewById(R.id.button_booking_system);
        assertEquals("Example Booking", booking.getText().toString());
        assertEquals(VENDOR_COLOUR, booking.getCurrentTextColor());
        ImageView logo = main.findViewById(R.id.image_vendor_logo);
        // The logo can arrive later than the screen, so the wait lasts until a bitmap is set.
        host.settleUntil(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
        Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // The stand-in's logo: 48 x 48, a disc in the vendor colour.
        assertEquals(48, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        // The disc's centre pixel, at (24, 24) in the 48 x 48 bitmap.
        assertEquals(VENDOR_COLOUR, bitmap.getPixel(24, 24));
    }

    /** The colour the action bar is drawn in (needs native graphics). */
    static int actionBarColour(Activity activity) {
        View actionBar = activity.findViewById(R.id.action_bar_container);
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap drawn = Bitmap.createBitmap(actionBar.getWidth(), actionBar.getHeight(), Bitmap.Config.ARGB_8888);
        actionBar.draw(new Canvas(drawn));
        // The pixel at (1, 1), near the corner, is taken as the bar's background colour.
        return drawn.getPixel(1, 1);
    }

    /** The user a sign-in leaves stored. */
    private void storeUser(String userId) {
        // commit writes at once, unlike apply, so the user is stored before the next launch reads
        // it.
        app.getSharedPreferences("CApp", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREFS_USR_ID, userId).putString(MainActivity.PREFS_USR_ORG, KEY).commit();
    }

    /** The rows shown, as "state start..end", the times in minutes from now. */
    private static List<String> rows(RecyclerView list, long now) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example, a ready row starting 30 minutes ago and ending in 2 hours reads "<ready
            // text> -30..120".
            rows.add(state(row).getText() + " " + minutes(row, R.id.reservation_start, now) + ".." + minutes(row, R.id.reservation_end, now));
        }
        return rows;
    }

    private static TextView state(View row) {
        return row.findViewById(R.id.reservation_state);
    }

    private static long minutes(View row, int id, long now) {
        try {
            // Parses with the default date-time format, so the row must show its time in that
            // format; rounding puts 29.6 minutes at 30.
            return Math.round((DateFormat.getDateTimeInstance().parse(text(row, id)).getTime() - now) / 60_000.0);
        } catch (java.text.ParseException e) {
            // A time that does not parse fails the test instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
