package ch.landerel.ccorebtlib;

import java.util.Arrays;

/**
 * Builds and reads the app-layer packets of protocol 2. Every packet starts with a 16-byte
 * plaintext header: [0] proto, [1..2] organisation (uint16 LE), [3..6] car id (uint32 LE),
 * [7..10] request id, [11] the first CREATE argument, [12..15] the CRC (zero until FILL_CHECKSUM).
 * Organisation and car id are given as decimal strings. The getters read a whole packet, header
 * included, and give -1 or an empty array where the packet is too short.
 */
class AppLayerPacketLanderelProtokoll2Helper {

    /** A test packet from the car starts with these bytes. */
    static final byte[] TEST_PACKET_START = {(byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};

    /** The car answers with the odd protocols: 201 to 200, 203 to 202, 205 to 204. */
    static boolean IsForCApp(int proto) {
        return proto == PROTO_201.PROTO || proto == PROTO_203.PROTO || proto == PROTO_205.PROTO;
    }

    private static int u1(byte[] raw, int index) {
        return (raw != null && index < raw.length) ? raw[index] & 0xFF : -1;
    }

    private static byte[] bytes(byte[] raw, int from, int length) {
        if (raw == null || from >= raw.length) return new byte[0];
        return Arrays.copyOfRange(raw, from, Math.min(raw.length, from + length));
    }

    static class HEADER {
        static final int LENGTH = 16;
        static final byte[] BYTEWISE_TEMPLATE = new byte[LENGTH];

        /** INVALID_INPUT for a missing packet. */
        static int GetProto(byte[] raw) {
            return (raw == null || raw.length == 0) ? TransportLayerPacket.INVALID_INPUT : raw[0] & 0xFF;
        }

        static byte[] Get_Request_ID(byte[] raw) {
            return bytes(raw, 7, 4);
        }

        /** Writes the 4 CRC bytes into 12..15 of raw and returns raw. */
        static byte[] FILL_CHECKSUM(byte[] raw, byte[] crc) {
            System.arraycopy(crc, 0, raw, 12, 4);
            return raw;
        }

        /** A zeroed packet of the given length with the header filled in. */
        static byte[] CREATE(int proto, int arg0, String organisation, String carId, byte[] requestID, int length) {
            byte[] raw = new byte[length];
            System.arraycopy(BYTEWISE_TEMPLATE, 0, raw, 0, LENGTH);
            int org = Integer.parseInt(organisation);
            long car = Long.parseLong(carId);
            raw[0] = (byte) proto;
            raw[1] = (byte) org;
            raw[2] = (byte) (org >> 8);
            for (int i = 0; i < 4; i++) raw[3 + i] = (byte) (car >> (8 * i));
            if (requestID != null) System.arraycopy(requestID, 0, raw, 7, 4);
            raw[11] = (byte) arg0;
            return raw;
        }
    }

    /** Remote function to the car: [16] function number (19 login, 16 logout, 17 end reservation). */
    static class PROTO_200 {
        static final int PROTO = 200;

        static byte[] CREATE(int arg0, int remoteFunctionNr, String organisation, String carId, byte[] requestID) {
            byte[] raw = HEADER.CREATE(PROTO, arg0, organisation, carId, requestID, 17);
            raw[16] = (byte) remoteFunctionNr;
            return raw;
        }
    }

    /** Answer to 200: [16] function number, [17] result code (0 ok). */
    static class PROTO_201 {
        static final int PROTO = 201;

        static byte[] Get_Request_ID(byte[] raw) { return HEADER.Get_Request_ID(raw); }

        static int GetRemoteFunctionNr(byte[] raw) { return u1(raw, 16); }

        static int GetRemoteFuncParameter1Byte(byte[] raw) { return u1(raw, 17); }
    }

    /**
     * Memdump request to the car: [16] mode (1 subscribe, 0 once), [17] number of groups, [18..]
     * the group ids.
     */
    static class PROTO_202 {
        static final int PROTO = 202;

        static byte[] CREATE(int arg0, int mode, int nrOfGroups, byte[] groupIds, String organisation, String carId, byte[] requestID) {
            byte[] raw = HEADER.CREATE(PROTO, arg0, organisation, carId, requestID, 18 + nrOfGroups);
            raw[16] = (byte) mode;
            raw[17] = (byte) nrOfGroups;
            if (groupIds != null) System.arraycopy(groupIds, 0, raw, 18, nrOfGroups);
            return raw;
        }
    }

    /** Memdump answer: [16..17] its length N (LE), [18..] the memdump. */
    static class PROTO_203 {
        static final int PROTO = 203;

        static byte[] Get_Request_ID(byte[] raw) { return HEADER.Get_Request_ID(raw); }

        static int Get_Number_Of_Bytes(byte[] raw) {
            int low = u1(raw, 16), high = u1(raw, 17);
            return (low < 0 || high < 0) ? -1 : low | (high << 8);
        }

        static byte[] Get_Memdump_Data(byte[] raw) { return bytes(raw, 18, Math.max(0, Get_Number_Of_Bytes(raw))); }
    }

    /**
     * Key exchange to the car, not encrypted: [16] function number (1), [17..20] random, [21..84]
     * the app's Ecdh public key (X || Y).
     */
    static class PROTO_204 {
        static final int PROTO = 204;
        private static Ecdh ecdh;

        static synchronized Ecdh getEcdh() {
            if (ecdh == null) ecdh = new Ecdh();
            return ecdh;
        }

        static byte[] CREATE(int arg0, int functionNr, String organisation, String carId, byte[] requestID, byte[] random) {
            byte[] raw = HEADER.CREATE(PROTO, arg0, organisation, carId, requestID, 85);
            raw[16] = (byte) functionNr;
            System.arraycopy(random, 0, raw, 17, 4);
            System.arraycopy(getEcdh().getPublicKeyCCoreFormat(), 0, raw, 21, 64);
            return raw;
        }
    }

    /**
     * Key exchange answer, not encrypted: [16] function number (2), [17..48] hash id, [49..52]
     * random, [53..116] the car's public key (X || Y).
     */
    static class PROTO_205 {
        static final int PROTO = 205;

        static byte[] Get_Request_ID(byte[] raw) { return HEADER.Get_Request_ID(raw); }

        static int GetKeyExchangeFunctionNr(byte[] raw) { return u1(raw, 16); }

        static byte[] GetHashIdAndRandom(byte[] raw) { return bytes(raw, 17, 36); }

        static byte[] GetRandomNumber(byte[] raw) { return bytes(raw, 49, 4); }

        static byte[] GetPublicKey(byte[] raw) { return bytes(raw, 53, 64); }
    }

    /**
     * Templates of the old protocol 86 (140 bytes): [0] 86 and [18] the remote function number;
     * organisation, car id, request id, user id hash and CRC are filled in by the caller.
     */
    private static byte[] oldProtocol86Template(int remoteFunctionNr) {
        byte[] template = new byte[140];
        template[0] = 86;
        template[18] = (byte) remoteFunctionNr;
        return template;
    }

    static class OLD_Protocol86_16 {
        static final byte[] BYTEWISE_TEMPLATE = oldProtocol86Template(16);
    }

    static class OLD_Protocol86_17 {
        static final byte[] BYTEWISE_TEMPLATE = oldProtocol86Template(17);
    }

    static class OLD_Protocol86_19 {
        static final byte[] BYTEWISE_TEMPLATE = oldProtocol86Template(19);
    }
}
