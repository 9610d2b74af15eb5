/*
 * Reads exactly the given number of bytes from a DataInputStream through a 10 KB buffer, reporting
 * progress to the canvas and optionally copying each chunk to a second stream. fillBuffer refills
 * the buffer and returns true once nothing remains. The read and skip methods turn that into end
 * of stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProgressInputStream extends InputStream {
    
    private final DataInputStream input;
    private final OutputStream copy;
    private int remaining;
    private int chunkLength;
    private byte[] buffer;
    private int position;
    private final int total;
    private int lastProgress;
    /**
     * Turns false when writing to the copy fails; reading carries on regardless.
     */
    public boolean copyOk;


    public ProgressInputStream( DataInputStream input, int length, OutputStream copy ) {
        this.input           = input;
        this.remaining       = length;
        this.total           = length;
        this.copy            = copy;
        this.chunkLength     = 0;
        this.position        = 0;
        this.copyOk = true;
    }


    public final int read() throws IOException {
        if( position >= chunkLength && fillBuffer() ) return -1;
        return buffer[ position++ ] & 0xFF;
    }


    public final int read( byte[] buf, int offset, int len ) throws IOException {
        if( len == 0 ) return 0;

        if( position == chunkLength && fillBuffer() ) return -1;

        int result = Math.min( len, chunkLength - position );
        System.arraycopy( buffer, position, buf, offset, result );
        position += result;
        return result;
    }


    public final int read( byte[] buf ) throws IOException {
        return read( buf, 0, buf.length );
    }


    private boolean fillBuffer() throws IOException {
        if( remaining == 0 ) return true;

        if( buffer == null ) buffer = new byte[ 10 * 1024 ];

        int len = 0;
        this.chunkLength = Math.min( buffer.length, remaining );
        while( len < chunkLength ) {
            // Input is pulled in pieces of at most 1024 bytes so progress can update between them;
            // an early end of input raises an IOException.
            int read = input.read( buffer, len, Math.min( (chunkLength - len), 1024 ) );
            if( read == -1 ) throw new IOException();
            len += read;            
            // progress scaled to 0..256
            int progress = (int) (256L * (total + len - remaining) / total);
        	if( progress != lastProgress ) {
        		lastProgress = progress;
    			AppController.getCanvas().setActivity( 2, progress );        		
        	}
        }

        if( copy != null ) {
        	try {
        		copy.write( buffer, 0, chunkLength );
        	} catch( IOException io ) {
        		copyOk = false;
        	}
        }
        
        remaining -= chunkLength;
        position = 0;

        return false;
    }


    public final long skip( long n ) throws IOException {
        if( n == 0 ) return 0;

        // Skips only within the current chunk and returns -1 once the data is used up.
        if( position == chunkLength && fillBuffer() ) return -1;

        long result = Math.min( n, chunkLength - position );
        position += (int) result;
        return result;
    }

    
}
