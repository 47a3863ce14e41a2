package ch.landerel.memdump.struct;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

/**
 * Opaque Kaitai type chip_id_short of the memdump .ksy files: a chip id as u4, little endian.
 */
public class ChipIdShort extends KaitaiStruct implements IChipId {
    private final long chipId;

    public ChipIdShort(KaitaiStream _io) {
        super(_io);
        chipId = _io.readU4le();
    }

    public void _fetchInstances() {}

    @Override public long chipId() { return chipId; }
}
