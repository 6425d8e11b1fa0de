/*
 * Describes a non-visual component of kind 201 that launches a report. It holds the report
 * reference, output format, show, store and print modes, a custom action, save settings,
 * data-model bindings and several numeric IDs. Loading reads tags until tag 0. Most tags map to
 * one property, but some values come from a nested substream reader. Unlisted tags go to the
 * superclass, except 47 and 48. On store, two nested substreams are written right after the entry
 * they depend on. Settings follow storeMode only when its value is 2, and the custom action
 * follows action only when it is non-zero.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReportLauncherComponent extends NonVisualComponent {
    public DReportLauncherComponent(int id, int options) {
        super(201, id, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader stream) throws IOException {
        int tag;

        // The default branch comes first in the switch but still catches only tags with no case of
        // their own. Those tags go to NonVisualComponent.loadTag.
        while ((tag = stream.getNextTag()) != 0) {
            switch (tag) {
                default: {
                    super.loadTag(stream);
                    break;
                }
                case 40: {
                    reportObsolateID.loadTaggedContent(stream);
                    break;
                }
                case 41: {
                    // Loading expects a custom-action substream right after the action value.
                    action.loadTaggedContent(stream);

                    customAction.loadTaggedContent(stream.getSubStreamReader());
                    break;
                }
                case 42: {
                    dmBindings.loadTaggedContent(stream.getSubStreamReader());
                    break;
                }
                case 43: {
                    outputType.loadTaggedContent(stream);
                    break;
                }
                case 44: {
                    reportID.loadTaggedContent(stream);
                    break;
                }
                case 45: {
                    customizeConfig.loadTaggedContent(stream.getSubStreamReader());
                    break;
                }
                case 46: {
                    configStorage.loadTaggedContent(stream);
                    break;
                }


                // Tags 47 and 48 are accepted here and nothing is loaded for them. This keeps them
                // away from the superclass handler.
                case 47:
                case 48:
                    break;


                case 49: {
                    showMode.loadTaggedContent(stream);
                    break;
                }
                case 50: {
                    storeMode.loadTaggedContent(stream);
                    // Settings appear only with storeMode 2. The next tag is peeked and pushed
                    // back, so a stream that lacks the substream still loads and the following tag
                    // is read normally.
                    if (storeMode.value == 2) {
                        final int next = stream.getNextTag();
                        stream.tagback();
                        if (next == TaggedReader.SUBSTREAM_TAG) {
                            saveSettings.loadTaggedContent(stream.getSubStreamReader());
                        }
                    }
                    break;
                }
                case 51: {
                    notStoreParams.loadTaggedContent(stream);
                    break;
                }
                case 52: {
                    copyFileName.loadTaggedContent(stream);
                    break;
                }
                case 53: {
                    docName.loadTaggedContent(stream);
                    break;
                }
                case 54: {
                    dontAskParams.loadTaggedContent(stream);
                    break;
                }
                case 56: {
                    printDocument.loadTaggedContent(stream);
                    break;
                }
                case 57: {
                    datasourceID.loadTaggedContent(stream);
                    break;
                }
                case 58: {
                    fieldID.loadTaggedContent(stream);
                    break;
                }
                case 59: {
                    captionFieldID.loadTaggedContent(stream);
                    break;
                }
                case 60: {
                    rootNodeID.loadTaggedContent(stream);
                    break;
                }
                case 61: {
                    targetCtrlID.loadTaggedContent(stream);
                    break;
                }
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] coreFields, TaggedWriter out) throws IOException {
        // Header handling runs before any report property is written.
        getHeader(coreFields);

        // Write order differs from tag numbers. Loading routes by tag, so only the two substreams
        // below depend on their position.
        reportID.storeTaggedContentAs(44, out);
        reportObsolateID.storeTaggedContentAs(40, out);

        outputType.storeTaggedContentAs(43, out);
        showMode.storeTaggedContentAs(49, out);
        action.storeTaggedContentAs(41, out);

        // The custom action is written only for a non-zero action, as a raw substream placed
        // directly after tag 41.
        if (action.value != 0) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            customAction.storeTaggedContent(stream);
            stream.flush();

            out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
        }

        configStorage.storeTaggedContentAs(46, out);
        storeMode.storeTaggedContentAs(50, out);
        // Mirrors the load side, which looks for these settings right after tag 50 when storeMode
        // is 2.
        if (storeMode.value == 2) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            saveSettings.storeTaggedContent(stream);
            stream.flush();

            out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
        }
        copyFileName.storeTaggedContentAs(52, out);
        notStoreParams.storeTaggedContentAs(51, out);
        docName.storeTaggedContentAs(53, out);
        dontAskParams.storeTaggedContentAs(54, out);

        printDocument.storeTaggedContentAs(56, out);

        datasourceID.storeTaggedContentAs(57, out);
        fieldID.storeTaggedContentAs(58, out);
        captionFieldID.storeTaggedContentAs(59, out);
        rootNodeID.storeTaggedContentAs(60, out);
        targetCtrlID.storeTaggedContentAs(61, out);

        dmBindings.storeTaggedContentAs(42, out);

        // The customize configuration is written through storeTaggedContentAsStream, matching the
        // load side, which reads tag 45 from a substream reader.
        customizeConfig.storeTaggedContentAsStream(45, out);
    }

    /**
     * Nine numbers alongside nine output-type names, both passed to the outputType property.
     */
    private final int[] numberTypes = {3, 6, 7, 8, 9, 10, 11, 12, 13};

    private final String[] outputTypes = {
            "Html",
            "PDF",
            "PhxDoc",
            "Text",
            "WordDocx",
            "XLSX",
            "ODT",
            "ODS",
            "ServerPDF"
    };

    private final String[] printDocumentTypes = {"default", "print", "open"};
    private final String[] configStorageTypes = {"configUnused", "configUser", "configGlobal"};
    private final String[] showModeTypes = {"default", "hide", "show"};
    private final String[] storeModeTypes = {"default", "lose", "store"};

    /**
     * Declared after the arrays it uses, because instance fields are initialised in text order.
     */
    protected final DPropertyEnum outputType = new DPropertyEnum(this, "outputType", 131074,
            numberTypes, outputTypes);
    protected final DPropertyInt action = new DPropertyInt(this, "action", 32770);
    protected final DFieldAction customAction = new DFieldAction(this, "customAction");
    protected final DPropertyString docName = new DPropertyString(this, "docName", 2097154);
    protected final DPropertyString copyFileName = new DPropertyString(this, "copyFileName", 2097154);
    protected final DPropertyBool dontAskParams = new DPropertyBool(this, "dontAskParams", 32770, false);
    protected final DPropertyEnum configStorage = new DPropertyEnum(this, "configStorage", 32770, configStorageTypes);
    protected final DPropertyEnum showMode = new DPropertyEnum(this, "showMode", 32770, showModeTypes);
    protected final DPropertyEnum storeMode = new DPropertyEnum(this, "storeMode", 32770, storeModeTypes);
    protected final DPropertyBool notStoreParams = new DPropertyBool(this, "notStoreParams", 32770);
    protected final DPropertyEnum printDocument = new DPropertyEnum(this, "printDocument", 32770, printDocumentTypes);
    protected final DPropertyNodeRef reportID = new DPropertyNodeRef(this, "reportID", 2);
    protected final DPropertyNodeRef reportObsolateID = new DPropertyNodeRef(this, "reportObsolateID", 2);
    protected final DPropertyDouble rootNodeID = new DPropertyDouble(this, "rootNodeID", 2);
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyInt captionFieldID = new DPropertyInt(this, "captionFieldID", 32770);
    protected final DPropertyInt targetCtrlID = new DPropertyInt(this, "targetCtrlID", 32770);
    protected final DFieldSaveSettings saveSettings = new DFieldSaveSettings(this, "saveSettings");
    protected final DDmBinding dmBindings = new DDmBinding(this, "dmBindings");
    protected final DCustomizeConfig customizeConfig = new DCustomizeConfig(this, "customizeConfig");
}
