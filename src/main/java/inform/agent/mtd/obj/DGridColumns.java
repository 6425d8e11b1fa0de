/*
 * Keeps an ordered list of grid columns and fills it from script values, from another instance or
 * from tagged records. A stored list is a count under tag 41, followed by each column framed by
 * empty tags 44 and 45. Loading reads at most columnsCount columns, so the caller must set that
 * field before calling loadTaggedContent.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DGridColumns extends DArray
{
    public DGridColumns(DProperty parent, String name)
    {
    	super(parent, name, 2);
    }
    
    @Override
    public DProperty loadScriptArrayItem(Object obj)
    {
    	DGridColumn item = new DGridColumn(this);
    	item.loadScriptValue(obj);
    	return item;
    }
    
    @Override
    protected void doAssign(DItem source)
    {
    	// Nothing is copied unless source is of this same class. Items that are not columns are
    	// skipped, and copies are appended after any existing items.
    	if(!checkAssignType(source, getClass()))
        	return;
        
        for (DProperty sourceProperty : ((DGridColumns)source).properties) {
            
            if (!checkAssignType(sourceProperty, DGridColumn.class))
                continue;
            
            DGridColumn sourceColumn = (DGridColumn)sourceProperty;
            DGridColumn column = new DGridColumn(this);
            column.assign(sourceColumn);
            properties.add(column);
        }       
    }

    @Override
    public DProperty getDefaultArrayItem()
    {
        return new DGridColumn(this);
    }
    
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {    	
    	while (in.next())
    	{
    		// The limit is checked after next(), so once the count is reached the record just read
    		// is pushed back for the caller.
    		if(properties.size() >= columnsCount) {
    			in.tagback();
    			return;
    		}
    		
    		// Only tag 44 starts a column, and other tags are passed over. With columnsCount 2,
    		// reading stops at the third record, which is pushed back.
    		if(in.getCurrentTag() == 44)
    		{
    			DGridColumn column = new DGridColumn(this);
            	column.loadTaggedContent(in);
		    	properties.add(column);
    		}
    	}
    }
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
    	// The count is taken over every item, including any that the loop below skips because they
    	// are not a DGridColumn.
    	int count = properties.size();
    	out.putInt32(41, count);
    	for (DProperty p : properties) {
			if(!(p instanceof DGridColumn))
				continue;
			
    		out.putEmpty(44);
    		DGridColumn column = (DGridColumn) p;
    		column.storeTaggedContent(out);
    		out.putEmpty(45);
    		
    	}
    }
    
    /**
     * Maximum number of columns that loadTaggedContent reads. Left at 0, the first record read is
     * pushed back and no columns are loaded.
     */
    public int columnsCount;
}
