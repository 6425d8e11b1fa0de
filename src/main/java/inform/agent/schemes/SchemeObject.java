package inform.agent.schemes;

import inform.adt.collections.DoubleHash;

/**
 * A record of a scheme document: an object's id and type code, its params (a tagged stream, as
 * the object's class writes it), its order and who changed it last. Types: 116 page, 117
 * primitive, 118 diagram table, 100 property, the others the shapeType of a graphic.
 */
public class SchemeObject implements DoubleHash.Keyed {

    private final double id;
    private final int type;
    private byte[] params = new byte[0];
    private int order = 0;
    private double lastModUser = 0d;
    private double lastModTime = 0d;
    private int revision = 0;

    public SchemeObject(double id, int type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public double key() {
        return id;
    }

    public double getID() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params == null ? new byte[0] : params;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getLastModUser() {
        return lastModUser;
    }

    public void setLastModUser(double lastModUser) {
        this.lastModUser = lastModUser;
    }

    public double getLastModTime() {
        return lastModTime;
    }

    public void setLastModTime(double lastModTime) {
        this.lastModTime = lastModTime;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }
}
