package inform.agent.mtd;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * For tests: starts MtdEngine on a fresh in-memory database holding the given nodes beside the
 * root 0 and the server node 2 (a given node 2 replaces it).
 */
public final class TestMtd {

    private static int count;

    public interface Content {
        void write(TaggedWriter out) throws IOException;
    }

    private TestMtd() {
    }

    public static MtdCache start(NodeRecord... nodes) throws Exception {
        Ini.DbUrl = "jdbc:h2:mem:mtd" + (++count) + ";DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(Ini.DbUrl, Ini.DbUser, Ini.DbPassword)) {
            MtdCache.createSchema(c);
            for (NodeRecord node : nodes) {
                node.save(c);
            }
        }
        return MtdEngine.start();
    }

    public static NodeRecord node(double id, double parentId, int type, String name, byte[] content) {
        NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(id);
        record.setParentId(parentId);
        record.setType(type);
        record.setName(name);
        record.setContent(content);
        return record;
    }

    /**
     * @return the tagged stream that the content writes
     */
    public static byte[] tagged(Content content) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);
        content.write(out);
        out.flush();
        return data.toByteArray();
    }
}
