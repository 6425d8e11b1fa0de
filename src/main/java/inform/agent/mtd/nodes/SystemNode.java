package inform.agent.mtd.nodes;

import inform.agent.mtd.NodeRecord;

/**
 * A node of fixed id that the program itself relies on: the root 0, the server node 2, lost+found 9.
 */
public class SystemNode extends BasicNode {

    public SystemNode(NodeRecord record) {
        super(record);
    }
}
