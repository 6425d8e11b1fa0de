/*
 * Describes one database search and converts it between three forms: a tagged binary stream, a
 * script object, and generated script text with parameter, structure and script regions.
 * Search-wide options live in typed property fields declared at the end of the class. The entry
 * tree, fields and subjects sit in the DSearchRoot held in root, which each conversion reaches
 * into after handling the search's own options. Static helpers walk up the owner chain from any
 * nested property to find the enclosing entry container or this search's parameter list.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.TableDescriptor;
import inform.agent.db.sql.engine.Search;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DReturnedFields;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

//------------------------------------------------------------------------------
// D E S C R I P T O R   S E A R C H
//------------------------------------------------------------------------------

public class DSearch extends DObject {

  /**
   * Name of the constant declared in the generated text, as in "const search = ...".
   */
  static public final String JS_SEARCH       = "search";
  static public final String SEARCH_LIB      = "MtdSearch";
  /**
   * Call name emitted by storeTextContent; the parameter variant is handed to the parameter list
   * in the parameters field.
   */
  static public final String DSL_SEARCH      = SEARCH_LIB + ".search";
  static public final String DSL_SEARCH_PARAMETER = SEARCH_LIB + ".parameter";

  /**
   * The kind, generation type and entry exclusion tables each supply the value names of one enum
   * property among the fields below.
   */
  static public final String[] KIND_NAMES = {
    "standard", "advanced", "procedure"
  };

  static public final String[] GENERATION_TYPE_NAMES = {
    "default", "cpp", "java"
  };

  static public final String[] ENTRY_EXCLUSION_NAMES = {
    "default", "withParent"
  };

  static public final String[] AGGREGATE_FUNCTION_NAMES = {
    "sum",
    "count_all",
    "count",
    "min",
    "max",
    "avg",
    "string_agg"
  };

  //............................................................................

  @SuppressWarnings("unchecked")
  static public DSearchEntryContainer findEntryContainer(DProperty property) {
    // Recursively climbs property.object links, so the property passed in is never tested itself;
    // the first owner that is a DSearchEntryContainer is returned, and an owner of null ends the
    // walk with null.
    if(property.object instanceof DSearchEntryContainer) return (DSearchEntryContainer)property.object;
    if(property.object != null) return findEntryContainer(property.object);
    return null;
  }

  static public DParameter findSearchParameter(DProperty property, int paramId) {
    // Same upward walk, stopping at the first enclosing DSearch and looking paramId up in its
    // parameter list; null when no search owns the property.
    if(property.object instanceof DSearch) {
      return ((DSearch)property.object).parameters.findParameter(paramId);
    }
    if(property.object != null) return findSearchParameter(property.object, paramId);
    return null;
  }

  //............................................................................

  public DSearch() { super(null, null); }

  //............................................................................

  public double getRootTableId() { return root.rootEntry.tableId; }

  /**
   * Looked up lazily and kept once getIfExists returns a descriptor; while it returns null, each
   * call tries again. After caching, later changes to the root table id do not refresh it.
   */
  public TableDescriptor getRootTableDescriptor() {
    if(rootTableDescriptor == null) {
      rootTableDescriptor = TableDescriptor.getIfExists(root.rootEntry.tableId);
    }
    return rootTableDescriptor;
  }

  //............................................................................

  public void loadTaggedContent(TaggedReader in) throws java.io.IOException {
    // Reads tags until the stream ends; each case consumes the value or substream of one property,
    // and tags no case knows are kept as unhandled items rather than dropped.
    while(in.next()) {
      switch(in.getCurrentTag()) {
        case 2: {
          // Tag 2 fills the existing root entry in place, while tag 11 below builds the subject
          // list with no starting entry, where loadEntries keeps only find entries.
          DSearchEntries.loadEntries(root.rootEntry, root, null, null, in.getSubStreamReader());
          break;
        }

        case 6: {
          root.fields.loadTaggedContent(in.getSubStreamReader());
          break;
        }

        case 11: {
          DSearchEntries.loadEntries(null, root, null, root.subjects, in.getSubStreamReader());
          break;
        }

        case 15: {
          kind.loadTaggedContent(in);
          // Kind values Search.Kind does not recognise fall back to Advanced.
          if(Search.Kind.fromInt(kind.getValue()) == null) kind.setValue(Search.Kind.Advanced.toInt());
          break;
        }

        case 8:
          // Tag 8 is a bare flag; storeTaggedContent writes it just before tag 15, so on reading,
          // tag 15 comes later and sets the final kind.
          kind.setValue(Search.Kind.Advanced.toInt());
          break;

        case 16: {
          procedure.loadTaggedContent(in);
          break;
        }

        case 27:
          generationType.loadTaggedContent(in);
          break;

        case 14:
          hierarchic.loadTaggedContent(in);
          break;

        case 18:
          orderSiblings.loadTaggedContent(in);
          break;

        case 9:
          distinct.loadTaggedContent(in);
          break;

        case 26:
          convertFieldExprArgs.loadTaggedContent(in);
          break;

        case 19:
          fetchLimit.loadTaggedContent(in);
          break;

        case 20:
          sorting.loadTaggedContent(in.getSubStreamReader());
          break;

        case 21:
          entryExclusion.loadTaggedContent(in);
          break;

        case 153:
          parameters.loadTaggedContent(in.getSubStreamReader());
          break;

        case 23:
          inlineParams.loadTaggedContent(in);
          break;

        case 24:
          resultFields.loadTaggedContent(in.getSubStreamReader());
          break;

        // Tag 25 is a substream whose inner tags 1 to 4 go straight to the oracle options; any
        // other inner tag is skipped without being kept, unlike the outer loop.
        case 25: {
          TaggedReader stream = in.getSubStreamReader();
          while(stream.next()) {
            switch(stream.getCurrentTag()) {
              case 1:
                databaseOptions.oracle.indexCaching.loadTaggedContent(stream);
                break;

              case 2:
                databaseOptions.oracle.indexCostAdj.loadTaggedContent(stream);
                break;

              case 3:
                databaseOptions.oracle.hint.loadTaggedContent(stream);
                break;

              case 4:
                databaseOptions.oracle.leading.loadTaggedContent(stream);
                break;
            }
          }
          break;
        }

        default:
          addUnhandled().loadTaggedContent(in);
          // Inside the switch this continue acts like break and moves on to the next tag.
          continue;
      }
    }
  }

  /**
   * The same script object is read twice, once for the search's own properties and once by the
   * root.
   */
  public void loadScriptContent(ScriptableObject obj) {
    super.loadScriptContent(obj);
    root.loadScriptContent(obj);
  }

  //............................................................................

  protected void doAssign(DItem source) {
    // Copies the search-level properties through the base class, then the root's content.
    super.doAssign(source);
    root.assign(((DSearch)source).root);
  }

  //............................................................................

  public void storeTaggedContent(TaggedWriter out) throws java.io.IOException {
    // Two empty marker tags open the stream, followed by the root table id under the node id tag.
    out.putEmpty(150);
    out.putEmpty(1);

    out.putDouble(TaggedReader.NODE_ID_TAG, root.rootEntry.tableId);

    inlineParams.storeTaggedContentAs(23, out);

    // An advanced search writes both the bare tag 8 and tag 15, covering both loader paths.
    if(kind.getValue() == Search.Kind.Advanced.toInt()) out.putEmpty(8);
    kind.storeTaggedContentAs(15, out);

    // The procedure name is written only for procedure searches and orderSiblings only for
    // hierarchic ones, so values left over in those properties are not stored otherwise.
    if(kind.getValue() == Search.Kind.Procedure.toInt()) {
      procedure.storeTaggedContentAs(16, out);
    }

    hierarchic.storeTaggedContentAs(14, out);
    if(hierarchic.getValue()) orderSiblings.storeTaggedContentAs(18, out);
    distinct.storeTaggedContentAs(9, out);
    convertFieldExprArgs.storeTaggedContentAs(26, out);
    generationType.storeTaggedContentAs(27, out);
    fetchLimit.storeTaggedContentAs(19, out);
    sorting.storeTaggedContentAsNonEmptyStream(20, out);
    entryExclusion.storeTaggedContentAs(21, out);
    resultFields.storeTaggedContentAsNonEmptyStream(24, out);
    databaseOptions.oracle.storeTaggedContentAsNonEmptyStream(25, out);

    // Root content and then the parameters under tag 153 close the stream; the loader takes tags
    // in whatever order they come.
    root.storeTaggedContent(out);
    parameters.storeTaggedContentAsNonEmptyStream(153, out);
  }

  //............................................................................

  public void createParametersJavaScriptObject(Object jsParameters, ArrayList<DProperty> publicIds) {
    // Accepts either a DParameters, copied with assign, or a script array; any other value leaves
    // the parameters unchanged.
    if(jsParameters instanceof DParameters) parameters.assign((DParameters)jsParameters);
    else if(jsParameters instanceof NativeArray) parameters.loadScriptValue(jsParameters);
  }

  public void createStructJavaScriptObject(Object jsSearch, String searchScript) {
    // A non-DSearch value is not assigned, yet the table id refresh and the script text still
    // happen; updateTableId runs after assign so the root entry's table id follows the copied
    // node.
    if(jsSearch instanceof DSearch) assign((DSearch)jsSearch);
    root.rootEntry.updateTableId();
    script = searchScript;
  }

  /**
   * With no properties the structure region holds "const search = MtdSearch.search();"; otherwise
   * the call is followed by a new line and "({", the collected properties, and "});".
   */
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
    textOptions = 0;

    addNewLineIfNeed(textOptions, out).
    append("//#region ").append("PARAMETERS").append("\n"); // #region <TITLE>
    parameters.storeTextContent(12, out, 0, false);
    addNewLineIfNeed(textOptions, out).
    append("//#endregion ").append("PARAMETERS").append("\n"); // #endregion <TITLE>

    addNewLineIfNeed(textOptions, out).
    append("//#region ").append("SEARCH STRUCTURE").append("\n"); // #region <TITLE>
    {
      StringBuilder props = new StringBuilder();
      int propCount = 0;
      // The search's own properties are written first, one level deeper; a comma separates them
      // from the root's properties only when the first writer produced text.
      propCount += storeTextContentProperties(textOptions | (propCount != 0 ? 8 : 0), props, level + 1);
      if(props.length() != 0) props.append(',');
      propCount += root.storeTextContentProperties(textOptions, props, level + 1);

      // The counts from both writers decide whether the call gets an object literal at all.
      if(propCount != 0) addNewLineIfNeed(textOptions, props);
      out.append("const ").append(JS_SEARCH).append(" = ").append(DSL_SEARCH);
      if(propCount != 0) {
        out.append("\n({").append(props); addNewLineIfNeed(textOptions, out); out.append("});");
      } else out.append("();");
    }
    addNewLineIfNeed(textOptions, out).
    append("//#endregion ").append("SEARCH STRUCTURE").append("\n"); // #endregion <TITLE>

    addNewLineIfNeed(textOptions, out).
    append("//#region ").append("SEARCH SCRIPT").append("\n"); // #region <TITLE>
    // The script is appended as is; with the empty default the region has no body.
    out.append(script);
    addNewLineIfNeed(textOptions, out).
    append("//#endregion ").append("SEARCH SCRIPT").append("\n"); // #endregion <TITLE>

    return 100;
  }

  //............................................................................

  private TableDescriptor rootTableDescriptor = null;

  /**
   * Set by createStructJavaScriptObject and written into the script region.
   */
  protected String script = "";
  /**
   * Starts as Standard; the loader replaces it from tags 8 and 15.
   */
  protected final DPropertyEnum kind                      = new DPropertyEnum(this, "kind", 33280, Search.Kind.Standard.toInt(), KIND_NAMES);

  protected final DPropertyEnum generationType  = new DPropertyEnum(this, "generationType", 32770, GENERATION_TYPE_NAMES);
  protected final DPropertyBool distinct                  = new DPropertyBool(this, "distinct", 4098);
  protected final DPropertyBool hierarchic                = new DPropertyBool(this, "hierarchic", 4098);
  protected final DPropertyBool orderSiblings             = new DPropertyBool(this, "orderSiblings", 4098);
  /**
   * Defaults to true, unlike the other flags here.
   */
  protected final DPropertyBool convertFieldExprArgs      = new DPropertyBool(this, "convertFieldExprArgs", 8194, true);

  /**
   * Starts at -1.
   */
  protected final DPropertyInt fetchLimit                 = new DPropertyInt(this, "fetchLimit", 32770, -1);
  protected final DPropertyEnum entryExclusion = new DPropertyEnum(this, "entryExclusion", 32770, ENTRY_EXCLUSION_NAMES);
  protected final DPropertyString procedure               = new DPropertyString(this, "procedure", 2097154);
  protected final DParameters parameters                  = new DParameters(this, DParameters.Kind.Client, DSL_SEARCH_PARAMETER);
  protected final DPropertyBool inlineParams              = new DPropertyBool(this, "inlineParams", 4098);
  protected final DReturnedFields resultFields            = new DReturnedFields(this, "resultFields", null);
  protected final DSearchDatabaseOptions databaseOptions  = new DSearchDatabaseOptions(this, "databaseOptions", 2);
  protected final DSearchSorting sorting                  = new DSearchSorting(this, "sorting");
  /**
   * This search is passed as both owner arguments of the root.
   */
  protected final DSearchRoot root                        = new DSearchRoot(this, this, 4);
}

//------------------------------------------------------------------------------
