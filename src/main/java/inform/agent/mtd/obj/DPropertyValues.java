package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.javascript.NativeArray;

/**
 * A list of values of the data type that another property holds: Integer, Double, String, Date,
 * byte[] or null. Its owner reads and writes the list.
 */
public class DPropertyValues extends DProperty
{
	public DPropertyValues(DProperty object,String name,DPropertyEnum dataType)
	{
		super(object,name,2);
		this.dataType = dataType;
	}
	/**
	 * @return the value cast to the data type; null stays null
	 */
	public static Object getCastedValue(DataType dataType,Object value)
	{
		if( value==null || value instanceof org.mozilla.javascript.Undefined ) return null;
		switch( dataType )
		{
			case INTEGER : return ValueCaster.toInt(value);
			case BOOLEAN : return ValueCaster.toBoolean(value) ? 1:0;
			case FLOAT : return ValueCaster.toDouble(value);
			case DATE_TIME : return ValueCaster.toDate(value);
			default : return ValueCaster.toString(value);
		}
	}
	/**
	 * @return the format of a date: with the time only when the date has one
	 */
	public static DateFormat createFormat(double dateTime)
	{
		return new SimpleDateFormat(dateTime==Math.floor(dateTime) ? "dd.MM.yyyy":"dd.MM.yyyy HH:mm:ss");
	}
	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && value.isEmpty();
	}
	protected void doAssign(DItem source)
	{
		if( !checkAssignType(source,getClass()) ) return;
		value.clear();
		value.addAll(((DPropertyValues)source).value);
	}
	@Override
	public void loadScriptValue(Object obj)
	{
		value.clear();
		final DataType type = DataType.fromInt(dataType.value);
		if( obj instanceof NativeArray )
		{
			final NativeArray array = (NativeArray)obj;
			for(long index=0;index<array.getLength();index++) value.add(getCastedValue(type,array.get(index)));
		}
		else if( obj != null ) value.add(getCastedValue(type,obj));
	}
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addTextShiftLn(textOptions,out,level);
		if( (textOptions&0x10)==0 ) out.append(name).append(": ");
		out.append('[');
		for(int i=0;i<value.size();i++)
		{
			final Object v = value.get(i);
			if( i != 0 ) out.append(", ");
			if( v instanceof Number ) appendNumber(out,((Number)v).doubleValue());
			else if( v instanceof Date ) appendString(out,createFormat(DateTime.fromUnixTime(((Date)v).getTime())).format((Date)v));
			else if( v instanceof byte[] ) appendString(out,toHex((byte[])v));
			else appendString(out,(String)v);
		}
		addComma(out.append(']'),needComma);
		return 1;
	}
	@Override
	public int storeSpec(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		addComma(textContentAddPropName(textOptions,out,level,name,"[values]"),needComma);
		return 1;
	}

	/**
	 * Writes the values in their owner's stream: tag 10 an int, 11 a double, 12 a string, 13 a
	 * date, 38 bytes, 14 (empty) a null.
	 */
	public void storeTaggedValues(TaggedWriter out) throws IOException
	{
		for (Object v : value) {
			if (v instanceof Integer) {
				out.putInt32(10, (Integer) v);
			} else if (v instanceof Number) {
				out.putDouble(11, ((Number) v).doubleValue());
			} else if (v instanceof String) {
				out.putString(12, (String) v);
			} else if (v instanceof Date) {
				// the reader takes a date as local time of the server's zone
				long time = ((Date) v).getTime() + Core.serverTimeZoneHost.getTimeZoneOffset() * 1000L;
				out.putDouble(13, time / DateTime.MS_PER_DAY + DateTime.UNIX_EPOCH);
			} else if (v instanceof byte[]) {
				out.putRaw(38, (byte[]) v);
			} else {
				out.putEmpty(14);
			}
		}
	}
	public final ArrayList<Object> value = new ArrayList<Object>();
	protected final DPropertyEnum dataType;
}
