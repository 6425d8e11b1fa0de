package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;

/**
 * A saved search (node type 13): its content is the tagged binary that DSearch writes.
 */
public class FindNode extends BasicNode {

    public static final int NODE_TYPE = 13;

    public FindNode(NodeRecord record) {
        super(record);
    }

    /**
     * What other searches need of this one: its root table (tag 151) and its input parameters
     * (the stream of tag 153).
     */
    public static class Descriptor {

        private double rootTableId;
        private byte[] inputParams = new byte[0];

        public Descriptor(byte[] content) throws IOException {
            TaggedReader in = new TaggedReader(content);
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TaggedReader.NODE_ID_TAG:
                        rootTableId = in.getDouble();
                        break;
                    case 153:
                        inputParams = in.getSubStreamData();
                        break;
                }
            }
        }

        public double getRootTableId() {
            return rootTableId;
        }

        public byte[] getInputParams() {
            return inputParams;
        }
    }

    public Descriptor getDescriptor() {
        if (descriptor == null) {
            try {
                descriptor = new Descriptor(getContent());
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }
        return descriptor;
    }

    private Descriptor descriptor;
}
