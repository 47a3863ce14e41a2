/*
 * Runs a one-at-a-time command queue over an Android BLE GATT connection. start() clears old state
 * and asks for service discovery. onServicesDiscovered caches every characteristic in a static
 * list and queues notification setup and first reads for the ready and status characteristics. The
 * GATT callbacks forwarded into this class move the current BleLayerPacket through its states and
 * call handleBLECommand again, so the next step or packet begins. Commands travel through a
 * ready-flag handshake, results leave as local broadcasts and through the state handler, and each
 * GATT request arms one shared timeout that the matching callback cancels.
 */
package ch.landerel.ccorebtlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Observer of its own BleLayerPacketQueue: the constructor attaches it, and each queue
 * notification arrives in update, which resumes command processing.
 */
class BleLayerPacketHandler implements Observer {
    public interface CCore_Command_Handler {
        void handleCCoreCommand(byte[] payload);
    }

    public interface CCore_BT_Command_Handler {
        void handleCCoreBTCommand(byte[] payload);
    }

    /**
     * Receives the first byte of the CCBT status characteristic, read as an unsigned 8-bit value.
     * It is called both from notifications and from explicit reads.
     */
    public interface CCBT_State_Changed_Handler {

        void handleCCBTStateChanged(int ccbtState);
    }

    private static final String TAG = "BleLayerPacketHandler";

    /**
     * Broadcast at the end of extractCharacteristics, after the setup packets are queued but
     * before they have run.
     */
    public static final String ACTION_READY_FOR_AUTH = "ch.landerel.carsharing.ccorebtlib.action003";


    private static final UUID[] BLE_CCORE_BT_SERVICE_UUIDS = {
            new UUID(2109598531837772992L, -5335411015272933570L)
    };
    /**
     * Ready flag read from the cached list: a value above 0 means a command can be read from
     * BLE_COMMAND_FROM_CAR, and this side writes 0 to it as the acknowledgement.
     */
    private static final UUID BLE_COMMAND_FROM_CAR_READY = new UUID(2109598566197511360L, -5335411015272933570L);
    static final UUID BLE_COMMAND_FROM_CAR = new UUID(2109598561902544064L, -5335411015272933570L);
    /**
     * Ready flag that must read exactly 0 before a WRITE_TO_CCBT payload is written; this side
     * writes 1 to it once the payload write completes.
     */
    private static final UUID BLE_COMMAND_TO_CAR_READY = new UUID(2109598557607576768L, -5335411015272933570L);
    static final UUID BLE_COMMAND_TO_CAR = new UUID(2109598553312609472L, -5335411015272933570L);
    static final UUID BLE_STATUS_APP = new UUID(2109598549017642176L, -5335411015272933570L);
    private static final UUID BLE_STATUS_CCORE_BT = new UUID(2109598544722674880L, -5335411015272933570L);
    private static final UUID BLE_STATUS_CCORE_BT_FW_VERSION = new UUID(2109598540427707584L, -5335411015272933570L);
    private static final UUID BLE_STATUS_CCORE_BT_HW_VERSION = new UUID(2109598536132740288L, -5335411015272933570L);

    /**
     * Descriptor that setCharacteristicNotification fills with the enable or disable notification
     * value and writes to the peripheral.
     */
    private static final UUID BLE_CHARACTERISTIC_DESCRIPTOR = new UUID(0x0000290200001000L, 0x800000805f9b34fbL);


    /**
     * Delays in milliseconds, handed to setBleApiTimeout and from there to Handler.postDelayed.
     */
    private final static long TIMEOUT_READ_CHARACTERISTIC = 5000;
    private final static long TIMEOUT_WRITE_CHARACTERISTIC = 5000;
    private final static long TIMEOUT_DISCOVER_SERVICES = 5000;
    private final static long TIMEOUT_WRITE_DESCRIPTOR = 5000;

    private Context context;

    /**
     * Static, so one cache is shared by all instances. Lookups and replacements lock on the class
     * object; extractCharacteristics fills it and clear empties it.
     */
    private static List<BluetoothGattCharacteristic> gattCharacteristics =
            new ArrayList<>();
    private final Logger logger;
    private BluetoothGatt bluetoothGatt = null;
    private BleLayerPacketQueue bleLayerPacketQueue;
    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that builds this
     * object, and the timeout runnable runs on that thread.
     */
    private Handler bleApiTimeoutHandler = new Handler();
    /**
     * Runs only if a GATT request armed the timeout and no completion callback cancelled it within
     * the delay.
     */
    private Runnable runOnTimeout = new Runnable() {
        @Override
        public void run() {
            logger.e(TAG, "Android BLE API timeout occurred.");
            broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
        }
    };
    private boolean appLayerConnected = false;
    /**
     * Packet being processed, or null when idle. It stays in place while a GATT callback is
     * awaited, and handleBLECommand takes the next packet from the queue only when this is null or
     * in state SUCCESS.
     */
    private BleLayerPacket actualCommand = null;
    private CCore_Command_Handler cCore_command_handler;
    private CCore_BT_Command_Handler cCore_bt_command_handler;
    private CCBT_State_Changed_Handler ccbt_state_changed_handler;
    /**
     * Handed to each TransportLayerPacket built from data read from BLE_COMMAND_FROM_CAR.
     */
    private final Runnable runOnInvalidIncVal;
    public static final String ACTION_NEW_CCORE_COMMAND = "ch.landerel.carsharing.ACTION_NEW_CCORE_COMMAND",
            ACTION_NEW_CCOREBT_COMMAND = "ch.landerel.carsharing.ACTION_NEW_CCOREBT_COMMAND",
            ACTION_NEW_TRANSACTION_TO_CCOM = "ch.landerel.carsharing.ACTION_NEW_TRANSACTION_TO_CCOM",
            EXTRA_PAYLOAD = "ch.landerel.carsharing.EXTRA_PAYLOAD";


    /**
     * Attaching to the queue at the end means later changes to the queue reach update, which
     * drives handleBLECommand.
     */
    BleLayerPacketHandler(Context context, CCore_Command_Handler cCore_command_handler,
            CCore_BT_Command_Handler cCore_bt_command_handler,
                          CCBT_State_Changed_Handler ccbt_state_changed_handler,
                          Runnable runOnInvalidIncVal) {
        this.runOnInvalidIncVal = runOnInvalidIncVal;
        this.context = context;
        logger = Logger.getDefault();
        bleLayerPacketQueue = new BleLayerPacketQueue(this.context);
        this.cCore_command_handler = cCore_command_handler;
        this.cCore_bt_command_handler = cCore_bt_command_handler;
        this.ccbt_state_changed_handler = ccbt_state_changed_handler;
        bleLayerPacketQueue.attach(this);
    }

    private void broadcastUpdate(final String action) {
        broadcastUpdate(new Intent(action));
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this app process.
     */
    private void broadcastUpdate(final Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Swaps the cached entry with the same UUID for the object the callback delivered, so later
     * getCharacteristic calls see the latest value. The break is required because the list is
     * changed during the for-each loop, and going on iterating would throw
     * ConcurrentModificationException. A UUID not in the cache is ignored rather than added.
     */
    private static void updateLocalCharacteristic(BluetoothGattCharacteristic updatedCharacteristic) {
        synchronized (BleLayerPacketHandler.class) {
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                if (updatedCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    gattCharacteristics.remove(characteristic);
                    gattCharacteristics.add(updatedCharacteristic);
                    Logger.getDefault().i(TAG, "Characteristic updated");
                    break;
                }
            }
        }
    }

    public boolean isAppLayerConnected() {
        return appLayerConnected;
    }

    /**
     * Counts the packet in flight on top of the queued ones unless it has already succeeded. For
     * example, 3 queued packets and a current packet in IN_PROGRESS give 4, while the same queue
     * with a SUCCESS packet gives 3.
     */
    public int getQueueLength() {
        if (actualCommand == null) {
            return bleLayerPacketQueue.size();
        }
        if (actualCommand.state == BleLayerPacket.State.SUCCESS) {
            return bleLayerPacketQueue.size();
        }
        return bleLayerPacketQueue.size() + 1;
    }

    /**
     * clear runs before discovery so characteristics and packets from an earlier connection are
     * dropped. The result of discoverServices is only logged. The timeout is armed afterwards, and
     * onServicesDiscovered cancels it.
     */
    void start(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        appLayerConnected = false;
        clear();
        logger.i(TAG, "Attempting to start service discovery:" +
                this.bluetoothGatt.discoverServices());
        setBleApiTimeout(TIMEOUT_DISCOVER_SERVICES);
    }

    @Nullable
    private static BluetoothGattCharacteristic getCharacteristic(UUID characteristicUUID) {
        synchronized (BleLayerPacketHandler.class) {
            if (gattCharacteristics != null) {
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    if (characteristicUUID.equals(characteristic.getUuid())) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cancels the discovery timeout first. The GATT object passed in replaces the stored one even
     * when they differ; the mismatch is only logged.
     */
    void onServicesDiscovered(BluetoothGatt gatt) {
        setBleApiTimeout(0);
        logger.i(TAG, "start reading characteristics");
        if (bluetoothGatt != gatt) {
            logger.e(TAG, "Received new BluetoothGatt in callback!!!");
        }
        bluetoothGatt = gatt;
        extractCharacteristics(bluetoothGatt.getServices());
    }

    /**
     * Handles notifications, so it does not touch the timeout. A nonzero from-car ready flag
     * queues a READ_FROM_CCBT packet, and a status change goes to the state handler.
     * handleBLECommand then runs so a waiting or newly queued packet can start.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        updateLocalCharacteristic(characteristic);
        if (BLE_COMMAND_FROM_CAR_READY.equals(characteristic.getUuid())) {
            if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) > 0) {
                bleLayerPacketQueue.add(new BleLayerPacket(BleLayerPacket.Command.READ_FROM_CCBT, null), true);
            }
        } else if (characteristic.getUuid().equals(BLE_STATUS_CCORE_BT)) {
            ccbt_state_changed_handler.handleCCBTStateChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }
        handleBLECommand();
    }

    /**
     * Completion of a characteristic write. For WRITE_TO_CCBT the states run NEW, then IN_PROGRESS
     * while the payload is written, then WROTE_CMD when this callback arrives. handleBLECommand
     * then writes 1 to the to-car ready flag and sets WRITING_ACK, and the second callback marks
     * SUCCESS so the next packet is taken.
     */
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        setBleApiTimeout(0);
        updateLocalCharacteristic(characteristic);
        if (actualCommand != null) {
            switch (actualCommand.command) {
                case READ_FROM_CCBT:
                    actualCommand.state = BleLayerPacket.State.SUCCESS;
                    // For READ_FROM_CCBT this callback follows the write of 0 to the ready flag;
                    // if the reported value is still above 0, another read packet is queued.
                    if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) > 0) {
                        bleLayerPacketQueue.add(new BleLayerPacket(BleLayerPacket.Command.READ_FROM_CCBT, null), true);
                    }
                    break;
                case WRITE_TO_CCBT:
                    if (actualCommand.state == BleLayerPacket.State.IN_PROGRESS) {
                        //command was written, wrap up move on with ack of command
                        actualCommand.state = BleLayerPacket.State.WROTE_CMD;
                    } else if (actualCommand.state == BleLayerPacket.State.WRITING_ACK) {
                        //already wrote ack of command to CCBT. move on, write is success
                        actualCommand.state = BleLayerPacket.State.SUCCESS;
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    actualCommand.state = BleLayerPacket.State.SUCCESS;
                    break;
                default:
                    break;
            }
            handleBLECommand();
        } else {
            logger.i(TAG, "Actual command was null");
        }
    }

    /**
     * Completion of a characteristic read: it cancels the timeout, refreshes the cache, forwards
     * status reads to the state handler, and then advances the current packet.
     */
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        setBleApiTimeout(0);
        updateLocalCharacteristic(characteristic);
        if (characteristic.getUuid().equals(BLE_STATUS_CCORE_BT)) {
            ccbt_state_changed_handler.handleCCBTStateChanged(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }
        if (actualCommand != null) {
            switch (actualCommand.command) {
                case READ_FROM_CCBT:
                    if (BLE_COMMAND_FROM_CAR.equals(characteristic.getUuid())) {
                        // Only a read of BLE_COMMAND_FROM_CAR finishes a READ_FROM_CCBT packet. A
                        // read of another characteristic leaves the state at IN_PROGRESS, so the
                        // following handleBLECommand call does nothing and the packet waits.
                        TransportLayerPacket tp = new TransportLayerPacket(characteristic.getValue(), runOnInvalidIncVal);
                        if (AppLayerPacketLanderelProtokoll2Helper.IsForCApp(tp.getProto())) {
                            logger.i(TAG, "AppLayerCommand from CCore to App, calling CCApplicationLayerHandler...");
                            Intent intent = new Intent(ACTION_NEW_CCORE_COMMAND);
                            // protocol 205 (the key exchange answer) carries an unencrypted payload
                            intent.putExtra(EXTRA_PAYLOAD, (tp.getProto() == AppLayerPacketLanderelProtokoll2Helper.PROTO_205.PROTO ? tp.getPayload() : decrypt(tp.getPayload())));
                            broadcastUpdate(intent);
                        } else {
                            logger.i(TAG, "AppLayerCommand from CCore to Ccom...");
                        }
                        // Set whether or not the packet was meant for the app, so the next
                        // handleBLECommand writes the 0 acknowledgement to the from-car ready
                        // flag.
                        actualCommand.state = BleLayerPacket.State.WROTE_CMD;
                    }
                    break;
                case READ_CHARACTERISTIC:
                    actualCommand.state = BleLayerPacket.State.SUCCESS;
                    break;
                default:
                    break;
            }
            handleBLECommand();
        } else {
            logger.i(TAG, "Actual command was null");
        }
    }

    /**
     * Keeps the leading header in clear text and decrypts the rest. The IV is the first 16 bytes
     * of the SHA-256 hash of the header. For a header of H bytes and an input of H+N bytes, the
     * output is the same header followed by the decrypted form of the N remaining bytes. The input
     * must be at least H bytes long, or the payload array length becomes negative.
     */
    private byte[] decrypt(byte[] appLayerPayload) {
        //decrypt payload
        byte[] header = new byte[AppLayerPacketLanderelProtokoll2Helper.HEADER.LENGTH];
        byte[] payload = new byte[appLayerPayload.length - header.length];
        System.arraycopy(appLayerPayload, header.length, payload, 0, payload.length);
        byte[] iv = new byte[16];
        System.arraycopy(appLayerPayload, 0, header, 0, header.length);
        System.arraycopy(AesHandler.getSHA256Hash(header), 0, iv, 0, iv.length);
        AesHandler aesHandler = new AesHandler(iv, null);
        byte[] decryptedPayload = aesHandler.decrypt(payload);
        byte[] appLayerPayloadDecrypted = new byte[header.length + decryptedPayload.length];
        System.arraycopy(header, 0, appLayerPayloadDecrypted, 0, header.length);
        System.arraycopy(decryptedPayload, 0, appLayerPayloadDecrypted, header.length, decryptedPayload.length);

        return appLayerPayloadDecrypted;
    }

    /**
     * Returns false without arming the timeout when the characteristic is null, no GATT object is
     * set, or Android refuses to start the read. Callers requeue the packet on false. On true the
     * timeout runs until onCharacteristicRead cancels it.
     */
    private Boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            logger.e(TAG, "Characteristic to read was null!!");
            return false;
        } else {
            logger.i(TAG, "reading characteristic " + characteristic.getUuid().toString());
        }
        if (bluetoothGatt == null) {
            logger.w(TAG, "bluetoothGatt not initialized");
            return false;
        }
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            logger.w(TAG, "Could not initialize characteristic read");
            return false;
        }
        setBleApiTimeout(TIMEOUT_READ_CHARACTERISTIC);
        return true;
    }

    /**
     * Writes whatever value the caller has already set on the characteristic; the value is logged
     * as hex first. The result rules and timeout match readCharacteristic, with
     * onCharacteristicWrite cancelling the timeout.
     */
    private Boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            logger.e(TAG, "Characteristic to write was null!!");
            return false;
        } else {
            logger.i(TAG, "writing characteristic " + characteristic.getUuid().toString() +
                    "\nHexValue:\n" + bytesToHex(characteristic.getValue()));
        }
        if (bluetoothGatt == null) {
            logger.w(TAG, "bluetoothGatt not initialized");
            return false;
        }

        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            logger.w(TAG, "Could not initialize characteristic write");
            return false;
        }
        setBleApiTimeout(TIMEOUT_WRITE_CHARACTERISTIC);
        return true;
    }

    @Nullable
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Caches every characteristic of every discovered service. For each one of the two ready flags
     * and the status characteristic that supports notify, it queues SET_NOTIFICATION followed by
     * READ_CHARACTERISTIC, both with the flag false. With a null or empty service list it
     * broadcasts the same action as the timeout and returns without the ready-for-auth broadcast.
     */
    private void extractCharacteristics(List<BluetoothGattService> supportedGattServices) {
        logger.i(TAG, "extracting characteristics");
        if (supportedGattServices == null) {
            logger.e(TAG, "No Gatt services found!!!");
            broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
            return;
        }
        if (supportedGattServices.size() == 0) {
            logger.e(TAG, "0 Gatt services found!!!");
            broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action004");
            return;
        }
        // Loops through available GATT Services.
        for (BluetoothGattService service : supportedGattServices) {
            logger.i(TAG, "found a service");
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                logger.i(TAG, "added characteristic " + characteristic.getUuid().toString());
                logger.i(TAG, "characteristicPermissions: " + characteristic.getPermissions());
                gattCharacteristics.add(characteristic);
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                        (characteristic.getUuid().equals(BLE_COMMAND_FROM_CAR_READY) ||
                                characteristic.getUuid().equals(BLE_COMMAND_TO_CAR_READY) ||
                                characteristic.getUuid().equals(BLE_STATUS_CCORE_BT))) {
                    bleLayerPacketQueue.add(new BleLayerPacket(null, BleLayerPacket.Command.SET_NOTIFICATION, characteristic.getUuid()), false);
                    bleLayerPacketQueue.add(new BleLayerPacket(null, BleLayerPacket.Command.READ_CHARACTERISTIC, characteristic.getUuid()), false);
                }
            }
        }
        // Starts the first queued setup packet. The ready-for-auth broadcast follows straight
        // away, while the setup packets are still running through their callbacks.
        handleBLECommand();
        broadcastUpdate(ACTION_READY_FOR_AUTH);
    }

    /**
     * Works in two steps: notifications are first enabled locally, then the descriptor is written
     * to the peripheral. It returns true only when the descriptor write was accepted, which arms
     * the timeout until onDescriptorWrite finishes the packet. A missing descriptor returns false,
     * and the caller requeues the packet.
     */
    private Boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                  boolean enabled) {
        if (bluetoothGatt == null) {
            logger.w(TAG, "bluetoothGatt not initialized");
            return false;
        }
        logger.i(TAG, "setting notification for " + characteristic.getUuid().toString());
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            logger.e(TAG, "Could not set notification for characteristic!!!");
            return false;
        }
        logger.i(TAG, "Writing characteristic descriptor");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLE_CHARACTERISTIC_DESCRIPTOR);
        if (descriptor != null) {
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            if (bluetoothGatt.writeDescriptor(descriptor)) {
                setBleApiTimeout(TIMEOUT_WRITE_DESCRIPTOR);
                return true;
            }
        } else {
            logger.e(TAG, "Descriptor for characteristic was null!!!");
        }
        return false;
    }

    /**
     * Keeps at most one pending timeout, because every call first removes the previous one. A
     * delay of 0 or less only cancels, which is how each completion callback turns the timeout
     * off.
     */
    private void setBleApiTimeout(long delayMills){
        bleApiTimeoutHandler.removeCallbacks(runOnTimeout);
        if(delayMills > 0){
            logger.i(TAG, "Timeout in "
                    + delayMills + " ms from now");
            bleApiTimeoutHandler.postDelayed(runOnTimeout, delayMills);
        }else{
            logger.i(TAG, "Timeout off");
        }
    }

    /**
     * State machine driven by the queue and by the GATT callbacks, synchronized on this instance.
     * A new packet is taken only when none is current or the current one has succeeded; otherwise
     * the current packet goes on from its state. States with no branch, such as IN_PROGRESS while
     * a callback is awaited, fall through and change nothing. A dropped packet leads to a
     * recursive call so the next one starts at once.
     */
    private synchronized void handleBLECommand() {
        if (actualCommand == null) {
            if ((actualCommand = bleLayerPacketQueue.getNextCommand()) == null) {
                return; //finish current handling
            }
        } else if (actualCommand.state == BleLayerPacket.State.SUCCESS) {
            if ((actualCommand = bleLayerPacketQueue.getNextCommand()) == null) {
                return; //finish current handling
            }
        }
        logger.i(TAG, "---" + "ACT_CMD: " + actualCommand.command + " / State: " + actualCommand.state);
        switch (actualCommand.command) {
            case READ_FROM_CCBT:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------READ_FROM_CCBT------------");
                    BluetoothGattCharacteristic characteristic = getCharacteristic(BLE_COMMAND_FROM_CAR_READY);
                    // Decides from the cached ready flag, which notifications and reads keep
                    // current, rather than reading the flag from the device again.
                    if (characteristic == null || (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) <= 0)) {
                        logger.w(TAG, "should read from CCBT, but CCBT has no more CMD. CMD dropped");
                        actualCommand = null;
                        handleBLECommand();
                    } else {
                        actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                        characteristic = getCharacteristic(BLE_COMMAND_FROM_CAR);
                        if (!readCharacteristic(characteristic)) {
                            logger.w(TAG, "Could not initialize Read cmd from CCBT, re queued cmd.");
                            // After requeueing, the current packet is cleared, and this method
                            // does not call itself here, so the packet is retried on the next call
                            // of handleBLECommand.
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    }
                } else if (actualCommand.state == BleLayerPacket.State.WROTE_CMD) {
                    actualCommand.state = BleLayerPacket.State.WRITING_ACK;
                    BluetoothGattCharacteristic characteristic = getCharacteristic(BLE_COMMAND_FROM_CAR_READY);
                    if (characteristic != null) {
                        // The acknowledgement for a read is writing 0 to the from-car ready flag;
                        // its write callback then marks the packet SUCCESS.
                        characteristic.setValue(0x00, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (!writeCharacteristic(characteristic)) {
                            logger.w(TAG, "Could not write ack for read cmd, dropped cmd.\n" +
                                    "CMD was already handled, only CCBT_RDY_FLAG not set to 0");
                            actualCommand = null;
                            handleBLECommand();
                        }
                    } else {
                        logger.e(TAG, "CMD_FROM_CAR_READY characteristic not found!!");
                    }
                }
                break;
            case WRITE_TO_CCBT:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------WRITE_TO_CCBT------------\nAppLayerCmd: " + actualCommand.getAppLayerCmd());
                    BluetoothGattCharacteristic characteristic = getCharacteristic(BLE_COMMAND_TO_CAR_READY);
                    if (characteristic != null) {
                        // getIntValue returns null when the stored value is too short to hold the
                        // format, which the next check handles.
                        Integer i = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (i != null) {
                            // The payload is written only when the to-car ready flag is exactly 0;
                            // any other value means the peripheral is busy, and the packet is
                            // requeued.
                            if (i == 0x00) {
                                actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                                characteristic = getCharacteristic(actualCommand.characteristicUUID);
                                if (characteristic != null) {
                                    characteristic.setValue(actualCommand.getCharacteristicValue());
                                    if (!writeCharacteristic(characteristic)) {
                                        logger.w(TAG, "Could not initialize write cmd to CCBT, re queued cmd.");
                                        bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                                        actualCommand = null;
                                    }
                                }
                            } else {
                                logger.e(TAG, "should write to CCBT, but CCBT is not ready. re queued cmd.---");
                                bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                                actualCommand = null;
                            }
                        } else {
                            logger.e(TAG, "should write to CCBT, but could not read CCBT int val. re queued cmd.");
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    } else {
                        logger.e(TAG, "should write to CCBT, but could not read CCBT ready flag. re queued cmd.");
                        bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                        actualCommand = null;
                    }
                } else if (actualCommand.state == BleLayerPacket.State.WROTE_CMD) {
                    actualCommand.state = BleLayerPacket.State.WRITING_ACK;
                    BluetoothGattCharacteristic characteristic = getCharacteristic(BLE_COMMAND_TO_CAR_READY);
                    if (characteristic != null) {
                        // After the payload is written, setting the to-car ready flag to 1 is the
                        // acknowledgement; its write callback moves WRITING_ACK to SUCCESS.
                        characteristic.setValue(0x01, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (!writeCharacteristic(characteristic)) {
                            logger.w(TAG, "Could not write ack for write cmd, re queued cmd.");
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    } else {
                        logger.e(TAG, "CMD_TO_CAR_READY characteristic not found!!");
                    }
                }
                break;
            case WRITE_CHARACTERISTIC:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------WRITE_CHARACTERISTIC------------");
                    BluetoothGattCharacteristic characteristic = getCharacteristic(actualCommand.characteristicUUID);
                    if (characteristic == null) {
                        logger.e(TAG, "Cannot write unknown characteristic!! AppLayerCommand dropped.");
                        actualCommand = null;
                        handleBLECommand();
                    } else {
                        actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                        characteristic.setValue(actualCommand.getCharacteristicValue());
                        if (!writeCharacteristic(characteristic)) {
                            logger.w(TAG, "Could not initialize Read characteristic, re queued cmd.");
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    }
                }
                break;
            case READ_CHARACTERISTIC:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------READ_CHARACTERISTIC------------");
                    BluetoothGattCharacteristic characteristic = getCharacteristic(actualCommand.characteristicUUID);
                    if (characteristic == null) {
                        logger.e(TAG, "Cannot read unknown characteristic!! AppLayerCommand dropped.");
                        actualCommand = null;
                        handleBLECommand();
                    } else {
                        actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                        if (!readCharacteristic(characteristic)) {
                            logger.w(TAG, "Could not initialize Read characteristic, re queued cmd.");
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------SET_NOTIFICATION------------");
                    BluetoothGattCharacteristic characteristic = getCharacteristic(actualCommand.characteristicUUID);
                    if (characteristic == null) {
                        logger.e(TAG, "Cannot set notification for unknown characteristic! Dropping command");
                        actualCommand = null;
                        handleBLECommand();
                    } else {
                        actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                        if (!setCharacteristicNotification(characteristic, true)) {
                            logger.w(TAG, "Could not initialize setNotification, re queued cmd.");
                            bleLayerPacketQueue.reQueueActualCommand(actualCommand);
                            actualCommand = null;
                        }
                    }
                }
                break;
            // Needs no GATT call, so it succeeds at once, sets the connected flag, and recurses to
            // start the next packet.
            case APP_LAYER_CONNECTED:
                logger.i(TAG, "------------App layer connected------------");
                broadcastUpdate("ch.landerel.carsharing.ACTION_APP_LAYER_CONNECTED");
                actualCommand.state = BleLayerPacket.State.SUCCESS;
                appLayerConnected = true;
                handleBLECommand();
                break;
            case DISCONNECT:
                logger.i(TAG, "----------------Disconnect-----------------");
                // The packet's state is left unchanged here, so it remains the current packet.
                broadcastUpdate("ch.landerel.carsharing.ccorebtlib.action005");
                break;
            case READ_RSSI:
                if (actualCommand.state == BleLayerPacket.State.NEW) {
                    logger.i(TAG, "------------READ_RSSI-------------------");
                    actualCommand.state = BleLayerPacket.State.IN_PROGRESS;
                    // The RSSI comes back through onReadRemoteRssi. This request does not arm the
                    // timeout.
                    bluetoothGatt.readRemoteRssi();
                }
                break;
            // Unknown commands are dropped, and the recursion moves on to the next packet.
            default:
                logger.e(TAG, "Not handled command: " + actualCommand.command + "\nAppLayerCommand dropped");
                actualCommand = null;
                handleBLECommand();
                break;
        }
    }

    /**
     * Completion of the descriptor write started by setCharacteristicNotification, the only step
     * that finishes a SET_NOTIFICATION packet.
     */
    void onDescriptorWrite(){
        setBleApiTimeout(0);
        //set notification on BLE chip
        if (actualCommand != null && actualCommand.command == BleLayerPacket.Command.SET_NOTIFICATION) {
            actualCommand.state = BleLayerPacket.State.SUCCESS;
        }
        handleBLECommand();
    }

    /**
     * Broadcasts the RSSI only when a READ_RSSI packet is waiting for it; in every case
     * handleBLECommand runs afterwards.
     */
    void onReadRemoteRssi(int rssi){
        Intent intent;
        if (actualCommand != null && actualCommand.command == BleLayerPacket.Command.READ_RSSI
                && actualCommand.state == BleLayerPacket.State.IN_PROGRESS) {
            intent = new Intent("ch.landerel.carsharing.ACTION_TRIP_DETAILS");
            intent.putExtra("ch.landerel.carsharing.EXTRA_RSSI", rssi);
            broadcastUpdate(intent);
            actualCommand.state = BleLayerPacket.State.SUCCESS;
        } else {
            logger.e(TAG, "onReadRemoteRssi act cmd was wrong or not in progress...");
        }
        handleBLECommand();
    }

    //IMPORTANT, setCharacteristicNotification does NOT call onCharacteristicWrite!!

    void clear() {
        // Cancels the timeout, empties the shared cache and the queue, and drops the current
        // packet. GATT callbacks that arrive later find no current packet and only log.
        setBleApiTimeout(0);
        gattCharacteristics.clear();
        bleLayerPacketQueue.clear();
        actualCommand = null;
    }

    @Override
    public void update(Observable observable, Object arg) {
        logger.i(TAG, "Received update, handling command...");
        handleBLECommand();
    }

    /**
     * Synchronized on this instance like handleBLECommand. It does not call handleBLECommand
     * itself; processing resumes through update when the queue notifies.
     */
    synchronized void enqueueItem(BleLayerPacket data, boolean wasFromCCBT) {
        bleLayerPacketQueue.add(data, wasFromCCBT);
    }
}
