/*
 * Reads back, as one byte stream, the records of stores named prefix0, prefix1 and so on, the same
 * naming RecordStoreOutputStream writes with. loadNextRecord makes each record in turn the buffer,
 * moves to the next store when one runs out, and reports end of stream when a store cannot be
 * opened. read and skip serve bytes from the buffer between loads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream {
    
    private final String namePrefix;
    private RecordStore store;
    private int nextRecordId;
    private byte[] buffer;
    private int position;
    private int blockLength;
    private int totalRead;
    private int nextStoreIndex = 0;


    public RecordStoreInputStream( final String namePrefix ) {
        if( namePrefix == null || namePrefix.length() == 0 ) throw new IllegalArgumentException( namePrefix );

        this.namePrefix = namePrefix;
        this.blockLength = 0;
        this.position = 0;
    }


    /**
     * Returns -1 once loadNextRecord finds no further store.
     */
    public final int read() {
        if( position >= blockLength && loadNextRecord() ) return -1;
        return buffer[ position++ ] & 0xFF;
    }


    public final int read( byte[] buf, int offset, int len ) {
        if( len == 0 ) return 0;
        if( position == blockLength && loadNextRecord() ) return -1;

        int result = Math.min( len, blockLength - position );
        System.arraycopy( buffer, position, buf, offset, result );
        position += result;
        return result;
    }


    public final int read( byte[] buf ) {
        return read( buf, 0, buf.length );
    }


    public final long skip( long n ) {
        if( n == 0 ) return 0;
        // Returns 0 at end and never skips past the current record.
        if( position == blockLength && loadNextRecord() ) return 0;

        long result = Math.min( n, blockLength - position );
        position += (int) result;
        return result;
    }


    private boolean loadNextRecord() {
        try {
            // A null store means none is open. Record IDs are assumed to run from 1 to
            // getNumRecords with no gaps; a store with no records left, or none at all, gives way
            // to the next.
            while( store == null || nextRecordId > store.getNumRecords() ) {
                if( store != null ) store.closeRecordStore();
                store = null;
                
                try {
                	String name = namePrefix + nextStoreIndex++;
					// Opened without creating it, so the first missing store ends the stream.
					store = RecordStore.openRecordStore( name, false, RecordStore.AUTHMODE_PRIVATE, false );

	                nextRecordId = 1;
                } catch( RecordStoreException ignore ) {
                	return true;
                }
            }
            buffer = store.getRecord( nextRecordId++ );
            // A record with no data is passed over.
            if( buffer == null ) return loadNextRecord();
            blockLength = buffer.length;
            totalRead += blockLength;
            position = 0;
        } catch( RecordStoreException e ) {
            // RMS failures leave as an IOException that the compiler does not see, because read
            // does not declare it.
            throw rethrow( new IOException( e.getMessage() ) );
        }
        return false;
    }


    public final void close() {
        try {
            if( store != null ) store.closeRecordStore();
        } catch( RecordStoreException e ) {
            throw rethrow( new IOException( e.getMessage() ) );
        }
    }


    // Throws a checked exception without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // The cast to T is erased, so the checked exception passes through unchanged; callers
        // write throw rethrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }


}
