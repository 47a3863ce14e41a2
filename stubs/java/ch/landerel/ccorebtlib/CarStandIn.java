package ch.landerel.ccorebtlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a car's control unit (CCore), a Bluetooth LE device that cannot be had here. It runs
 * on Robolectric's Bluetooth shadows: put in range, it advertises the service UUID and the
 * manufacturer data (organisation, car id, name); it accepts the GATT connection, exposes the
 * service and characteristics the app looks up, runs the ready/ack handshake of
 * BleLayerPacketHandler, and answers the app-layer packets the way CCoreBtService reads them:
 * proto 201 to 200 (login, logout, end reservation) with the code its state says, proto 203
 * memdumps (layout of the memdump .ksy files) to 202. CRC and AES are the app's own classes.
 * Packets that are no protocol-2 request are taken as size test or token data.
 * Robolectric calls GATT callbacks inside the app's call, while the app arms its timeouts after
 * the call returns, so every callback to the app is posted to the main looper.
 * Its state is set by whoever starts it.
 */
public class CarStandIn {
    static final UUID SERVICE = UUID.fromString("1d46ccb0-04e0-44c0-b5f4-cff327f3573e");
    static final UUID FROM_CAR_READY = UUID.fromString("1d46ccb8-04e0-44c0-b5f4-cff327f3573e");
    static final UUID FROM_CAR = UUID.fromString("1d46ccb7-04e0-44c0-b5f4-cff327f3573e");
    static final UUID TO_CAR_READY = UUID.fromString("1d46ccb6-04e0-44c0-b5f4-cff327f3573e");
    static final UUID TO_CAR = UUID.fromString("1d46ccb5-04e0-44c0-b5f4-cff327f3573e");
    static final UUID STATUS_APP = UUID.fromString("1d46ccb4-04e0-44c0-b5f4-cff327f3573e");
    static final UUID STATUS_CCORE_BT = UUID.fromString("1d46ccb3-04e0-44c0-b5f4-cff327f3573e");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int DASHBOARD = 0x1A, ACCESSORIES = 0x05, ACCESSORY_STATES = 0x0A;

    /** A fuel card in the car's holder: chip id, PIN, and whether it is taken out. */
    public static class FuelCard {
        public final long chipId;
        public final int pin;
        public boolean out;

        public FuelCard(long chipId, int pin, boolean out) {
            this.chipId = chipId;
            this.pin = pin;
            this.out = out;
        }
    }

    public final String name;
    public final String address;
    public final int organisation;
    public final long carId;

    public boolean loggedIn;
    public boolean ignitionOn;
    public int mileage;
    public boolean miles;
    public int fuelLevel;
    public final List<FuelCard> fuelCards = new ArrayList<>();
    /** The code of each proto 201 answer: 0 ok, 36 to 39 as the car reports its errors. */
    public int answerCode;
    /** False: the car takes packets and answers none. */
    public boolean answers = true;
    public int memdumpVersion = 5;

    /** What the car took: token data, size test packets, the app state. */
    public final List<byte[]> tokenData = new ArrayList<>();
    public int sizeTestPackets;
    public int appState = -1;
    public boolean dashboardSubscribed;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<byte[]> outbox = new LinkedList<>();
    private boolean sending;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;
    private byte[] toCar = new byte[0];

    public CarStandIn(String name, String address, int organisation, long carId) {
        this.name = name;
        this.address = address;
        this.organisation = organisation;
        this.carId = carId;
    }

    /** Advertises to the next scans and accepts connections to its address. */
    public CarStandIn putInRange(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    /**
     * Flags, the service UUID (128 bit, little endian) and the manufacturer data: company id,
     * advertisement protocol 0, serial number, car id and organisation (big endian), flags, name.
     */
    byte[] advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(17);
        adv.write(0x07);
        adv.write(BluetoothHandler.BLE_CCORE_BT_SERVICE_UUID_BYTES, 0, 16);
        byte[] nameBytes = name.getBytes();
        adv.write(1 + 13 + nameBytes.length);
        adv.write(0xFF);
        adv.write(new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 1}, 0, 6);
        for (int shift = 24; shift >= 0; shift -= 8) adv.write((int) (carId >> shift));
        adv.write(organisation >> 8);
        adv.write(organisation);
        adv.write(0);
        adv.write(nameBytes, 0, nameBytes.length);
        return adv.toByteArray();
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        outbox.clear();
        sending = false;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWriteNotify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        characteristic(FROM_CAR_READY, readWriteNotify, shadowGatt);
        characteristic(FROM_CAR, BluetoothGattCharacteristic.PROPERTY_READ, shadowGatt);
        characteristic(TO_CAR_READY, readWriteNotify, shadowGatt);
        characteristic(TO_CAR, BluetoothGattCharacteristic.PROPERTY_WRITE, shadowGatt);
        characteristic(STATUS_APP, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, shadowGatt);
        characteristic(STATUS_CCORE_BT, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, shadowGatt);
        shadowGatt.addDiscoverableService(service);
        final BluetoothGatt connectedGatt = gatt;
        mainHandler.post(() -> app.onConnectionStateChange(connectedGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** The link drops, as when the car is out of reach for a moment; the app's GATT stays open. */
    public void dropLink() {
        mainHandler.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void characteristic(UUID uuid, int properties, ShadowBluetoothGatt shadowGatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(new byte[]{0});
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
    }

    /** The car's end of the GATT link: sees the app's writes and hands each callback on, posted. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            mainHandler.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            mainHandler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            mainHandler.post(() -> app.onCharacteristicWrite(g, c, status));
            written(c.getUuid(), value);
        }
    }

    private void written(UUID uuid, byte[] value) {
        if (TO_CAR.equals(uuid)) {
            toCar = value;
        } else if (TO_CAR_READY.equals(uuid) && value[0] == 1) {
            take(toCar);
            notifyApp(TO_CAR_READY, new byte[]{0});
        } else if (FROM_CAR_READY.equals(uuid) && value[0] == 0) {
            sending = false;
            sendNext();
        } else if (STATUS_APP.equals(uuid)) {
            appState = value[0] & 0xFF;
        }
    }

    private void notifyApp(UUID uuid, byte[] value) {
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        mainHandler.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    private void send(byte[] packet) {
        outbox.add(packet);
        if (!sending) sendNext();
    }

    /** One packet at a time: FROM_CAR set, FROM_CAR_READY 1 notified, until the app writes 0. */
    private void sendNext() {
        final byte[] packet = outbox.poll();
        if (packet == null) return;
        sending = true;
        final BluetoothGattCharacteristic fromCar = service.getCharacteristic(FROM_CAR);
        mainHandler.post(() -> fromCar.setValue(packet));
        notifyApp(FROM_CAR_READY, new byte[]{1});
    }

    private void take(byte[] packet) {
        int proto = AppLayerPacketLanderelProtokoll2Helper.HEADER.GetProto(packet);
        if (isSizeTest(packet)) {
            sizeTestPackets++;
        } else if ((proto == AppLayerPacketLanderelProtokoll2Helper.PROTO_200.PROTO || proto == AppLayerPacketLanderelProtokoll2Helper.PROTO_202.PROTO)
                && packet.length > AppLayerPacketLanderelProtokoll2Helper.HEADER.LENGTH) {
            byte[] plain = crypt(packet, false);
            if (crcOk(plain) && answers) answer(plain);
        } else {
            tokenData.add(packet);
        }
    }

    /** A SIZE_TEST packet: 221 bytes, a 3-byte counter, then each byte its own index. */
    private static boolean isSizeTest(byte[] packet) {
        if (packet.length != AppLayerPacketLanderelProtokoll2.MAX_PAYLOAD_SIZE) return false;
        for (int i = 3; i < packet.length; i++) if (packet[i] != (byte) i) return false;
        return true;
    }

    /** Bytes 16.. with AES/CFB, the IV the first 16 bytes of SHA-256 over the 16-byte header. */
    private static byte[] crypt(byte[] packet, boolean encrypt) {
        byte[] header = Arrays.copyOf(packet, AppLayerPacketLanderelProtokoll2Helper.HEADER.LENGTH);
        AesHandler aes = new AesHandler(Arrays.copyOf(AesHandler.getSHA256Hash(header), 16), null);
        byte[] data = Arrays.copyOfRange(packet, header.length, packet.length);
        byte[] result = encrypt ? aes.encrypt(data) : aes.decrypt(data);
        byte[] crypted = Arrays.copyOf(header, header.length + result.length);
        System.arraycopy(result, 0, crypted, header.length, result.length);
        return crypted;
    }

    private static boolean crcOk(byte[] plain) {
        byte[] noCrc = plain.clone();
        Arrays.fill(noCrc, 12, 16, (byte) 0);
        return Arrays.equals(Arrays.copyOfRange(plain, 12, 16),
                AppLayerPacketLanderelProtokoll2.CalculateSHA256CRC4(noCrc, 0, noCrc.length));
    }

    /** CRC over the whole plaintext packet into 12..15, then encrypted as the app decrypts it. */
    private void sendSealed(byte[] plain) {
        byte[] crc = AppLayerPacketLanderelProtokoll2.CalculateSHA256CRC4(plain, 0, plain.length);
        send(crypt(AppLayerPacketLanderelProtokoll2Helper.HEADER.FILL_CHECKSUM(plain, crc), true));
    }

    private byte[] header(int proto, byte[] requestId, int length) {
        return AppLayerPacketLanderelProtokoll2Helper.HEADER.CREATE(proto, 0, Integer.toString(organisation),
                Long.toString(carId), requestId, length);
    }

    private void answer(byte[] request) {
        byte[] requestId = AppLayerPacketLanderelProtokoll2Helper.HEADER.Get_Request_ID(request);
        if (AppLayerPacketLanderelProtokoll2Helper.HEADER.GetProto(request) == AppLayerPacketLanderelProtokoll2Helper.PROTO_200.PROTO) {
            int function = request[16];
            byte[] answer = header(AppLayerPacketLanderelProtokoll2Helper.PROTO_201.PROTO, requestId, 18);
            answer[16] = (byte) function;
            answer[17] = (byte) answerCode;
            if (answerCode == 0) loggedIn = (function == 19);
            sendSealed(answer);
            if (answerCode == 0 && dashboardSubscribed) sendSealed(memdump(requestId, new byte[]{DASHBOARD}));
        } else {
            int mode = request[16];
            byte[] groupIds = Arrays.copyOfRange(request, 18, 18 + request[17]);
            if (mode == 1) dashboardSubscribed = groupIds.length > 0;
            if (groupIds.length > 0) sendSealed(memdump(requestId, groupIds));
        }
    }

    /** Proto 203: the memdump of the asked groups, each type id, length (u2 LE) and data. */
    private byte[] memdump(byte[] requestId, byte[] groupIds) {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        dump.write(memdumpVersion);
        for (byte groupId: groupIds) {
            byte[] data = group(groupId);
            dump.write(groupId);
            dump.write(data.length);
            dump.write(data.length >> 8);
            dump.write(data, 0, data.length);
        }
        byte[] memdump = dump.toByteArray();
        byte[] answer = header(AppLayerPacketLanderelProtokoll2Helper.PROTO_203.PROTO, requestId, 18 + memdump.length);
        answer[16] = (byte) memdump.length;
        answer[17] = (byte) (memdump.length >> 8);
        System.arraycopy(memdump, 0, answer, 18, memdump.length);
        return answer;
    }

    private byte[] group(int groupId) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (groupId == DASHBOARD) {
            data.write(loggedIn ? 1 : 0);
            data.write(ignitionOn ? 1 : 0);
            data.write(0);
            for (int shift = 0; shift < 32; shift += 8) data.write(mileage >> shift);
            data.write(miles ? 1 : 0);
            data.write(fuelLevel);
        } else if (groupId == ACCESSORIES || groupId == ACCESSORY_STATES) {
            for (FuelCard card: fuelCards) {
                if (groupId == ACCESSORIES) data.write(1);
                for (int shift = 0; shift < 32; shift += 8) data.write((int) (card.chipId >> shift));
                if (groupId == ACCESSORIES) {
                    data.write(card.pin);
                    data.write(card.pin >> 8);
                } else {
                    data.write(card.out ? 2 : 1);
                }
            }
        }
        return data.toByteArray();
    }
}
