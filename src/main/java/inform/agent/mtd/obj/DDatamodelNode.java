/*
 * Base for every node of the datamodel tree. Each node holds its parent and its child nodes in
 * datasources. Lookup by uid, access to the model and script-name uniqueness all recurse through
 * this tree, and the DDatamodel root ends every upward walk. loadTag and
 * internalStoreTaggedContent handle the tags shared by all nodes, and subclasses extend them.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.UniqueStrings;

import java.io.IOException;

public class DDatamodelNode extends DObject implements UniqueStrings {
  
  protected final DDatamodelNode parent;

  public DDatamodelNode(DProperty object, String name, int propOptions, DDatamodelNode parent,
                        String dsl) {
    super(object, name, propOptions);

    this.parent = parent;
    this.dsl = dsl;
  }
  
  /**
   * Children append before the node itself, so the deepest names come first in the output.
   */
  public StringBuilder storeNamedNodes(StringBuilder out) {
    for (DProperty property : datasources.properties) {
      if (property instanceof DDatamodelNode) ((DDatamodelNode)property).storeNamedNodes(out);
    }

    if (isTextNameStorable()) this.storeTextContent(4, out, 0, false);
    return out;
  }

  // Теги узла модели данных.
  static final int DNODE_TAG_UID = 1;
  static final int DNODE_TAG_PARENT = 2;
  static final int DNODE_TAG_SCRIPT_NAME = 5;
  static final int DNODE_TAG_DESCRIPTION = 7;
  static final int DNODE_TAG_UNIQUE_TEMPLATE = 8;
  static final int DNODE_TAG_ACCESS_RIGHT = 154;

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) loadTag(in);
  }

  /**
   * The parent uid is not written here; the tree walk in DDatamodel writes it with the node's type
   * header.
   */
  protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
    uid.storeTaggedContentAs(DNODE_TAG_UID, out);
    scriptName.storeTaggedContentAs(DNODE_TAG_SCRIPT_NAME, out);
    description.storeTaggedContentAs(DNODE_TAG_DESCRIPTION, out);
    unique.storeTaggedContentAs(DNODE_TAG_UNIQUE_TEMPLATE, out);
    accessRights.storeTaggedContentAs(DNODE_TAG_ACCESS_RIGHT, out);
  }

  protected void loadTag(TaggedReader in) throws IOException {
    switch (in.getCurrentTag()) {
      case DNODE_TAG_UID: uid.loadTaggedContent(in); break;
      case DNODE_TAG_SCRIPT_NAME: scriptName.loadScriptName(this, in); break;
      case DNODE_TAG_DESCRIPTION: description.loadTaggedContent(in); break;
      case DNODE_TAG_UNIQUE_TEMPLATE: unique.loadTaggedContent(in); break;
      case DNODE_TAG_ACCESS_RIGHT: accessRights.loadTaggedContent(in); break;
      // Unrecognised tags are kept as an unhandled entry instead of failing the load.
      default: addUnhandled().loadTaggedContent(in);
    }
  }

  /**
   * Searches depth-first: it checks its own uid, then the child nodes.
   */
  protected DDatamodelNode find(int uid) {
    if (this.uid.value == uid) return this;
    return datasources.find(uid);
  }

  /**
   * Climbs the parents to the root, which overrides this to return itself; a parentless node
   * without that override throws.
   */
  protected DDatamodel getDatamodel() {
    if (parent != null) return parent.getDatamodel();

    throw new InformException("Не найдена модель данных источника");
  }

  @Override
  public String addUniqueString(String value) {
    // With no parent there is nowhere to register the name, so it returns an empty string.
    return parent != null ? parent.addUniqueString(value) : "";
  }

  @Override
  public boolean canAddUniqueString(String value) {
    return parent != null && parent.canAddUniqueString(value);
  }

  @Override
  public void doAssign(DItem obj) {
    // Deep copy: each child of the source is rebuilt through the root's createNode, with the same
    // type and this node as parent. It is then assigned from the source child, so no child node
    // object is shared.
    if (!checkAssignType(obj, this.getClass())) return;

    DDatamodelNode sourceItem = (DDatamodelNode)obj;
    for (DProperty p : sourceItem.datasources.properties) {
      if (p instanceof DDatamodelNode) {
        DDatamodelNode sourceNode = (DDatamodelNode)p;
        DDatamodelNode node = getDatamodel().createNode(sourceNode.nodeType.value, this);
        node.assign(sourceNode);
        datasources.properties.add(node);
      }
    }

    // After the children, only the properties named in the source's scriptModifiedProperties are
    // copied, each matched by name.
    if (sourceItem.scriptModifiedProperties != null) {
      if (!sourceItem.scriptModifiedProperties.isEmpty()) {
        for (String n : sourceItem.scriptModifiedProperties) {
          DProperty p = propertyByName.get(n);
          DProperty s = sourceItem.propertyByName.get(n);
          p.assign(s);
        }
      }
    }
  }

  /** Тип узла иерархии модели данных. */
  final protected DPropertyEnum nodeType = new DPropertyEnum(this, "type", 32772,
          DATAMODEL_NODE_TYPE_NAMES);

  /**
   * The uid identifies the node in find and in the parent reference in the stream.
   */
  protected final DPropertyInt uid = new DPropertyInt(this, "uid", 32768);
  protected final DPropertyDouble unique = new DPropertyDouble(this, "unique", 0);
  protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");
  protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
  protected final DPropertyString description =
                 new DPropertyString(this, "description", 2097154);

  protected final DDatasources datasources = new DDatasources(this);

}
