/*
 * Base for composite properties whose children live in the inherited properties list, as either
 * named fields or an array. storeTextContent renders the children into a separate buffer first,
 * counts the entries, and then wraps them in brackets, braces or a dsl call, breaking lines only
 * when there is more than one entry. Script loading copies from another DObject, rebuilds array
 * children from a NativeArray, or loads the named fields present in a script object. In that last
 * case the field names are recorded in scriptModifiedProperties, and doAssign later copies only
 * those fields.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.Strings;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class DObject extends DProperty {
	public DObject(DProperty object, String name) {
		this(object, name, 0);
	}

	public DObject(DProperty object, String name, int propOptions) {
		super(object, name, propOptions);
	}

	@Override
	public boolean isEmpty() {
		// Only an array with no children is empty; a non-array object is never empty.
		return isArray() && properties.isEmpty();
	};
	
	@Override
	public boolean isDefault() {
		return false;
	}
	
	public StringBuilder storeTextName(StringBuilder sb) {
		throw new IllegalStateException();
	}
	
	public boolean isTextNameStorable() {return false;}
	
	@Override
	public int storeTextContent(int textOptions, StringBuilder sb, int level, boolean needComma) {
		// return value is count of printed property
		int propLevel;
		StringBuilder props;
		int propCount;
		boolean textNameStorable = isTextNameStorable();

		// A default object is skipped unless bit 4 is set and the object has a storable text name.
		if (isDefault() && (((textOptions & 4) == 0) || !textNameStorable))
			return 0;
		propLevel = level + 1;
		// Child text is built first so that its count can decide the layout. Bit 1 is passed to
		// the children only when there are no unhandled items, and bit 0x10 is passed through.
		if (!textNameStorable || ((textOptions & 4) != 0)) {
			props = new StringBuilder();
			propCount = unhandledItems.size();
			propCount += storeTextContentProperties(((propCount == 0) ? 1 : 0) | (textOptions & 0x10), props, propLevel);
		}
		else {
			props = null;
			// Without bit 4, a named object is written by its name alone, so it counts as one
			// entry and props stays null.
			propCount = 1;
		}

		if (propCount > 1)
			textOptions &= ~1;

		if (textNameStorable) {
			addTextShiftLn(textOptions | 8, sb, level);
			// Without bit 4 only "name: " and the text name are written, and the method returns 1.
			// With bit 4 the output becomes a "const <name> = " declaration followed by the body.
			if ((textOptions & 4) == 0) {
				if (!Strings.isVoid(name)) sb.append(this.name).append(": ");
				addComma(storeTextName(sb), needComma);
				return 1;
			}
			storeTextName(sb.append("const ")).append(" = ");
		}
		else if (!Strings.isVoid(name)) {
			addTextShiftLn(textOptions, sb, level);
			sb.append(name).append(": ");
		}
		
		

		if (!unhandledItems.isEmpty()) {
			// A comma is needed when bit 2 is set or when ordinary properties precede the unknown
			// tags. For example, 2 unhandled items and a propCount of 5 leave 3 ordinary
			// properties, so a comma is added.
			if (((textOptions & 2) != 0) || (propCount - unhandledItems.size()) > 0) 
				props.append(',');
			addTextShiftLn(textOptions, props, propLevel).append("unknownTags:");
			addTextShiftLn(textOptions, props, propLevel).append('[');
			int lastIndex = unhandledItems.size() - 1;
			for (int index =0; index <= lastIndex; index++) {
				RawObject item = unhandledItems.get(index);
				// Raw items are indented two levels deeper, and each one except the last gets a
				// trailing comma.
				item.storeTextContent(textOptions, props, level+2, index != lastIndex);
			}
			addTextShiftLn(textOptions, props, propLevel).append("]");
		}
		
		
		if (isArray()) {
			if (propCount > 1)
				addTextShiftLn(textOptions, sb, level);
			sb.append('[');
		}
		else {
			// A non-empty dsl wraps the body as dsl({...}).
			if (!Strings.isVoid(dsl)) {
				if (!textNameStorable && (propCount > 1))
					addTextShiftLn(textOptions, sb, level);
				sb.append(dsl);
				if (propCount > 1) 
					addTextShiftLn(textOptions | 8, sb, level);
				
				sb.append("({");
			}
			else {
				if (propCount > 1) 
					addTextShiftLn(textOptions | 8, sb, level);
				else
					addTextShift(textOptions, sb, level);
				sb.append('{');
			}
		}

	
		// A body with several entries starts on a new line unless the child text already begins
		// with one.
		if (propCount > 1)
			if (props.charAt(0) != '\n')
				sb.append('\n');
		sb.append(props);

		if (propCount > 1) 
			addTextShiftLn(textOptions | 8, sb, level);
			
		if (isArray()) 
			sb.append(']');
		else {
			sb.append('}');
			if  (!Strings.isVoid(dsl))
				sb.append(')');
		}

		// A declaration ends with a semicolon and counts as zero entries for the caller.
		if (textNameStorable) {
			sb.append(';');
			return 0;
		}
		
		addComma(sb, needComma);
		// The entry count is returned so the caller can decide about commas.
		return propCount;
	}

	@Override
	public int storeSpec(int textOptions, StringBuilder sb, int level,boolean needComma) {
		// Bit 0x10 suppresses the "name: " prefix.
		if ((textOptions & 0x10) == 0)
			addTextShiftLn(textOptions, sb, level).append(this.name).append(": ");
	
		addTextShiftLn(textOptions, sb, level).append("{");
		boolean comma = false;
		for (DProperty prop : properties) {
			if (properties.isEmpty())
				continue;
			// A child of the same class as the owner is printed as "{ ... }" rather than expanded
			// further.
			if ((object != null ) && object.getClass().isInstance(prop)) {
				addComma(sb, comma);
				addTextShiftLn(textOptions, sb, level+1).
				append(prop.name).
				append(": ").
				append("{ ").
				append("... ").
				append("}");
				comma = true;
			}
			else {
				addComma(sb, comma);
				
				prop.storeSpec(0, sb, level + 1, false);
				comma = true;
			}
		}

		addTextShiftLn(textOptions, sb, level).append("}");
		return 1;
	}
	
	@Override
	protected void doAssign(DItem obj) {
		if (checkAssignType(obj, getClass())) {
			DObject source = (DObject)obj;
			// Array objects are rejected here; array subclasses such as DLayoutItems override
			// doAssign.
			if (isArray()) 
				throw new InformException("Для объекта-массива типа "+getClass().getName()+
						" не реализован метод doAssign");
				
			
			if ((source.scriptModifiedProperties != null) 
					&& !source.scriptModifiedProperties.isEmpty()) {
				
				// Only the fields the source received from script are copied, each looked up by
				// name in both objects. A source with a null or empty list copies nothing.
				for (String n : source.scriptModifiedProperties) {
					DProperty p =  propertyByName.get(n);
					DProperty s = source.propertyByName.get(n);
					p.assign(s);
				}
			}
		}
	}

	@Override
	public void assign(DItem obj) {
		doAssign(obj);
		// The name list is taken over by reference after copying, so a later assign from this
		// object copies the same fields.
		this.scriptModifiedProperties  = ((DObject)obj).scriptModifiedProperties;
	}

	@Override
	public void loadScriptContent(ScriptableObject obj) {
		if (obj instanceof DObject)
			assign((DObject)obj);
		else {
			if (isArray()) {
				if (obj instanceof NativeArray) {
					NativeArray array = (NativeArray) obj;
					// Old children are dropped, and one child per array element is built in index
					// order. A value that is not a NativeArray leaves the array unchanged.
					properties.clear();
					final long count = array.getLength();
					for (long index = 0; index < count; index++){
						 DProperty p = loadScriptArrayItem(array.get(index));
						 properties.add(p);
					}
				}
			}
			else { 
				// A fresh list for each load records only the fields found in the script object;
				// unnamed children are skipped.
				this.scriptModifiedProperties = new ArrayList<>();
				for (DProperty p : properties)
					if (!Strings.isVoid(p.name) && obj.has(p.name, null)) {
						p.loadScriptValue(obj.get(p.name, null));

						scriptModifiedProperties.add(p.name);
					}
			}
		}

	}


	/**
	 * Null until a script load, and doAssign treats null like an empty list.
	 */
	ArrayList<String> scriptModifiedProperties = null;
}
