/*
 * Represents an edit control of a form and moves its properties between object fields and a tagged
 * stream. Loading first copies two option bits into debugMode and multiLine, then walks the tags,
 * handing each known tag to the property that owns it and every other tag to the base class's
 * loadTag. Storing reverses this: the two properties are folded back into options before the
 * header is taken, then each property is written under the same tag number it is read from. The
 * tag-to-property pairing in the two methods must stay in step, or a saved value comes back into a
 * different property or is lost.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormEdit extends DFormControl {

	  // FormEdit options
    public static final int EO_DEBUG_MODE            = 0x0001; // if control has debug mode
    public static final int EO_MULTILINE             = 0x0002; // if control is multiline

	public DFormEdit() {
		this(0);
	}

	/**
	 * The default geometry is the rectangle from (0, 0) to (121, 20), so the control starts at the
	 * top left, 121 pixels wide and 20 high, with id 0.
	 */
	public DFormEdit(int options) {
		this(0, 0, 0, 121, 20, options);
	}

	/**
	 * @param id id of control
	 * @param left pixel position
	 * @param top pixel position
	 * @param right pixel position
	 * @param bottom pixel position
	 * @param options control options
	 */
	public DFormEdit(int id, int left, int top, int right, int bottom, int options) {
		// The options passed here end up in the inherited options field that the load and store
		// methods below test and update.
		super(2, id, left, top, right, bottom, options);
	}

	/**
	 * Meant to run on a freshly built control: the option bits can only switch debugMode and
	 * multiLine on, and a tag that is absent leaves its property as it was.
	 */
	public void loadTaggedContent(TaggedReader in) throws IOException {

		// These two flags come from options rather than from their own tags. For example, options
		// 0x0003 turns on both debugMode and multiLine, while 0x0002 turns on only multiLine.
		if ((options & EO_DEBUG_MODE) != 0) // if the EO_DEBUG_MODE flag is set
			debugMode.value = true;
		if ((options & EO_MULTILINE) != 0) // if the EO_MULTILINE flag is set
			multiLine.value = true;
		
		// Each pass handles the current tag only, and every case writes a separate property, so
		// the order of these tags in the stream does not change the result.
		for (; in.next(); ) {
      switch (in.getCurrentTag()) {
      case 37:
        security.loadTaggedContent(in);
        break;
      case 41: 
        autoSizeObsolate.loadTaggedContent(in);
        break;
      case 42:
        readOnly.loadTaggedContent(in);
        break;
      case 43:
        borderStyle.loadTaggedContent(in);
        break;
      case 44:
        tabStop.loadTaggedContent(in);
        break;
      case 45:
        tabOrder.loadTaggedContent(in);
        break;
      case 50:
        autoSelect.loadTaggedContent(in);
        break;
      case 51:
        editMask.loadTaggedContent(in);
        break;
      case 52:
        maxLength.loadTaggedContent(in);
        break;
      case 53:
        charCase.loadTaggedContent(in);
        break;
      case 54:
        datasource.loadTaggedContent(in);
        break;
      case 55:      
        datafield.loadTaggedContent(in);
        break;
      case 56:
        dataformat.loadTaggedContent(in);
        break;
      case 57:
        dataType.loadTaggedContent(in);
        break;
      case 58: // attached perform: read and ignored
      // Tag 68 is accepted the same way without loading anything, which keeps it from reaching the
      // base class; storeTaggedContent never writes it.
      case 68:
        break;
      case 61:   
        selDatasource.loadTaggedContent(in);
        break;
      case 62:
        selFormNode.loadTaggedContent(in);
        break;
      case 63:
        selFormat.loadTaggedContent(in);
        break;
      case 64:   
        selDataField.loadTaggedContent(in);
        break;
      case 65:     
        selLinkSrc.loadTaggedContent(in);
        break;
      case 66: 
        selLinkDest.loadTaggedContent(in);
        break;
      case 67:    
        selForm.loadTaggedContent(in);
        break;
      case 69:   
        dateFunction.loadTaggedContent(in);
        break;
      case 70:     
        selectOnly.loadTaggedContent(in);
        break;
      case 71:
        // The format option gets a stream reader over the tag's payload, and tags 72 and 91 below
        // use getSubStreamReader instead. These readers must match the writer side, where 71 is
        // built in a separate TaggedWriter and copied in with putRaw.
        formatOption.loadTaggedContent(in.getStreamReader());
        break;
      case 72:    
        expression.loadTaggedContent(in.getSubStreamReader());
        break;
      case 73:
        onButtonClick.loadTaggedContent(in);
        break;
      case 74:   
        textAlign.loadTaggedContent(in);
        break;
      case 75:      
        wordWrap.loadTaggedContent(in);
        break;
      case 76:        
        designStyle.loadTaggedContent(in);
        break;
      case 77: 
        blankText.loadTaggedContent(in);
        break;
      case 78:     
        selOnDropDown.loadTaggedContent(in);
        break;
      case 79:     
        selOnGetPickItemText.loadTaggedContent(in);
        break;
      case 80:
        helpNode.loadTaggedContent(in);
        break;  
      case 81:
        textType.loadTaggedContent(in);
        break;
      case 82: 
        aBlankText.loadTaggedContent(in);
        break;  
      case 83: 
        wBlankText.loadTaggedContent(in);
        break;  
      case 84: 
        onGetData.loadTaggedContent(in);
        break;      
      case 85:
        scrollBars.loadTaggedContent(in);
        break;
      case 86:
        autoCompleteType.loadTaggedContent(in);
        break;
      case 87:
        image.loadTaggedContent(in);
        break;
      case 88:
        imageSize.loadTaggedContent(in);
        break;
      case 89:
        helpAnchor.loadTaggedContent(in);
        break;
      case 90:
        showHintText.loadTaggedContent(in);
        break;
      case 91:
        variantKey.loadTaggedContent(in.getSubStreamReader());
        break;
      case 92:
        autoSize.loadTaggedContent(in);
        break;
      case 93:
        onHelp.loadTaggedContent(in);
        break;
      case 94:
        isPassword.loadTaggedContent(in);
        break;
      case 95:
        onNext.loadTaggedContent(in);
        break;
      case 96:
        codePage.loadTaggedContent(in);
        break;
      case 97:
        notNull.loadTaggedContent(in);
        break;
      case 98:
        spellComponent.loadTaggedContent(in);
        break;
      case 99:
        selLookUpField.loadTaggedContent(in);
        break;
      case 100:
        onTextChanged.loadTaggedContent(in);
        break;
      case 101:
        onChange.loadTaggedContent(in);
        break;
      case 102:
    	  // The presence of tag 102 alone switches parameter input on; an empty payload means the
    	  // ignore-button option stays off.
    	  paramInput.value = true;
        if(in.getCurrentTagSize() != 0) { // other properties are defined
          TaggedReader subIn = in.getStreamReader();
          // Sub-tags are read from a nested reader over the payload. Only sub-tag 1 is recognised,
          // and any other sub-tag passes through the loop without effect. For example, a payload
          // holding just sub-tag 1 sets both paramInput and paramInputIgnoreButton.
          while(subIn.next()) {
            switch(subIn.getCurrentTag()) {
            case 1: // ignore button flag
            	paramInputIgnoreButton.value = true;
              break;
            } 
          }
        }
        break;
        case 103:
      	  intSpin.loadTaggedContent(in); 
      	     break;
      default:
        super.loadTag(in);
      }
   }
 }

	  /**
	   * The order of the writes fixes the tag order in the output. It rises from 37 to 103, with
	   * 68 omitted and 71 written last.
	   */
	  public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {

		// The bits are ORed into options and never cleared, so a bit already set in options stays
		// set even when its property is false. This runs before getHeader so that options already
		// holds the bits when the header is filled.
		if (debugMode.value)
			options |= EO_DEBUG_MODE;

		if (multiLine.value)
			options |= EO_MULTILINE;

		getHeader(header);

		security.storeTaggedContentAs(37, out);
		autoSizeObsolate.storeTaggedContentAs(41, out);
		readOnly.storeTaggedContentAs(42, out);
		borderStyle.storeTaggedContentAs(43, out);
		tabStop.storeTaggedContentAs(44, out);
		tabOrder.storeTaggedContentAs(45, out);
		autoSelect.storeTaggedContentAs(50, out);
		editMask.storeTaggedContentAs(51, out);
		maxLength.storeTaggedContentAs(52, out);
		charCase.storeTaggedContentAs(53, out);
		datasource.storeTaggedContentAs(54, out);
		datafield.storeTaggedContentAs(55, out);
		dataformat.storeTaggedContentAs(56, out);
		dataType.storeTaggedContentAs(57, out);
		out.putEmpty(58); // write empty tag because we do not use the attached perform
		selDatasource.storeTaggedContentAs(61, out);
		selFormNode.storeTaggedContentAs(62, out);
		selFormat.storeTaggedContentAs(63, out);
		selDataField.storeTaggedContentAs(64, out);
		selLinkSrc.storeTaggedContentAs(65, out);
		selLinkDest.storeTaggedContentAs(66, out);
		selForm.storeTaggedContentAs(67, out);
		dateFunction.storeTaggedContentAs(69, out);
		selectOnly.storeTaggedContentAs(70, out);
		// The expression and, further down, the variant key use the NonEmptyStream store. On load,
		// these two tags are the ones read through getSubStreamReader.
		expression.storeTaggedContentAsNonEmptyStream(72, out);
		onButtonClick.storeTaggedContentAs(73, out); 
		textAlign.storeTaggedContentAs(74, out); 
		wordWrap.storeTaggedContentAs(75, out);
		designStyle.storeTaggedContentAs(76, out);
		blankText.storeTaggedContentAs(77, out);
		selOnDropDown.storeTaggedContentAs(78, out);
		selOnGetPickItemText.storeTaggedContentAs(79, out);
		helpNode.storeTaggedContentAs(80, out);
		textType.storeTaggedContentAs(81, out);
		aBlankText.storeTaggedContentAs(82, out);
		wBlankText.storeTaggedContentAs(83, out);
		onGetData.storeTaggedContentAs(84, out);
		scrollBars.storeTaggedContentAs(85, out);
		autoCompleteType.storeTaggedContentAs(86, out);
		image.storeTaggedContentAs(87, out);
		imageSize.storeTaggedContentAs(88, out);
		helpAnchor.storeTaggedContentAs(89, out);
		showHintText.storeTaggedContentAs(90, out);
		variantKey.storeTaggedContentAsNonEmptyStream(91, out);
		autoSize.storeTaggedContentAs(92, out);
		onHelp.storeTaggedContentAs(93, out);
		isPassword.storeTaggedContentAs(94, out);
		onNext.storeTaggedContentAs(95, out);
		codePage.storeTaggedContentAs(96, out);
		notNull.storeTaggedContentAs(97, out);
		spellComponent.storeTaggedContentAs(98, out);
		selLookUpField.storeTaggedContentAs(99, out);
		onTextChanged.storeTaggedContentAs(100, out);
		onChange.storeTaggedContentAs(101, out);
		// Tag 102 is written only when paramInput is set, so a control without parameter input has
		// no 102 tag and loads back with paramInput false.
		if(paramInput.value) {
			if(paramInputIgnoreButton.value) {
				// The ignore-button flag is written as sub-tag 1 into a separate buffer and then
				// copied into tag 102, giving the nested form the loader reads with
				// getStreamReader. flush is called before putRaw so that everything given to
				// taggedWriter has reached baos.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				TaggedWriter taggedWriter = new TaggedWriter(baos);
				paramInputIgnoreButton.storeTaggedContentAs(1, taggedWriter);
				taggedWriter.flush();
				out.putRaw(102, baos); // write the param input property with its sub properties
			}
			else
				out.putEmpty(102); // write empty tag
		}
		// intSpin comes after 102 and before the format option, which keeps every tag except 71 in
		// ascending order.
		intSpin.storeTaggedContentAs(103, out);
		// write the format method tag afterwards so other properties have already been filled
		// putRaw copies the format option to the big byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TaggedWriter  taggedWriter = new TaggedWriter(baos);
		// formatOption is stored without a tag number of its own; putRaw supplies tag 71 around
		// the buffered bytes.
		formatOption.storeTaggedContent(taggedWriter);
		taggedWriter.flush();
		out.putRaw(71, baos);
	}

	/**
	 * These value-name arrays are declared before the enum properties that receive them. Field
	 * initializers run in textual order, so an array declared later would still be null when
	 * passed.
	 */
	private final String[] acTypes           = {"notList", "list"};
	private final String[] borderStylesValues= {"none",    "single"};
	private final String[] charCaseValues    = {"normal", "upperCase", "lowerCase"};
	private final String[] textTypes         = {"text", "javaScript", "sqlAnsi", "sqlOracle", "sqlMicrosoft", "sqlInterbase", "textMono"};

	protected final DPropertyInt		security   = new DPropertyInt	  (this, "securityCtrl", 32770);
	protected final DPropertyBool		autoSizeObsolate = new DPropertyBool  (this, "autoSizeObsolate", 32770);
	protected final DPropertyBool		readOnly   = new DPropertyBool	  (this, "readOnly", 32770);
	protected final DPropertyEnum	borderStyle      = new DPropertyEnum(this, "borderStyle", 131074, borderStylesValues);
	protected final DPropertyBool		tabStop    = new DPropertyBool    (this, "tabStop", 32770);
	protected final DPropertyInt  		tabOrder   = new DPropertyInt	    (this, "tabOrder", 32770);
	protected final DPropertyBool 	autoSelect   = new DPropertyBool    (this, "autoSelect", 32770);
	protected final DPropertyString  	editMask  = new DPropertyString    (this, "editMask", 2097154);
	protected final DPropertyInt		maxLength = new DPropertyInt		(this, "maxLength", 32770);
	protected final DPropertyEnum	   charCase         = new DPropertyEnum(this, "charCase", 131074, charCaseValues);
	protected final DPropertyInt		datasource = new DPropertyInt	    (this, "datasourceID", 32770);
	protected final DPropertyInt		datafield  = new DPropertyInt	    (this, "datafieldID", 32770);
	protected final DPropertyInt		dataformat = new DPropertyInt	    (this, "dataformatID", 32770);
	/**
	 * dataType is the only enum here built with a separate count, FORM_CONTROL_DATA_TYPES_NUM,
	 * alongside its value array; both are static members reached through this class.
	 */
	protected final DPropertyEnum	dataType		 = new DPropertyEnum(this, "dataType", 32770, DFormEdit.FORM_CONTROL_DATA_TYPES_NUM, DFormEdit.FORM_CONTROL_DATA_TYPES);
	protected final DPropertyInt		selDatasource = new DPropertyInt   (this, "selDatasourceID", 32770);
	protected final DPropertyInt		selFormNode   = new DPropertyInt   (this, "selFormNodeID", 32770);
	protected final DPropertyInt		selFormat     = new DPropertyInt   (this, "selFormatID", 32770);
	protected final DPropertyInt  	selDataField  = new DPropertyInt   (this, "selDatafieldID", 32770);
	protected final DPropertyInt   	selLinkSrc    = new DPropertyInt   (this, "selLinkSrcID", 32770);
	protected final DPropertyInt   	selLinkDest   = new DPropertyInt   (this, "selLinkDestID", 32770);
	protected final DPropertyNodeRef selForm       = new DPropertyNodeRef (this, "selFormID", 32770);
	protected final DPropertyEnum  dateFunction   = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);
	protected final DPropertyBool 	selectOnly   = new DPropertyBool   (this, "selectOnly", 32770);
	/**
	 * formatOption, expression and variantKey are not plain properties. They are loaded from
	 * nested readers and written through stream calls rather than storeTaggedContentAs.
	 */
	protected final DFormat          formatOption = new DFormat      (this, "formatOption", 2);
	protected final DFieldExpression    expression = new DFieldExpression      (this, "expression");
	protected final DPropertyString onButtonClick   = new DPropertyString	(this, "onButtonClick", 2097154);
	protected final DPropertyInt		textAlign    = new DPropertyInt      (this, "textAlign", 32770);
	protected final DPropertyBool	wordWrap  	 = new DPropertyBool      (this, "wordWrap", 32770);
	protected final DPropertyDouble		designStyle  = new DPropertyDouble      (this, "designStyleID", 2);
	protected final DPropertyString blankText = new DPropertyString (this, "blankText", 2097154);
	
	protected final DPropertyString selOnDropDown      = new DPropertyString (this, "selOnDropDown", 2097154);
	protected final DPropertyString selOnGetPickItemText      = new DPropertyString (this, "selOnGetPickItemText", 2097154);
	protected final DPropertyNodeRef helpNode  = new DPropertyNodeRef  (this, "helpNodeID", 32770);
	protected final DPropertyEnum textType     = new DPropertyEnum    (this, "textType", 32770, textTypes);
	protected final DPropertyString aBlankText  = new DPropertyString (this, "aBlankText", 2097154);
	protected final DPropertyString wBlankText  = new DPropertyString (this, "wBlankText", 2097154);
	protected final DPropertyString onGetData  = new DPropertyString	(this, "onGetData", 2097154);
	protected final DPropertyInt scrollBars     = new DPropertyInt (this, "scrollBars", 32770);
	protected final DPropertyEnum autoCompleteType    = new DPropertyEnum    (this, "autoCompleteType", 32770, acTypes);
	protected final DPropertyInt		image       = new DPropertyInt	    (this, "imageID", 32770);
	protected final DPropertyInt		imageSize   = new DPropertyInt	    (this, "imageSize", 32770);
	protected final DPropertyInt		helpAnchor   = new DPropertyInt		(this, "helpAnchor", 32770);

	protected final DPropertyBool		showHintText      = new DPropertyBool (this, "showHintText", 32770);
	protected final DFieldVariantKey	variantKey        = new DFieldVariantKey     (this, "variantKey");
	protected final DPropertyBool		autoSize       = new DPropertyBool (this, "autoSize", 32770);
	protected final DPropertyString  	onHelp    = new DPropertyString    (this, "editOnHelp", 2097154);
	protected final DPropertyBool	isPassword   = new DPropertyBool	(this, "isPassword", 32770);
	protected final DPropertyString  	onNext   = new DPropertyString      (this, "onNext", 2097154);
	protected final DPropertyInt    		codePage       = new DPropertyInt	    (this, "codePage", 32770);
  protected final DPropertyBool			notNull 	 	= new DPropertyBool (this, "notNull", 32770);
  protected final DPropertyInt		spellComponent      = new DPropertyInt  (this, "spellComponentID", 32770);
  protected final DPropertyInt		selLookUpField      = new DPropertyInt  (this, "selLookUpFieldID", 32770);
  protected final DPropertyString  	onTextChanged    = new DPropertyString    (this, "onTextChanged", 2097154);
  protected final DPropertyString  	onChange    = new DPropertyString    (this, "onChange", 2097154);
  /**
   * paramInput and paramInputIgnoreButton share tag 102: the first records that the tag exists,
   * and the second records sub-tag 1 inside it.
   */
  protected final DPropertyBool paramInput = new DPropertyBool (this, "paramInput", 32770);
  protected final DPropertyBool paramInputIgnoreButton = new DPropertyBool (this, "paramInputIgnoreButton", 32770);
  protected final DPropertyString intSpin	  = new DPropertyString (this, "intSpin", 2097154);

	protected final DPropertyBool debugMode  = new DPropertyBool (this, "debugMode", 32770); // written through the options flags
	protected final DPropertyBool multiLine  = new DPropertyBool (this, "multiLine", 32770); // written through the options flags
}
