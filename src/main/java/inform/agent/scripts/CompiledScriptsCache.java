/*
 * Keeps one compiled Rhino script per node id in a static concurrent map, and get() compiles again
 * when it sees a different content array for that node.
 */
package inform.agent.scripts;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.nodes.BasicNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;

/**
 * The compiled scripts of module nodes, compiled again when a node's content changes.
 */
public final class CompiledScriptsCache {

    private static final class Compiled {
        final byte[] content;
        final Script script;

        Compiled(byte[] content, Script script) {
            this.content = content;
            this.script = script;
        }
    }

    private static final Map<Double, Compiled> scripts = new ConcurrentHashMap<>();

    private CompiledScriptsCache() {
    }

    /**
     * Compiles with the current context when the node's content is not the one compiled before.
     */
    public static Script get(BasicNode node) throws IOException {
        byte[] content = node.getContent();
        Compiled compiled = scripts.get(node.getId());
        // Compares array identity, not bytes: an equal copy of the content still compiles again.
        if (compiled == null || compiled.content != content) {
            String source = "";
            TaggedReader in = new TaggedReader(content);
            // The last source tag read wins; without one an empty script is compiled.
            while (in.next()) {
                if (in.getCurrentTag() == ServerTask.TAG_SOURCE) {
                    source = in.getString();
                }
            }
            compiled = new Compiled(content, Context.getCurrentContext().compileString(source, node.getName(), 1, null));
            scripts.put(node.getId(), compiled);
        }
        return compiled.script;
    }
}
