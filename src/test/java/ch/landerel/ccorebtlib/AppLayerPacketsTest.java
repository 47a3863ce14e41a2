/*
 * Unit tests for the protocol layer: the bytes AppLayerPacketLanderelProtokoll2 builds for each
 * command, how the PROTO_2xx helpers read fields from answers, the null result of Ecdh for a key
 * not on the curve, handler callbacks with nothing queued, and the service dropping an answer
 * whose checksum fails. Expected requests are built by concat from a 16-byte header plus field
 * bytes and then passed through withCrc. withCrc computes CalculateSHA256CRC4 over the whole array
 * and lets FILL_CHECKSUM place the result; the service test relies on FILL_CHECKSUM filling the
 * array in place.
 */
package ch.landerel.ccorebtlib;

import static ch.landerel.ccorebtlib.AppProcess.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLayerPacketsTest {
    /**
     * Shared by the request and answer tests; it sits in bytes 7 to 10 of every header.
     */
    static final byte[] REQUEST_ID = {1, 2, 3, 4};
    final Car car = new Car("Golf", "AA:BB:CC:DD:EE:01", "26", "4660");

    byte[] packet(AppLayerPacket.AppLayerCommand command) {
        // Every packet is built with the same car, target, request id and other arguments, so only
        // the command changes the bytes.
        return new AppLayerPacketLanderelProtokoll2(command, car, AppLayerPacket.SrcDst.CCORE, REQUEST_ID, false, 0, null, false).getBytes();
    }

    static byte[] withCrc(byte[] plain) {
        return AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(plain,
                AppLayerPacketLanderelProtokoll2.CalculateSHA256CRC4(plain, 0, plain.length));
    }

    @Test
    public void requestsCarryTheHeaderLayoutAndTheirFields() {
        // Header layout: byte 0 is 200 for these commands, byte 1 holds 26 and bytes 3 and 4 hold
        // 4660 (0x1234) low byte first, bytes 7 to 10 hold the request id, and the rest stay zero
        // until withCrc fills in the checksum.
        byte[] header = {(byte) 200, 26, 0, 0x34, 0x12, 0, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0};
        assertArrayEquals(withCrc(concat(header, 19)), packet(AppLayerPacket.AppLayerCommand.OPEN_DOOR));
        assertArrayEquals(withCrc(concat(header, 16)), packet(AppLayerPacket.AppLayerCommand.CLOSE_DOOR));
        assertArrayEquals(withCrc(concat(header, 17)), packet(AppLayerPacket.AppLayerCommand.END_RESERVATION));
        // These commands have 202 in byte 0 and a varying number of field bytes after the header.
        header[0] = (byte) 202;
        assertArrayEquals(withCrc(concat(header, 0, 2, 0x05, 0x0A)), packet(AppLayerPacket.AppLayerCommand.GET_PIN));
        assertArrayEquals(withCrc(concat(header, 0, 1, 0x05)), packet(AppLayerPacket.AppLayerCommand.GET_CARD));
        assertArrayEquals(withCrc(concat(header, 0, 1, 0x1A)), packet(AppLayerPacket.AppLayerCommand.GET_LOGIN_STATE));
        assertArrayEquals(withCrc(concat(header, 1, 1, 0x1A)), packet(AppLayerPacket.AppLayerCommand.REGISTER_TRIPDATA));
        assertArrayEquals(withCrc(concat(header, 1, 0)), packet(AppLayerPacket.AppLayerCommand.UNREGISTER_TRIPDATA));
    }

    static byte[] concat(byte[] header, int... fields) {
        // copyOf pads the copy with zeros, and each field is then cast to a byte, keeping its low
        // eight bits.
        byte[] packet = Arrays.copyOf(header, header.length + fields.length);
        for (int i = 0; i < fields.length; i++) packet[header.length + i] = (byte) fields[i];
        return packet;
    }

    @Test
    public void answersAreReadFromTheirFieldsAndShortOnesGiveNoValue() {
        // The answer's function number is at byte 16 and its one-byte parameter at byte 17; the
        // request id is copied into bytes 7 to 10.
        byte[] answer = concat(new byte[16], 19, 37);
        System.arraycopy(REQUEST_ID, 0, answer, 7, 4);
        assertArrayEquals(REQUEST_ID, AppLayerPacketLanderelProtokoll2Helper.PROTO_201.Get_Request_ID(answer));
        assertEquals(19, AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFunctionNr(answer));
        assertEquals(37, AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFuncParameter1Byte(answer));
        // The count (3) is in byte 16, and the data is read from byte 18 for that many bytes, so
        // the trailing 99 at byte 21 is left out.
        byte[] memdump = concat(new byte[16], 3, 0, 5, 0x1A, 0, 99);
        assertEquals(3, AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Number_Of_Bytes(memdump));
        assertArrayEquals(new byte[]{5, 0x1A, 0}, AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Memdump_Data(memdump));

        // A header with no payload gives -1 for the parameter and empty arrays, not an exception.
        byte[] header = new byte[16];
        assertEquals(-1, AppLayerPacketLanderelProtokoll2Helper.PROTO_201.GetRemoteFuncParameter1Byte(header));
        assertEquals(0, AppLayerPacketLanderelProtokoll2Helper.PROTO_203.Get_Memdump_Data(header).length);
        assertEquals(0, AppLayerPacketLanderelProtokoll2Helper.PROTO_205.GetPublicKey(header).length);
    }

    @Test
    public void aCarKeyNotOnTheCurveGivesNoKeyAndLateCallbacksFindNoCommand() {
        assertNull(new Ecdh().generateDerivedKey(new byte[64]));

        // Descriptor-write and RSSI callbacks that arrive with no command pending must leave the
        // queue empty.
        BleLayerPacketHandler handler = new BleLayerPacketHandler(RuntimeEnvironment.getApplication(), null, null, null, null);
        handler.onDescriptorWrite();
        handler.onReadRemoteRssi(-60);
        assertEquals(0, handler.getQueueLength());
    }

    @Test
    public void serviceDropsAnAnswerWhoseCrcDoesNotMatch() throws Exception {
        // Needs a fresh process, because this test starts the library service and listens on the
        // local broadcast manager.
        AppProcess.fresh();
        Context app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("ch.landerel.carsharing.ACTION_SERVICE_READY");
        filter.addAction("ch.landerel.carsharing.ACTION_DOOR_OPENED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { actions.add(i.getAction()); }
        }, filter);
        CAppLib.getInstance().setUserId("1234abcd", AppKey.createAppKey("p-example"), app);
        // Answers may only be injected once the service has announced it is ready, or they would
        // not be received.
        until(() -> actions.contains("ch.landerel.carsharing.ACTION_SERVICE_READY"));

        byte[] opened = AppLayerPacketLanderelProtokoll2Helper.HEADER.CREATE(201, 0, "26", "4660", REQUEST_ID, 18);
        // Function number 19 is the same value OPEN_DOOR sends after its header.
        opened[16] = 19;
        withCrc(opened);
        byte[] tampered = opened.clone();
        // Changes a byte after the checksum was filled in, so this copy's checksum no longer
        // matches.
        tampered[17] = 36;
        // The tampered answer is sent first; if it were accepted, a door-opened broadcast would
        // appear before the intact one.
        for (byte[] payload: new byte[][]{tampered, opened}) {
            Intent answer = new Intent("ch.landerel.carsharing.ACTION_NEW_CCORE_COMMAND");
            LocalBroadcastManager.getInstance(app).sendBroadcast(answer.putExtra("ch.landerel.carsharing.EXTRA_PAYLOAD", payload));
        }
        until(() -> actions.contains("ch.landerel.carsharing.ACTION_DOOR_OPENED"));
        // Besides the ready broadcast, exactly one door-opened action arrived, so the tampered
        // answer produced none.
        assertEquals(1, actions.size() - 1);
    }
}
