/*
 * Holds the display and formatting settings of a value, such as scales, number spelling, allowed
 * characters, bounds and show/hide flags, and converts them to and from tagged records.
 * loadTaggedContent reads tags until getNextTag returns 0. Payload-free tags either set a flag or
 * set an enum to a fixed constant. storeTaggedContentAs writes nothing when isDefault holds;
 * otherwise it buffers the storeTaggedContent output and emits it as one raw record under the
 * caller's tag. Only non-default or non-empty values are written. minValueSet and maxValueSet keep
 * the bounds tags present across a round trip even when their text is empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormat extends DObject
{
	public DFormat(DProperty parent, String name, int options)
	{
		super( parent, name, options);
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        
        // A tag of 0 ends the record. There is no default branch, so tags without a case receive
        // no handling here.
        while ((tag = in.getNextTag()) != 0)
			switch (tag)
        	{
			case 100: // ValueScale
				scale.loadTaggedContent(in);
				break;
			case 94:/* IWFilteredStringFormat */
				filteredStringFormat.loadTaggedContent(in);
				break;
			case 95:/* IWScaleConstant */
				scaleConstant.loadTaggedContent(in);
				break;
			case 96: /* tstfWithSeparator */
				withSeparator.value = true;
				break;
			case 51:/* tstfThousandSeparator */
				thousandSeparator.value = true;
				break;
			case 56:/* tstfScaleNumber */
				scaleNumber.loadTaggedContent(in);
				break;
			case 57:/* tstfSpellNumberKind */
				spellNumberKind.loadTaggedContent(in);
				break;
			case 58:/* tstfShowWholeWord */
				showWholeWord.value = true;
				break;
			case 91:/* tstfDecimalPoint */
				decimalPoint.loadTaggedContent(in);
				break;
			case 92:/* tstfInvalidChars */
				invalidChars.loadTaggedContent(in);
				break;
			case 93:/* tstfValidChars */
				validChars.loadTaggedContent(in);
				break;
			case 61:/* tstfTemplate */
				template.loadTaggedContent(in);
				break;
			case 60:/* tstfSpellFormat */
				spellFormat.loadTaggedContent(in);
				break;
			case 59:/* tstfSpellDefaultFormat */
				// Tag 59 has no payload and sets spellFormat to 1. On store that value is written
				// back under tag 60 with the value, so tag 59 itself is never written.
				spellFormat.value = SpellFormatTextNumberFull;
				break;
			case 65:/* tstfPrepositional */
				// Tags 65 and 52 set stringCase to 2 and 1. storeTaggedContent maps those two
				// values back to the same tags.
				stringCase.value = StrCasePrepositional;
				break;
			case 64:/* tstfNotZero */
				notZero.value = true;
				break;
			case 63:/* tstfMaxValue */
				// The flag is set before the value is read, so the bound is written again on store
				// even if its text is empty.
				maxValueSet = true;
				maxValue.loadTaggedContent(in);
				break;
			case 62:/* tstfMinValue */
				minValueSet = true;
				minValue.loadTaggedContent(in);
				break;
			case 54:/* tstfNoUnit */
				// Tags 54, 55, 50, 53 and 67 clear flags that default to true; store writes each
				// of them only when its flag is false.
				showUnit.value = false;
				break;
			case 55:/* tstfNoNumber */
				showNumber.value = false;
				break;
			case 66:/* tstfNoYear */
				noYear.value = true;
				break;
			case 50:/* tstfNoCents */
				showCents.value = false;
				break;
			case 53:/* tstfNoInt */
				showInts.value = false;
				break;
			case 67:/* tstfMonthTwoSigns */
				monthTwoSigns.value = false;
				break;
			case 52:/* tstfGenitive */
				stringCase.value = StrCaseGenitive;
				break;
			case 73:/* IWStoreFormat */
				storeFormat.loadTaggedContent(in);
				break;
			case 97: /* tstfKeepTailZero */
				keepTailZero.value = true;
				break;
			case 98: /* tstfFalsePresentation */
				falsePresentation.loadTaggedContent(in);
				break;
			case 99: /* tstfTruePresentation */
				truePresentation.loadTaggedContent(in);
				break;
        	}        	
    }

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
	{
		// A fully default format produces no record at all, not even an empty one under tag.
		if (isDefault())
			return;
		
		// Buffering first lets the whole content be written as a single raw record under tag.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter data = new TaggedWriter(baos);
		
		storeTaggedContent(data);
		data.flush();
		
		out.putRaw(tag, baos);
	}
	
	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		if (!filteredStringFormat.isDefault())
			filteredStringFormat.storeTaggedContentAs(94, out); // IWFilteredStringFormat
		if (!scaleConstant.isDefault())
			scaleConstant.storeTaggedContentAs(95, out); // IWScaleConstant
		if (!scale.isDefault())
			scale.storeTaggedContentAs(100, out);
		if (!scaleNumber.isDefault())
			scaleNumber.storeTaggedContentAs(56, out);
		if (!spellNumberKind.isDefault())
			spellNumberKind.storeTaggedContentAs(57, out);
		if (!decimalPoint.isDefault())
			decimalPoint.storeTaggedContentAs(91, out);
		if (!storeFormat.isDefault())
			storeFormat.storeTaggedContentAs(73, out);
		
		// Only the values 1 and 2 have tags. Any other non-default value, for example 0, makes no
		// record.
		if (!stringCase.isDefault())
			if(stringCase.value == StrCaseGenitive) //genitive
				stringCase.storeTaggedContentAs(52, out);
			else if (stringCase.value == StrCasePrepositional) //prepositional
				stringCase.storeTaggedContentAs(65, out);
		if (!spellFormat.isDefault()) 
			spellFormat.storeTaggedContentAs(60, out);
		if (!validChars.isEmpty())
			validChars.storeTaggedContentAs(93, out);
		if (!invalidChars.isEmpty())
			invalidChars.storeTaggedContentAs(92, out);
		// The bound is written as a string when it was read from a stream or has been given text,
		// whichever comes first.
		if (minValueSet || !minValue.isEmpty())
			out.putString(62, minValue.value);
		if (maxValueSet || !maxValue.isEmpty())
			out.putString(63, maxValue.value);
		if (!falsePresentation.isEmpty())
			falsePresentation.storeTaggedContentAs(98, out);
		if (!truePresentation.isEmpty())
			truePresentation.storeTaggedContentAs(99, out);
		if(!template.isEmpty())
			template.storeTaggedContentAs(61, out);
		if (keepTailZero.value)
			out.putEmpty(97);
		if (notZero.value)
			out.putEmpty(64);
		if (showWholeWord.value)
			out.putEmpty(58);
		if (thousandSeparator.value)
			out.putEmpty(51);
		if (withSeparator.value)
			out.putEmpty(96);
		if (noYear.value)
			out.putEmpty(66);
		// These conditions are inverted because the tags mark a shown-by-default part that is
		// hidden.
		if (!showInts.value)
			out.putEmpty(53);
		if (!showCents.value)
			out.putEmpty(50);
		if (!monthTwoSigns.value)
			out.putEmpty(67);
		if (!showUnit.value)
			out.putEmpty(54);
		if (!showNumber.value)
			out.putEmpty(55);
	}
	
	/**
	 * Counts only properties that are both storable and non-default. An empty properties list
	 * gives true.
	 */
	@Override
	public boolean isDefault() {
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		
		return true;
	}

	/**
	 * stringCase values matched against tags 52 and 65 in load and store.
	 */
	final protected int StrCaseNominative = 0; /*именительный падеж*/
	final protected int StrCaseGenitive = 1; /*родительный падеж*/
	final protected int StrCasePrepositional = 2; /*предложный падеж*/
	/**
	 * spellFormat values. 0 is that property's default, and 1 is set by tag 59.
	 */
	final protected int SpellFormatDefault = 0; //foTextNumber"Да"/"Нет"
	final protected int SpellFormatTextNumberFull = 1; //foTextNumberFull= "Сто двадцать три рубля тридцать пять копeек"
	final protected int SpellFormatTextNumberShort = 2; //foTextNumberShort ="Сто двадцать три р. 35 коп."
	final protected int SpellFormatNumberFull = 3; //foNumberFull="123 рубля 35 копеек" 
	final protected int SpellFormatNumberShort = 4; //foNumberShort="123 р. 35 коп."

	
    //IW properties
    final protected DPropertyInt filteredStringFormat = new DPropertyInt(this, "filteredStringFormat", 32770, -1); 
    /**
     * A default of -1 means that a property still at -1 is skipped by storeTaggedContent.
     */
    final protected DPropertyInt scaleConstant = new DPropertyInt(this, "scaleConstant", 32770, -1);  
    final protected DPropertyInt scaleNumber = new DPropertyInt(this, "scaleNumber", 32770, -1);  
    final protected DPropertyInt spellNumberKind = new DPropertyInt(this, "spellNumberKind", 32770, -1); 
    //OCX properties
    final protected DPropertyInt scale  = new DPropertyInt(this, "scale", 32770, 0); //:TOCXScale 		
    //Common properties
    final protected DPropertyEnum decimalPoint  = new DPropertyEnum(this, "decimalPoint", 32770, -1, 
    		null, SHEET_FORMAT_DECIMAL_POINTS_NAMES, SHEET_FORMAT_DECIMAL_POINTS_TITLES);      
    final protected DPropertyEnum storeFormat  = new DPropertyEnum(this, "storeFormat", 32770, -1,
    		null, SHEET_FORMAT_INTERVAL_STORE_FORMATS_NAMES, SHEET_FORMAT_INTERVAL_STORE_FORMATS_TITLES);  
    final protected DPropertyEnum stringCase = new DPropertyEnum(this, "stringCase", 32770, -1,
    		null, SHEET_FORMAT_STRING_CASE_NAMES, SHEET_FORMAT_STRING_CASE_TITLES);  
    final protected DPropertyEnum spellFormat  = new DPropertyEnum(this, "spellFormat", 32770, SpellFormatDefault, 
    		null, SHEET_FORMAT_SPELL_FORMATS_NAMES, SHEET_FORMAT_SPELL_FORMATS_TITLES);  
    final protected DPropertyString validChars  = new DPropertyString(this, "validChars", 2097154); 
    final protected DPropertyString invalidChars  = new DPropertyString(this, "invalidChars", 2097154); 
    final protected DPropertyString minValue = new DPropertyString(this, "minValue", 2097154);
    final protected DPropertyString maxValue = new DPropertyString(this, "maxValue", 2097154);
    final protected DPropertyString falsePresentation = new DPropertyString(this, "falsePresentation", 2097154);
    final protected DPropertyString truePresentation = new DPropertyString(this, "truePresentation", 2097154);
    final protected DPropertyString template  = new DPropertyString(this, "template", 524290);
    
    final protected DPropertyBool keepTailZero = new DPropertyBool(this, "keepTailZero", 4098, false);
    final protected DPropertyBool notZero  = new DPropertyBool(this, "notZero", 4098, false);
    final protected DPropertyBool showWholeWord  = new DPropertyBool(this, "showWholeWord", 4098, false); 
    final protected DPropertyBool thousandSeparator  = new DPropertyBool(this, "thousandSeparator", 4098, false); 
    final protected DPropertyBool withSeparator = new DPropertyBool(this, "withSeparator", 4098, false);
    final protected DPropertyBool noYear  = new DPropertyBool(this, "noYear", 4098, false); 
    final protected DPropertyBool showInts  = new DPropertyBool(this, "showInts", 4098, true);
    final protected DPropertyBool showCents  = new DPropertyBool(this, "showCents", 4098, true);
    final protected DPropertyBool monthTwoSigns  = new DPropertyBool(this, "monthTwoSigns", 4098, true);
    final protected DPropertyBool showUnit  = new DPropertyBool(this, "showUnit", 4098, true);
    final protected DPropertyBool showNumber = new DPropertyBool(this, "showNumber", 4098, true);
    
    // set once the value has been read from the stream
    private boolean minValueSet = false;
    private boolean maxValueSet = false;
}
