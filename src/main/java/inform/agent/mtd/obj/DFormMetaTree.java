/*
 * Holds a tree control's settings as property objects and moves them through a tagged stream.
 * Three booleans carry no payload: tags 41, 44 and 53 are written as empty tags only when autoSize
 * is true, tabStop is false or allowLaunchNodes is false. On load, the presence of the tag alone
 * sets the value. The context-menu and drag-drop value lists go out through storeValues as
 * sub-streams of int records under tag 1, and loadValues reads them back into the lists. Other
 * tags reach their property objects, and unknown ones go to the superclass's loadTag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

public class DFormMetaTree extends DFormControl {
    /**
     * Passes 17 as DFormControl's first argument, where DFormLabel passes 1.
     */
    public DFormMetaTree(int id, int left, int top, int right, int bottom, int options) {
        super(17, id, left, top, right, bottom, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader reader) throws IOException {
        int tag;
        while((tag = reader.getNextTag()) != 0){
            switch(tag){
            // No payload is read; the tag alone means true, matching the putEmpty(41) in
            // storeTaggedContent.
            case 41:                autoSize.value = true;  break;
            case 42:                borderWidth .loadTaggedContent(reader);  break;
            // The presence of tag 44 turns tabStop off, the opposite sense to tag 41.
            case 44:                tabStop.value = false;  break;
            case 45:                tabOrder.loadTaggedContent(reader);  break;
            case 46:                bevelInner.loadTaggedContent(reader);  break;
            case 47:                bevelOuter.loadTaggedContent(reader);  break;
            case 48:                bevelWidth.loadTaggedContent(reader);  break;
            case 49:                bevelKind.loadTaggedContent(reader);  break;
            case 51:                rootNodeId.loadTaggedContent(reader); break;
            case 52:                datasourceSyncList.loadTaggedContent(reader.getSubStreamReader()); break;
            // Likewise, tag 53 turns allowLaunchNodes off.
            case 53:                allowLaunchNodes.value = false; break;
            case 54:                modalResult.loadTaggedContent(reader); break;
            case 55:                nodeTypeFilter.loadTaggedContent(reader); break;
            case 56:                onSelectNode.loadTaggedContent(reader); break;
            case 57:                onDoubleClick.loadTaggedContent(reader); break;
            // Values are appended to the list's existing contents, so loading into an object whose
            // list is already filled adds to it instead of replacing it.
            case 58:                loadValues(reader.getSubStreamReader(), allowContextMenuValues.value);
                                    break;
            case 59:                loadValues(reader.getSubStreamReader(), allowDragDropValues.value);
                                    break;
            case 60:                popupMenuLayout.loadTaggedContent(reader); break;
            case 61:                popupMenuItems.loadTaggedContent(reader);  break;
            default:
                super.loadTag(reader);
                break;
            }
        }
    }

    /**
     * The value lists and then the flags are written last; since loading dispatches on the tag,
     * the order is not tied to tag numbers.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        borderWidth.storeTaggedContentAs(42, out);
        bevelWidth.storeTaggedContentAs(48, out);
        bevelInner.storeTaggedContentAs(46, out);
        bevelOuter.storeTaggedContentAs(47, out);
        bevelKind.storeTaggedContentAs(49, out);
        rootNodeId.storeTaggedContentAs(51, out);
        modalResult.storeTaggedContentAs(54, out);
        nodeTypeFilter.storeTaggedContentAs(55, out);
        popupMenuLayout.storeTaggedContentAs(60 , out);
        popupMenuItems.storeTaggedContentAs(61, out);
        tabOrder.storeTaggedContentAs(45, out);
        onSelectNode.storeTaggedContentAs(56, out);
        onDoubleClick.storeTaggedContentAs(57, out);
        datasourceSyncList.storeTaggedContentAs(52, out);
        storeValues(out, allowContextMenuValues.value, 58);
        storeValues(out, allowDragDropValues.value, 59);
        // 既定値と異なるフラグのみ空タグとして書き出す
        if(autoSize.value)
            out.putEmpty(41);
        // With autoSize false, tabStop true and allowLaunchNodes true, none of tags 41, 44 or 53
        // is written, and a load leaves those fields as they are.
        if(!tabStop.value)
            out.putEmpty(44);
        if(!allowLaunchNodes.value)
            out.putEmpty(53);
    }

    /**
     * Reads records until next() returns false. Only tag 1 is taken, read with getInt and boxed as
     * an Integer; any other tag is skipped, and an empty sub-stream adds nothing.
     */
    private void loadValues(TaggedReader reader, ArrayList<Object> values) throws IOException {
        while(reader.next()){
            if(reader.getCurrentTag() == 1)
                values.add(Integer.valueOf(reader.getInt()));
        }
    }

    // 値の一覧をサブストリームに書き出し、空でなければ指定タグで格納する
    private void storeValues(TaggedWriter out, ArrayList<Object> values, int toTag) throws IOException {
        // An empty list writes nothing, not even toTag, so the matching load case never runs.
        if(!values.isEmpty()){
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            for(Object obj: values){
                // Each element is converted with ValueCaster.toInt and written as a 32-bit int
                // under tag 1, the only tag loadValues keeps. A list holding 5 and 7 becomes two
                // tag-1 records and reads back as Integer 5 and 7.
                stream.putInt32(1, ValueCaster.toInt(obj));
            }
            stream.flush();
            // The empty toTag marker comes before the raw sub-stream because the loader's case 58
            // or 59 opens the sub-stream right after that tag.
            if(data.size() != 0){
                out.putEmpty(toTag);
                out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
            }
        }
    }

    /**
     * Read and written under tag 51 as a double property.
     */
    protected final DPropertyDouble rootNodeId = new DPropertyDouble(this, "rootNodeId", 2); // ツリーの Root Node。
    protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 4098, false); // 自動サイズ調整。
    protected final DPropertyBool allowLaunchNodes = new DPropertyBool(this, "allowLaunchNodes", 4098, true); // ノードの起動を許可するか。
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, true); // タブを利用できるようにするか。
    protected final DPropertyInt borderWidth = new DPropertyInt(this, "borderWidth", 32770); // 境界線の幅を整数値でもつ。
    protected final DPropertyInt bevelWidth = new DPropertyInt(this, "bevelWidth", 32770); // ベベルの幅。
    protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770); // モーダル結果。
    protected final DPropertyInt nodeTypeFilter = new DPropertyInt(this, "nodeTypeFilter", 32770); // ノードタイプのフィルター。
    protected final DPropertyInt popupMenuLayout = new DPropertyInt(this, "popupMenuLayout", 32770); // ポップアップメニューの表示のされ方。
    protected final DPropertyInt popupMenuItems = new DPropertyInt(this, "popupMenuItems", 32770); // ポップアップメニューの項目。
    protected final DPropertyInt bevelInner = new DPropertyInt(this, "bevelInner", 131074); // ベベルの内側のレイアウト。
    protected final DPropertyInt bevelOuter = new DPropertyInt(this, "bevelOuter", 131074); // ベベルの外側のレイアウト。
    protected final DPropertyInt bevelKind = new DPropertyInt(this, "bevelKind", 131074); // ベベルの種類。
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770); // タブ移動の順番。
    protected final DPropertyString onSelectNode = new DPropertyString(this, "onSelectNode", 2097154); // Select Node イベントに対するハンドラを表す。
    protected final DPropertyString onDoubleClick = new DPropertyString(this, "onDoubleClick", 2097154); // ダブルクリックイベントに対するハンドラを表す。
    protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList"); // データソースの同期リスト。
    /**
     * Must be declared before the two DPropertyValues fields that take it, since field
     * initializers run in order; if placed after them, they would receive null.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES); // 値のデータタイプ。
    protected final DPropertyValues allowContextMenuValues = new DPropertyValues(this, "allowContextMenuValues", dataType);
    protected final DPropertyValues allowDragDropValues = new DPropertyValues(this, "allowDragDropValues", dataType);
}
