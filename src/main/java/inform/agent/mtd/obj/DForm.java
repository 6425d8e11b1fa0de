/*
 * Reads and writes a form in the tagged format and prints it as script text. Loading fills the
 * datamodel from the record 150 stream and builds each control and non-visual component from its
 * own substream through the type-code factories. Owners are linked by resolveOwners only after the
 * whole stream is read. Storing writes the datamodel, then the controls, then the components, each
 * as a header plus its own records packed into a substream, and ends with any unhandled records.
 * Text output declares parameters, named datasources and named controls before the form itself.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A form: its datamodel with the parameters, its controls and its non-visual components.
 * <p>
 * Tagged: the datamodel as the stream of an empty record 150, then each control (record 1) and
 * each non-visual component (record 2) as a stream of its own: record 1 the header (type, id,
 * left, top, right, bottom, options as ints), 2 the id of the control it lies on, 3 its name,
 * 4 to 9 align, anchors, popup menu, visible, enabled and hint of a control, 10 the description
 * of a component, and 20 the component's own records.
 */
public class DForm extends DComponent implements DComponentContainer {

    /**
     * Top-level tags of the form stream: each control or component is an empty record of one of
     * these tags, followed by its substream.
     */
    static final int DFORM_TAG_CONTROL = 1;
    static final int DFORM_TAG_COMPONENT = 2;
    /**
     * Tags inside one component's substream; 4 to 9 are known only for controls and 10 only for
     * non-visual components, so any other pairing is kept as unhandled.
     */
    static final int COMPONENT_TAG_HEADER = 1;
    static final int COMPONENT_TAG_OWNER = 2;
    static final int COMPONENT_TAG_NAME = 3;
    static final int COMPONENT_TAG_ALIGN = 4;
    static final int COMPONENT_TAG_ANCHORS = 5;
    static final int COMPONENT_TAG_POPUP_MENU = 6;
    static final int COMPONENT_TAG_VISIBLE = 7;
    static final int COMPONENT_TAG_ENABLED = 8;
    static final int COMPONENT_TAG_HINT = 9;
    static final int COMPONENT_TAG_DESCRIPTION = 10;
    /**
     * Record 20 carries the component's own records, written by its storeTaggedContent(header,
     * out) and read back by its loadTaggedContent.
     */
    static final int COMPONENT_TAG_CONTENT = 20;

    public DForm() {
        dsl = "MtdForm.form";
        // the text of a form holds its datamodel, which refers to the parameters declared before
        datamodel.setScriptable(true);
        datamodel.parameters.setScriptable(true);
    }

    /**
     * Maps a control type code from the header to its class; any code not listed, such as 5 or 14,
     * is passed with its code to DDeprecatedControl instead of failing.
     */
    public static DFormControl createControl(int type, int id, int left, int top, int right, int bottom, int options) {
        switch (type) {
            case 1: return new DFormLabel(id, left, top, right, bottom, options);
            case 2: return new DFormEdit(id, left, top, right, bottom, options);
            case 3: return new DFormButton(id, left, top, right, bottom, options);
            case 4: return new DFormCheckBox(id, left, top, right, bottom, options);
            case 7: return new DFormPanel(id, left, top, right, bottom, options);
            case 8: return new DFormImage(id, left, top, right, bottom, options);
            case 9: return new DFormPageControl(id, left, top, right, bottom, options);
            case 10: return new DFormTabshit(id, left, top, right, bottom, options);
            case 11: return new DFormGrid(id, left, top, right, bottom, options);
            case 12: return new DFormNavigator(id, left, top, right, bottom, options);
            case 13: return new DFormFrame(id, left, top, right, bottom, options);
            case 15: return new DFormSplitter(id, left, top, right, bottom, options);
            case 17: return new DFormMetaTree(id, left, top, right, bottom, options);
            case 20: return new DFormTree(id, left, top, right, bottom, options);
            case 26: return new DFormTabs(id, left, top, right, bottom, options);
            default: return new DDeprecatedControl(type, id, left, top, right, bottom, options);
        }
    }

    /**
     * Maps a non-visual component type code to its class; only id and options are passed because
     * such a component has no box. Unknown codes, e.g. 2 or 4, become a DDeprecatedComponent,
     * whose unknown records go to a shared sink and which throws if a script builds or copies it.
     */
    public static NonVisualComponent createComponent(int type, int id, int options) {
        switch (type) {
            case 1: return new DFormLauncherComponent(id, options);
            case 3: return new DFormRowSelectorComponent(id, options);
            case 5: return new DPopupMenuComponent(id, options);
            case 6: return new DParamsInputComponent(id, options);
            case 7: return new DSecurityComponent(id, options);
            case 9: return new DServerTask(id, options);
            case 10: return new DSpellCheckComponent(id, options);
            case 201: return new DReportLauncherComponent(id, options);
            case 301: return new DScriptLauncher(id, options);
            case 405: return new DReplicaLauncherComponent(id, options);
            case 601: return new DNodeLauncherComponent(id, options);
            case 602: return new DMessageExchange(id, options);
            case 603: return new DExternalAppComponent(id, options);
            default: return new DDeprecatedComponent(type, id, options);
        }
    }

    /**
     * Datasource lookup by uid is answered by the datamodel's node tree.
     */
    @Override
    public DDatasource findDatasource(int uid) {
        return datamodel.findDatasource(uid);
    }

    /**
     * Parameters are looked up by id among the datamodel's own parameters.
     */
    @Override
    public DParameter findParameter(int id) {
        return datamodel.parameters.findParameter(id);
    }

    /**
     * Sets the owner of each component: the control whose id it names, else the form.
     */
    void resolveOwners() {
        // Runs over the controls and then the components, so both kinds can lie on a control; only
        // controls are searched as owners, so nothing is ever owned by a non-visual component.
        for (DComponents list : new DComponents[] {controls, components}) {
            for (DProperty p : list.properties) {
                DComponent component = (DComponent) p;
                DComponent owner = this;
                // Scans every control; with duplicate ids the last match wins. Example: ownerId 7
                // with a panel of id 7 makes the panel the owner, while ownerId 0, or an id that
                // names no control, leaves the form as owner.
                for (DProperty c : controls.properties) {
                    if (component.ownerId.value != 0 && ((DComponent) c).id.value == component.ownerId.value) {
                        owner = (DComponent) c;
                    }
                }
                component.setOwner(owner);
            }
        }
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Controls and components are appended in stream order, and storeTaggedContent writes them
        // back in that same order.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case DDatamodel.DFORM_TAG_DDATAMODEL: datamodel.loadTaggedContent(in.getSubStreamReader()); break;
                case DFORM_TAG_CONTROL: controls.properties.add(loadComponent(true, in.getSubStreamReader())); break;
                case DFORM_TAG_COMPONENT: components.properties.add(loadComponent(false, in.getSubStreamReader())); break;
                // Unknown top-level records stay on the form and are written after the components.
                default: addUnhandled().loadTaggedContent(in);
            }
        }
        // Owners are linked only once every control is loaded, so an owner id can name a control
        // wherever it stands in the stream.
        resolveOwners();
    }

    private static DComponent loadComponent(boolean visual, TaggedReader in) throws IOException {
        // The header must be the first record of the substream; without it the type code is
        // unknown, so loading stops with an exception.
        if (in.getNextTag() != COMPONENT_TAG_HEADER) {
            throw new InformException("Нет заголовка компонента формы");
        }
        // The header is seven little-endian ints (type, id, left, top, right, bottom, options), 28
        // bytes in all; e.g. h[6], the options, starts at byte 24.
        byte[] raw = in.getRaw();
        int[] h = new int[7];
        for (int i = 0; i < h.length; i++) {
            h[i] = LittleEndian.getInt(raw, 4 * i);
        }
        // Controls get the full box; non-visual components get only type h[0], id h[1] and options
        // h[6].
        DComponent component = visual ? createControl(h[0], h[1], h[2], h[3], h[4], h[5], h[6])
                : createComponent(h[0], h[1], h[6]);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case COMPONENT_TAG_OWNER: component.ownerId.loadTaggedContent(in); break;
                case COMPONENT_TAG_NAME: component.scriptName.loadTaggedContent(in); break;
                // Record 20's payload is itself a tagged stream, read through getStreamReader;
                // unlike records 1 and 2 of the form it is not an empty record followed by a
                // substream.
                case COMPONENT_TAG_CONTENT: component.loadTaggedContent(in.getStreamReader()); break;
                default:
                    // Controls route tags 4 to 9 through loadControlTag; for a non-visual
                    // component only record 10 is known, and any other tag is kept as unhandled.
                    if (component instanceof DFormControl) {
                        loadControlTag((DFormControl) component, in);
                    } else if (in.getCurrentTag() == COMPONENT_TAG_DESCRIPTION) {
                        ((NonVisualComponent) component).description.loadTaggedContent(in);
                    } else {
                        component.addUnhandled().loadTaggedContent(in);
                    }
            }
        }
        return component;
    }

    /**
     * Any other tag, 10 included, is kept on the control as an unhandled record.
     */
    private static void loadControlTag(DFormControl control, TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case COMPONENT_TAG_ALIGN: control.align.loadTaggedContent(in); break;
            case COMPONENT_TAG_ANCHORS: control.anchors.loadTaggedContent(in); break;
            case COMPONENT_TAG_POPUP_MENU: control.popupMenu.loadTaggedContent(in); break;
            case COMPONENT_TAG_VISIBLE: control.visible.loadTaggedContent(in); break;
            case COMPONENT_TAG_ENABLED: control.enabled.loadTaggedContent(in); break;
            case COMPONENT_TAG_HINT: control.hint.loadTaggedContent(in); break;
            default: control.addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // The datamodel goes first, as an empty record 150 followed by its substream, the layout
        // loadTaggedContent expects.
        datamodel.storeTaggedContentAsStream(DDatamodel.DFORM_TAG_DDATAMODEL, out);
        for (DProperty p : controls.properties) {
            storeComponent(DFORM_TAG_CONTROL, (DComponent) p, out);
        }
        for (DProperty p : components.properties) {
            storeComponent(DFORM_TAG_COMPONENT, (DComponent) p, out);
        }
        // Unhandled form records come last.
        super.storeTaggedContent(out);
    }

    /**
     * A form is stored at top level without a component header, so the header array is ignored.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        storeTaggedContent(out);
    }

    /**
     * Builds one component substream in two passes: the content is buffered first because
     * component.storeTaggedContent also fills the seven header ints, which must be written ahead
     * of it.
     */
    private static void storeComponent(int tag, DComponent component, TaggedWriter out) throws IOException {
        int[] header = new int[7];
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter contentOut = new TaggedWriter(content);
        component.storeTaggedContent(header, contentOut);
        contentOut.flush();

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        // Each header int takes 4 little-endian bytes, the layout loadComponent reads back.
        byte[] raw = new byte[4 * header.length];
        for (int i = 0; i < header.length; i++) {
            LittleEndian.setInteger(header[i], raw, 4 * i);
        }
        stream.putRaw(COMPONENT_TAG_HEADER, raw);
        // Owner and name are written for every component, then the control fields or the
        // description, and record 20 always comes last.
        component.ownerId.storeTaggedContentAs(COMPONENT_TAG_OWNER, stream);
        component.scriptName.storeTaggedContentAs(COMPONENT_TAG_NAME, stream);
        if (component instanceof DFormControl) {
            DFormControl control = (DFormControl) component;
            control.align.storeTaggedContentAs(COMPONENT_TAG_ALIGN, stream);
            control.anchors.storeTaggedContentAs(COMPONENT_TAG_ANCHORS, stream);
            control.popupMenu.storeTaggedContentAs(COMPONENT_TAG_POPUP_MENU, stream);
            control.visible.storeTaggedContentAs(COMPONENT_TAG_VISIBLE, stream);
            control.enabled.storeTaggedContentAs(COMPONENT_TAG_ENABLED, stream);
            control.hint.storeTaggedContentAs(COMPONENT_TAG_HINT, stream);
        } else {
            ((NonVisualComponent) component).description.storeTaggedContentAs(COMPONENT_TAG_DESCRIPTION, stream);
        }
        stream.putRaw(COMPONENT_TAG_CONTENT, content);
        stream.flush();
        // Same framing as storeTaggedContentAsStream: an empty record of the tag, then the
        // substream record.
        out.putEmpty(tag);
        out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
    }

    /**
     * The parameters, the named datasources and the named controls as declarations, then the form.
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        // Parameters are printed only when not default, so a form without parameters prints no
        // declaration for them.
        if (!datamodel.parameters.isDefault()) {
            datamodel.parameters.storeTextContent(4, out, 0, false);
        }
        // Named datasources come next, then only those controls whose isTextNameStorable holds,
        // each as its own declaration ahead of the form.
        datamodel.storeNamedNodes(out);
        for (DProperty p : controls.properties) {
            if (((DObject) p).isTextNameStorable()) {
                p.storeTextContent(4, out, 0, false);
            }
        }
        // A line break separates the declarations from the form unless one-line mode is set.
        addNewLineIfNeed(textOptions, out);
        return super.storeTextContent(textOptions, out, level, needComma);
    }

    /**
     * The form's properties, then those of each kind that the text may make.
     */
    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        // Option 0x10 makes addPropName print values without their "name: " prefix.
        out.append(dsl).append(": ");
        super.storeSpec(textOptions | 0x10, out, level, false);
        // Each kind that MtdForm can make is listed after the form, except kinds that make a
        // DForm, so the form is not printed twice; the count returned is always 1.
        for (String kind : MtdForm.KINDS) {
            DProperty item = MtdForm.make(kind);
            if (!(item instanceof DForm)) {
                addNewLineIfNeed(textOptions, out).append("MtdForm.").append(kind).append(": ");
                item.storeSpec(textOptions | 0x10, out, level, false);
            }
        }
        return 1;
    }

    /**
     * The controls or the components of a form: a script gives the objects that the library made.
     */
    static class DComponents extends DArray {

        DComponents(DProperty object, String name) {
            super(object, name, 2);
        }

        /**
         * A script array of controls or components takes the objects the library made as they are;
         * anything else is left to DArray.
         */
        @Override
        public DProperty loadScriptArrayItem(Object obj) {
            if (obj instanceof DComponent) {
                return (DComponent) obj;
            }
            return super.loadScriptArrayItem(obj);
        }
    }

    /**
     * Field initializers run before the constructor body, so the datamodel exists when the
     * constructor marks it scriptable.
     */
    protected final DDatamodel datamodel = new DDatamodel(this);
    /**
     * Controls and components are kept in separate arrays, written under records 1 and 2.
     */
    protected final DComponents controls = new DComponents(this, "controls");
    protected final DComponents components = new DComponents(this, "components");
}
