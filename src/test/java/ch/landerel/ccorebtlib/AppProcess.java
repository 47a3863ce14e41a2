package ch.landerel.ccorebtlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app process as the tests see it. Robolectric keeps one class loader for all tests, so the
 * process-wide state (LocalBroadcastManager, CAppLib, the GATT link, Vendor) are set back to a new process's state
 * before each test. until() runs the main looper while background work finishes.
 */
public class AppProcess {
    public static void fresh() throws ReflectiveOperationException {
        // A new manager at once: work a previous test left running may still broadcast.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        CAppLib lib = CAppLib.getInstance();
        for (Field field: CAppLib.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object owner = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : lib;
            if (List.class.isAssignableFrom(field.getType())) ((List<?>) field.get(owner)).clear();
            else if (field.getType() == boolean.class) field.set(owner, false);
            else if (field.getType().isEnum()) field.set(owner, field.get(owner) == null ? null : enumValue(field, field.getName().equals("serviceState") ? "STOPPED" : "IDLE"));
        }
        field(CAppLib.class, "car").set(null, null);
        field(CAppLib.class, "context").set(null, null);
        field(BluetoothHandler.class, "alreadyConnecting").set(null, false);
        field(BluetoothHandler.class, "mBluetoothGatt").set(null, null);
        field(ch.landerel.carsharing.models.Vendor.class, "instance").set(null, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Field field, String name) {
        return Enum.valueOf((Class) field.getType(), name);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
