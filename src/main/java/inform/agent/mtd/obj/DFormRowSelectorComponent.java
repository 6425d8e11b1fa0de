/*
 * Serialises a row selector component on top of DFormLauncherComponent. The loader routes its own
 * tags to flags, ids, a validation handler and two nested maps, and passes everything else to the
 * parent's loadTag. On store, the parent's content is written first, then these properties, then
 * each map as an empty marker tag followed by a separate sub-stream record.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormRowSelectorComponent extends DFormLauncherComponent {
  public DFormRowSelectorComponent(int id, int options) {
    super(3, id, options);
  }
  public void loadTaggedContent(TaggedReader input) throws IOException {
    
    int tag;
    // The switch is the loop's only statement, so the loop needs no braces; reading stops at tag
    // 0.
    while((tag = input.getNextTag()) != 0) 
      switch(tag) {
        // The field map is parsed from a nested reader over the sub-stream that follows marker 50,
        // which is how storeTaggedContent writes it.
        case 50: fieldMap.loadTaggedContent(input.getSubStreamReader()); break;
        case 51: autoInsert.loadTaggedContent(input); break;
        case 52: initCurrent.loadTaggedContent(input); break;
        case 53: datasource.loadTaggedContent(input); break;
        case 54: field.loadTaggedContent(input); break;
        case 55: smartMap.loadTaggedContent(input.getSubStreamReader()); break;  
        // Tag 56 is accepted and dropped without touching any property.
        case 56: break;  // ignored tag
        case 62: onValidate.loadTaggedContent(input); break;
        case 70: forceAssign.loadTaggedContent(input); break;
        default: super.loadTag(input);
      }
    
  }
  public void storeTaggedContent(int[] header, TaggedWriter output) throws IOException {
    // The parent's storeTaggedContent runs first with the same header and writer, so its tags come
    // before this class's tags.
    super.storeTaggedContent(header, output);
    
    forceAssign.storeTaggedContentAs(70, output);
    autoInsert.storeTaggedContentAs(51, output);
    initCurrent.storeTaggedContentAs(52, output);
    datasource.storeTaggedContentAs(53, output);
    field.storeTaggedContentAs(54, output);
    onValidate.storeTaggedContentAs(62, output);
    
    // marker tag followed by the field map sub-stream
    output.putEmpty(50);
    // The field map is written into its own byte buffer with a fresh TaggedWriter. The writer is
    // flushed so the buffer holds all its output, and the buffer is then emitted as one
    // SUBSTREAM_TAG record directly after the marker, where the loader's getSubStreamReader reads
    // it.
    ByteArrayOutputStream rawOutput = new ByteArrayOutputStream();
    TaggedWriter sub = new TaggedWriter(rawOutput);
    fieldMap.storeTaggedContent(sub);
    sub.flush();
    output.putRaw(TaggedReader.SUBSTREAM_TAG, rawOutput);
    
    // marker tag followed by the smart map sub-stream
    output.putEmpty(55);
    // The smart map repeats the marker-then-sub-stream pattern with a new buffer, so the two
    // payloads stay separate. Both maps are written on every store, whatever they contain.
    rawOutput = new ByteArrayOutputStream();
    sub = new TaggedWriter(rawOutput);
    smartMap.storeTaggedContent(sub);
    sub.flush();
    output.putRaw(TaggedReader.SUBSTREAM_TAG, rawOutput);
    
  }
  protected final DPropertyBool       forceAssign       = new DPropertyBool(this, "forceAssign",      2);
  protected final DPropertyBool       autoInsert        = new DPropertyBool(this, "autoInsert",       2);
  protected final DPropertyBool       initCurrent       = new DPropertyBool(this, "initCurrent",      2);  
  protected final DPropertyInt        datasource        = new DPropertyInt( this, "datasourceID",     32770);
  protected final DPropertyInt        field             = new DPropertyInt( this, "fieldID",          32770);
  protected final DPropertyString     onValidate        = new DPropertyString(this, "onValidate",     2097154);
  protected final DDatamodelFieldMap  fieldMap          = new DDatamodelFieldMap(this, "fieldMap");
  protected final DSmartFieldMap      smartMap          = new DSmartFieldMap(this, "smartMap");
}
