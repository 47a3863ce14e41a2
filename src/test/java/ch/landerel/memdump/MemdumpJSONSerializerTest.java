/*
 * Checks that MemdumpJSONSerializer.toJSON turns a parsed version-5 dump, built with
 * MemdumpFactoryTest's helpers, into a JSON array of type and data objects in group order. The
 * whole toString output is compared. Chip ids appear as eight hex digits, and a group of unknown
 * type appears as "Raw" with its bytes.
 */
package ch.landerel.memdump;

import static ch.landerel.ccorebtlib.proto203.MemdumpFactoryTest.*;
import static org.junit.Assert.assertEquals;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Test;

public class MemdumpJSONSerializerTest {
    @Test
    public void parsedDumpBecomesAnArrayOfTypedGroupsWithTheKsyFieldNames() throws Exception {
        JSONArray json = MemdumpJSONSerializer.toJSON(Memdump.parse(dump(5,
                dashboard(1, 0, 1, 1234, 0, 55),
                group(ACCESSORIES, accessory(FUEL_CARD, 0x1A2B, 42)),
                group(ACCESSORY_STATES, accessoryState(0x1A2B, OUT)),
                group(0x42, 7, 8))));

        // Cable 1 reads as UNPLUGGED here, while 2 reads as PLUGGED in the second check; pin 42
        // appears as "0042".
        assertEquals("[{\"type\":\"Dashboard\",\"data\":{\"Bc mode\":\"LOGGED IN\",\"Ignition state\":\"OFF\","
                + "\"Charge cable state\":\"UNPLUGGED\",\"Driven distance\":{\"Amount\":1234,\"Length unit\":\"KM\"},"
                + "\"Charge fuel level\":55}},"
                + "{\"type\":\"Accessories\",\"data\":[{\"Type\":\"FUEL CARD\","
                + "\"Chip id short\":{\"_type\":\"hex\",\"value\":\"00001A2B\"},\"Pin\":\"0042\"}]},"
                + "{\"type\":\"Accessory states\",\"data\":[{\"Chip id short\":{\"_type\":\"hex\",\"value\":\"00001A2B\"},"
                + "\"State\":\"STATE OUT\"}]},"
                + "{\"type\":\"Raw\",\"data\":[7,8]}]", json.toString());

        // A value its enum does not know reads as no value.
        assertEquals("[{\"type\":\"Dashboard\",\"data\":{\"Bc mode\":null,\"Ignition state\":\"ON\","
                + "\"Charge cable state\":\"PLUGGED\",\"Driven distance\":{\"Amount\":7,\"Length unit\":\"MI\"},"
                + "\"Charge fuel level\":9}}]", MemdumpJSONSerializer.toJSON(Memdump.parse(dump(5, dashboard(9, 1, 2, 7, 1, 9)))).toString());
    }
}
