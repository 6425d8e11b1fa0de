/*
 * Holds a form label control's settings as property objects and moves them through a tagged
 * stream. loadTaggedContent reads tag numbers until getNextTag returns 0. For each tag, the mapped
 * property reads its own payload, and tags with no mapping go to the superclass's loadTag.
 * storeTaggedContent first passes the header to getHeader, then writes every property under the
 * same tag number the loader maps it from. Two properties differ: expression (tag 53) travels as a
 * sub-stream, and formatOption (tag 51) is serialized into a separate buffer and appended last as
 * raw data.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * 表単コントロールのラベルを表すクラス。<br>
 * 特定のアトリビュート（タグ）を保持する。<br>
 * DFormControlクラスを継承。<br>
 */
public class DFormLabel extends DFormControl {
    /**
     * 既定値でラベルオブジェクトを作るためのコンストラクタ。
     */
    public DFormLabel() {
        // The id, every coordinate and the options all default to 0, so the label starts with an
        // empty rectangle at the origin.
        this(0,0,0,0,0,0);
    }
    /**
     * コントロールID、矩形の座標、オプションを指定して表単オブジェクトを作るためのコンストラクタ。
     */
    public DFormLabel(int id, int left, int top, int right, int bottom, int options) {
        // The leading 1 is fixed for every label and is passed as DFormControl's first argument;
        // the tree control passes 17 in the same place.
        super(1, id, left, top, right, bottom, options);
    }

    /**
     * Dispatch depends only on the tag value, so the record order in the stream does not have to
     * follow the order of these cases.
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // A tag of 0 ends the loop, and nothing after it is read by this method.
        while((tag = in.getNextTag()) != 0){
            switch(tag) {
            case 40:                  autoSize.loadTaggedContent(in); break;
            case 41:                  layout.loadTaggedContent(in);  break;
            case 42:                  transparent.loadTaggedContent(in); break;
            case 43:                  wordWrap.loadTaggedContent(in);  break;
            case 44:                  alignment.loadTaggedContent(in); break;
            case 45:                  opaque.loadTaggedContent(in);  break;
            case 47:                  datasource.loadTaggedContent(in);  break;
            case 48:                  datafield.loadTaggedContent(in);  break;
            case 49:                  captionStyle.loadTaggedContent(in); break;
            case 50:                  format.loadTaggedContent(in); break;
            // formatOption reads through getStreamReader instead of the tagged reader itself, to
            // match the raw block that storeTaggedContent writes under tag 51 from a separate
            // TaggedWriter.
            case 51:                  formatOption.loadTaggedContent(in.getStreamReader());
                                      break;
            case 52:                  dataType.loadTaggedContent(in); break;
            // expression reads from a sub-stream reader; on the write side it is the only property
            // stored with storeTaggedContentAsNonEmptyStream.
            case 53:                  expression.loadTaggedContent(in.getSubStreamReader());
                                      break;
            case 54:                  borderColor.loadTaggedContent(in); break;
            case 55:                  locator.loadTaggedContent(in); break;
            case 57:                  locatorFunction.loadTaggedContent(in); break;
            case 59:                  style.loadTaggedContent(in);   break;
            case 60:                  onTextChanged.loadTaggedContent(in);   break;
            case 61:                  image.loadTaggedContent(in);   break;
            case 62:                  imageSize.loadTaggedContent(in);   break;
            case 63:                  htmlFormatted.loadTaggedContent(in);   break;
            case 64:                  onGetData.loadTaggedContent(in);   break;
            case 18:
                onClick.loadTaggedContent(in);  break;
            case 15:
                caption.loadTaggedContent(in);  break;
            default:
                // Every tag not listed above, including unknown ones, goes to the superclass's
                // loadTag with the same reader.
                super.loadTag(in);          break;
            }
        }
    }

    /**
     * getHeader is given the caller's header array before any property is written. The write order
     * here (53, 15, 18, then 40 upward, with 51 last) differs from the case order in
     * loadTaggedContent, which is harmless because the loader dispatches on tag values.
     */
    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        getHeader(header);
        expression.storeTaggedContentAsNonEmptyStream(53, out);
        caption.storeTaggedContentAs(15, out);
        onClick.storeTaggedContentAs(18, out);
        autoSize.storeTaggedContentAs(40, out);
        layout.storeTaggedContentAs(41, out);
        transparent.storeTaggedContentAs(42, out);
        wordWrap.storeTaggedContentAs(43, out);
        alignment.storeTaggedContentAs(44, out);
        opaque.storeTaggedContentAs(45, out);
        datasource.storeTaggedContentAs(47, out);
        datafield.storeTaggedContentAs(48, out);
        captionStyle.storeTaggedContentAs(49, out);
        format.storeTaggedContentAs(50, out);
        dataType.storeTaggedContentAs(52, out);
        borderColor.storeTaggedContentAs(54, out);
        locator.storeTaggedContentAs(55, out);
        locatorFunction.storeTaggedContentAs(57, out);
        style.storeTaggedContentAs(59, out);
        onTextChanged.storeTaggedContentAs(60, out);
        image.storeTaggedContentAs(61, out);
        imageSize.storeTaggedContentAs(62, out);
        htmlFormatted.storeTaggedContentAs(63, out);
        onGetData.storeTaggedContentAs(64, out);
        // 表示形式オプションは別ストリームに書き出してから生データとして格納する
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A fresh TaggedWriter over baos keeps formatOption's records out of the main stream until
        // they are complete.
        TaggedWriter writer = new TaggedWriter(baos);
        formatOption.storeTaggedContent(writer);
        // Flushing pushes any bytes still held by the writer into baos; without it putRaw could
        // copy an incomplete buffer.
        writer.flush();
        // Tag 51 is appended on every call, with no size check on baos.
        out.putRaw(51, baos);
    }
    /**
     * Field initializers run in textual order, so this array and layoutValues must stay above the
     * captionStyle and layout fields that take them; if they were moved below, those properties
     * would be built with null.
     */
    private final String[] captionStylesValues = {
            "none",
            "raised",
            "recessed",
    };
    private final String[] layoutValues = {
            "top",
            "center",
            "bottom",
    };
    // 表単コントロールのラベルのアトリビュート
    protected final DFieldExpression expression = new DFieldExpression(this, "expression"); // 表式
    protected final DPropertyBool autoSize = new DPropertyBool(this, "autoSize", 32770); // 自動サイズ調整。
    protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 32770); // ワードラップ。
    protected final DPropertyEnum layout = new DPropertyEnum(this, "layout", 131074, layoutValues); // 縦揃い。
    protected final DPropertyEnum alignment = new DPropertyEnum(this, "alignment", 131074, FORM_CONTROL_ALIGNMENT); // 横揃い。
    protected final DPropertyBool transparent = new DPropertyBool(this, "transparent", 32770); // 背景を透明にするか。
    protected final DPropertyBool opaque = new DPropertyBool(this, "opaque", 32770);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770); // データ元の ID を保持する。
    protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32770); // データ元のフィールド ID を保持する。
    protected final DPropertyInt format = new DPropertyInt(this, "formatID", 32770); // 表示形式の ID。
    protected final DPropertyEnum captionStyle = new DPropertyEnum(this, "captionStyle", 32770, captionStylesValues); // 凹凸表示の有無。
    /**
     * The one property serialized through its own TaggedWriter under tag 51 and read back through
     * getStreamReader.
     */
    protected final DFormat formatOption = new DFormat(this, "formatOption", 2);
    /**
     * Unlike layout and alignment, which pass only a value array, this enum is given both a count
     * constant and a names constant.
     */
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32770, FORM_CONTROL_DATA_TYPES_NUM, FORM_CONTROL_DATA_TYPES); // データタイプ。
    protected final DPropertyInt borderColor = new DPropertyInt(this, "borderColor", 49152); // 枠線の色を表す整数値。
    protected final DPropertyInt locator = new DPropertyInt(this, "locatorID", 32770); // ロケーターの ID を保持する。
    protected final DPropertyInt locatorFunction = new DPropertyInt(this, "locatorFunction", 32770);
    protected final DPropertyDouble style = new DPropertyDouble(this, "styleID", 2); // スタイルの ID を保持する。
    protected final DPropertyString onTextChanged = new DPropertyString(this, "onTextChanged", 2097154); // イベント "TextChanged" に対するイベントハンドラプロパティ。
    protected final DPropertyInt image = new DPropertyInt(this, "imageID", 32770); // 画像の ID を保持する。
    protected final DPropertyInt imageSize = new DPropertyInt(this, "imageSize", 32770); // 画像サイズを保持する。
    protected final DPropertyBool htmlFormatted = new DPropertyBool(this, "htmlFormatted", 32770);
    protected final DPropertyString onGetData = new DPropertyString(this, "onGetData", 2097154); // イベント "GetData" に対するイベントハンドラプロパティ。
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154); // イベント "Click" に対するイベントハンドラプロパティ。
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154); // 表示ラベル名。
}
