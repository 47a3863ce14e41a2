package ch.landerel.memdump.struct;

import io.kaitai.struct.KaitaiStream;
import io.kaitai.struct.KaitaiStruct;

/**
 * Opaque Kaitai type pin of the memdump .ksy files: a PIN as u2, little endian.
 */
public class Pin extends KaitaiStruct implements IPin {
    private final int pin;

    public Pin(KaitaiStream _io) {
        super(_io);
        pin = _io.readU2le();
    }

    public void _fetchInstances() {}

    @Override public int pin() { return pin; }
}
