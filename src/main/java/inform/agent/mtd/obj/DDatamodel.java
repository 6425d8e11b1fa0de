/*
 * Holds the client-side data model as the root of a tree of datamodel nodes and saves or restores
 * the whole tree as one flat tagged stream. storeTaggedContent walks the tree, writing each node
 * as a tag 3 header with its type and parent uid, followed by the node's own tags.
 * loadTaggedContent replays that stream, rebuilding each node through createNode and attaching it
 * under a parent it has already read. The root also owns the client parameters with their change
 * scripts, the uid counter, and the set of script names that every node's uniqueness checks end
 * at.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.HashSet;

/** Модель данных клиентской части. */
public class DDatamodel extends DDatamodelNode {

  /**
   * The root has no parent, uid -1 and type 1; createNode never builds type 1, so the root is
   * never recreated from a stream.
   */
  public DDatamodel(DProperty object) {
    super(object, "datamodel", 4, null, "MtdForm.datamodel");

    uid.value = -1;
    nodeType.value = 1;
    unique.setStorable(false);
    dsl = "MtdForm.datamodel";
  }

  /**
   * Returns null both when no node has this uid and when the node found is not a DDatasource.
   */
  public DDatasource findDatasource(int uid) {
    DDatamodelNode node = find(uid);
    if (node instanceof DDatasource) return (DDatasource)node;
    return null;
  }

  // Глобальные управляющие теги.
  static final int DDATAMODEL_FORMAT_TAG = 150;
  static final int DDATAMODEL_FORMAT_VERSION_TAG = 3;

  // Теги описания корня.
  static final int DFORM_TAG_DDATAMODEL = 150;
  static final int DDATAMODEL_TAG_PARAMETER_SCRIPTS = 6;
  static final int DDATAMODEL_TAG_PARAMETERS = 153;
  static final int DDATAMODEL_TAG_UID_GENERATOR = 50; // Integer(4)
  static final int DDATAMODEL_TAG_PARAM_APPLYING = 51;

  static final int DDATASOURCE_TAG_CHILD = 3;

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // The writer emits tag 150 and then the root's own tag 3 header, so the version read here is
    // the root's type (1), and skipInt drops the root's parent uid of -1.
    in.get(DDATAMODEL_FORMAT_TAG);
    int version = in.getInt(DDATAMODEL_FORMAT_VERSION_TAG);

    if (version != 1) {
      throw new InformException("Неверный формат потока модели данных");
    }

    in.skipInt();
    DDatamodelNode node = this;
    // Each tag 3 starts a new node, and every other tag goes to the node started most recently. A
    // parent must appear, with its uid, before its children so that find can locate it.
    while (in.next()) {
      if (in.getCurrentTag() == DDATASOURCE_TAG_CHILD) {
        int type = in.getInt();
        int parentUid = in.getInt(DNODE_TAG_PARENT);
        DDatamodelNode parent = find(parentUid);
        // An unknown type gives null, and the tags up to the next tag 3 are then skipped.
        node = createNode(type, parent);
        if (node != null && parent != null) {
          node.parent.datasources.properties.add(node);
        }
      } else {
        if (node != null) {
          node.loadTag(in);
        }
      }

      // Keeps uidGenerator at least the largest uid loaded: a stored counter of 10 with nodes 7
      // and 12 ends at 12.
      if (node != null && uidGenerator < node.uid.value) uidGenerator = node.uid.value;
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    out.putEmpty(DFORM_TAG_DDATAMODEL);
    storeTagged(this, out);
  }

  @Override
  protected void loadTag(TaggedReader in) throws IOException {
    switch (in.getCurrentTag()) {
      case DDATAMODEL_TAG_PARAM_APPLYING: paramApplying.loadTaggedContent(in); break;
      case DDATAMODEL_TAG_UID_GENERATOR: uidGenerator = in.getInt(); break;
      case 4:
      case DDATAMODEL_TAG_PARAMETERS: parameters.loadTaggedContent(in.getSubStreamReader()); break;
      case DDATAMODEL_TAG_PARAMETER_SCRIPTS:
        {
          // Each entry is tag 30 with a parameter id, then optional tag 33 and tag 45 scripts,
          // then tag 31. Scripts whose id matches no DParameter are read and discarded. Matching
          // works only if the parameters loaded first.
          TaggedReader subIn = in.getSubStreamReader();
          int tag;
          while ((tag = subIn.getNextTag()) != 0) {
            if (tag == 30) { // Идентификатор параметра.
              int id = subIn.getInt();
              DParameter foundProp = null;
              for (DProperty property : parameters.properties) {
                if (!(property instanceof DParameter)) continue;
                DParameter p = (DParameter)property;
                if (p.id.value == id) {
                  foundProp = p;
                  break;
                }
              }

              while ((tag = subIn.getNextTag()) != 0) {
                if (tag == 33) {
                  if (foundProp != null) foundProp.onChange.loadTaggedContent(subIn);
                } else if (tag == 45) {
                  if (foundProp != null) foundProp.onBeforeChange.loadTaggedContent(subIn);
                } else if (tag == 31) {
                  break;
                }
              }
              continue;
            }
          }
        } break;
      default: super.loadTag(in);
    }
  }

  @Override
  protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
    super.internalStoreTaggedContent(out);

    out.putInt32(DDATAMODEL_TAG_UID_GENERATOR, uidGenerator);
    paramApplying.storeTaggedContentIf(DDATAMODEL_TAG_PARAM_APPLYING, out);
    // Parameters are written before their scripts so that the loader can match the script entries
    // by id.
    parameters.storeTaggedContentAsNonEmptyStream(DDATAMODEL_TAG_PARAMETERS, out);

    if (!parameters.properties.isEmpty()) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      TaggedWriter stream = new TaggedWriter(data);
      for (DProperty p : parameters.properties) {
        if (p instanceof DParameter) {
          DParameter pp = (DParameter)p;
          stream.putInt32(30, pp.id.value);
          if (!pp.onChange.isEmpty()) stream.putAnsiIf(33, pp.onChange.value);
          if (!pp.onBeforeChange.isEmpty()) stream.putAnsiIf(45, pp.onBeforeChange.value);
          stream.putEmpty(31);
        }
      }
      stream.flush();
      if (data.size() != 0) {
        out.putEmpty(DDATAMODEL_TAG_PARAMETER_SCRIPTS);
        out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
      }
    }
  }

  protected int uidGenerator = 0;
  protected final DPropertyEnum paramApplying = new DPropertyEnum(this, "paramApplying",
                 32770, PARAM_APPLYING_TO_DATASOURCE_NAMES);
  protected final DParameters parameters =
      new DParameters(this, DParameters.Kind.Client, "MtdForm.parameter");

  final HashSet<String> uniqueNames = new HashSet<String>();

  /**
   * Writes in pre-order, each node before its children, which is the order loadTaggedContent needs
   * to find parents.
   */
  private void storeTagged(DDatamodelNode node, TaggedWriter out) throws IOException {
    node.nodeType.storeTaggedContentAs(DDATASOURCE_TAG_CHILD, out);
    out.putInt32(DNODE_TAG_PARENT, node.parent != null ? node.parent.uid.value : -1);
    node.internalStoreTaggedContent(out);
    for (DProperty p : node.datasources.properties) {
      if (p instanceof DDatamodelNode) storeTagged((DDatamodelNode)p, out);
    }
  }

  @Override
  protected DDatamodel getDatamodel() { return this; }

  @Override
  public String addUniqueString(String value) {
    // Records and returns the name if it is a valid simple script name and not yet taken;
    // otherwise returns an empty string.
    return isValidScriptNameSimple(value) && uniqueNames.add(value) ? value : "";
  }

  @Override
  public boolean canAddUniqueString(String value) {
    return isValidScriptNameSimple(value) && !uniqueNames.contains(value);
  }

  /**
   * Types 2, 6 and 7 share DDatasource, which keeps the code. Any other unlisted type gives null.
   */
  DDatamodelNode createNode(int nodeType, DDatamodelNode parent) {
    switch (nodeType) {
      case 2:
      case 6:
      case 7:
        return new DDatasource(this, nodeType, parent);
      case 5:
        return new DBuildupDatasource(this, parent);
      case 4:
        return new DDirectoryDatasource(this, parent);
      default: return null;
    }
  }
}
