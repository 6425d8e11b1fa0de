package inform.common;

/**
 * An owner of names that must be unique among its items.
 */
public interface UniqueStrings {

    /**
     * @return the value when it was accepted and registered, otherwise ""
     */
    String addUniqueString(String value);

    boolean canAddUniqueString(String value);
}
