/*
 * One popup menu entry. On loading it reads tags until the closing tag 10. On saving it writes the
 * opening empty tag 1, its properties and the closing tag 10. Entries can nest: tag 45 holds a
 * sub-stream that DPopupMenuItems reads into subMenuItems, and each entry in it is again a
 * DPopupMenuItem, so menus of any depth are read and written recursively. Tags are read in any
 * order, and tags without a case are ignored.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * PopupMenu item object.
 */
public class DPopupMenuItem extends DObject {

    /**
     * Option 32 is the bit DProperty.isItem() tests. For such properties registerProperty skips
     * the name checks and the list insertion, so the null name is accepted here.
     */
    public DPopupMenuItem( DProperty object ) {
        super( object, null, 32 );
    }

    protected final DPropertyInt     keystroke     = new DPropertyInt( this, "keystroke", 49152 );
    protected final DPropertyInt     image         = new DPropertyInt( this, "image", 32770 );
    protected final DPropertyString  caption       = new DPropertyString( this, "caption", 2097154 );
    protected final DPropertyString  hint          = new DPropertyString( this, "hint", 2097154 );
    protected final DPropertyString  onClick       = new DPropertyString( this, "onClick", 2097154 );
    protected final DPropertyAction   action        = new DPropertyAction( this, "action" );
    /**
     * The last constructor argument is the default value of the flag. visible and enabled default
     * to true, and the other flags to false.
     */
    protected final DPropertyBool     separator     = new DPropertyBool( this, "separator", 4098, false );
    protected final DPropertyBool     visible       = new DPropertyBool( this, "visible", 8194, true );
    protected final DPropertyString  name          = new DPropertyString( this, "name", 2097154 );
    protected final DPropertyBool     enabled       = new DPropertyBool( this, "enabled", 8194, true );
    protected final DPropertyBool     editModeOnly  = new DPropertyBool( this, "editModeOnly", 4098, false );
    protected final DPropertyBool     subItems      = new DPropertyBool( this, "subItems", 4098, false );
    protected final DPropertySecurity security      = new DPropertySecurity( this, "security" );
    protected final DAccessRights     accessRights  = new DAccessRights( this, "accessRights" );

    /**
     * Nested entries shown as a submenu. They are written under tag 45 only when the list is not
     * empty.
     */
    protected final DPopupMenuItems  subMenuItems  = new DPopupMenuItems( this, "subMenuItems" );

    @Override
    public void loadTaggedContent( TaggedReader in ) throws IOException {
        int tag;

        // Only tag 10 ends this entry. Tag 0 gets no special handling here.
        while ( ( tag = in.getNextTag() ) != 10 ) {

            switch ( tag ) {

                case  20 : name.loadTaggedContent( in );                       break;
                case   4 : caption.loadTaggedContent( in );                   break;
                case   5 : hint.loadTaggedContent( in );                      break;
                case   2 : image.loadTaggedContent( in );                     break;
                case   8 : onClick.loadTaggedContent( in );                   break;
                case  21 : enabled.loadTaggedContent( in );                    break;
                case   9 : visible.loadTaggedContent( in );                    break;
                case   7 : separator.loadTaggedContent( in );                 break;
                case  24 : keystroke.loadTaggedContent( in );                  break;
                case  19 : action.loadTaggedContent( in );                    break;
                case  30 : editModeOnly.loadTaggedContent( in );           break;
                case  46 : subItems.loadTaggedContent( in );                 break;
                case  29 : security.loadTaggedContent( in );                break;
                case 154 : accessRights.loadTaggedContent( in );             break;

                // The submenu comes in its own sub-stream, so its closing tags do not end this
                // entry's loop.
                case  45 : subMenuItems.loadTaggedContent( in.getSubStreamReader() );         break;

            }
        }
    }

    @Override
    public void storeTaggedContent( TaggedWriter out ) throws IOException {

        // Opening tag 1; the closing tag 10 at the end is what loadTaggedContent stops on.
        out.putEmpty( 1 );

        // The write order differs from the read switch, which is fine because loading does not
        // depend on tag order.
        accessRights.storeTaggedContentAs( 154, out );
        caption.storeTaggedContentAs( 4, out );
        hint.storeTaggedContentAs( 5, out );
        action.storeTaggedContentAs( 19, out );
        separator.storeTaggedContentAs( 7, out );
        visible.storeTaggedContentAs( 9, out );
        onClick.storeTaggedContentAs( 8, out );
        name.storeTaggedContentAs( 20, out );
        keystroke.storeTaggedContentAs( 24, out );
        enabled.storeTaggedContentAs( 21, out );
        editModeOnly.storeTaggedContentAs( 30, out );
        security.storeTaggedContentAs( 29, out );
        image.storeTaggedContentAs( 2, out );
        subItems.storeTaggedContentAs( 46, out );

        if ( !subMenuItems.isEmpty() ) {
            subMenuItems.storeTaggedContentAsNonEmptyStream( 45, out );
        }

        out.putEmpty( 10 );
    }

}
