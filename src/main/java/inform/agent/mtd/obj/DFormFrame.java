/*
 * Represents a frame control of a form that loads and stores its properties as tagged content,
 * passing unknown tags to DFormControl. Loading walks tags until getNextTag returns 0.
 * Presence-only tags switch boolean properties on. Datasource and parameter synchronizations
 * arrive either as a nested list under tag 53 or as single tags that build entries one at a time.
 * Storing writes the property tags, the bindings and the whole synchronization list in nested
 * form, then writes the presence-only tags last, and only when their booleans are true.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormFrame extends DFormControl {

	public DFormFrame(
		int id, 
    int left, 
    int top, 
    int right, 
    int bottom, 
    int options) {
    
		super(13, id, left, top, right, bottom, options);		
	}

	public void loadTaggedContent(TaggedReader in) throws IOException {
    int tag;
    // indexes of the last added datasource and parameter synchronizations
    int dsSyncObjIndex = -1;
    int paramSyncObjIndex = -1;
		while ((tag = in.getNextTag()) != 0) {
			switch(tag) {
      case 41:
        autoSize.value = true;
        break;
      case 43:
        datasourceId.loadTaggedContent(in);
        break;
      case 44:
        fieldId.loadTaggedContent(in);
        break;
      case 45:
        delayLoad.loadTaggedContent(in);
        break;
      case 46:
        nodeId.loadTaggedContent(in);
      break;
      case 47: {
        int kind = in.getInt();
        // A kind outside DATASOURCE_SYNC_KINDS is dropped without adding an entry, which leaves
        // dsSyncObjIndex on the previous entry. For example, with two kinds defined, kind 2 is
        // ignored and a following tag 48 updates whichever entry came before it.
        if (kind >= 0 && kind < DATASOURCE_SYNC_KINDS.length) {
          dsSyncObjIndex = datasourceSyncList.addDatasourceSync(kind);
        }
        break;
      }
      case 48:
        datasourceSyncList.setSourceDatasourceId(dsSyncObjIndex, in.getInt());
        break;
      case 49:
        datasourceSyncList.setTargetDatasourceName(dsSyncObjIndex, in.getString());
        break;
      case 50:
        dmBindings.loadTaggedContent(in.getSubStreamReader());
        break;
      case 51:
        // Tag 51 has a lower number than 52 yet applies to the parameter entry that 52 adds, so in
        // the stream it must come after that tag.
        datasourceSyncList.setSourceParamId(paramSyncObjIndex, in.getInt());
        break;
      case 52:
        paramSyncObjIndex = datasourceSyncList.addParamSync(in.getString());
        break;
      case 53:
        datasourceSyncList.loadTaggedContent(in.getSubStreamReader());
        break;
      case 54:
        usePrimaryKey.value = true;
        break;
      case 55:
        onBeforeLoad.loadTaggedContent(in);
        break;
      case 56:
        onAfterLoad.loadTaggedContent(in);
        break;
      case 57:
        onShow.loadTaggedContent(in);
        break;
      case 58:
        onHide.loadTaggedContent(in);
        break;
      case 59:
        autoScroll.value = true;
        break;
      case 60:
        recursionLimit.loadTaggedContent(in);
        break;
      case 61:
        cacheSize.loadTaggedContent(in);
        break;
			default:
				super.loadTag(in);
			};
		};
	};

	/**
	 * Synchronizations are written only as the nested list under tag 53. Tags 47 to 49, 51 and 52
	 * are read but never written, so a frame loaded from them is saved in the nested form.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		datasourceId.storeTaggedContentAs(43, out);
		fieldId.storeTaggedContentAs(44, out);
		delayLoad.storeTaggedContentAs(45, out);
    // write the Target Reference tag
		nodeId.storeTaggedContentAs(46, out);
		onBeforeLoad.storeTaggedContentAs(55, out);
		onAfterLoad.storeTaggedContentAs(56, out);
		onShow.storeTaggedContentAs(57, out);
		onHide.storeTaggedContentAs(58, out);
		recursionLimit.storeTaggedContentAs(60, out);
		cacheSize.storeTaggedContentAs(61, out);
		dmBindings.storeTaggedContentAs(50, out);
		datasourceSyncList.storeTaggedContentAs(53, out);
		// write the tag for autoSize
		if (autoSize.value) {
		  out.putEmpty(41);
		}
		// usePrimaryKey and autoScroll follow the same rule as autoSize: an empty tag when true
		// and nothing when false, matching the loader, which sets them true when the tag is
		// present.
		if (usePrimaryKey.value) {
		  out.putEmpty(54);
		}
		if (autoScroll.value) {
		  out.putEmpty(59);
		}

	}

	// hold reference in the form to the target frame/page
  protected final DPropertyNodeRef nodeId = new DPropertyNodeRef (this, "nodeId", 32770);
  protected final DPropertyBool			autoSize   = new DPropertyBool    (this, "autoSize", 4098, false);  // this control property
  protected final DPropertyBool			usePrimaryKey   = new DPropertyBool    (this, "usePrimaryKey", 4098, false);     
  protected final DPropertyBool      autoScroll = new DPropertyBool    (this, "autoScroll", 4098, false); // this control property  
  protected final DPropertyBool      delayLoad  = new DPropertyBool    (this, "delayLoad", 32770);
  protected final DPropertyInt       cacheSize  = new DPropertyInt     (this, "cacheSize", 32770);
  protected final DPropertyInt       recursionLimit = new DPropertyInt     (this, "recursionLimit", 32770);
  
  // navigation properties
  protected final DPropertyInt       datasourceId    = new DPropertyInt     (this, "datasourceId", 32770);
  protected final DPropertyInt       fieldId   = new DPropertyInt     (this, "fieldId", 32770);
  
                                                      
	protected final DPropertyString		  onBeforeLoad  = new DPropertyString	(this, "onBeforeLoad", 2097154);	// this frame, auxillary
  protected final DPropertyString		  onAfterLoad   = new DPropertyString	(this, "onAfterLoad",  2097154); // this frame, auxillary
  protected final DPropertyString      onShow        = new DPropertyString (this, "onShow",        2097154); // this frame, auxillary
  protected final DPropertyString      onHide        = new DPropertyString (this, "onHide",        2097154); // this frame, auxillary
  protected final DDmBinding dmBindings = new DDmBinding(this, "dmBindings");
  protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");

}
