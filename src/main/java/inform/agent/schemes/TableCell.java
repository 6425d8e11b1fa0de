/*
 * Holds one table cell as a paragraph with row and column spans, and reads and writes the cell's
 * properties inside the tag 5 stream handled by Table. Table's readExtraTagged passes to loadTag
 * each cell tag it does not handle itself, and writeExtraTagged calls writeCellTaggedData after a
 * cell's span tags and before its text lines.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

public class TableCell extends Paragraph {

        /**
         * Number of columns and rows the cell covers, 1 when it covers only itself; Table writes
         * them only when they are above 1.
         */
        public int colSpan = 1;
        public int rowSpan = 1;
        /**
         * Set by Table on cells that another cell's span covers; such cells stay in their row but
         * are not added as children.
         */
        boolean spanning = false;

        /**
         * Starts with auto size off, the background shown, font height 8, both alignments at 2 and
         * a fresh identifier from Core.
         */
        public TableCell() {
        	Lines = new Lines();
            AutoSize = false;
            ShowBackground = true;
            lfHeight = 8d;
            Align = 2;
            VertAlign = 2;
            TransProps = new TransformProps();
            ID = Core.generateId();
        }

        /**
         * Reads the value of the reader's current tag into the matching property, and ignores tags
         * not listed. Alignment and font style bytes are kept signed, while the transparent text
         * byte is read unsigned.
         */
        public void loadTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
            switch (reader.getCurrentTag()) {
            	case Table.TAG_CELL_COLOR:/* color */
            		bColor = SchemeParser.parseColor(reader.getInt());
            		break;
            	case Table.TAG_CELL_FONT_COLOR:/* color */
            		Lines.FontColor = SchemeParser.parseColor(reader.getInt());
            		break;
            	case Table.TAG_CELL_BKCOLOR:/* color */
            		BkColor = SchemeParser.parseColor(reader.getInt());
            		break;
            	case Table.TAG_CELL_BRUSH_PATTERN:
            		BrushPattern = reader.getInt();
            		break;
            	case Table.TAG_CELL_WIDTH_SCALE:
            		WidthScale = reader.getDouble();
            		break;
            	case Table.TAG_CELL_LINE_SPACING:
            		LineSpacing = reader.getDouble();
            		break;
            	case Table.TAG_CELL_ALIGN:/* int8 */
            		Align = reader.getByte();
            		break;
            	case Table.TAG_CELL_VERT_ALIGN:
            		VertAlign = reader.getByte();
            		break;
            	case Table.TAG_CELL_FONT_NAME:
            		Lines.FontName = reader.getString();
            		break;
            	case Table.TAG_CELL_FONT_HEIGHT:
            		lfHeight = reader.getDouble();
            		break;
            	case Table.TAG_CELL_FONT_STYLE:
            		Lines.FontStyle = reader.getByte();
            		break;
            	case Table.TAG_CELL_TEXT_ANGLE:
            		TransProps.Angle = reader.getDouble();
            		break;
            	case Table.TAG_CELL_TRANSPARENT_TEXT:
            		TransparentText = Byte.toUnsignedInt(reader.getByte());
            		break;
                case Table.TAG_CELL_EXPORT_SIDE_X: /* real64 */
                    exportSidesX = reader.getDouble();
                    break;
                case Table.TAG_CELL_EXPORT_SIDE_Y: /* real64 */
                    exportSidesY = reader.getDouble();
                	break;
            	default:
            		break;
            }
        }


        /**
         * Colors and both alignments are always written, and the other properties only when they
         * differ from the values skipped here, such as a font style of 0 or a width scale of 1.0.
         * Font height is skipped only at 0, so the constructor's 8 is written. An angle within
         * FloatTolerance of 0 counts as none.
         */
        public synchronized void writeCellTaggedData(TaggedWriter writer) throws IOException {
        	if(writer == null) return;
			SchemeUtils.writeColor(writer, Table.TAG_CELL_COLOR, bColor);
			SchemeUtils.writeColor(writer, Table.TAG_CELL_BKCOLOR, BkColor);
			SchemeUtils.writeColor(writer, Table.TAG_CELL_FONT_COLOR, Lines.FontColor);
			writer.putInt08(Table.TAG_CELL_ALIGN, Align);
			writer.putInt08(Table.TAG_CELL_VERT_ALIGN, VertAlign);
			if(BrushPattern != -1)
				writer.putInt32(Table.TAG_CELL_BRUSH_PATTERN, BrushPattern);
			if(!Lines.FontName.equals("Times New Roman"))
				writer.putString(Table.TAG_CELL_FONT_NAME, Lines.FontName);
			if(Lines.FontStyle != 0)
				writer.putInt08(Table.TAG_CELL_FONT_STYLE, Lines.FontStyle);
			if(lfHeight != 0d)
				writer.putDouble(Table.TAG_CELL_FONT_HEIGHT, lfHeight);
			if(Math.abs(TransProps.Angle) > FloatTolerance)
				writer.putDouble(Table.TAG_CELL_TEXT_ANGLE, TransProps.Angle);
			if(WidthScale != 1.0)
				writer.putDouble(Table.TAG_CELL_WIDTH_SCALE, WidthScale);
			if(LineSpacing != 1.0)
				writer.putDouble(Table.TAG_CELL_LINE_SPACING, LineSpacing);
			if(TransparentText != 0) 
				writer.putInt08(Table.TAG_CELL_TRANSPARENT_TEXT, TransparentText);
        }
        
        @Override
        public int shapeType() {
        	return 223;
        }
    }
