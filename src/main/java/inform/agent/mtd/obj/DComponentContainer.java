package inform.agent.mtd.obj;

/**
 * What holds the components of a form and its datamodel, so that references by id resolve.
 */
public interface DComponentContainer {

    DDatasource findDatasource(int uid);

    DParameter findParameter(int id);
}
