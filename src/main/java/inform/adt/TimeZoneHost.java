package inform.adt;

/**
 * Gives the offset of a time zone from UTC, in seconds east of UTC.
 */
public interface TimeZoneHost {

    int getTimeZoneOffset();
}
