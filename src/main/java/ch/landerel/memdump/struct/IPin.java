package ch.landerel.memdump.struct;

/**
 * A PIN code, read as an unsigned number.
 */
public interface IPin {
    int pin();
}
