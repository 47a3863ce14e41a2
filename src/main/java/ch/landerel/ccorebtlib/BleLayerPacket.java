package ch.landerel.ccorebtlib;

import android.support.annotation.Nullable;

import java.util.UUID;

class BleLayerPacket {

    enum Command {
        INVALID,
        READ_FROM_CCBT,
        WRITE_TO_CCBT,
        SET_NOTIFICATION,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        APP_LAYER_CONNECTED,
        READ_RSSI,
        DISCONNECT
    }

    enum State {
        NEW,
        IN_PROGRESS,
        WROTE_CMD,
        WRITING_ACK,
        SUCCESS
    }

    private static final String TAG = "BleLayerPacket";
    private final Logger logger = Logger.getDefault();

    private final AppLayerPacket.AppLayerCommand appLayerCmd;
    private TransportLayerPacket transportLayerPacket = null;
    public Command command = Command.INVALID;
    UUID characteristicUUID = null;
    private byte[] characteristicValue = null;
    State state = State.NEW;

    private long timeoutMS = 0;

    /**
     * Constructor (packet with payload)
     *
     * @param command The command
     * @param value   The value
     */
    private BleLayerPacket(Command command, byte[] value, AppLayerPacket.AppLayerCommand appLayerCmd) {
        this(appLayerCmd, command, getUuidForCmd(command), value);
    }

    /**
     * Constructor (minimal packet without payload)
     *
     * @param command The command
     */
    BleLayerPacket(Command command, AppLayerPacket.AppLayerCommand appLayerCmd) {
        this(appLayerCmd, command, getUuidForCmd(command), null);
    }

    /**
     * Constructor (packet without payload, but with custom UUID)
     *
     * @param command         The command
     * @param characteristicUUID The custom characteristic UUID
     */
    BleLayerPacket(AppLayerPacket.AppLayerCommand appLayerCmd, Command command, UUID characteristicUUID) {
        this.appLayerCmd = appLayerCmd;
        this.command = command;
        this.characteristicUUID = characteristicUUID;
        this.characteristicValue = null;
        this.state = State.NEW;
    }

    /**
     * Constructor (packet with payload and custom UUID)
     *
     * @param command         The command
     * @param characteristicUUID The custom characteristic UUID
     * @param value           The value
     */
    BleLayerPacket(AppLayerPacket.AppLayerCommand appLayerCmd, Command command, UUID characteristicUUID, byte[] value) {
        this.appLayerCmd = appLayerCmd;
        this.command = command;
        this.characteristicUUID = characteristicUUID;
        this.characteristicValue = value;
        this.state = State.NEW;
    }

    /**
     * Constructor for write packets
     *
     * @param command                The command
     * @param transportLayerPacket  The transport layer packet
     */
    BleLayerPacket(Command command, TransportLayerPacket transportLayerPacket, AppLayerPacket.AppLayerCommand appLayerCmd) {
        this.appLayerCmd = appLayerCmd;
        this.command = command;
        this.characteristicUUID = getUuidForCmd(command);
        this.transportLayerPacket = transportLayerPacket;
    }

    /**
     * Constructor for read packets
     * @param command Command to read
     * @param timeoutMS timeout time in ms
     * @param appLayerCmd Corresponding app layer command
     */
    BleLayerPacket(Command command, long timeoutMS, AppLayerPacket.AppLayerCommand appLayerCmd) {
        this.command = command;
        this.characteristicUUID = getUuidForCmd(command);
        this.characteristicValue = null;
        this.appLayerCmd = appLayerCmd;
        this.timeoutMS = timeoutMS;
        this.state = State.NEW;
    }

    /**
     * Copy constructor
     * @param blePacket Packet to copy
     */
    BleLayerPacket(BleLayerPacket blePacket) {
        this.command = blePacket.command;
        this.characteristicUUID = blePacket.characteristicUUID;
        this.characteristicValue = blePacket.characteristicValue;
        this.transportLayerPacket = blePacket.transportLayerPacket;
        this.appLayerCmd = blePacket.getAppLayerCmd();
        this.timeoutMS = blePacket.timeoutMS;
        this.state = State.NEW;
    }

    /**
     * Only WRITE_TO_CCBT and READ_FROM_CCBT map to a UUID. Every other command gets null here, so
     * SET_NOTIFICATION and the characteristic commands need a constructor that takes a UUID.
     */
    @Nullable
    private static UUID getUuidForCmd(Command command) {
        switch (command) {
            case WRITE_TO_CCBT:
                return BleLayerPacketHandler.BLE_COMMAND_TO_CAR;
            case READ_FROM_CCBT:
                return BleLayerPacketHandler.BLE_COMMAND_FROM_CAR;
            case INVALID:
            case APP_LAYER_CONNECTED:
            case READ_RSSI:
            case DISCONNECT:
                Logger.getDefault().i(TAG, "No UUID needed for command: " + command);
                return null;
            default:
                Logger.getDefault().i(TAG, "Cannot automatically get UUID for AppLayerCommand: " + command);
                return null;
        }
    }

    public AppLayerPacket.AppLayerCommand getAppLayerCmd() {
        return appLayerCmd;
    }

    /**
     * The first call turns the transport packet into bytes, caches them and drops the transport
     * packet, so later calls return that same cached array and getSize then reports its length.
     */
    public byte[] getCharacteristicValue() {
        if(transportLayerPacket != null) {
            this.characteristicValue = transportLayerPacket.getBytes();
            transportLayerPacket = null;
        }
        return this.characteristicValue;
    }

    /**
     * Returns 0 when there is neither a value nor a transport packet.
     */
    public int getSize() {
        if(characteristicValue != null) {
            return characteristicValue.length;
        } else if(transportLayerPacket != null) {
            return transportLayerPacket.size();
        }
        return 0;
    }
}
