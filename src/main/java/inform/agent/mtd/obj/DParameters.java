/*
 * Holds the parameter list of a node and rebuilds it from a tagged stream. Tag 1 starts a new
 * DParameter, and every later field tag fills in that most recent parameter, so a field tag that
 * comes before any tag 1 throws IllegalStateException. Association path items and selected-field
 * items are built the same way: one tag creates the item and later tags change the item that is
 * current. Saving writes a marker tag 150 and then lets each parameter write itself. findParameter
 * looks parameters up by id, and doAssign copies another list one parameter at a time.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

/**
 * Array property whose elements are DParameter objects, kept in the inherited properties list in
 * the order they were loaded or copied.
 */
public class DParameters extends DArray {


    /**
     * Where the parameters belong; getDefaultArrayItem always builds its template parameter with
     * Client.
     */
    public enum Kind {
        Client,
        Server
    }

    /**
     * Passes the fixed property name "parameters" and option value 6 to the superclass. The kind
     * and DSL text are stored as given, with no checks.
     */
    public DParameters( DProperty object, Kind kind, String parameterDsl ) {

        super( object, "parameters", 6 );

        this.kind = kind;
        this.parameterDsl = parameterDsl;

    }

    /**
     * Fixed at construction; doAssign does not copy it, so it keeps the value this list was built
     * with.
     */
    final protected Kind   kind;
    /**
     * Passed on to the default element created by getDefaultArrayItem.
     */
    final protected String parameterDsl;

    /**
     * Linear scan in list order that returns the first DParameter whose id equals paramId. Entries
     * that are not DParameter are skipped, and null is returned when nothing matches, including
     * for an empty list.
     */
    public DParameter findParameter( int paramId ) {

        for ( final DProperty    property : properties ) {
            if ( property instanceof DParameter ) {
                final DParameter parameter = ( DParameter )property;
                if ( parameter.id.value == paramId ) {
                    return parameter;
                }
            }
        }

        return null;
    }

    /**
     * Always true, so this array is always written by its bare name, as storeTextName does below.
     */
    @Override
    public boolean isTextNameStorable() {
        return true;
    }

    @Override
    public StringBuilder storeTextName( StringBuilder out ) {
        return out.append( name );
    }

    /**
     * Reads tags until in.next() reports the end. The switch is a small state machine: param,
     * pathItem and selItem hold the items that the following tags change. Tags that have no case
     * here (for example 5, 20, 24 or 35) do nothing.
     */
    @Override
    public void loadTaggedContent( TaggedReader in ) throws IOException {

        // Association path item most recently created by tag 4 or a valid tag 19; tag 18 changes
        // its field.
        DFieldPathItem   pathItem = null;
        // Selected-field item most recently created by tag 31; tag 30 changes its field.
        DFieldPathItem   selItem  = null;
        // Parameter created by the last tag 1; every other tag except a skipped tag 19 needs it to
        // be set.
        DParameter       param    = null;

        while ( in.next() )
        {
            switch ( in.getCurrentTag() )
            {
                // Starts a new parameter. Its fixed-size payload holds the id and the data type.
                case 1:
                    {
                        // Eight bytes is exactly what the two 4-byte reads below use: id at offset
                        // 0 and dataType at offset 4.
                        in.checkCurrentTag( 1, 8 );

                        final byte[]  raw    = in.getRaw();
                        int           offset = 0;

                        // The parameter is added to the list before its fields arrive, so the tags
                        // that follow change the element already in the list.
                        param = new DParameter( this );
                        properties.add( param );

                        param.id.value       = LittleEndian.getInt( raw, offset );  offset += 4;
                        param.dataType.value = LittleEndian.getInt( raw, offset );

                        // Keeps a running maximum of the ids. For example, ids 3, 7 and 5 leave it
                        // at 7. Because it starts at 0, negative ids never change it.
                        if ( maxParamId < param.id.value ) {
                            maxParamId = param.id.value;
                        }
                        break;
                    }

                case 2:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.caption.loadTaggedContent( in );
                        break;
                    }
                case 3:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.format.loadTaggedContent( in );
                        break;
                    }
                // Creates a new association path item and reads two values from the same stream,
                // the field first and then the table, in that order.
                case 4:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }

                        pathItem = new DFieldPathItem( param.association );
                        param.association.properties.add( pathItem );

                        pathItem.field.loadTaggedContent( in );
                        pathItem.table.loadTaggedContent( in );
                        break;
                    }

                case 6:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.hidden.loadTaggedContent( in );
                        break;
                    }

                case 7:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.ignored.loadTaggedContent( in );
                        break;
                    }
                case 8:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.group.loadTaggedContent( in );
                        break;
                    }
                case 9:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.dateFunction.loadTaggedContent( in );
                        break;
                    }
                // Tags 10 to 14 and 38 each add one value to the end of the list: an int, a
                // double, a string, a date, a null or raw bytes. Values therefore keep the order
                // of the stream.
                case 10:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add( in.getInt() );
                        break;
                    }
                case 11:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add( in.getDouble() );
                        break;
                    }
                case 12:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add( in.getString() );
                        break;
                    }
                // The date is read with the server time zone that Core holds.
                case 13:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add( in.getDate( Core.serverTimeZoneHost ) );
                        break;
                    }
                case 14:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add(null);
                        break;
                    }

                // Empties the value list. Any values added by earlier value tags for this
                // parameter are dropped, and only those after the last tag 15 remain.
                case 15:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.clear();
                        break;
                    }
                case 16:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.scriptName.loadTaggedContent( in );
                        break;
                    }
                case 17:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.constant.loadTaggedContent( in );
                        break;
                    }
                // Replaces the field of the current path item only. It throws if no tag 4 or valid
                // tag 19 has created a path item yet.
                case 18:
                    {
                        if ( param == null || pathItem == null ) {
                            throw new IllegalStateException();
                        }
                        pathItem.field.loadTaggedContent( in );
                        break;
                    }
                case 19:
                    {
                        // A new path item starts only when a table name tag follows
                        if ( in.getNextTag() != TaggedReader.NODE_ID_TAG ) {
                            in.tagback();
                            break;
                        }
                        // The parameter check comes after the peek, so a tag 19 that is skipped
                        // never throws, even before any tag 1.
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        // Unlike tag 4, this path item gets only its table here; its field is
                        // filled by a following tag 18.
                        pathItem = new DFieldPathItem( param.association );
                        param.association.properties.add( pathItem );

                        pathItem.table.loadTaggedContent( in );
                        break;
                    }
                case 21:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.param.loadTaggedContent( in );
                        break;
                    }
                case 22:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.notNull.loadTaggedContent( in );
                        break;
                    }
                case 23:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.singleValue.loadTaggedContent( in );
                        break;
                    }
                // Reads the form node. If a second node id tag follows straight away, it is loaded
                // into the same node as well. Otherwise the peeked tag is pushed back so the
                // loop's in.next() sees it again.
                case 25: {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.assocForm.node.loadTaggedContent( in );
                        if ( in.getNextTag() == TaggedReader.NODE_ID_TAG ) {
                            param.assocForm.node.loadTaggedContent( in );
                        }
                        else {
                            in.tagback();
                        }
                        break;
                    }
                case 26:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        // The nested form parameters come in their own sub-stream and are read by
                        // that object's own loadTaggedContent.
                        param.assocForm.parameters.loadTaggedContent( in.getSubStreamReader() );
                        break;
                    }
                case 27:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.assocForm.datasource.loadTaggedContent( in );
                        break;
                    }
                case 28:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.assocForm.field.loadTaggedContent( in );
                        break;
                    }
                case 29:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.assocForm.control.loadTaggedContent( in );
                        break;
                    }
                // Changes the field of the selected-field item from the last tag 31; it throws if
                // no tag 31 has come first.
                case 30:
                    {
                        if ( param == null || selItem == null ) {
                            throw new IllegalStateException();
                        }
                        selItem.field.loadTaggedContent( in );
                        break;
                    }
                // Creates a selected-field item and reads its table. An optional second node id
                // that follows is read into the same table, with the same peek-and-push-back as
                // tag 25.
                case 31:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        selItem = new DFieldPathItem( param.selectedField );
                        param.selectedField.properties.add( selItem );

                        selItem.table.loadTaggedContent( in );

                        if ( in.getNextTag() == TaggedReader.NODE_ID_TAG ) {
                            selItem.table.loadTaggedContent( in );
                        }
                        else {
                            in.tagback();
                        }
                        break;
                    }

                case 32:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.associateDatasource.loadTaggedContent( in );
                        break;
                    }
                case 33:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.associateField.loadTaggedContent( in );
                        break;
                    }
                // Each occurrence adds another unnamed integer entry to nodeTypes, so repeated
                // tags build a list of node types in stream order.
                case 34:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        DPropertyInt intProp = new DPropertyInt( param.nodeTypes, null, 32800 );
                        param.nodeTypes.properties.add( intProp );
                        intProp.loadTaggedContent( in );
                        break;
                    }
                case 36:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.associationActualPointParam.loadTaggedContent( in );
                        break;
                    }
                case 37:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.returning.loadTaggedContent( in );
                        break;
                    }
                // Raw bytes go into the same mixed-type value list as the int, double, string and
                // date values.
                case 38:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.values.value.add( in.getRaw() );
                        break;
                    }
                // Sets storeKind to 1 without reading a payload. Tag 42 reads storeKind from the
                // stream, so whichever of the two comes later decides the value.
                case 39:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.storeKind.value = 1 ;
                        break;
                    }
                case 40:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.withFileDialog.loadTaggedContent( in );
                        break;
                    }
                // Reads the display expression through in.getStreamReader(), not the
                // getSubStreamReader() that tags 26 and 45 use.
                case 41:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.displayExpression.loadTaggedContent( in.getStreamReader() );
                        break;
                    }
                case 42:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.storeKind.loadTaggedContent( in );
                        break;
                    }
                case 43:
                    {
                        if ( param == null ) {
                            throw new IllegalStateException();
                        }
                        param.notes.loadTaggedContent( in );
                        break;
                    }
            }
        }
    }

    /**
     * Does nothing unless the source passes checkAssignType for this class. It then builds a new
     * DParameter owned by this list for each source entry of type DParameter, copies the entry
     * into it with assign and appends it. Existing entries are not removed here, and entries of
     * other types are skipped.
     */
    @Override
    protected void doAssign( DItem source ) {

        if ( checkAssignType( source, getClass() ) ) {

            DParameters sourceParameters = ( DParameters )source;
            for ( DProperty sourceProperty : sourceParameters.properties ) {

                if ( checkAssignType( sourceProperty, DParameter.class ) ) {
                    DParameter sourceParameter = ( DParameter )sourceProperty;
                    DParameter parameter = new DParameter( this );
                    parameter.assign( sourceParameter );
                    properties.add( parameter );
                }

            }

        }

    }

    /**
     * Accepts only objects that pass the DParameter type check and returns them as they are.
     * Anything else gives null.
     */
    @Override
    public DProperty loadScriptArrayItem( Object obj ) {
        if ( checkAssignType( obj, DParameter.class ) ) {
            return ( DParameter )obj;
        }
        return null;
    }

    /**
     * Writes nothing at all when isDefault() is true. Otherwise it writes the empty marker tag 150
     * and then each DParameter's own content in list order, skipping entries of other types.
     */
    @Override
    public void storeTaggedContent( TaggedWriter out ) throws IOException {
        if ( isDefault() ) {
            return;
        }
        out.putEmpty( 150 );

        for ( DProperty p : properties ) {
            if ( p instanceof DParameter ) {
                DParameter param = ( DParameter )p;
                param.storeTaggedContent( out );
            }
        }

    }

    /**
     * Template element: it has no owner, Client kind and this list's DSL text.
     */
    @Override
    public DProperty getDefaultArrayItem() {
        return new DParameter( null, Kind.Client, parameterDsl );
    }

    /**
     * Highest parameter id seen by loadTaggedContent. Only tag 1 updates it.
     */
    private int maxParamId = 0;
}
