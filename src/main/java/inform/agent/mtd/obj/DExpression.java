/*
 * Represents one node of an expression tree (operation, symbol, constant or reference) and
 * converts it to and from the tagged stream format. loadTaggedContent reads tags until 0 into the
 * matching property. It unpacks tag 0x0E into a list of field references and sets flags for marker
 * tags that carry no payload. storeTaggedContent writes kindType to the outer stream, then buffers
 * the other properties in a nested stream, mostly skipping defaults, and emits that as one
 * SUBSTREAM_TAG entry. The loader never reads kindType; it is set through setKindType.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DExpression extends DObject {

	public DExpression(DProperty object) {
		super(object, null, 32);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0)
			switch (tag) {
				case 1: elementId.loadTaggedContent(in); break;
				case 2: name.loadTaggedContent(in); break;
				case 3: elementTag.loadTaggedContent(in); break;
				case 4: operationKind.loadTaggedContent(in); break;
				case 5: symbolKind.loadTaggedContent(in); break;
				case 0x06: functionId.loadTaggedContent(in); break;
				case 0x07: textConstant.loadTaggedContent(in); break;
				case 0x0A: globalConstId.loadTaggedContent(in); break;
				case 0x0B: paramId.loadTaggedContent(in); break;
				case 0x0C: datasourceId.loadTaggedContent(in); break;
				case 0x0D: argumentFieldId.loadTaggedContent(in); break;
				case 0x0E:
					// packed little-endian field ids
					byte[] data = in.getRaw();
					// Each id takes four bytes, so a 10-byte payload is rejected, while a 12-byte
					// payload yields three DFieldRef entries read at offsets 0, 4 and 8.
					if (data.length % 4 != 0)
						throw new InformException("Invalid TAG_ELEMENT_ARGUMENT_FIELD_ID_PATH size");
					int numberOfInts = data.length / 4;
					for (int i = 0; i < numberOfInts; ++i) {
						DFieldRef prop = new DFieldRef(this);
						prop.setValue(LittleEndian.getInt(data, i * 4));
						// Ids are appended to whatever the list already holds, so repeated 0x0E
						// tags accumulate.
						argumentFieldIds.properties.add(prop);
					}
					break;
				case 0x0F: elementCaption.loadTaggedContent(in); break;
				// Tags 0x10, 0x14, 0x16 and 0x1B carry no value; their presence alone sets the
				// flag to true.
				case 0x10: isCollapsed.value = true; break;
				case 0x11: numberConstant.loadTaggedContent(in); break;
				case 0x12: datetimeConstant.loadTaggedContent(in); break;
				case 0x13: boolConstant.loadTaggedContent(in); break;
				case 0x14: isConstantNull.value = true; break;
				case 0x15: datatypeConstant.loadTaggedContent(in); break;
				case 0x16: sameAsPrev.value = true; break;
				case 0x18: decorationText.loadTaggedContent(in); break;
				case 0x19: insertValue.loadTaggedContent(in); break;
				case 0x1A: operationRange.loadTaggedContent(in); break;
				case 0x1B: operationRangeAny.value = true; break;
				case 0x1C: colorValConstant.loadTaggedContent(in); break;
				case 0x1D: fontStyleConstant.loadTaggedContent(in); break;
				case 0x1E: propDatasourceId.loadTaggedContent(in); break;
				case 0x1F: propId.loadTaggedContent(in); break;
				case 0x20: subId.loadTaggedContent(in); break;
			}
	}

	public void setKindType(int kindType) {
		this.kindType.value = kindType;
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// kindType goes to the caller's stream rather than the buffered body, and there is no
		// matching read in loadTaggedContent.
		kindType.storeTaggedContentAs(1, out);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		// elementId, name, elementTag and boolConstant are written unconditionally; every property
		// after them is written only when non-default or, for flags, when true.
		elementId.storeTaggedContentAs(1, stream);
		name.storeTaggedContentAs(2, stream);
		elementTag.storeTaggedContentAs(3, stream);
		boolConstant.storeTaggedContentAs(0x13, stream);
		if (!operationKind.isDefault())
			operationKind.storeTaggedContentAs(4, stream);
		if (!globalConstId.isDefault())
			globalConstId.storeTaggedContentAs(0x0A, stream);
		if (!paramId.isDefault())
			paramId.storeTaggedContentAs(0x0B, stream);
		if (!argumentFieldId.isDefault())
			argumentFieldId.storeTaggedContentAs(0x0D, stream);
		if (!argumentFieldIds.isDefault()) {
			// Four little-endian bytes per id mirror the 0x0E loader: ids 5 and 7 become the bytes
			// 05 00 00 00 07 00 00 00.
			ByteBuffer byteBuffer = ByteBuffer.allocate(argumentFieldIds.properties.size() * 4);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			for (DProperty p : argumentFieldIds.properties)
				byteBuffer.putInt(((DFieldRef) p).fieldId.value);
			stream.putRaw(0x0E, byteBuffer.array());
		}
		if (!datatypeConstant.isDefault())
			datatypeConstant.storeTaggedContentAs(0x15, stream);
		if (!operationRange.isDefault())
			operationRange.storeTaggedContentAs(0x1A, stream);
		if (!symbolKind.isDefault())
			symbolKind.storeTaggedContentAs(5, stream);
		if (!colorValConstant.isDefault())
			colorValConstant.storeTaggedContentAs(0x1C, stream);
		if (!fontStyleConstant.isDefault())
			fontStyleConstant.storeTaggedContentAs(0x1D, stream);
		if (!propId.isDefault())
			propId.storeTaggedContentAs(0x1F, stream);
		if (!functionId.isDefault())
			functionId.storeTaggedContentAs(6, stream);
		if (!numberConstant.isDefault())
			numberConstant.storeTaggedContentAs(0x11, stream);
		if (!datetimeConstant.isDefault())
			datetimeConstant.storeTaggedContentAs(0x12, stream);
		if (!subId.isDefault())
			subId.storeTaggedContentAs(0x20, stream);
		if (!datasourceId.isDefault())
			datasourceId.storeTaggedContentAs(0x0C, stream);
		if (!propDatasourceId.isDefault())
			propDatasourceId.storeTaggedContentAs(0x1E, stream);
		if (!elementCaption.isDefault())
			elementCaption.storeTaggedContentAs(0x0F, stream);
		if (!textConstant.isDefault())
			textConstant.storeTaggedContentAs(7, stream);
		if (!decorationText.isDefault())
			decorationText.storeTaggedContentAs(0x18, stream);
		if (!insertValue.isDefault())
			insertValue.storeTaggedContentAs(0x19, stream);
		// operationRangeAny is stored through its property writer, although the loader only checks
		// that tag 0x1B is present.
		if (operationRangeAny.value)
			operationRangeAny.storeTaggedContentAs(0x1B, stream);
		// These three flags are written as bare empty tags, matching the loader, which sets them
		// on tag presence alone.
		if (isCollapsed.value)
			stream.putEmpty(0x10);
		if (isConstantNull.value)
			stream.putEmpty(0x14);
		if (sameAsPrev.value)
			stream.putEmpty(0x16);
		stream.flush();
		// The substream is emitted even when no optional property was written, so it always
		// carries at least the unconditional fields.
		out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
	}

	@Override
	public boolean isDefault() {
		// Only storable properties that differ from their default make the expression non-default.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

	protected final DPropertyEnum kindType = new DPropertyEnum(this, "kindType", 32768, 0, null, EXPRESSION_KIND_TYPES_NAMES, EXPRESSION_KIND_TYPES_TITLES);
	protected final DPropertyEnum operationKind = new DPropertyEnum(this, "operationKind", 32770, 0, null, EXPRESSION_OPERATION_TYPES_NAMES, EXPRESSION_OPERATION_TYPES_TITLES);
	protected final DPropertyEnum operationRange = new DPropertyEnum(this, "operationRange", 32770, 0, null, EXPRESSION_OPERATION_RANGES_NAMES, EXPRESSION_OPERATION_RANGES_TITLES);
	protected final DPropertyEnum symbolKind = new DPropertyEnum(this, "symbolKind", 32770, -1, null, EXPRESSION_SYMBOL_KINDS_NAMES, EXPRESSION_SYMBOL_KINDS_TITLES);
	protected final DPropertyInt elementId = new DPropertyInt(this, "elementId", 32768);
	protected final DPropertyInt globalConstId = new DPropertyInt(this, "globalConstId", 32770);
	protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32770);
	protected final DPropertyInt argumentFieldId = new DPropertyInt(this, "argumentFieldId", 32770);
	protected final DPropertyInt datatypeConstant = new DPropertyInt(this, "datatypeConstant", 32770);
	protected final DPropertyInt colorValConstant = new DPropertyInt(this, "colorValConstant", 32770);
	protected final DPropertyInt fontStyleConstant = new DPropertyInt(this, "fontStyleConstant", 32770);
	protected final DPropertyInt propId = new DPropertyInt(this, "propId", 32770);
	protected final DPropertyInt functionId = new DPropertyInt(this, "functionId", 32770);
	/**
	 * Filled from tag 0x0E; each element is a DFieldRef whose fieldId holds one packed id.
	 */
	protected final DFieldRefs argumentFieldIds = new DFieldRefs(this, "argumentFieldIds");
	protected final DPropertyDouble numberConstant = new DPropertyDouble(this, "numberConstant", 2);
	protected final DPropertyDouble datetimeConstant = new DPropertyDouble(this, "datetimeConstant", 2);
	protected final DPropertyDouble subId = new DPropertyDouble(this, "subId", 2);
	protected final DPropertyDatasource datasourceId = new DPropertyDatasource(this, "datasourceId", 2);
	protected final DPropertyDatasource propDatasourceId = new DPropertyDatasource(this, "propDatasourceId", 2);
	protected final DPropertyString elementTag = new DPropertyString(this, "elementTag", 2097154);
	protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString elementCaption = new DPropertyString(this, "elementCaption", 2097154);
	protected final DPropertyString textConstant = new DPropertyString(this, "textConstant", 2097154);
	protected final DPropertyString decorationText = new DPropertyString(this, "decorationText", 2097154); 
	protected final DPropertyString insertValue = new DPropertyString(this, "insertValue", 2097154);
	protected final DPropertyBool sameAsPrev = new DPropertyBool(this, "sameAsPrev", 4096, false);
	protected final DPropertyBool boolConstant = new DPropertyBool(this, "boolConstant", 0x1000);
	protected final DPropertyBool operationRangeAny = new DPropertyBool(this, "operationRangeAny", 4098, false);
	protected final DPropertyBool isCollapsed = new DPropertyBool(this, "isCollapsed", 4098, false);
	protected final DPropertyBool isConstantNull = new DPropertyBool(this, "isConstantNull", 4098, false);

}
