package inform.agent.schemes.effects;

/**
 * A mirror image below the object: transparency and size in percent, blur and distance in mm.
 */
public class Reflection {
    public final int transparency;
    public final int size;
    public final double blur;
    public final double distance;

    public Reflection(int transparency, int size, double blur, double distance) {
        this.transparency = transparency;
        this.size = size;
        this.blur = blur;
        this.distance = distance;
    }

    public boolean hasEffect() {
        return size > 0;
    }
}
