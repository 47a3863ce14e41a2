/*
 * Robolectric tests of LoginActivity against identities kept by TinyDB under "identities". Each
 * test starts from AppProcess.fresh, seeds identities with store and opens the screen with open,
 * which runs setup and one looper idle. assertRows reads each row's user_name and chip_id text and
 * compares them with consecutive name and id arguments. Tapping a row writes that identity's id
 * and app key to the "CApp" preferences and hands over to MainEmptyActivity. Adding an identity
 * checks each field before saving and waits for a config to load, and a left swipe removes an
 * identity from both the list and storage.
 */
package ch.landerel.carsharing.example_gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.MainActivity;
import ch.landerel.carsharing.example_gui.MainEmptyActivity;
import ch.landerel.carsharing.models.Identity;
import ch.landerel.carsharing.models.TinyDB;

/** Jobs 2 to 4: the login screen lists, adds and deletes identities, and signs one in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() throws Exception {
        // Resets library and Vendor singletons, so config state from earlier tests cannot decide
        // what saving an identity does.
        ch.landerel.ccorebtlib.AppProcess.fresh();
    }

    @Test
    public void listsIdentitiesAndTapSignsIn() {
        store(new Identity("Alice", "1001", "i-alicekey"), new Identity("Bob", "1002", "p-bobkey"));
        LoginActivity login = open();
        RecyclerView list = login.findViewById(R.id.user_list_recycler);

        assertRows(list, "Alice", "1001", "Bob", "1002");
        // The version line joins the app name and version with a space.
        assertEquals("Carsharing 0.73", ((TextView) login.findViewById(R.id.version_text)).getText().toString());

        // The second row is Bob, so his id and full app key must be stored.
        list.getChildAt(1).performClick();
        SharedPreferences prefs = app.getSharedPreferences("CApp", Context.MODE_PRIVATE);
        assertEquals("1002", prefs.getString(MainActivity.PREFS_USR_ID, null));
        assertEquals("p-bobkey", prefs.getString(MainActivity.PREFS_USR_ORG, null));
        assertEquals(MainEmptyActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void addIdentityShowsFieldErrorsThenStoresIt() throws Exception {
        LoginActivity login = open();
        login.findViewById(R.id.add_user_button).performClick();
        // Idling lets the add form replace the list before its fields are looked up.
        idle();
        TextInputEditText name = login.findViewById(R.id.user_name), id = login.findViewById(R.id.user_id),
                prefix = login.findViewById(R.id.app_key_prefix), key = login.findViewById(R.id.app_key);
        View save = login.findViewById(R.id.save_user_button);

        // With every field empty, one save sets all four errors at once rather than stopping at
        // the first.
        save.performClick();
        assertEquals("Please specify a username", String.valueOf(name.getError()));
        assertEquals("Please type your User ID", String.valueOf(id.getError()));
        assertEquals("Please set key prefix", String.valueOf(prefix.getError()));
        assertEquals("Please set app key", String.valueOf(key.getError()));

        name.setText("Alice");
        id.setText("1001");
        // The prefix "x" is rejected while the other fields are valid, so only the prefix error is
        // checked.
        prefix.setText("x");
        key.setText("alicekey");
        save.performClick();
        assertEquals("Wrong key prefix", String.valueOf(prefix.getError()));

        prefix.setText("i");
        // With a valid prefix, a key containing "-" is rejected.
        key.setText("alice-key");
        save.performClick();
        assertEquals("Wrong app key", String.valueOf(key.getError()));

        // A stored config for the key: the download cannot reach its host, so Vendor uses it.
        try (InputStream in = app.getAssets().open("DefaultConfig.json");
             FileOutputStream out = new FileOutputStream(new File(app.getDir("config", Context.MODE_PRIVATE), "i-alicekey_1700000000000.json"))) {
            // Copies the bundled default config into the config directory under a name for this
            // key, so a saved config is available to Vendor when the download fails.
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        key.setText("alicekey");
        save.performClick();
        // The list comes back only after the save and its config load have completed, so the test
        // polls for it for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (login.findViewById(R.id.user_list_recycler) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }

        assertRows(login.findViewById(R.id.user_list_recycler), "Alice", "1001");
        // The stored app key joins prefix and key with a hyphen: "i" and "alicekey" give
        // "i-alicekey".
        assertEquals("i-alicekey", new TinyDB(app).getListObject("identities", Identity.class).get(0).getAppKey());
    }

    @Test
    public void leftSwipeDeletesIdentity() {
        store(new Identity("Alice", "1001", "i-alicekey"), new Identity("Bob", "1002", "p-bobkey"));
        RecyclerView list = open().findViewById(R.id.user_list_recycler);

        View row = list.getChildAt(0);
        // The touch starts near the right edge, at the vertical middle of the first row.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, each 8% of the list width further left, so the finger ends 80%
        // of the width from the start at 200 ms; the release comes at 220 ms at that same point.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // Two seconds of looper time let the swipe animation finish and the removal reach the
        // adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertRows(list, "Bob", "1002");
        // A fresh screen still shows only Bob, so the deletion was written to storage as well.
        assertRows(open().findViewById(R.id.user_list_recycler), "Bob", "1002");
    }

    private void store(Identity... identities) {
        new TinyDB(app).putListObject("identities", new ArrayList<>(Arrays.asList(identities)));
    }

    private static LoginActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows shown, as name and user id pairs. */
    private static void assertRows(RecyclerView list, String... nameAndId) {
        // Both counts are checked so that the adapter's data and the rows laid out agree; four
        // arguments, for example, mean two rows.
        assertEquals(nameAndId.length / 2, list.getAdapter().getItemCount());
        assertEquals(nameAndId.length / 2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(nameAndId[2 * i], ((TextView) row.findViewById(R.id.user_name)).getText().toString());
            assertEquals(nameAndId[2 * i + 1], ((TextView) row.findViewById(R.id.chip_id)).getText().toString());
        }
    }
}
