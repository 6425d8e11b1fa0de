package inform.agent.schemes.effects;

import java.awt.Color;

/**
 * A glow of the given colour and size (mm) around the outline; transparency in percent.
 */
public class Glow {
    public final Color color;
    public final double size;
    public final int transparency;

    public Glow(Color color, double size, int transparency) {
        this.color = color;
        this.size = size;
        this.transparency = transparency;
    }

    public boolean hasEffect() {
        return size > 0d;
    }
}
