/*
 * Reads and writes a font description packed as raw bytes: a little-endian colour int, then one
 * byte each for style, size and charset, then either a one-byte index into a fixed table of font
 * names (8 bytes in total) or the name itself as zero-terminated ANSI text (39 bytes in total).
 * loadTaggedContent chooses the layout from the payload length. storeTaggedContentAs picks the
 * short form whenever the name matches a table entry ignoring case, so names outside the table go
 * through the long form.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * GUI element - font <p>
 * 
 **/
public class DFont extends DObject {
	public DFont(DProperty object, String name) {
		super(object, name);
		
		// Runs after the field initializers, so it replaces the charset default of 0 declared
		// below.
		charset.value = 204;
	}
	@Override
	public boolean isStorable() {
		return super.isStorable();
	}
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		byte[] content = in.getRaw();
		// A payload that Memory.isVoid accepts leaves every property at its current value.
		if (Memory.isVoid(content)) {
			return;
		}
		int offset = 0;
		int length = content.length;
		// Payload lengths other than 8 and 39 leave the properties unchanged.
		switch (content.length) {
		case 8:
			color.value = LittleEndian.getInt(content, offset);
			offset += 4;
			style.value = content[offset++];
			size.value = content[offset++];
			charset.value = content[offset++];
			// The byte is signed, so masking turns, for example, -52 into 204.
			charset.value &= 0xff;
			int index = content[offset] & 0xff;
			// An index past the end of the table falls back to the first name.
			if (index < STABLE_FONT_NAMES.length) {
				fontName.value = STABLE_FONT_NAMES[index];
			} else {
				fontName.value = STABLE_FONT_NAMES[0];
			}
			break;
		case 39:
			color.value = LittleEndian.getInt(content, offset);
			offset += 4;
			style.value = content[offset++];
			size.value = content[offset++];
			charset.value = content[offset++];
			charset.value &= 0xff;
			// Cuts the name at the first zero byte, with length becoming the count of name bytes
			// before it.
			for (int pos = offset; pos < length; pos++) {
				if (content[pos] == 0) {
					length = pos - offset;
					break;
				}
			}
			fontName.value = new String(content, offset, length, TaggedWriter.ANSI);
			break;
		}
	}
	
	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
		if (!isStorable()) {
			return;
		}
		if (STABLE_FONT_NAMES[0].equalsIgnoreCase(fontName.value)
				&& size.value == 8
				&& style.value == 204) {
			return;
		}
		// fontIndex starts one past the table, so if no name matches, the long 39-byte form is
		// chosen below.
		int fontIndex = STABLE_FONT_NAMES.length;
		for (int index = 0; index < fontIndex; index++) {
			if (STABLE_FONT_NAMES[index].equalsIgnoreCase(fontName.value)) {
				fontIndex = index;
				break;
			}
		}
		byte[] raw;
		int offset = 0;
		if (fontIndex < STABLE_FONT_NAMES.length) {	
			raw = new byte[8];
			LittleEndian.setInteger(color.value, raw, offset);
			offset += 4;
			raw[offset++] = (byte)style.value;
			raw[offset++] = (byte)size.value;
			raw[offset++] = (byte)(charset.value & 0xff);
			raw[offset] = (byte)fontIndex;
		} else {
			raw = new byte[39];
			LittleEndian.setInteger(color.value, raw, offset);
			offset += 4;
			raw[offset++] = (byte)style.value;
			raw[offset++] = (byte)size.value;
			raw[offset++] = (byte)(charset.value & 0xff);
			// The name starts at offset 7 and byte 38 stays zero, so at most 31 bytes of the
			// encoded name fit and longer names are cut.
			byte[] rawName = fontName.value.getBytes(TaggedWriter.ANSI);
			// keep the last byte as the zero terminator expected by the loader
			for (int index = 0; offset < raw.length - 1 && index < rawName.length; index++, offset++) {
				raw[offset] = rawName[index];
			}
		}
		out.putRaw(tag, raw);
	}

	protected final DPropertyInt size 			= new DPropertyInt(this, "size", 131072, 8);
	protected final DPropertyString fontName	= new DPropertyString(this, "name", 131072, STABLE_FONT_NAMES[0]);
	protected final DPropertyEnum color 		= new DPropertyEnum(this, "color", 49154, 0, DColors.VALUES, DColors.NAMES);
	protected final DPropertyEnumSet style		= new DPropertyEnumSet(this, "style", 131074, 0, FONT_STYLE_NAMES);
	protected final DPropertyInt charset 		= new DPropertyInt(this, "charset", 262146, 0);
	
	/**
	 * Position in this array is the index stored in the 8-byte form, so reordering or inserting
	 * entries changes the meaning of saved data.
	 */
	private static final String[] STABLE_FONT_NAMES = {
		"MS Sans Serif",
		"Times New Roman",
		"Arial",
		"Courier New",
		"System",
		"Tahoma",
		"Symbol",
		"Verdana",
		"Lucida Sans Unicode",
		"Georgia",
		"Lucida Console",
		"Consolas",
		"Arial Black",
		"Comic Sans MS",
		"Impact",
		"Palatino Linotype",
		"Calibri",
		"Cambria",
		"Corbel",
		"Constantia",
		"Segoe UI",
	};
}
