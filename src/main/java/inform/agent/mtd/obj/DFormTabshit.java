/*
 * Reads and writes a control whose stored stream holds only values that differ from their
 * defaults. Loading dispatches tags to properties until tag 0. Some tags carry nested streams, and
 * tag 49 carries no payload at all. Storing writes caption and description only when non-empty and
 * every other property only when non-default. isDefault reports whether any storable property
 * differs from its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormTabshit extends DFormControl {

	public DFormTabshit(int id, int left, int top, int right,
			int bottom, int options) {
		super(10, id, left, top, right, bottom,
				options);
	}

	@Override
	public void loadTaggedContent(TaggedReader streamReader) throws IOException {
		int tag;
		// Tags are matched by value, so the out-of-order cases 58 and 56 behave the same as sorted
		// ones.
		while ((tag = streamReader.getNextTag()) != 0) {
			switch (tag) {
			case 15:
				caption.loadTaggedContent(streamReader);
				break;
			case 22:
				description.loadTaggedContent(streamReader);
				break;
			case 42:
				borderWidth.loadTaggedContent(streamReader);
				break;
			case 49:
				// Tag 49 has no payload; its presence alone sets tabVisible. An absent tag leaves
				// the current value, which starts as false.
				tabVisible.value = true;
				break;
			case 52: {
				// The action id is read as an int before the nested stream, so this order must
				// match the stored layout. On store, tabAction.storeTaggedContent receives the
				// writer directly, without a tag number from here.
				int actionID = streamReader.getInt();
				tabAction.setActionId(actionID);
				tabAction.loadTaggedContent(streamReader.getStreamReader());
				break;
			}
			case 54:
				imageId.loadTaggedContent(streamReader);
				break;
			case 58:
				designFormatId.loadTaggedContent(streamReader);
				break;
			case 56:
				datasourceId.loadTaggedContent(streamReader);
				break;
			case 57:
				fieldId.loadTaggedContent(streamReader);
				break;
			case 60:
				dataType.loadTaggedContent(streamReader);
				break;
			case 59:
				sheetFormat.loadTaggedContent(streamReader.getStreamReader());
				break;
			case 64:
				// This mirrors the store side, which writes an empty tag 64 and then the layout
				// bytes under TaggedReader.SUBSTREAM_TAG. The reader skips ahead before reading
				// that nested stream.
				streamReader.skip();
				sheetLayout.loadTaggedContent(streamReader.getStreamReader());
				break;

			default:
				super.loadTag(streamReader);
				break;
			}
		}

	}

	@Override
	public void storeTaggedContent(int[] bounds, TaggedWriter streamWriter)
			throws IOException {
		getHeader(bounds);

		// Text properties are tested with isEmpty; the numeric and structured ones below are
		// tested with isDefault.
		if (!caption.isEmpty())
			caption.storeTaggedContentAs(15, streamWriter);

		if (!description.isEmpty())
			description.storeTaggedContentAs(22, streamWriter);

		// Only a true value is written, as a bare tag; false is never stored.
		if (tabVisible.value)
			streamWriter.putEmpty(49);

		if( !borderWidth.isDefault() )
			borderWidth.storeTaggedContentAs(42, streamWriter);

		if( !imageId.isDefault() )
			imageId.storeTaggedContentAs(54, streamWriter);

		if( !designFormatId.isDefault() )
			designFormatId.storeTaggedContentAs(58, streamWriter);

		if( !datasourceId.isDefault() )
			datasourceId.storeTaggedContentAs(56, streamWriter);

		if( !fieldId.isDefault() )
			fieldId.storeTaggedContentAs(57, streamWriter);

		if( !dataType.isDefault() )
			dataType.storeTaggedContentAs(60, streamWriter);

		if( !tabAction.isDefault() ) {
			tabAction.storeTaggedContent(streamWriter);
		}

		if (!sheetFormat.isDefault()) {
			// sheetFormat is buffered through its own writer and flushed, then written raw under
			// tag 59. It is read back with getStreamReader in case 59.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			sheetFormat.storeTaggedContent(stream);
			stream.flush();
			streamWriter.putRaw(59, data);
		}

		if( !sheetLayout.isDefault() ) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			sheetLayout.storeTaggedContent(stream);
			stream.flush();
			streamWriter.putEmpty( 64);
			streamWriter.putRaw( TaggedReader.SUBSTREAM_TAG, data );
		}
	}

	@Override
	public boolean isDefault() {
		// Returns false at the first property that is both non-default and storable. A non-default
		// property that is not storable does not count.
		for( DProperty p : properties ) {
			if( !p.isDefault() && p.isStorable() )
				return false;
		}
		return true;
	}

	// ============================================================
	// FIELDS
	protected final DPropertyString caption = new DPropertyString(this, "tabCaption",
			524290,"");
	protected final DPropertyString description = new DPropertyString(this, "tabDescription",
			524290,"");
	protected final DPropertyInt borderWidth = new DPropertyInt(this, "borderWidth",
			32770, 0);
	protected final DPropertyInt imageId = new DPropertyInt(this, "imageId",
			32770, 0);
	protected final DPropertyInt designFormatId = new DPropertyInt(this,
			"designFormatId", 32770, 0);
	protected final DPropertyInt dataType = new DPropertyInt(this,
			"dataType", 32770, 0);

	protected DPropertyDatasource datasourceId = new DPropertyDatasource(this, "datasourceId", 2);
	/**
	 * fieldId takes datasourceId as an argument, so it must be declared after it; otherwise it
	 * would receive null under textual field initialization.
	 */
	protected DPropertyField fieldId = new DPropertyField(this, "fieldId", 32770, datasourceId );

	protected final DPropertyTabAction tabAction = new DPropertyTabAction(this, "tabAction", 2 );
	protected final DPropertyBool tabVisible = new DPropertyBool(this, "tabVisible",
			4098, false );
	protected final DLayout sheetLayout = new DLayout(this, "layout", 2 );
	protected final DFormat sheetFormat = new DFormat(this, "sheetLayout", 2 );

} // class
