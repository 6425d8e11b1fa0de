/*
 * Reads and writes the tagged-stream form of a grid control's properties. loadTaggedContent loops
 * over top-level tags, hands each known tag to its property and passes any other tag to the base
 * class's loadTag. Tag 147 opens a nested substream that LoadExtraData decodes with its own tag
 * numbers. storeTaggedContent writes the header, then the top-level properties, then renders the
 * extra-data block with a separate in-memory writer and appends it only if it produced bytes. Sort
 * order lives in a private list built from paired id and direction tags, so those two tags must
 * arrive in order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

@SuppressWarnings("unused")
public class DFormGrid extends DFormControl {

    /**
     * Passes the fixed value 11 as the first base-class argument, ahead of the id, the bounds and
     * the options; DFormImage passes 8 in the same position.
     */
    public DFormGrid(int id, int left, int top, int right, int bottom, int options) {
        super(11, id, left, top, right, bottom, options);
    }

    /**
     * Runs until getNextTag returns 0. Each case must consume exactly its own tag's payload, or
     * the next getNextTag would start mid-record. Presence-only tags (42, 133, 111, 75) read
     * nothing further. Tags with no case here are left for the base class to consume.
     */
    @Override
    public void loadTaggedContent(final TaggedReader in) throws IOException {
        int tag;

        while ((tag = in.getNextTag()) != 0) {
            switch (tag) {

                // The count is read as a plain int and set on columns before the rest of the
                // record goes to columns.loadTaggedContent, so the count is already in place when
                // that call runs.
                case 41:
                    columns.columnsCount = in.getInt();
                    columns.loadTaggedContent(in);
                    break;

                // Peeks at the following tag and pushes it back with tagback; the footer is read
                // only if that tag is SUBSTREAM_TAG. Otherwise nothing is consumed here, the
                // footer stays as it was, and the pushed-back tag is handled by the next pass of
                // the loop.
                case 80:
                    final int t = in.getNextTag();
                    in.tagback();
                    if (t == TaggedReader.SUBSTREAM_TAG) {
                        footer.loadTaggedContent(in.getSubStreamReader());
                    }
                    break;

                case 24:
                    onGetRowData.loadTaggedContent(in);
                    break;

                case 38:
                    onHelp.loadTaggedContent(in);
                    break;

                case 32:
                    onEnter.loadTaggedContent(in);
                    break;

                case 105:
                    waitLoadMessage.loadTaggedContent(in);
                    break;

                case 33:
                    onExit.loadTaggedContent(in);
                    break;

                case 53:
                    readOnly.loadTaggedContent(in);
                    break;

                case 43:
                    tabOrder.loadTaggedContent(in);
                    break;

                case 50:
                    datasourceId.loadTaggedContent(in);
                    break;

                case 72:
                    modalResult.loadTaggedContent(in);
                    break;

                // Puts the raw int straight into the enum set's value rather than going through
                // loadTaggedContent; storing writes it back under the same tag, 99.
                case 99:
                    disabledActions.value = in.getInt();
                    break;

                case 96:
                    hideCursor.loadTaggedContent(in);
                    break;

                case 131:
                    lockedRowsCount.loadTaggedContent(in);
                    break;

                case 77:
                    lockedColsCount.loadTaggedContent(in);
                    break;

                case 132:
                    defaultColIndex.loadTaggedContent(in);
                    break;

                case 47:
                    defaultColWidth.loadTaggedContent(in);
                    break;

                case 48:
                    defaultRowHeight.loadTaggedContent(in);
                    break;

                case 95:
                    indicatorType.loadTaggedContent(in);
                    break;

                case 78:
                    nextCellKind.loadTaggedContent(in);
                    break;

                case 94:
                    hideHeader.loadTaggedContent(in);
                    break;

                // The tag has no payload; its presence alone sets the flag. Store writes it with
                // putEmpty(42) only when the flag is true.
                case 42:
                    tabStop.value = true;
                    break;

                case 133:
                    smartArrows.value = true;
                    break;

                case 111:
                    needDragging.value = true;
                    break;

                case 140:
                    oneRecordSelect.loadTaggedContent(in);
                    break;

                case 89:
                    noFocusSelected.loadTaggedContent(in);
                    break;

                case 110:
                    onSelectionChange.loadTaggedContent(in);
                    break;

                // A second way to set indicatorType: tag 75 has no payload and forces the value 3.
                // Store writes indicatorType only under tag 95, so a grid loaded this way is saved
                // with tag 95 holding 3.
                case 75:
                    indicatorType.value = 3;
                    break;

                case 113:
                    onDoubleClick.loadTaggedContent(in);
                    break;

                case 141:
                    onDropFiles.loadTaggedContent(in);
                    break;

                case 139:
                    helpNode.loadTaggedContent(in);
                    break;

                case 135:
                    onSelected.loadTaggedContent(in);
                    break;

                case 101:
                    color2.loadTaggedContent(in);
                    break;

                case 144:
                    onCustomSort.loadTaggedContent(in);
                    break;

                // Popup menu layout and items are accepted here as top-level tags 152 and 153, and
                // also inside the extra block as 14 and 15. storeTaggedContent writes them only in
                // the extra block, so a load-then-store moves them there.
                case 152:
                    popupMenuLayout.loadTaggedContent(in);
                    break;

                case 153:
                    popupMenuItems.value = in.getInt();
                    break;

                // The 147 record is followed by the substream that holds the extra block.
                // getSubStreamReader gives LoadExtraData a reader over just that substream. This
                // matches store, which writes an empty 147 and then the raw substream.
                case 147: {
                    LoadExtraData(in.getSubStreamReader());
                    break;
                }

                // Any tag not listed above goes to the base control's loadTag.
                default:
                    super.loadTag(in);
            }
        }
    }

    /**
     * Walks the substream with next and getCurrentTag rather than the 0-terminated getNextTag loop
     * used at top level. Tag numbers form their own set here: 24, 32 and 113 name different
     * properties than they do at top level. The default case does nothing with unknown tags
     * instead of passing them to the base class.
     */
    private void LoadExtraData(final TaggedReader in) throws IOException {
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 2:
                    storeColumnOrder.value = true;
                    break;

                case 27:
                    alwaysShowFilterButton.value = true;
                    break;

                case 25:
                    alwaysShowFastFilter.value = true;
                    break;

                case 6:
                    columnCollapsing.value = true;
                    break;

                case 16:
                    cannotSelectRows.value = true;
                    break;

                case 17:
                    lazySummaryEvaluation.value = true;
                    break;

                case 3:
                    columnOrderVersion.loadTaggedContent(in);
                    break;

                case 8:
                    searchModuleId.loadTaggedContent(in);
                    break;

                case 9:
                    searchModuleOutParamId.loadTaggedContent(in);
                    break;

                case 12:
                    lockedColumns.loadTaggedContent(in);
                    break;

                case 19:
                    rowColorDatasourceId.loadTaggedContent(in);
                    break;

                case 20:
                    rowColorFieldId.loadTaggedContent(in);
                    break;

                case 21:
                    textColorDatasourceId.loadTaggedContent(in);
                    break;

                case 22:
                    textColorFieldId.loadTaggedContent(in);
                    break;

                case 7:
                    helpAnchor.loadTaggedContent(in);
                    break;

                case 11:
                    borderStyleId.loadTaggedContent(in);
                    break;

                case 5:
                    hiddenBorders.value = in.getInt();
                    break;

                case 4:
                    nullViolationColor.loadTaggedContent(in);
                    break;

                case 26:
                    dataFilterParamsKind.loadTaggedContent(in);
                    break;

                case 14:
                    popupMenuLayout.loadTaggedContent(in);
                    break;

                case 15:
                    popupMenuItems.value = in.getInt();
                    break;

                // Sort entries arrive as pairs: 30 starts a new column with the given id, and 31
                // sets the direction of the column added last. For the stream 30(5), 31(d1),
                // 30(7), 31(d2), AddLoad(5) makes column 5 the last column and d1 goes to it; then
                // column 7 becomes last and gets d2. A 31 that comes before any 30 is dropped,
                // because lastColumn is still null.
                case 30:
                    sortList.AddLoad(in.getInt());
                    break;

                case 31:
                    sortList.setDirectionLast(in.getInt());
                    break;

                case 10:
                    onCanSelect.loadTaggedContent(in);
                    break;

                case 23:
                    onBeforePrint.loadTaggedContent(in);
                    break;

                case 24:
                    onColumnVisibilityChange.loadTaggedContent(in);
                    break;

                case 28:
                    borderVisibility.loadTaggedContent(in);
                    break;

                case 113:
                    onFilterShow.loadTaggedContent(in);
                    break;

                case 29:
                    styleId.loadTaggedContent(in);
                    break;

                case 32:
                    customSort.loadTaggedContent(in);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * getHeader fills header before any property is written. Top-level records then go out in a
     * fixed order; the loader dispatches by tag, so it does not depend on that order. Flags
     * written with putEmpty appear only when true, so a false value leaves no record and loads
     * back as the false default.
     */
    @Override
    public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException {
        getHeader(header);
        tabOrder.storeTaggedContentAs(43, out);

        if (tabStop.value)
            out.putEmpty(42);

        defaultColWidth.storeTaggedContentAs(47, out);
        defaultRowHeight.storeTaggedContentAs(48, out);
        datasourceId.storeTaggedContentAs(50, out);
        onGetRowData.storeTaggedContentAs(24, out);
        onCustomSort.storeTaggedContentAs(144, out);
        waitLoadMessage.storeTaggedContentAs(105, out);
        // An empty column list writes nothing, so a later load sees no tag 41 and never touches
        // columns.
        if (!columns.isEmpty())
            columns.storeTaggedContent(out);

        modalResult.storeTaggedContentAs(72, out);
        disabledActions.storeTaggedContentAs(99, out);

        if (hideHeader.value)
            out.putEmpty(94);

        if (hideCursor.value)
            out.putEmpty(96);

        indicatorType.storeTaggedContentAs(95, out);
        lockedColsCount.storeTaggedContentAs(77, out);
        lockedRowsCount.storeTaggedContentAs(131, out);
        nextCellKind.storeTaggedContentAs(78, out);
        footer.storeTaggedContentAsNonEmptyStream(80, out);

        // Written only when the value is true; false leaves no record.
        if (noFocusSelected.value)
            noFocusSelected.storeTaggedContentAs(89, out);

        color2.storeTaggedContentAs(101, out);
        onSelectionChange.storeTaggedContentAs(110, out);
        onSelected.storeTaggedContentAs(135, out);
        onDropFiles.storeTaggedContentAs(141, out);
        onDoubleClick.storeTaggedContentAs(113, out);
        onEnter.storeTaggedContentAs(32, out);
        onExit.storeTaggedContentAs(33, out);

        if (needDragging.value)
            out.putEmpty(111);

        defaultColIndex.storeTaggedContentAs(132, out);

        if (smartArrows.value)
            out.putEmpty(133);

        onHelp.storeTaggedContentAs(38, out);
        helpNode.storeTaggedContentAs(139, out);

        if (oneRecordSelect.value)
            out.putEmpty(140);

        // The extra block is rendered into memory first so its size is known before anything is
        // written to out; flush makes any output the writer holds reach data before size() is
        // checked.
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final TaggedWriter stream = new TaggedWriter(data);
        StoreExtraData(stream);
        stream.flush();
        // When the block is empty, neither the 147 marker nor the substream is written, so loading
        // never calls LoadExtraData and those properties keep their defaults.
        if (data.size() != 0) {
            out.putEmpty(147);
            out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
        }
        // readOnly is written after the extra block; the tag-driven loader accepts it in any
        // position.
        readOnly.storeTaggedContentAs(53, out);
    }

    /**
     * The tags are not in numeric order (26 and 27 are written before 19), which is harmless
     * because LoadExtraData dispatches by tag. Only the per-column 30/31 pairs written by sortList
     * must stay in sequence. Flags become empty records only when true.
     */
    private void StoreExtraData(final TaggedWriter out) throws IOException {
        if (storeColumnOrder.value) out.putEmpty(2);
        columnOrderVersion.storeTaggedContentAs(3, out);
        nullViolationColor.storeTaggedContentAs(4, out);
        hiddenBorders.storeTaggedContentAs(5, out);
        if (columnCollapsing.value)
            out.putEmpty(6);
        helpAnchor.storeTaggedContentAs(7, out);
        searchModuleId.storeTaggedContentAs(8, out);
        searchModuleOutParamId.storeTaggedContentAs(9, out);
        onCanSelect.storeTaggedContentAs(10, out);
        borderStyleId.storeTaggedContentAs(11, out);
        lockedColumns.storeTaggedContentAs(12, out);
        popupMenuLayout.storeTaggedContentAs(14, out);
        popupMenuItems.storeTaggedContentAs(15, out);

        if (cannotSelectRows.value)
            out.putEmpty(16);

        if (lazySummaryEvaluation.value)
            out.putEmpty(17);

        dataFilterParamsKind.storeTaggedContentAs(26, out);
        if (alwaysShowFilterButton.value)
            out.putEmpty(27);

        rowColorDatasourceId.storeTaggedContentAs(19, out);
        rowColorFieldId.storeTaggedContentAs(20, out);
        textColorDatasourceId.storeTaggedContentAs(21, out);
        textColorFieldId.storeTaggedContentAs(22, out);
        onFilterShow.storeTaggedContentAs(113, out);
        onBeforePrint.storeTaggedContentAs(23, out);
        onColumnVisibilityChange.storeTaggedContentAs(24, out);

        if (alwaysShowFastFilter.value)
            out.putEmpty(25);

        borderVisibility.storeTaggedContentAs(28, out);
        styleId.storeTaggedContentAs(29, out);
        customSort.storeTaggedContentAs(32, out);
        // Written last, as one 30 record followed by one 31 record per sort column, which
        // reproduces the pairing LoadExtraData relies on.
        sortList.storeTaggedContent(out);
    }

    protected final DPropertyNodeRef helpNode = new DPropertyNodeRef(this, "helpNode", 2);
    /**
     * Most boolean properties built with a trailing false are written as empty tags only when
     * true, and the loader sets some of them purely from a tag's presence.
     */
    protected final DPropertyBool tabStop = new DPropertyBool(this, "tabStop", 4098, false);
    protected final DPropertyBool hideHeader = new DPropertyBool(this, "hideHeader", 4098, false);
    protected final DPropertyBool hideCursor = new DPropertyBool(this, "hideCursor", 4098, false);
    protected final DPropertyBool oneRecordSelect = new DPropertyBool(this, "oneRecordSelect", 4098, false);
    protected final DPropertyBool smartArrows = new DPropertyBool(this, "smartArrows", 4098, false);
    protected final DPropertyBool needDragging = new DPropertyBool(this, "needDragging", 4098, false);
    protected final DPropertyBool selectionFooter = new DPropertyBool(this, "selectionFooter", 4098, false);
    protected final DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 32770);
    protected final DPropertyBool noFocusSelected = new DPropertyBool(this, "noFocusSelected", 32770);
    protected final DPropertyInt tabOrder = new DPropertyInt(this, "tabOrder", 32770);
    protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
    protected final DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770);
    protected final DPropertyInt lockedRowsCount = new DPropertyInt(this, "lockedRowsCount", 32770);
    protected final DPropertyInt lockedColsCount = new DPropertyInt(this, "lockedColsCount", 32770);
    protected final DPropertyInt defaultColIndex = new DPropertyInt(this, "defaultColIndex", 32770);
    protected final DPropertyInt defaultColWidth = new DPropertyInt(this, "defaultColWidth", 32770);
    protected final DPropertyInt defaultRowHeight = new DPropertyInt(this, "defaultRowHeight", 32770);
    protected final DPropertyInt color2 = new DPropertyInt(this, "color2", 49154);
    protected final DPropertyString onCustomSort = new DPropertyString(this, "onCustomSort", 2097154);
    protected final DPropertyString onGetRowData = new DPropertyString(this, "onGetRowData", 2097154);
    protected final DPropertyString onSelectionChange = new DPropertyString(this, "onSelectionChange", 2097154);
    protected final DPropertyString onSelected = new DPropertyString(this, "onSelected", 2097154);
    protected final DPropertyString onDropFiles = new DPropertyString(this, "onDropFiles", 2097154);
    protected final DPropertyString onDoubleClick = new DPropertyString(this, "onDoubleClick", 2097154);
    protected final DPropertyString onEnter = new DPropertyString(this, "onEnter", 2097154);
    protected final DPropertyString onExit = new DPropertyString(this, "onExit", 2097154);
    protected final DPropertyString onHelp = new DPropertyString(this, "onHelp", 2097154);
    protected final DPropertyString waitLoadMessage = new DPropertyString(this, "waitLoadMessage", 2097154);

    /**
     * Each enum or enum-set property is tied to a name table constant; disabledActions is filled
     * from a raw int when loaded.
     */
    protected final DPropertyEnum indicatorType = new DPropertyEnum(this, "indicatorType", 32770, GRID_INDICATOR_TYPES);
    protected final DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 32770, GRID_NEXT_CELL_KIND);
    protected final DPropertyEnumSet disabledActions = new DPropertyEnumSet(this, "disabledActions", 32770, GRID_UI_ACTIONS);

    /**
     * The properties from here to popupMenuItems are read only by LoadExtraData and written only
     * by StoreExtraData. The exceptions are popupMenuLayout and popupMenuItems, which top-level
     * tags 152 and 153 can also set.
     */
    protected final DPropertyInt columnOrderVersion = new DPropertyInt(this, "columnOrderVersion", 32770);
    protected final DPropertyInt searchModuleId = new DPropertyInt(this, "searchModuleId", 32770);
    protected final DPropertyInt searchModuleOutParamId = new DPropertyInt(this, "searchModuleOutParamId", 32770);
    protected final DPropertyInt lockedColumns = new DPropertyInt(this, "lockedColumns", 32770);
    protected final DPropertyInt rowColorDatasourceId = new DPropertyInt(this, "rowColorDatasourceId", 32770);
    protected final DPropertyInt rowColorFieldId = new DPropertyInt(this, "rowColorFieldId", 32770);
    protected final DPropertyInt textColorDatasourceId = new DPropertyInt(this, "textColorDatasourceId", 32770);
    protected final DPropertyInt textColorFieldId = new DPropertyInt(this, "textColorFieldId", 32770);
    protected final DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
    protected final DPropertyInt borderStyleId = new DPropertyInt(this, "borderStyleId", 32770);
    protected final DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);
    protected final DPropertyInt nullViolationColor = new DPropertyInt(this, "nullViolationColor", 49154);

    protected final DPropertyBool storeColumnOrder = new DPropertyBool(this, "storeColumnOrder", 4098,
            false);
    protected final DPropertyBool columnCollapsing = new DPropertyBool(this, "columnCollapsing", 4098,
            false);
    protected final DPropertyBool cannotSelectRows = new DPropertyBool(this, "cannotSelectRows", 4098,
            false);
    protected final DPropertyBool lazySummaryEvaluation = new DPropertyBool(this, "lazySummaryEvaluation", 4098,
            false);
    protected final DPropertyBool alwaysShowFilterButton = new DPropertyBool(this, "alwaysShowFilterButton", 4098,
            false);
    protected final DPropertyBool alwaysShowFastFilter = new DPropertyBool(this, "alwaysShowFastFilter", 4098,
            false);
    protected final DPropertyBool customSort = new DPropertyBool(this, "customSort", 32770);

    protected final DPropertyString onFilterShow = new DPropertyString(this, "onFilterShow", 2097154);
    protected final DPropertyString onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
    protected final DPropertyString onColumnVisibilityChange = new DPropertyString(this, "onColumnVisibilityChange",
            2097154);
    protected final DPropertyString onCanSelect = new DPropertyString(this, "onCanSelect", 2097154);

    protected final DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 2);
    protected final DPropertyEnum dataFilterParamsKind = new DPropertyEnum(this, "dataFilterParamsKind", 32770, GRID_DATA_FILTER_PARAMS_KIND);
    protected final DPropertyEnum popupMenuLayout = new DPropertyEnum(this, "popupMenuLayout", 32770, POPUP_MENU_LAYOUT);
    protected final DPropertyEnumSet hiddenBorders = new DPropertyEnumSet(this, "hiddenBorders", 32770, GRID_BORDERS);
    protected final DPropertyEnumSet popupMenuItems = new DPropertyEnumSet(this, "popupMenuItems", 32770, GRID_POPUP_MENU_ITEMS);

    /**
     * Holds the grid's sort order as SortColumn entries. Entries can come from AddLoad during
     * tagged loading, from loadScriptArrayItem for script values, or from doAssign copies. Only
     * AddLoad updates lastColumn, the entry that setDirectionLast targets.
     */
    private static class SortColumnList extends DArray {

        public SortColumnList(final DProperty object, final String name) {
            super(object, name, 2);
        }

        @Override
        public DProperty loadScriptArrayItem(final Object obj) {
            final SortColumn item = new SortColumn(this);
            item.loadScriptValue(obj);
            return item;
        }

        /**
         * Copies only when the source is the same list class. Each SortColumn in the source is
         * copied into a new entry owned by this list and appended after any entries already
         * present. Entries of other types are skipped, and lastColumn is left as it was.
         */
        @Override
        protected void doAssign(final DItem source) {
            if (checkAssignType(source, getClass())) {
                for (final DProperty sourceProperty : ((SortColumnList) source).properties) {
                    if (checkAssignType(sourceProperty, SortColumn.class)) {
                        final SortColumn sourceColumn = (SortColumn) sourceProperty;
                        final SortColumn column = new SortColumn(this);
                        column.assign(sourceColumn);
                        properties.add(column);
                    }
                }
            }
        }

        @Override
        public DProperty getDefaultArrayItem() {
            return new SortColumn(this);
        }

        /**
         * Writes the entries back to back with no count or wrapper record; the reader rebuilds the
         * list purely from the 30/31 pairs.
         */
        @Override
        public void storeTaggedContent(final TaggedWriter out) throws IOException {
            for (final DProperty p : properties) {
                p.storeTaggedContent(out);
            }
        }

        /**
         * Sends the raw int through loadScriptValue, the same path script data uses, to set the
         * direction enum.
         */
        public void setDirectionLast(final int direction) {
            if (lastColumn != null)
                lastColumn.sortDirection.loadScriptValue(direction);
        }

        /**
         * Sets the id directly on a new column and appends it. The column's direction keeps its
         * default until a following setDirectionLast call.
         */
        public void AddLoad(final int id) {
            final SortColumn column = new SortColumn(this);
            column.columnId.value = id;
            properties.add(column);
            lastColumn = column;
        }

        protected SortColumn lastColumn = null;

        /**
         * One sort key, a column id plus a direction, created with a null name.
         */
        private static class SortColumn extends DObject {

            public SortColumn(final DProperty object) {
                super(object, null, 32);
            }

            /**
             * Writes the id as tag 30 before the direction as tag 31. LoadExtraData needs the id
             * first, since tag 30 creates the column that tag 31 then updates.
             */
            @Override
            public void storeTaggedContent(final TaggedWriter out) throws IOException {

                columnId.storeTaggedContentAs(30, out);
                sortDirection.storeTaggedContentAs(31, out);
            }

            protected final DPropertyInt columnId = new DPropertyInt(this, "columnId", 32770);
            protected final DPropertyEnum sortDirection =
                    new DPropertyEnum(this, "sortDirection", 32768, SORT_DIRECTION_NAMES);
        }
    }

    /**
     * Loaded and stored only through the extra block, never through a top-level tag.
     */
    private final SortColumnList sortList = new SortColumnList(this, "sortList");

    protected final DGridColumns columns = new DGridColumns(this, "columns");

    /**
     * Read only when tag 80 is followed by a substream, and written through
     * storeTaggedContentAsNonEmptyStream under the same tag.
     */
    protected final DGridFooter footer = new DGridFooter(this, "footer");
}
