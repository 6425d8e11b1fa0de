/*
 * Base of a tree of named properties. Each property may have an owner, and the constructor
 * registers it in that owner's ordered list and, for owners that are not arrays, in a name map.
 * The propOptions bit mask controls behaviour: bit 1 puts a child at the front of the list, bit 64
 * at the back, bit 8 makes it not storable, bit 4 not scriptable, and bit 2 lets a default value
 * be skipped when storing. Bits 16, 32 and 16384 mark array, item and hex format.
 * storeTextContentProperties walks the children to write text.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DProperty extends DItem {

    public DProperty() {
        object = null;
        name = null;
        propOptions = 0;
    }

    /**
     * Registration happens at the end of construction. A subclass's own fields are not set yet
     * when the owner's registerProperty sees this object.
     */
    public DProperty( DProperty object, String name, int propOptions ) {

        this.object = object;
        this.name = name;
        this.propOptions = propOptions;

        if ( object != null ) {
            object.registerProperty( this );
        }

    }

    public String getPropName() {
        return name;
    }

    /**
     * Walks up the owner chain and stops at the first owner that is a container. For a component
     * owner, the component's own owner is checked. At the root it returns null.
     */
    public DComponentContainer getComponentContainer() {

        if ( object instanceof DComponentContainer ) {
            return ( DComponentContainer )object;
        }

        if ( object instanceof DComponent ) {
            DComponent owner = ( ( DComponent )object ).getOwner();
            if ( owner instanceof DComponentContainer ) {
                return ( DComponentContainer )owner;
            }
        }

        return ( object != null ? object.getComponentContainer() : null );
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
 
    public abstract boolean isDefault();

    /**
     * True only when every bit in value is set. For example, propOptions 6 with value 2 gives
     * true, but with value 10 gives false because bit 8 is missing.
     */
    public boolean checkPropOptions ( int value ) {
        return ( propOptions & value ) == value;
    }

    public boolean isArray() {
        return checkPropOptions( 16 );
    }

    public boolean isItem() {
        return checkPropOptions( 32 );
    }

    public boolean isHexFormat() {
        return checkPropOptions( 16384 );
    }

    /**
     * Checked in order of precedence. An owner that implements PropertyVisibilityReflection
     * decides alone. Otherwise bit 8 makes the property not storable, then a linked storableBy
     * flag must equal the expected value, and if none of these apply the property is storable.
     */
    public boolean isStorable() {

        if ( object instanceof PropertyVisibilityReflection ) {
            return ( ( PropertyVisibilityReflection )object ).isPropVisible( this );
        }
        else if ( checkPropOptions( 8 ) ) {
            return false;
        }
        else if ( storableBy != null ) {
            return storableBy.value == storableByValue;
        }

        return true;
    }

    public void setStorable( boolean value ) {
        if ( value ) {
            propOptions &= ~8;
        }
        else {
            propOptions |= 8;
        }
    }


    public boolean scriptable() {
        return !checkPropOptions( 4 );
    }

    public void setScriptable (boolean value) {
        if (value) {
            propOptions &= ~4;
        }
        else {
            propOptions |= 4;
        }
    }


    /**
     * Links storability to another boolean property. isStorable uses this link only when the owner
     * is not a PropertyVisibilityReflection and bit 8 is clear.
     */
    public void setStorableBy( DPropertyBool storableBy, boolean storableByValue ) {
        this.storableBy = storableBy;
        this.storableByValue = storableByValue;
    }

    /**
     * Item properties are neither named nor listed. Owners that are not arrays need a non-empty,
     * unique name, or an IllegalArgumentException is thrown. The ordering keeps bit-1 children at
     * the front and bit-64 children at the back. For example, with [A(1), B(0), C(64)], adding
     * D(0) gives [A, B, D, C], and then adding E(1) gives [A, E, B, D, C].
     */
    public void registerProperty ( DProperty property ) {

        if ( property.isItem() ) {
            return;
        }

        if ( !isArray() ) {

            if ( Strings.isVoid( property.name ) ) {
                throw new IllegalArgumentException( "The property must have a name specified" );
            }

            if ( propertyByName.containsKey( property.name ) ) {
                throw new IllegalArgumentException( "The property \"" + property.name + "\" already exists" );
            }

            propertyByName.put( property.name, property );
        }

        if ( property.checkPropOptions( 1 ) ) {

            int count = properties.size();

            // A bit-1 property goes before the first entry without bit 1. If every entry has bit
            // 1, the loop finds no place and it falls through to the plain append.
            for ( int index = 0; index < count; index++ ) {

                if ( !properties.get( index ).checkPropOptions( 1 ) ) {
                    properties.add( index, property );
                    return ;
                }

            }

        }
        else if ( !property.checkPropOptions( 64 ) ) {

            // Scans from the end for the last entry without bit 64 and inserts after it. If every
            // entry has bit 64, or the list is empty, it appends.
            for ( int index = properties.size() - 1; index >= 0; index-- ) {

                if ( !properties.get( index ).checkPropOptions( 64 ) ) {
                    properties.add( index + 1, property );
                    return ;

                }

            }
        }

        properties.add( property );

    }


    /**
     * Skips writing only when bit 2 is set and the value is the default. Without bit 2 the
     * property is always written.
     */
    public final void storeTaggedContentIf( int tag, TaggedWriter out ) throws IOException {
        if ( !checkPropOptions( 2 ) || !isDefault() ) {
            storeTaggedContentAs( tag, out );
        }
    }

    /**
     * Writes the storable, scriptable children that are not skipped as defaults. Without text
     * option bit 1 it writes them at once, separated by commas. With bit 1 it collects them first
     * and writes them in a second pass, which can add line breaks. Returns the sum of the
     * children's counts, capped at 1 when bit 256 is set: for example 3 becomes 1, and 0 stays 0.
     */
    public int storeTextContentProperties( int textOptions, StringBuilder out, int level) {

        ArrayList<DProperty> props = ( textOptions & 1 ) != 0 ? new ArrayList<DProperty>() : null;

        int outputCount = 0;
        int count = 0;
        final boolean forceInOneLine = checkPropOptions( 256 );

        for ( DProperty property : properties ) {
            if ( property.isStorable() && property.scriptable() && ( !property.checkPropOptions( 2 ) || !property.isDefault() ) ) {

                if ( props != null ) {
                    props.add( property );
                    continue;
                }

                if ( count != 0 ) {
                    out.append( ',' );
                }
                count++;

                outputCount += property.storeTextContent( textOptions | (  property.checkPropOptions( 128 ) ? 1 : 0 ), out, level, false );
            }
        }

        if ( props != null ) {

            // With more than one collected child and no bit 256, bit 1 is cleared from the options
            // passed on to the children.
            if ( !forceInOneLine && props.size() > 1 ) {
                textOptions &= ~1;
            }

            int  to = 0;
            for ( DProperty property : props ) {

                if ( count != 0 ) {
                    out.append( ',' );

                    // A child with bit 128 stays on the same line after the comma. Other children
                    // get option 8 and a line break when addNewLineIfNeed decides one is needed.
                    if ( !property.checkPropOptions( 128 ) ) {
                        to = 8;
                        addNewLineIfNeed( textOptions, out );
                    }
                }
                else {
                    to = 0;
                }

                count++;

                outputCount += property.storeTextContent( textOptions | to | (  property.checkPropOptions( 128 ) ? 1 : 0 ), out, level, false );
            }

        }

        if ( forceInOneLine ) {
            return outputCount > 1 ? 1 : outputCount;
        }

        return outputCount;
    }

    /**
     * Writes the property's name labelled "property", adds a comma if needed, and counts as one
     * item written.
     */
    public int storeSpec( int textOptions, StringBuilder out, int level, boolean needComma ) {
        addComma( textContentAddPropName( textOptions, out, level, name, "property" ), needComma );
        return 1;
    }

    /**
     * Owner in the property tree; it is null for a root property or one built with the no-argument
     * constructor.
     */
    public final DProperty object;

    protected final String name;
    protected String[] aliases = null;
    protected int  propOptions;
    /**
     * Children in the order registerProperty sets, which is the order both text output and
     * iteration follow.
     */
    protected final ArrayList<DProperty>    properties = new ArrayList<DProperty>();
    /**
     * Filled only for owners that are not arrays, and used to reject duplicate names.
     */
    protected final HashMap<String, DProperty> propertyByName = new HashMap<String, DProperty>();

    private DPropertyBool storableBy = null;
    private boolean storableByValue = true;
}
