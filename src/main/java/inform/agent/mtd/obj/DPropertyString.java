/*
 * A string property with a default. Option 1<<19 picks ANSI over Unicode, and reading and writing
 * test the same option, so a value loads in the encoding it was stored with. The record is skipped
 * when the value matches its default under option 2. loadScriptName reads the record as usual and
 * then lets the owner replace the text with its unique form. Text output prints the value, and
 * storeSpec prints it as "string".
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.common.UniqueStrings;

import java.io.IOException;

/**
 * A string property, stored in ANSI under option 1<<19, else in Unicode. null and "" are alike.
 */
public class DPropertyString extends DProperty
{
	public DPropertyString(DProperty object,String name,int propOptions)
	{
		this(object,name,propOptions,"");
	}
	public DPropertyString(DProperty object,String name,int propOptions,String defaultValue)
	{
		super(object,name,propOptions);
		this.defaultValue = defaultValue;
		this.value        = defaultValue;
	}
	public String getValue()
	{
		return value;
	}
	public void setValue(String value)
	{
		this.value = value;
	}
	@Override
	public boolean isEmpty()
	{
		return Strings.isVoid(value);
	}
	@Override
	public boolean isDefault()
	{
		// An empty value counts as default only when the default is empty too. Otherwise equals is
		// called on the value, which is non-empty in that branch.
		return checkPropOptions(2) && (isEmpty() ? Strings.isVoid(defaultValue) : value.equals(defaultValue));
	}
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		value = checkPropOptions(1<<19) ? in.getAnsi() : in.getString();
	}
	/**
	 * Reads a name that must be unique in its owner: "" when it is not a valid name or is taken.
	 */
	public void loadScriptName(UniqueStrings owner,TaggedReader in) throws IOException
	{
		loadTaggedContent(in);
		// The value becomes whatever the owner returns, so it can differ from the text the record
		// held.
		value = owner.addUniqueString(value);
	}
	protected void doAssign(DItem source)
	{
		if( !checkAssignType(source,getClass()) ) return;
		value = ((DPropertyString)source).value;
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		value = ValueCaster.toString(obj);
	}
	public void storeTaggedContentAs(int tag,TaggedWriter out) throws IOException
	{
		if( !isStorable() || isDefault() ) return;
		// Uses the same option test as loadTaggedContent, so the encoding matches on both sides.
		if( checkPropOptions(1<<19) ) out.putAnsi(tag,value);
		else out.putString(tag,value);
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddProp(textOptions,out,level,name,value),needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,name,"string"),needComma);
		return 1;
	}

	protected String value, defaultValue;
}
