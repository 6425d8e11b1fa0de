/*
 * Holds a reference to a data field for a GUI control and reads it from one of three tagged
 * encodings, recording which one was seen in kind. The outer loadTaggedContent dispatches on the
 * reader's current tag: 0xA3 carries a plain integer id, 0x2B carries a nested tagged stream
 * parsed by the DFieldDbf child, and 0x29 only marks the Dl kind. Writing always emits the single
 * integer id under 0xA3. Each nested class counts as default when none of its storable properties
 * differs from its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.mozilla.javascript.ScriptableObject;

/**
 * GUI library FieldRef
 **/

public class DFieldRef extends DObject {
	/**
	 * Records which encoding the last loadTaggedContent call matched; the one-argument constructor
	 * starts at Default.
	 */
	public enum Kind {
		Default,
		Dl,
		Dbf,
	}
	protected Kind kind;
	public DFieldRef(DProperty object) {
		super(object, null, 32);
		this.kind = Kind.Default;
	}
	public DFieldRef(DProperty object, Kind kind) {
		super(object, null, 32);
		this.kind = kind;
	}
	
	public static class DFieldDbf extends DObject {
		public DFieldDbf(DProperty object, String name) {
			super(object, name);
		}

		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException {
			// Tags 1 to 4 of the nested stream map in order to name, type, size and decimals, and
			// storeTaggedContent below writes them under the same numbers.
			fieldName.value = in.getAnsi(1);
			fieldType.value = in.getInt(2);
			fieldSize.value = in.getInt(3);
			fieldDecimals.value = in.getInt(4);
		}
		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException {
			// Writes nothing at all when every storable property still holds its default.
			if (isDefault())
				return;
			
			fieldName.storeTaggedContentAs(1, out);
			fieldType.storeTaggedContentAs(2, out);
			fieldSize.storeTaggedContentAs(3, out);
			fieldDecimals.storeTaggedContentAs(4, out);
		}
		
		@Override
		public void loadScriptContent(ScriptableObject obj) {
			super.loadScriptContent(obj);
		}
		
		@Override
		public boolean isDefault() {
			for (DProperty p : properties) {
				if (!p.isDefault() && p.isStorable()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean isStorable() {
			return !isDefault();
		}
		
		protected final DPropertyString fieldName = new DPropertyString(this, "fieldName", 524290);
		protected final DPropertyEnum fieldType = new DPropertyEnum(this, "fieldType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES);
		protected final DPropertyInt fieldSize = new DPropertyInt(this, "fieldSize", 32770);
		protected final DPropertyInt fieldDecimals = new DPropertyInt(this, "fieldDecimals", 32770);
	}
	public static class DFieldDl extends DObject {
		public DFieldDl(DProperty object, String name) {
			super(object, name);
		}
		
		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException {
			// Moves past the current tag before taking the sub-stream bytes, which are then read
			// as consecutive 4-byte little-endian words.
			in.skip();
			byte[] data = in.getSubStreamData();
			for (int i = 0; i < data.length; i += 4) {
				ByteBuffer buffer = ByteBuffer.wrap(data, i, 4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				// Each word overwrites fieldId, so after the loop it holds the last word; a data
				// length that is not a multiple of four makes wrap throw
				// IndexOutOfBoundsException.
				fieldId.value = buffer.getInt();
			}
		}
		@Override
		public void loadScriptContent(ScriptableObject obj) {
			super.loadScriptContent(obj);
		}
		
		@Override
		public boolean isDefault() {
			// Properties that are not storable are ignored, so only differences that would
			// actually be written count against the default state.
			for (DProperty p : properties) {
				if (!p.isDefault() && p.isStorable()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean isStorable() {
			return !isDefault();
		}
		
		protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
	}
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		switch (in.getCurrentTag()) {
		case 0x29:
			kind = Kind.Dl;
			break;
		case 0x2B:
			// The raw bytes of this tag are wrapped in a fresh reader, so the Dbf child parses its
			// own tags 1 to 4 independently of the outer stream.
			dbfField.loadTaggedContent(new TaggedReader(in.getRaw()));
			kind = Kind.Dbf;
			break;
		case 0xA3:
			fieldId.value = in.getInt(0xA3);
			kind = Kind.Default;
			break;
		default:
			// Unknown tags go to a newly added unhandled entry instead of being dropped.
			addUnhandled().loadTaggedContent(in);
			break;
		}
	}
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		out.putInt32(0xA3, fieldId.value);
	}
	
	public void setValue(int val) {
		// Sets the same id that storeTaggedContent writes under 0xA3, without changing kind.
		fieldId.value = val;
	}
	@Override
	public void loadScriptContent(ScriptableObject obj) {
		super.loadScriptContent(obj);
	}
	@Override
	public boolean isDefault() {
		for (DProperty p : properties) {
			if (!p.isDefault() && p.isStorable()) {
				return false;
			}
		}
		return true;
	}
	
	protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770, 0);
	/**
	 * Child objects created with this object as parent; only dbfField receives a payload, from tag
	 * 0x2B.
	 */
	DFieldDbf dbfField = new DFieldDbf(this, "dbfField");
	DFieldDl dlField = new DFieldDl(this, "dlField");
}
