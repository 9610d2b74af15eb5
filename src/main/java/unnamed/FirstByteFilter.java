/*
 * Record filter that accepts a record only when its first byte equals the given value; empty
 * records never match.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class FirstByteFilter implements RecordFilter {
    
    private byte value;
    

    public FirstByteFilter( byte b ) {
        value = b;
    }


    public final boolean matches( final byte[] record ) {
    	return record.length > 0 && value== record[ 0 ];
    }
    

}
