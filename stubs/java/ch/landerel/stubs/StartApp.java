package ch.landerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import ch.landerel.carsharing.example_gui.MainActivity;
import ch.landerel.carsharing.example_gui.MainEmptyActivity;
import ch.landerel.ccorebtlib.CarStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app as a phone would, under Robolectric (its host here). It runs the backend
 * stand-in on 127.0.0.1 and points the setting ch.landerel.backend at it, puts the car stand-in in
 * range with Bluetooth and GPS on, launches MainEmptyActivity and saves a PNG of each screen the
 * app shows to target/screens/. Options (system properties): start.userId and start.appKey store
 * a user, so the main screen opens instead of the login screen.
 * Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendStandIn backend = new BackendStandIn(new File("stubs/backend"), new File("target/backend-logs"), 0);
        System.setProperty("ch.landerel.backend", backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new CarStandIn("Golf", "AA:BB:CC:DD:EE:01", 26, 4660).putInRange(app);
        String userId = System.getProperty("start.userId", "");
        String appKey = System.getProperty("start.appKey", "");
        if (!userId.isEmpty() && !appKey.isEmpty()) {
            app.getSharedPreferences("CApp", Context.MODE_PRIVATE).edit()
                    .putString(MainActivity.PREFS_USR_ID, userId).putString(MainActivity.PREFS_USR_ORG, appKey).commit();
        }
        new AppHost(new File("target/screens")).launch(MainEmptyActivity.class);
        backend.stop();
    }
}
