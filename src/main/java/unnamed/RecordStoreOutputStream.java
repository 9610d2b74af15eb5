/*
 * Spreads a byte stream over records in stores named prefix0, prefix1 and so on, starting a new
 * store whenever the current one has too little free space. The constructor first writes
 * dataLength as a 4-byte big-endian int. close removes the store after the last one used.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreOutputStream extends OutputStream {
    
    private String namePrefix;
    private RecordStore store;
    private int nextStoreIndex = 0;
    // The free space a store reports also pays for each record's own bookkeeping; this much of it
    // is left for that.
    private static final int RECORD_OVERHEAD = 64;


    public RecordStoreOutputStream( final String namePrefix, final int dataLength ) throws IOException {
        if( namePrefix == null || namePrefix.length() == 0 ) throw new IllegalArgumentException( namePrefix );

        this.namePrefix = namePrefix;
        
    	ByteArrayOutputStream baos = new ByteArrayOutputStream( 4 );
    	DataOutputStream dos = new DataOutputStream( baos );
    	dos.writeInt( dataLength );
        dos.close();
    	write( baos.toByteArray() );
    }


    /**
     * Single bytes are refused; only the array forms write.
     */
    public final void write( int b ) throws IOException {
        throw new IOException();
    }


    public final void write( byte[] b, int offset, int len ) {
        if( len == 0 ) return;

        try {
            // Any store already under the new name is deleted first, so the data never mixes with
            // older records.
            if( store == null ) {
            	String name = namePrefix + nextStoreIndex++;
            	try {
					RecordStore.deleteRecordStore( name );
				} catch( RecordStoreNotFoundException ignore ) {
				} catch( RecordStoreException e ) {
					throw rethrow( new IOException( e.getMessage() ) );
				}
                store = RecordStore.openRecordStore( name, true, RecordStore.AUTHMODE_PRIVATE, true );
            }

            // Each call adds at most one record per store; with 3064 bytes free and len 5000, 3000
            // bytes are added and the other 2000 go to the next store.
            int actualLen = Math.min( len, store.getSizeAvailable() - RECORD_OVERHEAD );
            if( actualLen > 0 ) {
                store.addRecord( b, offset, actualLen );
                len -= actualLen;
            }

            // Closing and nulling the store makes the recursive call open the next name.
            if( len > 0 ) {
                store.closeRecordStore();
                store = null;
                
                write( b, offset + actualLen, len );
            }
        } catch( RecordStoreException e ) {
            throw rethrow( new IOException() );
        }
    }

    
    public final void write( byte[] b ) {
        write( b, 0, b.length );
    }


    public final void close() {
        try {
            if( store != null ) store.closeRecordStore();
            store = null;
        } catch( RecordStoreException e ) {
            throw rethrow( new IOException() );
        }

    	try {
			// Deleting the one store after the last one written stops a reader that ends at the
			// first missing store from running into a leftover store.
			RecordStore.deleteRecordStore( namePrefix + nextStoreIndex );
		} catch( RecordStoreNotFoundException ignore ) {
		} catch( RecordStoreException e ) {
			throw rethrow( new IOException() );
		}
    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }


}
