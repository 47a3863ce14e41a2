/*
 * Parses a raw dump and wraps it by format version: 1 to 3 throw, 4 gets Memdump004Adapter, any
 * other value (even 0 or negative) gets Memdump005Adapter.
 */
package ch.landerel.ccorebtlib.proto203;

public class MemdumpFactory {
    public static Memdump parse(int[] rawMemdump) throws Exception {
        ch.landerel.memdump.Memdump memdump = ch.landerel.memdump.Memdump.parse(rawMemdump);
        switch (memdump.version()) {
            case 1:
            case 2:
            case 3: throw new Exception(String.format("Memdump version must be >= 4. Was %d.", memdump.version()));
            case 4: return new Memdump004Adapter(memdump);
            default: return new Memdump005Adapter(memdump);
        }
    }
}
