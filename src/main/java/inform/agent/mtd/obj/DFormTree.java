/*
 * Reads and writes a tree form control's settings as a tagged record stream. loadTaggedContent
 * walks the records and routes each tag to the property it fills. Payload-free flag tags set a
 * boolean just by being present. Nested structures are read through sub-stream readers, and tags
 * it does not know go to the base class's loadTag. storeTaggedContent writes the header and then
 * each property under the same tag numbers. It emits flag tags only for non-default values and
 * packs a second group of properties into a sub-stream that follows tag 110. Loading dispatches by
 * tag, so it does not depend on the order in which records were stored.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DFormTree extends DFormControl
{
	/**
	 * Forwards the id, bounds and options to the base control, with the fixed value 20 as the
	 * first argument.
	 */
	public DFormTree(int id, int left, int top, int right, int bottom, int options)
	{
		super(20, id, left, top, right, bottom, options);
	}

	@Override
	public void loadTaggedContent(TaggedReader in)
		throws IOException
	{
		// Each next() moves to one record, and the switch consumes that record's payload, if it
		// has one, through the matching property.
		while (in.next())
			switch (in.getCurrentTag())
			{
			// Presence of this tag hides the root: showRoot defaults to true and is only cleared
			// here, which is why storeTaggedContent writes tag 58 exactly when showRoot is false.
			case 58: /* showTreeRoot */
				showRoot.value = false;
				break;
			// Tags 67, 68, 91, 93 and 95 are flags with no payload, so they are handled by setting
			// the boolean directly rather than reading a value.
			case 67: /* treeReadOnly */
				readOnly.value = true;
				break;
			case 68: /* treeFixedRoot */
				fixNode.value = true;
				break;
			case 69: /* treeIndicatorState */
				indicatorType.loadTaggedContent(in);
				break;
			case 91: /* IWFormTreeStoreColumnOrder */
				storeColumnOrder.value = true;
				break;
			case 92: /* IWFormTreeColumnOrderVersion */
				columnOrderVersion.loadTaggedContent(in);
				break;
			case 93: /* columnCollapsing */
				columnCollapsing.value = true;
				break;
			case 94: /* nullViolationColor */
				nullViolationColor.loadTaggedContent(in);
				break;
			case 105: /* popupMenuLayout */
				popupMenuLayout.loadTaggedContent(in);
				break;
			case 106: /* popupMenu81Items */
				popupMenuItems.loadTaggedContent(in);
				break;

			// Columns, root node and footer are nested records, so each gets its own sub-stream
			// reader and cannot consume records that belong to this control.
			case 40: /* treeColumns */
				columns.loadTaggedContent(in.getSubStreamReader());
				break;
			case 43: /* rootTreeNode */
				rootNode.loadTaggedContent(in.getSubStreamReader());
				break;
			case 46: /* showTreeLines */
				showLines.loadTaggedContent(in);
				break;
			case 62: /* treeNextCellKind */
				nextCellKind.loadTaggedContent(in);
				break;
			case 73: /* formControlOnChangeUserValue */
				onSelectionChange.loadTaggedContent(in);
				break;
			case 74: /* lockedColsCount */
				lockedColumnsCount.loadTaggedContent(in);
				break;
			case 77: /* modalResult */
				modalResult.loadTaggedContent(in);
				break;
			case 79: /* defaultColumn */
				defaultColumnIndex.loadTaggedContent(in);
				break;
			case 81: /* formControlOnAfterBuild */
				onAfterBuild.loadTaggedContent(in);
				break;
			case 82: /* treeHelpNode */
				helpNode.loadTaggedContent(in);
				break;
			case 88: /* waitLoadMessage */
				waitLoadMessage.loadTaggedContent(in);
				break;
			case 100: /* onHelp */
				onHelp.loadTaggedContent(in);
				break;
			case 103: /* searchModuleId */
				searchModuleId.loadTaggedContent(in);
				break;
			case 104: /* searchModuleOutParamId */
				searchModuleOutParamId.loadTaggedContent(in);
				break;
			case 80: /* treeFooter */
				footer.loadTaggedContent(in.getSubStreamReader());
				break;
			case 108: /* FormTreeOptions */
				options.loadTaggedContent(in);
				break;
			// The extra-data group lives in its own sub-stream that uses small local tag numbers 1
			// to 9, separate from the tag numbers in this switch.
			case 110: /* FormTreeExtraData */
				LoadExtraData(in.getSubStreamReader());
				break;
			case 112: /* BorderVisibility */
				borderVisibility.loadTaggedContent(in);
				break;
			case 113: /* styleId */
				styleId.loadTaggedContent(in);
				break;
			case 95: /* unselectedCellsAutoExpand */
				unselectedExpand.value = true;
				break;
			case 99: /* FORM_GRID_HELP_URL */
				helpAnchor.loadTaggedContent(in);
				break;
			// Tags shared by all form controls are handled by the base class.
			default:
				super.loadTag(in);
				break;
			}
	}
	
	
	/**
	 * Fills the properties of the extra-data group from its sub-stream, matching the layout
	 * written by StoreExtraData.
	 */
	private void LoadExtraData(TaggedReader in) throws IOException
	{
		while (in.next())
			switch(in.getCurrentTag())
			{
			case 1:/* ON_DRAG_OVER */
				onDragOver.loadTaggedContent(in);
				break;
			case 2:/* ON_DRAG_DROP */
				onDragDrop.loadTaggedContent(in);
				break;
			case 3:/* BORDER_STYLE */
				borderStyle.loadTaggedContent(in);
				break;
			case 4:/* DISABLED_ACTIONS */
				// This tag's payload is read as a plain int and assigned to the enum set's value,
				// rather than through the property's own loader.
				disabledActions.value = in.getInt();
				break;
			case 6:/* SERVER_SEARCH */
				serverSearch.value = true;
				break;
			case 5:/* MINIMAL_RESTRUCT */
				minimalRestruct.value = true;
				break;
			case 7:/* ON_BEFORE_PRINT */
				onBeforePrint.loadTaggedContent(in);
				break;
			case 8:/* ON_COLUMN_VISIBILITY_CHANGE */
				onColumnVisibilityChange.loadTaggedContent(in);
				break;
			case 9:/* ON_ENTER */
				onEnter.loadTaggedContent(in);
				break;
			// Tags not listed here are loaded into a new entry obtained from addUnhandled(), so
			// their payload is still consumed.
			default:
				addUnhandled().loadTaggedContent(in);
			}
	}
	
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		// The header must come first, before any property records are written.
		getHeader(header);
		showLines.storeTaggedContentAs(46, out);
		// Inverse of the load case: the tag records a hidden root, so it is written only when
		// showRoot is false.
		if (!showRoot.value)
			out.putEmpty(58);

		// Written as a sub-stream so that the getSubStreamReader call for tag 80 in
		// loadTaggedContent can read it back.
		footer.storeTaggedContentAsNonEmptyStream(80, out);

		if (columnCollapsing.value)
			out.putEmpty(93);

		columns.storeTaggedContentAsNonEmptyStream(40, out);
		rootNode.storeTaggedContentAsNonEmptyStream(43, out);
		nextCellKind.storeTaggedContentAs(62, out);

		if (readOnly.value)
			out.putEmpty(67);

		if (fixNode.value)
			out.putEmpty(68);

		indicatorType.storeTaggedContentAs(69, out);
		onSelectionChange.storeTaggedContentAs(73, out);
		lockedColumnsCount.storeTaggedContentAs(74, out);
		modalResult.storeTaggedContentAs(77, out);
		defaultColumnIndex.storeTaggedContentAs(79, out);
		onAfterBuild.storeTaggedContentAs(81, out);

		if (storeColumnOrder.value)
			out.putEmpty(91);
		
		columnOrderVersion.storeTaggedContentAs(92, out);
		nullViolationColor.storeTaggedContentAs(94, out);
		
		if (unselectedExpand.value)
			out.putEmpty(95);
		
		onHelp.storeTaggedContentAs(100, out);
		
		// The help anchor is stored only together with a non-default help node; if helpNode is
		// default, helpAnchor is not written even when it has a value.
		if (!helpNode.isDefault())
		{
			helpNode.storeTaggedContentAs(82, out);
			helpAnchor.storeTaggedContentAs(99, out);
		}
		
		waitLoadMessage.storeTaggedContentAs(88, out);
		
		searchModuleId.storeTaggedContentAs(103, out);
		searchModuleOutParamId.storeTaggedContentAs(104, out);
		popupMenuLayout.storeTaggedContentAs(105, out);
		popupMenuItems.storeTaggedContentAs(106, out);
		options.storeTaggedContentAs(108, out);
		
		// The extra group is first written to a memory buffer so that its size is known before
		// anything reaches out.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter stream = new TaggedWriter(data);
		StoreExtraData(stream);
		// The flush makes sure all buffered output is in data before its size is checked.
		stream.flush();
		// An empty buffer means nothing in the group was written, so tag 110 is left out entirely;
		// loading then leaves those properties at their defaults.
		if(data.size() != 0)
		{
			// The empty tag 110 is followed by the raw buffer as a sub-stream record, which is the
			// pair that case 110 and getSubStreamReader expect on load.
			out.putEmpty(110);
			out.putRaw(TaggedReader.SUBSTREAM_TAG, data);
		}
		borderVisibility.storeTaggedContentAs(112, out);
		styleId.storeTaggedContentAs(113, out);		
	}
	
	/**
	 * Uses the same local tag numbers 1 to 9 that LoadExtraData dispatches on. Tags 5 and 6 are
	 * written only when their flags are true.
	 */
	private void StoreExtraData(TaggedWriter out) throws IOException
	{
		onDragOver.storeTaggedContentAs(1, out);
		onDragDrop.storeTaggedContentAs(2, out);
		borderStyle.storeTaggedContentAs(3, out);
		disabledActions.storeTaggedContentAs(4, out);
		
		if(minimalRestruct.value)
			out.putEmpty(5);
		if(serverSearch.value)
			out.putEmpty(6);
		
		onBeforePrint.storeTaggedContentAs(7, out);
		onColumnVisibilityChange.storeTaggedContentAs(8, out);
		onEnter.storeTaggedContentAs(9, out);
	}

	
	/**
	 * Script text properties; together with the other properties of the extra group they are
	 * stored only through the tag 110 sub-stream.
	 */
	final protected DPropertyString onDragOver = new DPropertyString(this, "onDragOver", 2097154);
	final protected DPropertyString onDragDrop = new DPropertyString(this, "onDragDrop", 2097154);
	final protected DPropertyString onBeforePrint = new DPropertyString(this, "onBeforePrint", 2097154);
	final protected DPropertyString onColumnVisibilityChange = new DPropertyString(this, "onColumnVisibilityChange", 2097154);
	final protected DPropertyString onEnter = new DPropertyString(this, "onEnter", 2097154);
	final protected DPropertyEnum borderStyle = new DPropertyEnum(this, "borderStyle", 32770, BORDER_STYLE);
	final protected DPropertyEnumSet disabledActions = new DPropertyEnumSet(this, "disabledActions", 32770, TREE_UI_ACTIONS);
	final protected DPropertyBool minimalRestruct = new DPropertyBool(this, "minimalRestruct", 4098, false);
	final protected DPropertyBool serverSearch = new DPropertyBool(this, "serverSearch", 4098, false);

	/**
	 * Its default state controls whether helpNode and helpAnchor are stored at all.
	 */
	final protected DPropertyNodeRef helpNode = new DPropertyNodeRef(this, "helpNode", 2);
	final protected DPropertyDouble styleId = new DPropertyDouble(this, "styleId", 2);
	
	final protected DPropertyInt lockedColumnsCount = new DPropertyInt(this, "lockedColumnsCount", 32770);
	final protected DPropertyInt modalResult = new DPropertyInt(this, "modalResult", 32770);
	final protected DPropertyInt defaultColumnIndex = new DPropertyInt(this, "defaultColumnIndex", 32770);
	final protected DPropertyInt helpAnchor = new DPropertyInt(this, "helpAnchor", 32770);
	final protected DPropertyInt columnOrderVersion = new DPropertyInt(this, "columnOrderVersion", 32770);
	final protected DPropertyInt searchModuleId = new DPropertyInt(this, "searchModuleId", 32770);
	final protected DPropertyInt searchModuleOutParamId = new DPropertyInt(this, "searchModuleOutParamId", 32770);
	final protected DPropertyInt options = new DPropertyInt(this, "options", 32770);
	final protected DPropertyInt borderVisibility = new DPropertyInt(this, "borderVisibility", 131074);
	final protected DPropertyInt nullViolationColor = new DPropertyInt(this,"nullViolationColor", 49154);
	
	final protected DPropertyString onSelectionChange = new DPropertyString(this, "onSelectionChange", 2097154);
	final protected DPropertyString onAfterBuild = new DPropertyString(this, "onAfterBuild", 2097154);
	final protected DPropertyString onHelp = new DPropertyString(this, "onHelp", 2097154);
	final protected DPropertyString waitLoadMessage = new DPropertyString(this, "waitLoadMessage", 2097154);
	
	/**
	 * Defaults to true, unlike the other flags here, so the tag on disk records the false case.
	 */
	final protected DPropertyBool showRoot = new DPropertyBool(this, "showRoot", 4098, true);
	final protected DPropertyBool readOnly = new DPropertyBool(this, "readOnly", 4098, false);
	final protected DPropertyBool fixNode = new DPropertyBool(this, "fixNode", 4098, false);
	final protected DPropertyBool storeColumnOrder = new DPropertyBool(this,"storeColumnOrder", 4098, false);
	final protected DPropertyBool unselectedExpand = new DPropertyBool(this, "unselectedExpand", 4098, false);
	final protected DPropertyBool columnCollapsing = new DPropertyBool(this, "columnCollapsing", 4098, false);
	
	final protected DPropertyEnum showLines = new DPropertyEnum(this, "showLines", 32770, TREE_SHOW_LINES);
	final protected DPropertyEnum nextCellKind = new DPropertyEnum(this, "nextCellKind", 32770, TREE_NEXT_CELL_KIND);
	final protected DPropertyEnum indicatorType = new DPropertyEnum(this, "indicatorType", 32770, TREE_INDICATOR_TYPES);
	final protected DPropertyEnum popupMenuLayout = new DPropertyEnum(this, "popupMenuLayout", 32770, POPUP_MENU_LAYOUT);
	final protected DPropertyEnum popupMenuItems = new DPropertyEnum(this, "popupMenuItems", 32770, TREE_POPUP_MENU_ITEMS);
	
	/**
	 * Nested objects that are stored as sub-streams under tags 43, 40 and 80.
	 */
	final protected DTreeNode rootNode = new DTreeNode(this, "rootNode");
	final protected DTreeColumns columns = new DTreeColumns(this, "columns");
	final protected DTreeFooter footer = new DTreeFooter(this, "footer");
}
