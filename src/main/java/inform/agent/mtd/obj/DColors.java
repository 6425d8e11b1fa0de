/*
 * Pairs 16 colour names with their values: VALUES and NAMES run parallel by index, so index 9
 * pairs "red" with 0x0000FF, whose FF sits in the RR byte.
 */
package inform.agent.mtd.obj;

/**
 * Named colours (0x00BBGGRR).
 */
public final class DColors {

    private DColors() {
    }

    public static final int[] VALUES = {0x000000, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000,
        0x808080, 0xC0C0C0, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF};
    public static final String[] NAMES = {"black", "maroon", "green", "olive", "navy", "purple", "teal",
        "gray", "silver", "red", "lime", "yellow", "blue", "fuchsia", "aqua", "white"};
}
