/*
 * Describes a non-visual component of kind 405 with a source and a channel node reference, a file
 * name, a close mode, an import mode and a maximum range. Loading reads tags until tag 0 and maps
 * tags 1 to 7 to these properties. Any other tag goes to the superclass's loadTag. Storing first
 * calls getHeader with the caller's core fields, then writes tags 1 to 7 in ascending order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReplicaLauncherComponent extends NonVisualComponent {

    /**
     * 405 is the component kind handed to NonVisualComponent.
     */
    public DReplicaLauncherComponent(int id, int options) {
        super(405, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;

        // getNextTag returns 0 at the end of this component's entries, which stops the loop.
        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {

                case 1: {
                    super.description.loadTaggedContent(in);
                    break;
                }
                case 2: {
                    source.loadTaggedContent(in);
                    break;
                }
                case 3: {
                    chanel.loadTaggedContent(in);
                    break;
                }
                case 4: {
                    fileName.loadTaggedContent(in);
                    break;
                }
                case 5: {
                    closeMode.loadTaggedContent(in);
                    break;
                }
                case 6: {
                    pexImportType.loadTaggedContent(in);
                    break;
                }
                case 7: {
                    maxRange.loadTaggedContent(in);
                    break;
                }
                default: {
                    super.loadTag(in);
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] coreFields, TaggedWriter out) throws IOException {
        // Called before any property is written, so header handling comes ahead of the tagged
        // body.
        getHeader(coreFields);

        super.description.storeTaggedContentAs(1, out);

        source.storeTaggedContentAs(2, out);
        chanel.storeTaggedContentAs(3, out);
        fileName.storeTaggedContentAs(4, out);
        closeMode.storeTaggedContentAs(5, out);
        pexImportType.storeTaggedContentAs(6, out);
        maxRange.storeTaggedContentAs(7, out);
    }

    /**
     * Instance fields are initialised in text order, so these arrays must stay above the enum
     * properties that use them. If they were moved below, those properties would receive null.
     */
    private final String[] closeModeTypes = {"default", "close", "leaveOpened"};
    private final String[] pexImportTypes = {"none", "refresh", "replace"};

    protected final DPropertyNodeRef source = new DPropertyNodeRef(this, "sourceID", 2);
    protected final DPropertyNodeRef chanel = new DPropertyNodeRef(this, "chanelID", 2);
    protected final DPropertyString fileName = new DPropertyString(this, "fileName", 2097154);
    protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770, closeModeTypes);
    protected final DPropertyEnum pexImportType = new DPropertyEnum(this, "pexImportType", 32770, pexImportTypes);
    protected final DPropertyDouble maxRange = new DPropertyDouble(this, "maxRange", 2);
}
