package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

/**
 * The folder of lost nodes (id 9): its children are the nodes whose parent is missing.
 */
public class LostFoundNode extends SystemNode {

    public LostFoundNode(NodeRecord record) {
        super(record);
    }

    @Override
    public double[] getChildren() {
        return MtdEngine.cache().nodes().getLostNodes();
    }
}
