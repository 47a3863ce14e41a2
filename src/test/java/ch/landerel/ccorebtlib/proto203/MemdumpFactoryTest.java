/*
 * Builds memdump byte arrays by hand and checks what MemdumpFactory.parse makes of them. The
 * static helpers, which MemdumpJSONSerializerTest also imports, write each byte as an int from 0
 * to 255. dump puts the version byte before the groups. group prefixes its data with the type id
 * and a two-byte little-endian length. dashboard, accessory and accessoryState write multi-byte
 * fields low byte first. The tests cover versions 4 and 5, which parse into different adapter
 * classes, and the refusal of version 3.
 */
package ch.landerel.ccorebtlib.proto203;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MemdumpFactoryTest {
    public static final int ACCESSORIES = 0x05, ACCESSORY_STATES = 0x0A, DASHBOARD = 0x1A;
    /**
     * FUEL_CARD and KEY are accessory type bytes; IN and OUT are accessory state bytes.
     */
    public static final int FUEL_CARD = 1, KEY = 2, IN = 1, OUT = 2;

    /** A dump as the memdump .ksy files lay it out: version, then groups of id, u2 length, data. */
    public static int[] dump(int version, int[]... groups) {
        List<Integer> bytes = new ArrayList<>();
        bytes.add(version);
        // Values are copied as given, with no range check, so callers must pass bytes from 0 to
        // 255.
        for (int[] group: groups) for (int b: group) bytes.add(b);
        int[] dump = new int[bytes.size()];
        for (int i = 0; i < dump.length; i++) dump[i] = bytes.get(i);
        return dump;
    }

    public static int[] group(int typeId, int... data) {
        int[] group = new int[3 + data.length];
        group[0] = typeId;
        // The length is split low byte first: 300 data bytes give 44, then 1.
        group[1] = data.length & 0xFF;
        group[2] = data.length >> 8;
        System.arraycopy(data, 0, group, 3, data.length);
        return group;
    }

    public static int[] dashboard(int bcMode, int ignition, int cable, int distance, int unit, int percent) {
        return group(DASHBOARD, bcMode, ignition, cable,
                distance & 0xFF, (distance >> 8) & 0xFF, (distance >> 16) & 0xFF, distance >>> 24, unit, percent);
    }

    public static int[] accessory(int type, long chipId, int pin) {
        // The low four bytes of the chip id, then the pin as two bytes, low first: pin 1234
        // (0x04D2) gives 0xD2, 0x04.
        return new int[]{type, (int) (chipId & 0xFF), (int) (chipId >> 8) & 0xFF, (int) (chipId >> 16) & 0xFF,
                (int) (chipId >>> 24) & 0xFF, pin & 0xFF, pin >> 8};
    }

    public static int[] accessoryState(long chipId, int state) {
        return new int[]{(int) (chipId & 0xFF), (int) (chipId >> 8) & 0xFF, (int) (chipId >> 16) & 0xFF,
                (int) (chipId >>> 24) & 0xFF, state};
    }

    public static int[] join(int[]... parts) {
        // Reuses dump with version 0 and drops that first element, leaving only the parts joined
        // end to end.
        int[] joined = dump(0, parts);
        return Arrays.copyOfRange(joined, 1, joined.length);
    }

    @Test
    public void version4DumpGivesTheDashboardAndThePinsOfTheCardsThatAreOut() throws Exception {
        // bcMode 1 reads as LOGGED_IN, ignition 1 as ON, cable 0 as CHARGE_TYPE_FUEL and unit 0 as
        // km.
        Memdump memdump = MemdumpFactory.parse(dump(4,
                dashboard(1, 1, 0, 12345, 0, 80),
                group(ACCESSORIES, join(accessory(FUEL_CARD, 0xA1B2C3D4L, 1234), accessory(FUEL_CARD, 0x55, 42),
                        accessory(KEY, 0x66, 9999))),
                // Only the first state entry of a chip decides; a key that is out is no card.
                group(ACCESSORY_STATES, join(accessoryState(0xA1B2C3D4L, OUT), accessoryState(0xA1B2C3D4L, IN),
                        accessoryState(0x55, IN), accessoryState(0x66, OUT)))));

        assertTrue(memdump instanceof Memdump004Adapter);
        assertTrue(memdump.hasDashboardGroup());
        assertEquals("LOGGED_IN", memdump.getLoginState());
        assertEquals("ON", memdump.getIgnitionState());
        assertEquals(Memdump.CHARGE_TYPE_FUEL, memdump.getChargeType());
        assertEquals(12345, memdump.getMileage());
        assertEquals(Memdump.DISTANCE_UNIT_KM, memdump.getDistanceUnit());
        assertEquals(80, memdump.getPercent());
        assertTrue(memdump.hasFuelCards());
        assertTrue(memdump.hasAccessoryStatesGroup());
        assertArrayEquals(new String[]{"1234"}, memdump.getFuelCardOutPins());
    }

    @Test
    public void version5DumpIsReadWithTheOtherLayoutAndSkipsUnknownGroups() throws Exception {
        // Group 0x42 has no known type and comes first, yet the dashboard and accessories after it
        // are still found. Here cable 2 gives CHARGE_TYPE_CHARGE, unit 1 gives miles and bcMode 0
        // gives LOGGED_OUT.
        Memdump memdump = MemdumpFactory.parse(dump(5,
                group(0x42, 1, 2, 3),
                dashboard(0, 0, 2, 70000, 1, 5),
                group(ACCESSORIES, accessory(KEY, 0x66, 9999))));

        assertTrue(memdump instanceof Memdump005Adapter);
        assertEquals("LOGGED_OUT", memdump.getLoginState());
        assertEquals("OFF", memdump.getIgnitionState());
        assertEquals(Memdump.CHARGE_TYPE_CHARGE, memdump.getChargeType());
        assertEquals(70000, memdump.getMileage());
        assertEquals(Memdump.DISTANCE_UNIT_MI, memdump.getDistanceUnit());
        assertEquals(5, memdump.getPercent());
        assertTrue(memdump.hasAccessoriesGroup());
        // The accessories group holds only a key, so there are no fuel cards; no accessory-states
        // group is present.
        assertFalse(memdump.hasFuelCards());
        assertFalse(memdump.hasAccessoryStatesGroup());
    }

    @Test
    public void versionBelow4IsRefusedWithItsMessage() {
        try {
            MemdumpFactory.parse(dump(3, dashboard(1, 1, 0, 1, 0, 1)));
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("version 3 was parsed");
        } catch (Exception e) {
            assertEquals("Memdump version must be >= 4. Was 3.", e.getMessage());
        }
    }
}
