/*
 * Popup menu component: a list of menu items plus flags and an onPopup script string.
 * loadTaggedContent reads tags until it gets 0. Tags 40 to 49 go to this class's properties, and
 * everything else, including the unused tag 45, goes to the superclass's loadTag.
 * storeTaggedContent fills the header, writes the scalar properties, and writes the item list last
 * and only when it has items. Loading accepts the tags in any order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Popup menu component.
 */
public class DPopupMenuComponent extends NonVisualComponent {

    public DPopupMenuComponent( int id, int options ) {
        super( 5, id, options );
    }

    /**
     * The menu entries; each item's content is handled by DPopupMenuItem.
     */
    protected final DPopupMenuItems  items             = new DPopupMenuItems( this, "items" );
    protected final DPropertyBool    unchange          = new DPropertyBool( this, "unchange", 32770 );
    protected final DPropertyString  onPopup           = new DPropertyString( this, "onPopup", 2097154 );
    protected final DPropertyBool    invisible         = new DPropertyBool( this, "invisible", 32770 );
    protected final DPropertyBool    disabled          = new DPropertyBool( this, "disabled", 32770 );
    protected final DPropertyBool    checkedSubmenuItems = new DPropertyBool( this, "checkedSubmenuItems", 32770 );
    protected final DPropertyBool    selectFirstItem   = new DPropertyBool( this, "selectFirstItem", 32770 );
    protected final DPropertyBool    numerateItems     = new DPropertyBool( this, "numerateItems", 4098 );
    protected final DPropertyBool    largeItems        = new DPropertyBool( this, "largeItems", 32770 );

    @Override
    public void loadTaggedContent( TaggedReader in ) throws IOException {
        int tag;

        while ( ( tag = in.getNextTag() ) != 0 ) {

            switch ( tag ) {

                // Items come in a nested sub-stream, which the item list reads on its own. The
                // other tags here are read straight from this stream.
                case 40 : items.loadTaggedContent( in.getSubStreamReader() );                     break;
                case 41 : unchange.loadTaggedContent( in );                                      break;
                case 42 : onPopup.loadTaggedContent( in );                                      break;
                case 43 : invisible.loadTaggedContent( in );                                    break;
                case 44 : disabled.loadTaggedContent( in );                                     break;
                case 46 : checkedSubmenuItems.loadTaggedContent( in );                            break;
                case 47 : selectFirstItem.loadTaggedContent( in );                             break;
                case 48 : numerateItems.loadTaggedContent( in );                             break;
                case 49 : largeItems.loadTaggedContent( in );                             break;

                default:
                    super.loadTag( in );
            }
        }
    }

    @Override
    public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {

        getHeader( header );

        unchange.storeTaggedContentAs( 41, out );
        onPopup.storeTaggedContentAs( 42, out );
        invisible.storeTaggedContentAs( 43, out );
        disabled.storeTaggedContentAs( 44, out );
        checkedSubmenuItems.storeTaggedContentAs( 46, out );
        selectFirstItem.storeTaggedContentAs( 47, out );
        numerateItems.storeTaggedContentAs( 48, out );
        largeItems.storeTaggedContentAs( 49, out );

        // An empty item list writes no tag 40 at all, and loading then leaves items untouched.
        if ( !items.isEmpty() ) {
            items.storeTaggedContentAsNonEmptyStream( 40, out );
        }

    }

}
