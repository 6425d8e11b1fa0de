/*
 * Holds one layout entry (ranging, size, gap and minimum size) and converts it between a tagged
 * stream and script text. Loading reads tags 1 to 5 until the reader is exhausted. Tag 2 loads
 * size and clears autoSize; tag 3 loads size and leaves autoSize alone. Storing and the text form
 * then use ranging and autoSize to decide whether size appears and under which tag or name.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DLayoutItem extends DObject {
	
	public DLayoutItem(DProperty object) {
		super(object, null);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Tags other than 1 to 5 match no case, so nothing is loaded for them here.
		while(in.next()) 
			switch (in.getCurrentTag()) {
			case 1: 
				ranging.loadTaggedContent(in); 
				break;
			case 2: 
				size.loadTaggedContent(in);
				// Tag 2 means the size was given explicitly, and storeTaggedContent writes tag 2
				// only while this flag is false, so the distinction survives a load and store.
				autoSize = false;
				break;
			case 3: 
				size.loadTaggedContent(in);
				break;
			case 4:
				gap.loadTaggedContent(in); 
				break;
			case 5: 
				minSize.loadTaggedContent(in); 
				break;
			}
	}
	
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		ranging.storeTaggedContentAs(1, out);
		// The tag for size depends on ranging: with value 1 it goes under tag 3, otherwise it goes
		// under tag 2 and only while autoSize is cleared.
		if (ranging.value ==1) 
			size.storeTaggedContentAs(3, out);
		else if (!autoSize)
			size.storeTaggedContentAs(2, out);
		gap.storeTaggedContentAs(4, out);
		minSize.storeTaggedContentAs(5, out);
	}

	@Override
	public int storeTextContentProperties(int textOptions, StringBuilder sb, int level) {
		// The caller's options are discarded: every property is written with options 0, and the
		// method returns 0.
		textOptions = 0;
		// Tracks whether a comma is needed before the next property.
		boolean hasItems = false;

		if (!ranging.isDefault() && ranging.isStorable() && ranging.scriptable()) {//1
			if (hasItems) sb.append(','); else hasItems = true;
			ranging.storeTextContent(textOptions, sb, level, false);
		}
		
		// With ranging 1 the size is written under the name "presize", matching tag 3. Otherwise
		// it keeps its own name and appears only when autoSize is false.
		if (ranging.value ==1) {	
			if (!size.isDefault() && size.isStorable() && size.scriptable()) { //3
				if (hasItems) sb.append(','); else hasItems = true;
				textContentAddProp(textOptions, sb, level, "presize", size.value);
			}
		}
		else
			if (!autoSize) {  //2
				if (hasItems) sb.append(','); else hasItems = true;
				size.storeTextContent(textOptions, sb, level, false);
			}

		// The gap default is -1, so a negative gap counts as unset and is skipped, while a gap of
		// 0 is written.
		if (gap.value >= 0) {	//4
			if (hasItems) sb.append(','); else hasItems = true;
			gap.storeTextContent(textOptions, sb, level, false);
		}

		// minSize is always written, so the text form has at least one property.
		if (hasItems) sb.append(','); else hasItems = true;		//5
		minSize.storeTextContent(textOptions, sb, level, false);

		return textOptions;		
	}

	protected final DPropertyEnum ranging = new DPropertyEnum(this, "ranging", 32770, 0, LAYOUT_RANGING_NAMES);
	/**
	 * Stays true until a tag 2 entry is loaded.
	 */
	protected boolean autoSize = true;
	protected final DPropertyInt size = new DPropertyInt(this, "size", 32770, 0);
	protected final DPropertyInt minSize = new DPropertyInt(this, "minSize", 32770, 0);
	protected final DPropertyInt gap = new DPropertyInt(this, "gap", 32770, -1);	
}
