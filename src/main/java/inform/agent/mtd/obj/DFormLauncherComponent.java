/*
 * Holds the settings of a non-visual component: a form reference, window and docking options,
 * parameter flags, bindings and event handler strings. These values move through a tagged stream.
 * loadTaggedContent advances with next() and hands each current tag to loadTag, whose switch reads
 * the matching property and defers other tags to NonVisualComponent. storeTaggedContent fills the
 * header and then writes the properties in a fixed order. That order includes two conditional
 * sub-streams: customAction directly after action when action is nonzero, and overridedProps
 * behind an empty tag 66 when either of its explicit values is nonzero.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * 表単起動子コンポーネントを表すクラス。<br>
 * NonVisualComponentクラスを継承。<br>
 */
public class DFormLauncherComponent extends NonVisualComponent {
    /**
     * コンストラクタ。
     */
    public DFormLauncherComponent(int id, int options) {
        // Public construction always passes type 1; subclasses supply their own type through the
        // protected constructor.
        super(1, id, options);
    }
    /**
     * For a subclass: type is its own component type code, passed on to NonVisualComponent.
     */
    protected DFormLauncherComponent(int type, int id, int options) {
        super(type, id, options);
    }

    /**
     * Unlike a getNextTag loop, this loop advances with next() and lets loadTag read
     * getCurrentTag, so a subclass can add tags by overriding loadTag alone. The loop stops when
     * next() returns false.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while(in.next()){
            loadTag(in);
        }
    }

    /**
     * A subclass overriding this should fall back to super.loadTag for tags it does not handle, so
     * that these cases still run.
     */
    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch(in.getCurrentTag()){
        case 40:
                formObsolate.loadTaggedContent(in);     break;
        case 42:
                standalone.loadTaggedContent(in);       break;
        case 43:
                source.loadTaggedContent(in);           break;
        case 44:
                destination.loadTaggedContent(in);      break;
        case 45:
                // The action value and the customAction sub-stream are read as a pair, mirroring
                // storeTaggedContent, which writes that sub-stream directly behind the action
                // record.
                action.loadTaggedContent(in);
                customAction.loadTaggedContent(in.getSubStreamReader());
                                                        break;
        case 46:
                newWindow.loadTaggedContent(in);        break;
        case 47:
                // dmBindings reads a sub-stream here, while the store side writes it through
                // storeTaggedContentAs(47) as the final record.
                dmBindings.loadTaggedContent(in.getSubStreamReader());
                                                        break;
        case 48:
                createNewForm.loadTaggedContent(in);    break;
        case 49:
                form.loadTaggedContent(in);             break;
        case 57:
                isolatedDatamodel.loadTaggedContent(in);            break;
        case 58:
                notStoreParams.loadTaggedContent(in);   break;
        case 59:
                frame.loadTaggedContent(in);            break;
        case 61:
                similarWindow.loadTaggedContent(in);    break;
        case 63:
                viewType.loadTaggedContent(in);         break;
        case 64:
                formDocking.loadTaggedContent(in);      break;
        case 65:
                dockPosition.loadTaggedContent(in);     break;
        case 66:
                // Tag 66 carries no payload of its own; overridedProps reads the sub-stream that
                // storeTaggedContent writes right after the empty tag.
                overridedProps.loadTaggedContent(in.getSubStreamReader());
                                                        break;
        case 67:
                dontAskParams.loadTaggedContent(in);    break;
        case 68:
                onShow.loadTaggedContent(in);           break;
        case 69:
                onHide.loadTaggedContent(in);           break;
        case 71:
                caption.loadTaggedContent(in);          break;
        case 72:
                onBeforeExecute.loadTaggedContent(in);  break;
        case 73:
                onAfterExecute.loadTaggedContent(in);   break;
        case 74:
                separatedConfig.loadTaggedContent(in);  break;
        case 75:
                onInitialize.loadTaggedContent(in);     break;
        // Any other tag goes to NonVisualComponent's loadTag with the same reader.
        default:
                super.loadTag(in);          break;
        }
    }

    /**
     * The header comes first, then records in a fixed order that is not numeric (40, 46, 48, 49,
     * 42, and so on). The loader dispatches by tag, but the two sub-streams must stay directly
     * behind tag 45 and tag 66, because the loader reads each one right after its tag.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        formObsolate.storeTaggedContentAs(40, out);
        newWindow.storeTaggedContentAs(46, out);
        createNewForm.storeTaggedContentAs(48, out);
        form.storeTaggedContentAs(49, out);
        standalone.storeTaggedContentAs(42, out);
        source.storeTaggedContentAs(43, out);
        destination.storeTaggedContentAs(44, out);
        action.storeTaggedContentAs(45, out);
        // アクションが指定されている場合のみカスタムアクションをサブストリームで格納する
        if(action.value != 0){
            ByteArrayOutputStream subData = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(subData);
            customAction.storeTaggedContent(subOut);
            // Flush before putRaw so that subData holds everything customAction wrote.
            subOut.flush();
            out.putRaw(TaggedReader.SUBSTREAM_TAG, subData);
        }
        isolatedDatamodel.storeTaggedContentAs(57, out);
        notStoreParams.storeTaggedContentAs(58, out);
        frame.storeTaggedContentAs(59, out);
        similarWindow.storeTaggedContentAs(61, out);
        viewType.storeTaggedContentAs(63, out);
        formDocking.storeTaggedContentAs(64, out);
        dockPosition.storeTaggedContentAs(65, out);
        // When explicitShow and explicitHide are both 0, neither tag 66 nor its sub-stream is
        // written, so a later load does not touch overridedProps.
        if(overridedProps.explicitShow.value != 0 || overridedProps.explicitHide.value != 0){
            // The empty tag 66 is what triggers the loader's case 66, and the sub-stream must
            // follow it with nothing in between.
            out.putEmpty(66);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter subOut = new TaggedWriter(data);
            overridedProps.storeTaggedContent(subOut);
            subOut.flush();
            out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
        }
        dontAskParams.storeTaggedContentAs(67, out);
        onShow.storeTaggedContentAs(68, out);
        onHide.storeTaggedContentAs(69, out);
        caption.storeTaggedContentAs(71, out);
        onBeforeExecute.storeTaggedContentAs(72, out);
        onAfterExecute.storeTaggedContentAs(73, out);
        separatedConfig.storeTaggedContentAs(74, out);
        onInitialize.storeTaggedContentAs(75, out);
        // dmBindings is written last, after tag 75, even though its tag is 47.
        dmBindings.storeTaggedContentAs(47, out);
    }
    /**
     * Declared above viewType because field initializers run in textual order; if placed below, it
     * would still be null when the enum is built.
     */
    private final String[] viewTypes = {
            "window",
            "frame",
            "docable",
    };
    protected final DPropertyNodeRef form = new DPropertyNodeRef(this, "formID", 2);
    /**
     * Read under tag 40 and written before every other property.
     */
    protected final DPropertyNodeRef formObsolate = new DPropertyNodeRef(this, "formObsolateID", 2);
    protected final DPropertyBool newWindow = new DPropertyBool(this, "newWindow", 2);
    protected final DPropertyBool createNewForm = new DPropertyBool(this, "createNewForm", 2);
    protected final DPropertyBool standalone = new DPropertyBool(this, "standalone", 2);
    protected final DPropertyInt source = new DPropertyInt(this, "sourceID", 32770);
    protected final DPropertyInt destination = new DPropertyInt(this, "destinationID", 32770);
    protected final DPropertyInt action = new DPropertyInt(this, "action", 32770);
    /**
     * Tied to action: it is stored only when action is nonzero and read only as part of tag 45.
     */
    protected final DFieldAction customAction = new DFieldAction(this, "customAction");
    /**
     * Written only when its explicitShow or explicitHide value is nonzero.
     */
    protected final DOverrideFormProps overridedProps = new DOverrideFormProps(this, "overridedProps");
    protected final DPropertyBool isolatedDatamodel = new DPropertyBool(this, "isolatedDatamodel", 2);
    /**
     * notStoreParams and dontAskParams pass an extra true to DPropertyBool that the other booleans
     * here omit.
     */
    protected final DPropertyBool notStoreParams = new DPropertyBool(this, "notStoreParams", 2, true);
    protected final DPropertyInt frame = new DPropertyInt(this, "frameID", 32770);
    protected final DPropertyBool similarWindow = new DPropertyBool(this, "similarWindow", 2);
    protected final DPropertyEnum viewType = new DPropertyEnum(this, "viewType", 32770, viewTypes);
    protected final DPropertyInt formDocking = new DPropertyInt(this, "formDocking", 32770);
    protected final DPropertyInt dockPosition = new DPropertyInt(this, "dockPosition", 32770);
    protected final DPropertyBool dontAskParams = new DPropertyBool(this, "dontAskParams", 2, true);
    protected final DPropertyString onShow = new DPropertyString(this, "onShow", 2097154);
    protected final DPropertyString onHide = new DPropertyString(this, "onHide", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyString onBeforeExecute = new DPropertyString(this, "onBeforeExecute", 2097154);
    protected final DPropertyString onAfterExecute = new DPropertyString(this, "onAfterExecute", 2097154);
    protected final DPropertyBool separatedConfig = new DPropertyBool(this, "separatedConfig", 2);
    protected final DPropertyString onInitialize = new DPropertyString(this, "onInitialize", 2097154);
    protected final DDmBinding dmBindings = new DDmBinding(this, "dmBindings");
}
