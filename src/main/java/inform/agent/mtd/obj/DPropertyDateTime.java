/*
 * Converts between script dates and the stored day count. Script input goes through a Date to a
 * double, and text output turns the double back into a Date so it can be printed as a formatted
 * date.
 */
package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

/**
 * A date and time stored as a double (days since 1899-12-30, local time) and printed as a quoted
 * date.
 */
public class DPropertyDateTime extends DPropertyDouble
{
	public DPropertyDateTime(DProperty object,String name,int propOptions)
	{
		super(object,name,propOptions);
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		final Date date = ValueCaster.toDate(obj);
		// A value that does not cast to a date is stored as 0.
		value = date != null ? DateTime.fromUnixTime(date.getTime()):0;
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		final Date date = new Date(Math.round((value-DateTime.UNIX_EPOCH)*DateTime.MS_PER_DAY));
		final long local = date.getTime();
		// Subtracting the default zone's offset cancels the offset the local-time formatter adds,
		// so the stored wall-clock time is printed unchanged.
		date.setTime(local-java.util.TimeZone.getDefault().getOffset(local));
		addComma(textContentAddProp(textOptions,out,level,name,DPropertyValues.createFormat(value).format(date)),needComma);
		return 1;
	}
}
