package ch.landerel.memdump.struct;

/**
 * A chip id of an accessory (fuel card, key), read as an unsigned number.
 */
public interface IChipId {
    long chipId();
}
