package inform.agent.db;

/**
 * A field of a table node: its id, its column name (ident) and its caption.
 */
public class FieldDescriptor {

    private final int id;
    private String ident;
    private String caption;

    FieldDescriptor(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    public String getIdent() {
        return ident;
    }

    public String getCaption() {
        return caption;
    }

    void setIdent(String ident) {
        this.ident = ident;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }
}
