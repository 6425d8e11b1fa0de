/*
 * Describes a non-visual component of kind 10 holding spell-check settings: a letter-highlight
 * number and three boolean switches. Loading maps tags 40 to 43 to these properties and passes any
 * other tag to the superclass until tag 0 is reached. Storing writes the header first, then the
 * four properties. Their order does not matter, because loading routes by tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpellCheckComponent extends NonVisualComponent {
    public DSpellCheckComponent(int id, int options) {
        super(10, id, options);
    }

    protected final DPropertyInt letterHighlight =
            new DPropertyInt(this, "letterHighlight", 32770);
    /**
     * Defaults to false explicitly, while the other two switches use the property's own default.
     */
    protected final DPropertyBool doNotHighlightDigit =
            new DPropertyBool(this, "doNotHighlightDigit", 4098, false);
    protected final DPropertyBool wordScope =
            new DPropertyBool(this, "wordScope", 4098);
    protected final DPropertyBool spelling =
            new DPropertyBool(this, "spelling", 4098);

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
                    letterHighlight.loadTaggedContent(in);
                    break;
                }
                case 41: {
                    doNotHighlightDigit.loadTaggedContent(in);
                    break;
                }
                case 42: {
                    wordScope.loadTaggedContent(in);
                    break;
                }
                case 43: {
                    spelling.loadTaggedContent(in);
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] coreFields, TaggedWriter out) throws IOException {
        // Header handling comes before the settings. Tag 41 is written last, which loading accepts
        // because it routes by tag.
        getHeader(coreFields);

        letterHighlight.storeTaggedContentAs(40, out);
        wordScope.storeTaggedContentAs(42, out);
        spelling.storeTaggedContentAs(43, out);
        doNotHighlightDigit.storeTaggedContentAs(41, out);
    }
}
