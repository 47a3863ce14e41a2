/*
 * Checks which config Vendor.setConfig settles on when the backend offers none for the key.
 * BackendStandIn serves files from stubs/backend and is reached through the ch.landerel.backend
 * system property, which is set in setUp and cleared in tearDown. setConfig turns the asynchronous
 * completion handler into a return value by pumping the main looper with AppProcess.until, and
 * store writes small vendor JSON files into the app's config directory, which Vendor searches for
 * stored configs.
 */
package ch.landerel.carsharing.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import ch.landerel.ccorebtlib.AppKey;
import ch.landerel.ccorebtlib.AppProcess;
import ch.landerel.stubs.BackendStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Vendor.setConfig against the backend stand-in (job 5). */
@RunWith(RobolectricTestRunner.class)
public class VendorTest {
    private static final File DATA = new File("stubs/backend");

    private final Application app = RuntimeEnvironment.getApplication();
    private File configDir;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        AppProcess.fresh();
        backend = new BackendStandIn(DATA, new File(app.getFilesDir(), "logs"), 0);
        // Set before any Vendor call, so the backend URL is read from this property.
        System.setProperty("ch.landerel.backend", backend.baseUrl());
        configDir = app.getDir("config", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("ch.landerel.backend");
    }

    /** @return the flags setConfig completes with: configLoaded, defaultConfig, updated */
    private boolean[] setConfig(String appKey) throws Exception {
        // A one-element holder lets the anonymous handler publish its flags; it stays null until
        // complete runs.
        final boolean[][] flags = new boolean[1][];
        Vendor.getInstance(app).setConfig(AppKey.createAppKey(appKey), new Vendor.SetConfigCompletionHandler() {
            @Override
            public void complete(boolean configLoaded, boolean defaultConfig, boolean updated) {
                flags[0] = new boolean[]{configLoaded, defaultConfig, updated};
            }
        });
        AppProcess.until(() -> flags[0] != null);
        return flags[0];
    }

    private void store(String name, String vendorName) throws Exception {
        Files.write(new File(configDir, name).toPath(),
                ("{\"vendor\": {\"name\": \"" + vendorName + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutABackendConfigTheNewestStoredOneElseTheBundledDefaultIsUsed() throws Exception {
        // Nothing is stored yet: not loaded, default used, not updated, and the vendor name is the
        // bundled "Carsharing".
        assertArrayEquals(new boolean[]{false, true, false}, setConfig("i-demo0404"));
        assertEquals("Carsharing", Vendor.getInstance(app).getConfig().vendor.name);

        // Stored names are the key without its "i-" prefix, then an underscore and a number; of
        // 1000 and 2000 the larger, "Newer", is loaded, giving loaded, not default, updated.
        store("demo0404_1000.json", "Older");
        store("demo0404_2000.json", "Newer");
        assertArrayEquals(new boolean[]{true, false, true}, setConfig("i-demo0404"));
        assertEquals("Newer", Vendor.getInstance(app).getConfig().vendor.name);

        // The newest stored file holds no config: the bundled default again.
        Files.write(new File(configDir, "demo0404_3000.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // The file with 3000 is picked as the newest, but it has no vendor section, so the flags
        // fall back to those of the default.
        assertArrayEquals(new boolean[]{false, true, false}, setConfig("i-demo0404"));
        assertEquals("Carsharing", Vendor.getInstance(app).getConfig().vendor.name);
    }
}
