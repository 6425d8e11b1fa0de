/*
 * Models a table shape that is read from and written to a tagged stream and then laid out into
 * positioned cells. Reading takes two routes. parse takes each outer tag 3 stream and reads it
 * twice, once for the table's own shape properties and once through the parent class.
 * readExtraTagged takes the tag 5 stream of row heights, column widths and cell records, groups
 * the cells into rows and marks the cells that spans cover. afterParse then sizes the table from
 * the widths and heights and adds every uncovered cell as a child object, and writeTaggedData and
 * writeExtraTagged emit both streams in the order the readers expect.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Table extends inform.agent.schemes.GraphicBlock {

        /* Common shape properties */
        public double SideX = 0d;
        /**
         * SideX and SideY hold the table's overall size; applySettings sets them to the sums of
         * the column widths and row heights, and setVertex changes them when a handle moves.
         */
        public double SideY = 0d;
        public Color bColor = null;
        public Color BkColor = null;
        /**
         * The -1 of lWidth, PenPattern and BrushPattern and the 0 of both transparencies mark a
         * value as unset; writeTaggedData writes none of them while they hold it.
         */
        public double lWidth = -1d;
        public int PenPattern = -1;
        public int BrushPattern = -1;
        public int Transparent = 0;
        public int TransparentBorder = 0;
        public Color pColor = null;

        /* Inner table structs */
        public ArrayList<Double> widths = new ArrayList<Double>();
        /**
         * widths and heights hold one entry per column and per row, in stream order; applySettings
         * and the span marking loop use their sizes as the grid's column and row counts.
         */
        public ArrayList<Double> heights = new ArrayList<Double>();
        /**
         * Row being filled while the tag 5 stream is read; readExtraTagged adds it to rows and
         * sets it back to null at the end of each read.
         */
        public ArrayList<TableCell> row = null;
        /**
         * Cells in row-major order; getCell finds a cell only by its position in its row list, so
         * each row must keep the cells covered by a span in place.
         */
        public ArrayList<ArrayList<TableCell>> rows = new ArrayList<ArrayList<TableCell>>();

        /* Tag fields */
        public static final int TAG_HEIGHT_ROW        =                      1;	/* height of row                                                                                      */
        public static final int TAG_WIDTH_COLUMN      =                      2;	/* width of column                                                                                    */
        /**
         * The same value also marks, at the outer level, the nested stream of table shape
         * properties that parse reads and writeTaggedData writes.
         */
        public static final int TAG_CELL              =                      3;	/* start of each cell                                                                                 */
        public static final int TAG_CELL_ROW_SPAN     =                      4;	/* on how many rows, put only if greater than one                                                     */
        public static final int TAG_CELL_COL_SPAN     =                      5;	/* on how many columns, put only if greater than one                                                  */
        public static final int TAG_CELL_TEXT         =                      6;	/* cell text line in ANSI                                                                             */
        public static final int TAG_CELL_COLOR        =                      7;	/* object color                                                                                       */
        public static final int TAG_CELL_BKCOLOR      =                      8;	/* object background color                                                                            */
        public static final int TAG_CELL_BRUSH_PATTERN = 					 9;	/* int as cell brush pattern                                                                    		*/
        public static final int TAG_CELL_ALIGN        =                     10;	/* byte for alignment                                                                                 */
        public static final int TAG_CELL_VERT_ALIGN   =                     11;	/* byte for vertical alignment                                                                        */
        public static final int TAG_CELL_FONT_NAME    =                     12;	/* string for font name                                                                               */
        public static final int TAG_CELL_FONT_STYLE   =                     13;	/* byte for font style                                                                                */
        public static final int TAG_CELL_FONT_COLOR   =                     14;	/* color for font                                                                                     */
        public static final int TAG_CELL_FONT_HEIGHT  =                     15;	/* font height in scheme coordinates                                                                  */
        public static final int TAG_CELL_TEXT_ANGLE   =                     16;	/* angle of text in degrees                                                                           */
        public static final int TAG_CELL_WIDTH_SCALE  =                     20;	/* font width scale                                                                                   */
        public static final int TAG_CELL_LINE_SPACING =                     21;	/* spacing between lines of text                                                                      */
        public static final int TAG_CELL_MULTI_STYLE_TEXT =					22;	/* text line with format attributes                                                                   */
        public static final int TAG_CELL_TRANSPARENT_TEXT =					23;	/* byte, non-zero when transparent text                                                               */
        public static final int TAG_CELL_SIMPLE_STYLE_TEXT =					24;	/* format attributes for the preceding text line                                                      */
        public static final int TAG_CELL_SIDES        =                     29; /* double pair of Sides tag in cell lines                                                             */
        public static final int TAG_CELL_EXPORT_SIDE_X=                     30; /* export sizeX                                                                                   */
        public static final int TAG_CELL_EXPORT_SIDE_Y=                     31; /* export sizeY                                                                                   */

        
        public Table() {
        }

        public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
            super.assign(Dest);
        }
        
        /**
         * Reads tags until the reader returns 0, keeping only the table's colors, line width,
         * patterns and transparencies; every other tag falls to the default branch and is left for
         * the second pass in parse.
         */
        private void parseAsBaseShape(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        	 while (reader.getNextTag() != 0) {
                 switch (reader.getCurrentTag()) {
                 case BaseShape.TAG_BKCOLOR:/* color */
                 	BkColor = SchemeParser.parseColor(reader.getInt());
                     break;
                 case BaseShape.TAG_BCOLOR:/* color */
                 	bColor = SchemeParser.parseColor(reader.getInt());
                     break;
                 case BaseShape.TAG_PCOLOR:/* color */
                 	pColor = SchemeParser.parseColor(reader.getInt());
                     break;
                 case BaseShape.TAG_LINE_WIDTH:
                 	lWidth = reader.getDouble();
                 	break;
                 case BaseShape.TAG_BRUSH_PATTERN:
                 	BrushPattern = reader.getInt();
                     break;
                 case BaseShape.TAG_PEN_PATTERN:
                 	PenPattern = reader.getInt();
                     break;
                 case BaseShape.TAG_TRANSPARENT:/* int08 */
                 	// The byte is read unsigned, so stored values run from 0 to 255.
                 	Transparent = Byte.toUnsignedInt(reader.getByte());
                     break;
                 case BaseShape.TAG_TRANSPARENT_BORDER:/* int08 */
                 	TransparentBorder = Byte.toUnsignedInt(reader.getByte());
                     break;
                 default:
                     break;
                 }
             }
        }

        protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
            while (reader.getNextTag() != 0) {
                if (reader.getCurrentTag() == TAG_CELL) {
                    // The raw payload is kept so that two independent readers can be built over
                    // the same bytes.
                    byte[] data = reader.getRaw();
                    TaggedReader StreamReader = new TaggedReader(new ByteArrayInputStream(data), data.length);
                    
                    parseAsBaseShape(Parser, StreamReader);

                    // The first reader has been read to its end, so a fresh one over the same
                    // bytes lets the parent class see every tag from the start.
                    StreamReader = new TaggedReader(new ByteArrayInputStream(data), data.length);
                    super.parse(Parser, StreamReader);
                }
            }
        }
        
        /**
         * Gives a new cell the table's current colors, patterns, line width, transparencies and
         * layer before any of the cell's own tags are read, so loadTag may then override some of
         * them. A null cell is ignored.
         */
        private void applyTablePropertiesToCell(TableCell cell) {
        	if(cell == null) return;
        	cell.bColor = bColor; 
			cell.pColor = pColor;
			cell.BkColor = BkColor;
			cell.PenPattern = PenPattern;
			cell.BrushPattern = BrushPattern;
			cell.lWidth = lWidth;
			cell.Transparent = Transparent;
			cell.TransparentBorder = TransparentBorder;
			cell.LayerID = LayerID;
        }

		/**
		 * Only extra tag 5 is handled here, and other tags go to the parent class. Inside the tag
		 * 5 stream each cell tag closes the previous cell and opens a new one, and the tags up to
		 * the next cell tag belong to that open cell. Tags seen before the first cell tag, other
		 * than widths and heights, are dropped.
		 */
		@Override
		protected synchronized void readExtraTagged(SchemeParser parser,TaggedReader reader,int Tag) throws IOException {
			TableCell cell = null;
			if (Tag == 5) {
				TaggedReader subReader = reader.getStreamReader();
				int cellCount = 0;
				boolean firstText = true;
				while (subReader.getNextTag() != 0) {
					switch (subReader.getCurrentTag()) {
						case TAG_HEIGHT_ROW:
							double dblBuff = subReader.getDouble();
							heights.add(dblBuff);
							break;
						case TAG_WIDTH_COLUMN:
							dblBuff = subReader.getDouble();
							widths.add(dblBuff);
							break;
						case TAG_CELL:
							// Closing the previous cell: cellCount counts finished cells, a cell
							// with no text gets a single space line, and the cell's font settings
							// are applied to its lines before it joins the current row.
							if (cell != null) {
								cellCount++;
								if (Strings.isVoid(cell.getText()))
									cell.Lines.addLine(" ");
								cell.Lines.applyFontToLines();
								row.add(cell);
							}
							cell = new TableCell();
							firstText = true;
							applyTablePropertiesToCell(cell);
							
							// A new row starts whenever the finished cell count is a multiple of
							// the column count, so widths must come before the cells. With three
							// widths, the first cell tag opens row 0 and the fourth (cellCount 3)
							// stores row 0 and opens row 1. With no widths, every cell gets its
							// own row.
							if (widths.isEmpty() || cellCount % widths.size() == 0) {
								if (row != null)
									rows.add(row);
								row = new ArrayList<TableCell>();
							}
							break;
						case TAG_CELL_ROW_SPAN:
							if (cell != null)
								cell.rowSpan = subReader.getInt();
							break;
						case TAG_CELL_COL_SPAN:
							if (cell != null)
								cell.colSpan = subReader.getInt();
							break;
						case TAG_CELL_TEXT:
							if (cell != null) {
								// Only the first text tag of a cell drops the line already at
								// index 0, so later text tags append after it.
								if(firstText) {
									//remove empty line
									if(!cell.Lines.isEmpty()) cell.Lines.remove(0);
									firstText = false;
								}

								String str = subReader.getString();
								cell.Lines.addLine(str);
							}
							break;
						case TAG_CELL_SIMPLE_STYLE_TEXT:
							if (cell != null) {
								// The style bytes are then read from the SUBSTREAM_TAG entry that
								// follows, as writeExtraTagged writes them, and each style tag
								// applies to the last line added to the cell.
								subReader.skip(); //get sub stream tag
								TaggedReader styleReader = subReader.getStreamReader(TaggedReader.SUBSTREAM_TAG);
								while (styleReader.next()) {
									RectTextLine line = cell.Lines.get(cell.Lines.size() - 1);
									line.readExtraTaggedLines(styleReader, styleReader.getCurrentTag(), cell);
								}
							}
							break;
						case TAG_CELL_MULTI_STYLE_TEXT:
							if (cell != null) {
								if(firstText) {
									//remove empty line
									if(!cell.Lines.isEmpty()) cell.Lines.remove(0);
									firstText = false;
								}
								// Unlike the simple case, each tag in the style sub-stream starts
								// its own new line; a line whose text comes back empty takes the
								// text of its formatted parts.
								subReader.skip(); //get sub stream tag
								TaggedReader styleReader = subReader.getStreamReader(TaggedReader.SUBSTREAM_TAG);
								while (styleReader.next()) {
									RectTextLine line = cell.Lines.addLine("");
									line.readExtraTaggedLines(styleReader, styleReader.getCurrentTag(), cell);
									if(Strings.isVoid(line.Text))
										line.Text = line.getPartsLineText();
								}
							}
							break;
						case TAG_CELL_SIDES:
							// The raw payload holds two little-endian doubles for the cell's last
							// line, X at byte 0 and Y at byte 8. Negative sizes are stored as
							// their absolute values, so -12.5 becomes 12.5.
							if (cell != null && !cell.Lines.isEmpty()) {
								RectTextLine line = cell.Lines.get(cell.Lines.size() - 1);
								byte [] tmpBytes = subReader.getRaw();
								line.SideX = LittleEndian.getDouble(tmpBytes, 0);
								if(line.SideX < 0) line.SideX = Math.abs(line.SideX);
								line.SideY = LittleEndian.getDouble(tmpBytes, 8);
								if(line.SideY < 0) line.SideY = Math.abs(line.SideY);
							}
							break;
						default:
							// Any other tag is a per-cell property, read by loadTag.
							if (cell != null) {
								cell.loadTag(parser, subReader);
							}
							break;
					}

				}
			} else
				super.readExtraTagged(parser, reader, Tag);
			
			// Closes the last cell and row, since no further cell tag arrives to do it; for tags
			// other than 5, row is already null and this is skipped.
			if (row != null) {
				if (cell != null) {
					if (Strings.isVoid(cell.getText()))
						cell.Lines.addLine(" ");
					cell.Lines.applyFontToLines();
					row.add(cell);
				}
				rows.add(row);
				row = null;
			}

			/* Mark cells covered by spanning cells */
			for (int r = 0;  r < heights.size(); r++) {
				// For each grid position whose cell spans more than one row or column, every other
				// position inside the span, clipped to the grid, is flagged as spanning. For
				// example, a cell at (0,0) with colSpan 2 and rowSpan 2 flags (0,1), (1,0) and
				// (1,1). This pass runs after every extra tag and only sets flags.
				for (int c = 0; c < widths.size(); c++) {
					TableCell currentCell = getCell(r, c);
					if (currentCell != null && (currentCell.colSpan > 1 || currentCell.rowSpan > 1)) {
						/* Set spanning flag */
						for (int rr = r; rr < heights.size() && rr - r < currentCell.rowSpan; rr++)
							for (int cc = c; cc < widths.size() && cc - c < currentCell.colSpan; cc++)
								if (rr != r || cc != c) {
									TableCell coveredCell = getCell(rr, cc);
									if (coveredCell != null)
										coveredCell.spanning = true;
							}
					}
				}
			}
		}
        
        /**
         * Shape properties go into a nested stream under tag 3, the tag parse reads them from. Pen
         * and brush patterns and line width are left out while at -1, transparencies while at 0,
         * their unset values. Nothing is written when the stream is empty.
         */
        public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        	if(writer == null) return;
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(stream);
			SchemeUtils.writeColor(w, BaseShape.TAG_BCOLOR, bColor);
			SchemeUtils.writeColor(w, BaseShape.TAG_PCOLOR, pColor);
			SchemeUtils.writeColor(w, BaseShape.TAG_BKCOLOR, BkColor);
			if (PenPattern != -1)
				w.putInt32(BaseShape.TAG_PEN_PATTERN, PenPattern);
			if (BrushPattern != -1)
				w.putInt32(BaseShape.TAG_BRUSH_PATTERN, BrushPattern);
			if (lWidth != -1)
				w.putDouble(BaseShape.TAG_LINE_WIDTH, lWidth);
			if (Transparent != 0)
				w.putInt08(BaseShape.TAG_TRANSPARENT, Transparent);
			if (TransparentBorder != 0)
				w.putInt08(BaseShape.TAG_TRANSPARENT_BORDER, TransparentBorder);
			// The parent class adds its shape data to the same nested stream, after the table's
			// own properties.
			super.writeTaggedDataAsShape(w, clipboard, simult);
			// Flushing first lets buffered bytes reach the stream before its size is checked.
			w.flush();
			if(stream.size() > 0)
				writer.putRaw(TAG_CELL, stream);
        }

		/**
		 * Writes the tag 5 stream that readExtraTagged reads: all row heights, then all column
		 * widths, then each cell row by row. Heights and widths must come first, because the
		 * reader groups cells into rows by the column count. Nothing is written when the stream
		 * stays empty.
		 */
		@Override
		protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
			if(writer == null) return;
			super.writeExtraTagged(writer);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			TaggedWriter w = new TaggedWriter(stream);

			for (double value : heights) {
				w.putDouble(TAG_HEIGHT_ROW,value);
			}
			for (double value : widths) {
				w.putDouble(TAG_WIDTH_COLUMN, value);
			}
			for (ArrayList<TableCell> r : rows) {
				for (TableCell cell : r) {
					// An empty cell tag opens the cell, and spans are written only above 1 because
					// a new TableCell starts at 1.
					w.putEmpty(TAG_CELL);
					if(cell.rowSpan > 1)
						w.putInt32(TAG_CELL_ROW_SPAN, cell.rowSpan);
					if(cell.colSpan > 1)
						w.putInt32(TAG_CELL_COL_SPAN, cell.colSpan);
					// The line count is taken before the cell's own properties are written, and
					// each line is then written either as plain text or as a formatted sub-stream.
					int count = cell.Lines.size();
					cell.writeCellTaggedData(w);
					
					for (int i = 0; i < count; i++) {
						RectTextLine rtl = cell.Lines.get(i);
						
						if(rtl.Parts.isEmpty()) {
							String str = rtl.Text;

							//ommit empty string
							boolean blank = i == 0 && count == 1 && str.isBlank();
							if(blank) break;
							w.putAnsi(TAG_CELL_TEXT, str);
							//save simple without any styles
							ByteArrayOutputStream subStream = new ByteArrayOutputStream();
							TaggedWriter sw = new TaggedWriter(subStream);
							rtl.writeExtraTaggedLine(sw, cell);
							sw.flush();
							// The style bytes go out twice, under TAG_CELL_SIMPLE_STYLE_TEXT and
							// then under SUBSTREAM_TAG, the entry the reader opens after skipping;
							// a line without styles writes neither.
							if(subStream.size() > 0) {
								w.putRaw(TAG_CELL_SIMPLE_STYLE_TEXT, subStream);
								w.putRaw(TaggedReader.SUBSTREAM_TAG, subStream);
							}
						} else {
							//save as complex TextFormat
							ByteArrayOutputStream subStream = new ByteArrayOutputStream();
							TaggedWriter sw = new TaggedWriter(subStream);
							rtl.writeExtraTaggedLine(sw, cell);
							sw.flush();
							// Lines with parts go under TAG_CELL_MULTI_STYLE_TEXT, where the
							// reader builds one line from each tag of the sub-stream.
							if(subStream.size() > 0) {
								w.putRaw(TAG_CELL_MULTI_STYLE_TEXT, subStream);
								w.putRaw(TaggedReader.SUBSTREAM_TAG, subStream);
							}
						}
					}
				}				
			}
			w.flush();
			if(stream.size() > 0)
				writer.putRaw(5, stream);
		}
		
		/**
		 * Bounds map Top to the minimum Y and Bottom to the maximum; then cells are laid out from
		 * the parsed widths and heights.
		 */
		@Override
		protected void afterParse() {
			MinPtX = Left;
			MaxPtX = Right;
			MinPtY = Top;
			MaxPtY = Bottom;
			applySettings();
		}


		/**
		 * Lays the cells out on the grid in table coordinates centred on the table's middle.
		 * prevPos is the top-left corner of the current grid position and nextPos its
		 * bottom-right, and a spanning cell's rectangle grows by the widths and heights of the
		 * columns and rows it covers, clipped to the grid. For widths 10 and 20 and one height 5,
		 * cell (0,1) gets Left 10, Right 30, Top 0 and Bottom 5, a size of 20 by 5, and origin (10
		 * - 15, 0 - 2.5) = (-5, -2.5).
		 */
		private void applySettings() {
			SideX = getSideX();
			SideY = getSideY();
			
			RealPoint nextPos = new RealPoint(0d, 0d);
			RealPoint prevPos = new RealPoint(0d, 0d);
			for (int r = 0; r < heights.size(); r++) {
				double h = heights.get(r);
				nextPos.X = 0d;
				nextPos.Y += h;
				prevPos.X = 0d;
				for (int c = 0; c < widths.size(); c++) {
					double w = widths.get(c);
					double wPart = 0d;
					double hPart = 0d;
					TableCell cell = getCell(r, c);
					if (cell != null && (cell.colSpan > 1 || cell.rowSpan > 1)) {
						/* W/H for spanned cells is a sum of all rows/columns */
						for (int rs = 1; rs < cell.rowSpan && rs < heights.size() - r; rs++)
							hPart += heights.get(r + rs);
						for (int cs = 1; cs < cell.colSpan && cs < widths.size() - c; cs++)
							wPart += widths.get(c + cs);
					}
					RealRect rect = new RealRect();
					nextPos.X += w;
					rect.Left = prevPos.X;
					rect.Right = nextPos.X + wPart;
					rect.Top = prevPos.Y;
					rect.Bottom = nextPos.Y + hPart;
					if (cell != null) {
						cell.Left = rect.Left;
						cell.Right = rect.Right;
						cell.Top = rect.Top;
						cell.Bottom = rect.Bottom;
						// At 90 and 270 degrees the cell's width and height are swapped. The
						// origin sits at the right edge and top at 90, the left edge and bottom at
						// 270, the right edge and bottom at 180, and the left edge and top
						// otherwise.
						if (cell.TransProps.Angle == 90d || cell.TransProps.Angle == 270d) {
							cell.SideY = w + wPart;
							cell.SideX = h + hPart;
							/* Trans centre in cell is a table centre */
							if (cell.TransProps.Angle == 90d) {
								cell.OrgX = prevPos.X + w + wPart - SideX * 0.5;
								cell.OrgY = prevPos.Y - SideY * 0.5;
							} else {
								cell.OrgX = prevPos.X - SideX * 0.5;
								cell.OrgY = prevPos.Y + h + hPart - SideY * 0.5;
							}
						} else {
							cell.SideX = w + wPart;
							cell.SideY = h + hPart;
							if (cell.TransProps.Angle == 180d) {
								cell.OrgX = prevPos.X + w + wPart - SideX * 0.5;
								cell.OrgY = prevPos.Y + h + hPart - SideY * 0.5;
							} else {
								cell.OrgX = prevPos.X - SideX * 0.5;
								cell.OrgY = prevPos.Y - SideY * 0.5;
							}
						}
						// The rotation centre is the middle of the cell's own sides, after any
						// swap.
						cell.TransProps.CenterX = cell.SideX * 0.5;
						cell.TransProps.CenterY = cell.SideY * 0.5;
						
						if(Objects == null)
							Objects = new ArrayList<>();
						// Cells flagged as spanning lie under another cell's span, so they are
						// neither added as children nor given this table as parent.
						if(!cell.spanning) {
							Objects.add(cell); 
							cell.ParentGB = this;
						}

					}
					prevPos.X += w;
				}
				prevPos.Y += h;
			}

		}
	
		/**
		 * Sum of all column widths, or 0 when there are none.
		 */
		private double getSideX() {
			double value = 0;
			for (Double width : widths) {
				value += width;
			}
			return value;
		}

		
		/**
		 * Sum of all row heights, or 0 when there are none.
		 */
		private double getSideY() {
			double value = 0;
			for (Double height : heights) {
				value += height;
			}
			return value;
		}

		/**
		 * Returns null when row r or column c lies beyond the stored cells, so a grid larger than
		 * the rows read gives empty positions instead of an exception.
		 */
		private TableCell getCell(int r, int c) {
			if(rows.size() <= r || rows.get(r) == null)
				return null;
			else if(rows.get(r).size() <= c)
				return null;
			return rows.get(r).get(c);
		}

		@Override
		public int shapeType() {
			return 233;
		}

		/**
		 * Eight handles: the four corners from getRectPoints at indices 0 to 3 and the four edge
		 * midpoints, with 4 at the top, 5 at the right, 6 at the bottom and 7 at the left.
		 */
		@Override
		protected int getVerticesCount() {
			return 8;
		}


		/**
		 * Corners come from getRectPoints as x,y pairs, so index 2 reads pts[4]; negative indices
		 * and indices past 7 give 0.
		 */
		@Override
		protected double getVertexX(int index) {
			if(index < 0) return 0d;
			if(index <=3) {
				double pts[] = getRectPoints();
				return pts[index*2];
			}
			switch(index) {
				case 5:
					return SideX/2;
				case 4:
				case 6:
					return 0d;
				case 7:
					return -SideX/2;
				
			}
			return 0d;
		}

		@Override
		protected double getVertexY(int index) {
			if(index < 0) return 0d;
			if(index <=3) {
				double pts[] = getRectPoints();
				return pts[index*2 + 1];
			}
			switch(index) {
				case 4:
					return -SideY/2;
				case 6:
					return SideY/2;
				case 5:
				case 7:
					return 0d;
			}
			return 0d;
		}

		/**
		 * Sets each size to the distance from the moved handle to the opposite edge as it stood
		 * before the move. With SideX 40 the left edge is at -20, so moving handle 1 to x = 30
		 * sets SideX to 50. Handles 4 and 6 leave SideX unchanged, and handles 5 and 7 leave SideY
		 * unchanged.
		 */
		@Override
		protected void setVertex(int index, double x, double y) {
			if (index < getVerticesCount()) {
				double left = getVertexX(0);
				double right = getVertexX(1);
				double top = getVertexY(0);
				double bottom = getVertexY(2);
				if(index == 1 || index == 2 || index == 5)
					SideX = x - left;
				else if(index == 0 || index == 3 || index == 7)
					SideX = right - x;
					
				if(index == 2 || index == 3 || index == 6)
					SideY = y - top;
				else if(index == 0 || index == 1 || index == 4)
					SideY = bottom - y;
			}
		}

		/**
		 * Corner coordinates around the table's centre, as x,y pairs in the order top-left,
		 * top-right, bottom-right, bottom-left, with the top at the smaller Y.
		 */
		public double[] getRectPoints() {
			double pts[] = new double[8];
			pts[0] = -0.5*SideX;
			pts[1] = -0.5*SideY;
			pts[2] = 0.5*SideX;
			pts[3] = -0.5*SideY;
			pts[4] = 0.5*SideX;
			pts[5] = 0.5*SideY;
			pts[6] = -0.5*SideX;
			pts[7] = 0.5*SideY;
			return pts;
		}
	
}
