package ch.landerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part of running the app under Robolectric, and no more: Robolectric does not follow
 * startActivity, so each activity the app starts is created here with the app's own intent and
 * put on top, a finished one is destroyed and the one below resumed, and with a screens folder
 * each screen shown is saved there as a PNG. Intents for other apps (browser, settings, the
 * Bluetooth prompt) are kept in outside(). Binding CCoreBtService is Robolectric's own
 * (robolectric.bindRealServices in the pom).
 */
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private byte[] lastScreen;
    private int screenNr;

    /** screens: the folder for the PNGs, or null for none. */
    public AppHost(File screens) {
        this.screens = screens;
        if (screens != null) screens.mkdirs();
    }

    /** Starts the app as its launcher does, and lets it settle. */
    public Activity launch(Class<? extends Activity> launcher) {
        start(new Intent(app, launcher).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return settle();
    }

    /**
     * Runs the main looper, giving background threads (database, HTTP) about 300 ms of real time
     * after the last change, follows started and finished activities, and saves the screen if it
     * changed. Returns the activity on top.
     */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20_000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (follow()) quietSince = System.currentTimeMillis();
            sleep(10);
        }
        saveScreen();
        return top();
    }

    /** Settles until the condition holds, for at most 20 s. */
    public Activity settleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there");
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            sleep(10);
        }
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Intent> outside() {
        return outside;
    }

    private boolean follow() {
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            start(started);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) controller.pause();
                controller.stop().destroy();
                if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> activity;
        try {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                outside.add(intent);
                return;
            }
            activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(activity, intent).setup());
    }

    /** The activity on top with a dialog it shows drawn over it, saved when it changed. */
    private void saveScreen() {
        if (screens == null || top() == null) return;
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        if (Arrays.equals(pixels.array(), lastScreen)) return;
        lastScreen = pixels.array();
        File file = new File(screens, String.format("%02d-%s.png", ++screenNr, top().getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
