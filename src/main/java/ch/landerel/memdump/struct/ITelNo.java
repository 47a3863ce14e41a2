package ch.landerel.memdump.struct;

/**
 * A telephone number, as its digits.
 */
public interface ITelNo {
    String digits();
}
