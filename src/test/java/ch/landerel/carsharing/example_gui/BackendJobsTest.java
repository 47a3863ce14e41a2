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
import ch.landerel.ccorebtlib.Logger;
import ch.landerel.stubs.AppHost;
import ch.landerel.stubs.BackendStandIn;

/**
 * Jobs 5, 7 and 11 from the start, as a user runs them: the backend stand-in serving the example
 * vendor, the car stand-in in range, Bluetooth and GPS on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackendJobsTest {
    private static final String USER_A = "04A1B2C3D4E5F6", USER_B = "04112233445566", KEY = "i-demo0001";
    private static final int VENDOR_COLOUR = Color.parseColor("#0078B4");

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
        for (String name : new String[]{"config/demo0001.json", "logos/example.png",
                "reservations/" + USER_A + ".json", "reservations/" + USER_B + ".json"}) {
            File copy = new File(data, name);
            copy.getParentFile().mkdirs();
            Files.copy(new File("stubs/backend", name).toPath(), copy.toPath());
        }
        logs = tmp.newFolder("logs");
        backend = new BackendStandIn(data, logs, 0);
        System.setProperty("ch.landerel.backend", backend.baseUrl());
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new CarStandIn("Golf", "AA:BB:CC:DD:EE:01", 26, 4660).putInRange(app);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("ch.landerel.backend");
    }

    @Test
    public void addedIdentityDownloadsTheVendorConfigThatStylesTheMainScreen() throws Exception {
        Activity login = host.launch(MainEmptyActivity.class);
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.add_user_button).performClick();
        host.settle();
        ((TextView) login.findViewById(R.id.user_name)).setText("Alice");
        ((TextView) login.findViewById(R.id.user_id)).setText(USER_A);
        ((TextView) login.findViewById(R.id.app_key_prefix)).setText("i");
        ((TextView) login.findViewById(R.id.app_key)).setText("demo0001");
        login.findViewById(R.id.save_user_button).performClick();
        host.settleUntil(() -> login.findViewById(R.id.user_list_recycler) != null);

        File configDir = app.getDir("config", Context.MODE_PRIVATE);
        File served = new File(data, "config/demo0001.json");
        String stored = "demo0001_" + served.lastModified() / 1000 * 1000 + ".json";
        assertArrayEquals(new String[]{stored}, configDir.list());

        RecyclerView identities = login.findViewById(R.id.user_list_recycler);
        identities.getChildAt(0).performClick();
        MainActivity main = (MainActivity) host.settleUntil(() -> host.top() instanceof MainActivity);
        assertStyledByTheExampleVendor(main);

        // A second start asks with the stored file's date: the backend answers 304, so what it
        // serves now under the same date is not taken, and the stored file stays the only one.
        long modified = served.lastModified();
        Files.write(served.toPath(), new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8)
                .replace("Example Carsharing", "Changed").getBytes(StandardCharsets.UTF_8));
        served.setLastModified(modified);
        Activity again = host.launch(MainEmptyActivity.class);
        again = host.settleUntil(() -> host.top() instanceof MainActivity && host.top() != main);
        assertEquals("Example Carsharing", again.getTitle().toString());
        assertArrayEquals(new String[]{stored}, configDir.list());
    }

    private void assertStyledByTheExampleVendor(MainActivity main) {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(VENDOR_COLOUR, navigation.getItemTextColor().getColorForState(new int[]{android.R.attr.state_checked}, 0));
        View actionBar = main.findViewById(R.id.action_bar_container);
        Bitmap drawn = Bitmap.createBitmap(actionBar.getWidth(), actionBar.getHeight(), Bitmap.Config.ARGB_8888);
        actionBar.draw(new Canvas(drawn));
        assertEquals(VENDOR_COLOUR, drawn.getPixel(1, 1));
        assertEquals("Example Carsharing", main.getTitle().toString());
        Button booking = main.findViewById(R.id.button_booking_system);
        assertEquals("Example Booking", booking.getText().toString());
        assertEquals(VENDOR_COLOUR, booking.getCurrentTextColor());
        ImageView logo = main.findViewById(R.id.image_vendor_logo);
        host.settleUntil(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
        Bitmap bitmap = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(48, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }
}
