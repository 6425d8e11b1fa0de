package inform.agent.mtd.obj;

/**
 * An object whose properties are the items of an array: printed as [..] and loaded from a script
 * array. An item is made from getDefaultArrayItem.
 */
public abstract class DArray extends DObject {

    public DArray(DProperty object, String name, int propOptions) {
        super(object, name, propOptions | 16);
    }

    /**
     * @return a new item that is not in the array, or null
     */
    public DProperty getDefaultArrayItem() {
        return null;
    }

    @Override
    public boolean isDefault() {
        return checkPropOptions(2) && properties.isEmpty();
    }

    @Override
    public DProperty loadScriptArrayItem(Object obj) {
        DProperty item = getDefaultArrayItem();
        if (item == null) {
            return super.loadScriptArrayItem(obj);
        }
        item.loadScriptValue(obj);
        return item;
    }

    /**
     * Appends a copy of each item of the source.
     */
    @Override
    protected void doAssign(DItem source) {
        if (!checkAssignType(source, getClass())) {
            return;
        }
        for (DProperty sourceItem : ((DArray) source).properties) {
            DProperty item = getDefaultArrayItem();
            if (item != null && checkAssignType(sourceItem, item.getClass())) {
                item.assign(sourceItem);
                properties.add(item);
            }
        }
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        if ((textOptions & 0x10) == 0) {
            addTextShiftLn(textOptions, out, level).append(name).append(": ");
        }
        out.append('[');
        DProperty item = getDefaultArrayItem();
        if (item != null) {
            item.storeSpec(0x10, out, level + 1, false);
        }
        addComma(addTextShiftLn(textOptions, out, level).append(']'), needComma);
        return 1;
    }
}
