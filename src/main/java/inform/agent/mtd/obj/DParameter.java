/*
 * Writes a datamodel or search parameter as tagged records: a header with id and data type, then
 * each property under its own tag, in an order that fixes the record order of the stream. The kind
 * and dsl come from the owning DParameters when there is one.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A parameter of a datamodel or a search. Its records are those that DParameters reads: record 1
 * starts it, the others follow.
 */
public class DParameter extends DObject {

    /**
     * Without a DParameters owner the parameter is of the Client kind and has no dsl.
     */
    public DParameter(DProperty object) {
        this(object, object instanceof DParameters ? ((DParameters) object).kind : DParameters.Kind.Client,
                object instanceof DParameters ? ((DParameters) object).parameterDsl : null);
    }

    public DParameter(DProperty object, DParameters.Kind kind, String dsl) {
        super(object, null, 32);
        this.kind = kind;
        this.dsl = dsl;
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Record 1 is 8 bytes: id, then data type, each a little-endian int.
        byte[] header = new byte[8];
        LittleEndian.setInteger(id.value, header, 0);
        LittleEndian.setInteger(dataType.value, header, 4);
        out.putRaw(1, header);
        caption.storeTaggedContentAs(2, out);
        format.storeTaggedContentAs(3, out);
        // Each association step becomes three records: an empty 19, the table as a double under
        // the node-id tag, then the field as int 18; a two-step path writes six records.
        for (DProperty p : association.properties) {
            DFieldPathItem item = (DFieldPathItem) p;
            out.putEmpty(19);
            out.putDouble(TaggedReader.NODE_ID_TAG, item.table.value);
            out.putInt32(18, item.field.value);
        }
        hidden.storeTaggedContentAs(6, out);
        ignored.storeTaggedContentAs(7, out);
        group.storeTaggedContentAs(8, out);
        dateFunction.storeTaggedContentAs(9, out);
        // values writes its own records through storeTaggedValues; every other property gets its
        // tag here.
        values.storeTaggedValues(out);
        scriptName.storeTaggedContentAs(16, out);
        constant.storeTaggedContentAs(17, out);
        param.storeTaggedContentAs(21, out);
        notNull.storeTaggedContentAs(22, out);
        singleValue.storeTaggedContentAs(23, out);
        // The associated form's records 25 to 29 are written only when it is not default; within
        // them, record 26 is also skipped while its parameters are default.
        if (!assocForm.isDefault()) {
            assocForm.node.storeTaggedContentAs(25, out);
            if (!assocForm.parameters.isDefault()) {
                assocForm.parameters.storeTaggedContentAs(26, out);
            }
            assocForm.datasource.storeTaggedContentAs(27, out);
            assocForm.field.storeTaggedContentAs(28, out);
            assocForm.control.storeTaggedContentAs(29, out);
        }
        // Each selected field step writes two records, the table as double 31, then the field as
        // int 30, with no empty marker record as association has.
        for (DProperty p : selectedField.properties) {
            DFieldPathItem item = (DFieldPathItem) p;
            out.putDouble(31, item.table.value);
            out.putInt32(30, item.field.value);
        }
        associateDatasource.storeTaggedContentAs(32, out);
        associateField.storeTaggedContentAs(33, out);
        // Each node type entry is written as its own record 34.
        for (DProperty p : nodeTypes.properties) {
            p.storeTaggedContentAs(34, out);
        }
        associationActualPointParam.storeTaggedContentAs(36, out);
        returning.storeTaggedContentAs(37, out);
        withFileDialog.storeTaggedContentAs(40, out);
        // Record 41 is skipped while the display expression is default.
        if (!displayExpression.isDefault()) {
            displayExpression.storeTaggedContentAs(41, out);
        }
        storeKind.storeTaggedContentAs(42, out);
        notes.storeTaggedContentAs(43, out);
    }

    protected final DParameters.Kind kind;

    protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyInt format = new DPropertyInt(this, "format", 32770);
    protected final DFieldPath association = new DFieldPath(this, "association");
    protected final DPropertyBool hidden = new DPropertyBool(this, "hidden", 4098);
    protected final DPropertyBool ignored = new DPropertyBool(this, "ignored", 4098);
    protected final DPropertyInt group = new DPropertyInt(this, "group", 32770);
    protected final DPropertyEnum dateFunction = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);
    /** dataType must stay above values, which takes it */
    protected final DPropertyValues values = new DPropertyValues(this, "values", dataType);
    protected final DPropertyBool constant = new DPropertyBool(this, "constant", 4098);
    protected final DPropertyInt param = new DPropertyInt(this, "param", 32770);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098);
    protected final DPropertyBool singleValue = new DPropertyBool(this, "singleValue", 4098);
    protected final DParamAssocForm assocForm = new DParamAssocForm(this, "assocForm");
    protected final DFieldPath selectedField = new DFieldPath(this, "selectedField");
    protected final DPropertyDatasource associateDatasource = new DPropertyDatasource(this, "associateDatasource");
    /** associateDatasource must stay above associateField, which takes it */
    protected final DPropertyField associateField = new DPropertyField(this, "associateField", 2, associateDatasource);
    protected final DNodeTypeFilter nodeTypes = new DNodeTypeFilter(this, "nodeTypes");
    protected final DPropertyInt associationActualPointParam = new DPropertyInt(this, "associationActualPointParam", 32770);
    protected final DPropertyBool returning = new DPropertyBool(this, "returning", 4098);
    protected final DPropertyBool withFileDialog = new DPropertyBool(this, "withFileDialog", 4098);
    protected final DFieldExpression displayExpression = new DFieldExpression(this, "displayExpression");
    protected final DPropertyInt storeKind = new DPropertyInt(this, "storeKind", 32770);
    protected final DPropertyString notes = new DPropertyString(this, "notes", 2097154);
    /** written by the datamodel, in its record 6 */
    protected final DPropertyString onChange = new DPropertyString(this, "onChange", 524290);
    /**
     * Like onChange, it has no record in this class's storeTaggedContent.
     */
    protected final DPropertyString onBeforeChange = new DPropertyString(this, "onBeforeChange", 524290);
}
