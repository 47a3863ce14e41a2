package ch.landerel.memdump.struct;

/**
 * A point in time as the car's local time, in seconds since 1970-01-01 00:00:00.
 */
public interface ILocaltimeInSecs {
    long secs();
}
