/*
 * Loads and stores a server task's mode, close mode, metadata node reference, caption, completion
 * and error handlers, a flag to skip asking for parameters, and launch-parameter bindings. Loading
 * reads tags until 0, and unknown tags go to the superclass. The node reference is a marker tag 40
 * followed by a node-id entry, written only when not default. Tag 45 is an empty presence flag.
 * Launch parameters are read from a nested substream.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Metadata painter "DServerTask"
 */
public class DServerTask extends NonVisualComponent {
    public DServerTask(int id, int options) {
        super(9, id, options);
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
                case 41: {
                    taskMode.loadTaggedContent(in);
                    break;
                }
                case 43: {
                    closeMode.loadTaggedContent(in);
                    break;
                }
                case 40: {
                    // The node reference is loaded only when the entry after marker 40 has the
                    // node-id tag. Any other entry consumed here is not loaded.
                    if (in.next() && in.getCurrentTag() == TaggedReader.NODE_ID_TAG) {
                        nodeRef.loadTaggedContent(in);
                    }
                    break;
                }
                case 42: {
                    launchParams.loadTaggedContent(in.getSubStreamReader());
                    break;
                }
                case 44: {
                    // The caption string is read directly into the property's value rather than
                    // through its own loader.
                    caption.value = in.getString();
                    break;
                }
                case 45: {
                    // The presence of tag 45 alone sets the flag. No value is read.
                    dontAskParam.value = true;
                    break;
                }
                case 46: {
                    onComplete.loadTaggedContent(in);
                    break;
                }
                case 47: {
                    onError.loadTaggedContent(in);
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] coreFields, TaggedWriter out) throws IOException {
        // Header handling runs before the task entries.
        getHeader(coreFields);

        taskMode.storeTaggedContentAs(41, out);
        closeMode.storeTaggedContentAs(43, out);

        if (!nodeRef.isDefault()) {
            out.putEmpty(40);
            nodeRef.storeTaggedContentAs(TaggedReader.NODE_ID_TAG, out);
        }

        // Written only when true, so an absent tag reloads as the default.
        if (dontAskParam.value) {
            out.putEmpty(45);
        }

        caption.storeTaggedContentAs(44, out);
        onComplete.storeTaggedContentAs(46, out);
        onError.storeTaggedContentAs(47, out);
        launchParams.storeTaggedContentAs(42, out);
    }

    /**
     * Both modes default to -1, which the enum properties treat as their default value.
     */
    protected final DPropertyEnum taskMode = new DPropertyEnum(this, "taskMode", 32770, -1, SERVER_TASK_MODE);
    protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode", 32770, -1, SERVER_TASK_CLOSE_MODE);
    protected final DPropertyBool dontAskParam = new DPropertyBool(this, "dontAskParam", 4098);
    protected final DPropertyMetadataNode nodeRef = new DPropertyMetadataNode(this, "nodeRef", 2, 0.0);

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);

    protected final DPropertyString onComplete = new DPropertyString(this, "onComplete", 2097154);
    protected final DPropertyString onError = new DPropertyString(this, "onError", 2097154);
    protected final DDmBinding launchParams = new DDmBinding(this, "launchParams");
}
