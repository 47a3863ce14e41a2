package ch.landerel.memdump;

import ch.landerel.memdump.struct.Memdump004;
import ch.landerel.memdump.struct.Memdump005;

import io.kaitai.struct.ByteBufferKaitaiStream;
import io.kaitai.struct.KaitaiStruct;

import java.util.List;

/**
 * A car's memory dump: a version byte, then typed groups. Version 4 is read with the layout of
 * memdump_004.ksy, every other version with memdump_005.ksy. The groups are parsed on first use,
 * so the version of a dump in another layout can still be read and refused.
 */
public class Memdump {
    private final byte[] bytes;
    private List<? extends KaitaiStruct> types;

    private Memdump(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Each int holds one byte, 0 to 255. An empty dump has no version and is refused.
     */
    public static Memdump parse(int[] rawMemdump) throws Exception {
        if (rawMemdump == null || rawMemdump.length == 0) throw new Exception("Memdump is empty.");
        byte[] bytes = new byte[rawMemdump.length];
        for (int i = 0; i < rawMemdump.length; i++) bytes[i] = (byte) rawMemdump[i];
        return new Memdump(bytes);
    }

    public int version() { return bytes[0] & 0xFF; }

    /**
     * The groups in dump order, each a struct.Memdump00x.Type with its type id and data.
     */
    public List<? extends KaitaiStruct> types() {
        if (types == null) {
            ByteBufferKaitaiStream io = new ByteBufferKaitaiStream(bytes);
            types = (version() == 4) ? new Memdump004(io).types() : new Memdump005(io).types();
        }
        return types;
    }

    /**
     * The data of the first group of the given struct class, or null if the dump has none.
     */
    public <T> T type(Class<T> typeClass) throws Exception {
        for (KaitaiStruct type: types()) {
            Object data = type.getClass().getMethod("data").invoke(type);
            if (typeClass.isInstance(data)) return typeClass.cast(data);
        }
        return null;
    }
}
