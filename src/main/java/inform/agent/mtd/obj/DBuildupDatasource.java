package inform.agent.mtd.obj;

/**
 * A datasource of node type 5.
 */
public class DBuildupDatasource extends DDatasource {

    public DBuildupDatasource(DProperty object, DDatamodelNode parent) {
        super(object, 5, parent);
    }
}
