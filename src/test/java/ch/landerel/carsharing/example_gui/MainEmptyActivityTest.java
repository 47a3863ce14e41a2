/*
 * Checks how MainEmptyActivity routes at start. With no user stored in the "CApp" preferences it
 * starts LoginActivity and finishes. With a user id and organisation stored, it first loads the
 * vendor config and then starts MainActivity and finishes, and the main screen is styled by that
 * config. Config loading completes on background threads, so waitForStartedActivity idles the main
 * looper repeatedly until a start intent is recorded.
 */
package ch.landerel.carsharing.example_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.login.LoginActivity;
import ch.landerel.ccorebtlib.AppProcess;

/** Job 1: start routing. */
@RunWith(RobolectricTestRunner.class)
public class MainEmptyActivityTest {

    @Test
    public void withoutStoredUserOpensLogin() {
        // This test does not call AppProcess.fresh, so it relies on no user id being stored in the
        // "CApp" preferences.
        MainEmptyActivity start = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void withStoredUserLoadsConfigThenOpensMainScreen() throws Exception {
        AppProcess.fresh();
        // The key written here is what makes MainEmptyActivity go to config loading instead of
        // login.
        RuntimeEnvironment.getApplication().getSharedPreferences("CApp", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREFS_USR_ID, "1001").putString(MainActivity.PREFS_USR_ORG, "i-alicekey").commit();

        MainEmptyActivity start = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        // The config host cannot be reached here: Vendor completes with the default config.
        Intent next = waitForStartedActivity(start);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // MainActivity is built from the captured intent, so any extras MainEmptyActivity added
        // reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The reservations tab, styled by the vendor config.
        assertEquals("Book a car", ((Button) main.findViewById(R.id.button_booking_system)).getText().toString());
    }

    /** Idles the main looper until the activity starts another one (Volley answers on its own threads). */
    static Intent waitForStartedActivity(android.app.Activity activity) throws InterruptedException {
        // Gives up after ten seconds and then returns null, so a caller that uses the result
        // without checking fails there.
        long end = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // The sleep lets background threads post their results; idling then runs those posted
            // callbacks on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }
}
