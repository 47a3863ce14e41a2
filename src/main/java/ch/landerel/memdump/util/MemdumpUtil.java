package ch.landerel.memdump.util;

import ch.landerel.memdump.struct.IChipId;
import ch.landerel.memdump.struct.ILocaltimeInSecs;
import ch.landerel.memdump.struct.IPin;
import ch.landerel.memdump.struct.ITelNo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text forms of the memdump's value types.
 */
public class MemdumpUtil {
    /**
     * Eight upper-case hex digits: 0x1A2B gives "00001A2B".
     */
    public static String format(IChipId chipId) { return String.format("%08X", chipId.chipId()); }

    /**
     * Four digits at least: 42 gives "0042".
     */
    public static String format(IPin pin) { return String.format(Locale.ROOT, "%04d", pin.pin()); }

    /**
     * The car's local time as "yyyy-MM-dd HH:mm:ss", not shifted to the phone's time zone.
     */
    public static String format(ILocaltimeInSecs localtime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(localtime.secs() * 1000));
    }

    /**
     * The digits with a leading "+": "41791234567" gives "+41791234567".
     */
    public static String format(ITelNo telNo) { return "+" + telNo.digits(); }
}
