package inform.adt;

import java.util.TimeZone;

/**
 * Dates as doubles: days since 1899-12-30 00:00 with the time of day as the fraction, in the
 * server's local time.
 */
public final class DateTime {

    public static final double UNIX_EPOCH = 25569.0;
    public static final double MS_PER_DAY = 86400000.0;

    private DateTime() {
    }

    public static double currentDateTime() {
        return fromUnixTime(System.currentTimeMillis());
    }

    public static double fromUnixTime(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis)) / MS_PER_DAY + UNIX_EPOCH;
    }

    /**
     * @return the offset of the server's time zone from UTC now, in seconds east of UTC
     */
    public static int serverZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
