package inform.agent.schemes.effects;

/**
 * Edges faded over the given size (mm).
 */
public class SoftEdges {
    public final double size;

    public SoftEdges(double size) {
        this.size = size;
    }

    public boolean hasEffect() {
        return size > 0d;
    }
}
