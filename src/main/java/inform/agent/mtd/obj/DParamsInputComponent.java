/*
 * Non-visual component with two extra properties, a params id and a save flag. Loading reads tags
 * 40 and 41 into them and passes every other tag to the superclass. Saving fills the header and
 * writes both properties under the same tags.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * ParamsInput component, inherits all
 * properties of NonVisualComponent.
 */
public class DParamsInputComponent extends NonVisualComponent {

    public DParamsInputComponent( int id, int options ) {
        super( 6, id, options );
    }

    protected final DPropertyInt  paramsId  = new DPropertyInt( this, "paramsId", 32770 );

    protected final DPropertyBool saveParams = new DPropertyBool( this, "saveParams", 4098 );

    @Override
    public void loadTaggedContent( TaggedReader in ) throws IOException {
        int tag;

        // A tag of 0 ends the component's content.
        while ( ( tag = in.getNextTag() ) != 0 ) {

            switch ( tag ) {

                case 40 :
                    paramsId.loadTaggedContent( in );
                    break;

                case 41 :
                    saveParams.loadTaggedContent( in );
                    break;
            
                default:
                    super.loadTag( in );
            }
        }
    }

    @Override
    public void storeTaggedContent( int[] header, TaggedWriter out ) throws IOException {

        // The header is filled before any property is written.
        getHeader( header );

        paramsId.storeTaggedContentAs( 40, out );

        saveParams.storeTaggedContentAs( 41, out );

    }

}
