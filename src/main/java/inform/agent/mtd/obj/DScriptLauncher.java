/*
 * Describes a non-visual component of kind 301 that runs a script. It holds a script node
 * reference, two boolean flags and data-model bindings. The script reference is stored as empty
 * tag 40 followed by a node-id entry, and only when the reference is not default. Flags are stored
 * as empty tags that are present only when true. Loading reads tags until 0 and passes unknown
 * tags to the superclass.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DScriptLauncher extends NonVisualComponent {
    public DScriptLauncher(int id, int options) {
        super(301, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;

        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {
                default: {
                    super.loadTag(in);
                    break;
                }
                case 40: {
                    // Tag 40 is only a marker. The reference is loaded only if the next entry
                    // carries the node-id tag. Otherwise that entry has already been consumed by
                    // next() and is skipped.
                    if (in.next() && in.getCurrentTag() == TaggedReader.NODE_ID_TAG) {
                        scriptId.loadTaggedContent(in);
                    }
                    break;
                }
                case 42: {
                    // Tags 42 and 48 carry no value, and their presence alone sets the flag to
                    // true.
                    delayLoadObslate.value = true;
                    break;
                }
                case 47: {
                    dmBindings.loadTaggedContent(in.getSubStreamReader());
                    break;
                }
                case 48: {
                    fillAllDatamodel.value = true;
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] coreFields, TaggedWriter out) throws IOException {
        // Header handling runs before the script entries.
        getHeader(coreFields);

        if (!scriptId.isDefault()) {
            out.putEmpty(40);
            scriptId.storeTaggedContentAs(TaggedReader.NODE_ID_TAG, out);
        }

        // False flags are left out, so on reload they keep their false defaults.
        if (delayLoadObslate.value) {
            out.putEmpty(42);
        }
        if (fillAllDatamodel.value) {
            out.putEmpty(48);
        }
        // Bindings are written straight to the output, while loading reads them from a tag-47
        // substream.
        dmBindings.storeTaggedContent(out);
    }

    protected final DPropertyMetadataNode scriptId = new DPropertyMetadataNode(this, "scriptId", 2, 0.0);

    protected final DPropertyBool fillAllDatamodel = new DPropertyBool(this, "fillAllDatamodel", 4096, false);
    protected final DPropertyBool delayLoadObslate = new DPropertyBool(this, "delayLoadObslate", 4096, false);

    protected final DDmBinding dmBindings = new DDmBinding(this);
}
