package inform.agent.db;

import inform.agent.mtd.nodes.FindNode;

import java.io.IOException;

/**
 * SQL of saved searches.
 */
public final class SqlGenerator {

    private SqlGenerator() {
    }

    /**
     * @return the root table of the search whose node content this is
     */
    public static double extractRootTableId(byte[] searchNodeContent) throws IOException {
        return new FindNode.Descriptor(searchNodeContent).getRootTableId();
    }
}
